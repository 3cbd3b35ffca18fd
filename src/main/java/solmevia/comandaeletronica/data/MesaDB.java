/*
 * Reads and updates rows of the Mesas table through Global.getDB(), narrowing both reads and
 * writes to the current environment and to Global.Empresa when those are set. All the public
 * lookups except one go through getMesas, which builds a single SELECT from an optional TOP,
 * optional join text and AND-joined conditions, then turns each row into a Mesa with populaMesa.
 * getMesaPedidoBloqueado instead reads ComandaTablet for the row tied to Global.IdPDA.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumOperacaoMesa;
import solmevia.comandaeletronica.models.EnumStatusMesa;
import solmevia.comandaeletronica.models.Mesa;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MesaDB
{


	public final boolean AbrirMesa(long idMesa)
	{
		return configurarStatusMesa(idMesa, EnumStatusMesa.Aberta);
	}

	/**
	 * Writes mesStatus to the row with this idMesa, adding the current environment id and company
	 * when present; the boolean is whatever GravaValoresCampos reports.
	 */
	private boolean configurarStatusMesa(long idMesa, EnumStatusMesa novoStatus)
	{
		LinkedHashMap<String, Object> cv = new LinkedHashMap<>();
		cv.put("mesStatus", novoStatus.getValue());
		Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
		if (ambiente != null)
			cv.put("mesAmbiente", ambiente.getId());
		if (Global.Empresa > 0)
			cv.put("mesEmpresa", Global.Empresa);
		return Global.getDB().GravaValoresCampos("mesas", cv, "idMesa", idMesa);
	}

	private ArrayList<Mesa> getMesas(long mesNumero, long limite, String filtro, String inner) throws Exception
	{
		return getMesas(mesNumero, limite, filtro, inner, true);
	}

	/**
	 * Returns null, not an empty list, when no row matches, so every caller checks for null. The
	 * async flag chooses ExecuteQueryAsync or ExecutaQuery, and the reader is closed on both the
	 * normal and the exception path.
	 */
	private ArrayList<Mesa> getMesas(long mesNumero, long limite, String filtro, String inner, boolean async) throws Exception
	{
		ResultSet dr = null;
		try
		{
			StringBuilder sql = new StringBuilder();
			StringBuilder sqlWhere = new StringBuilder();
			ArrayList<Mesa> retorno = null;
			Mesa ret = null;

			sql.append(" SELECT \n ");
			// With limite 1 this emits "TOP 1", so only one row comes back; a limite of 0 or less
			// leaves the row count open.
			if (limite > 0)
				sql.append("     TOP " + limite + "\n");
			sql.append("     idMesa \n ");
			sql.append("    ,mesDescricao \n ");
			// COALESCE turns NULL flags into 0, and mesSituacao into 1, so populaMesa's getInt
			// checks compare against these defaults.
			sql.append("    ,COALESCE(mesStatus, 0) mesStatus \n ");
			sql.append("    ,COALESCE(mesSituacao, 1) mesSituacao \n ");
			sql.append("    ,COALESCE(mesFilaEspera, 0) mesFilaEspera \n");
			sql.append("    ,COALESCE(mesTele, 0) mesTele \n ");
			sql.append("    ,COALESCE(mesMT, 0) mesMT \n ");
			sql.append("    ,COALESCE(mesOrcamento, 0) mesOrcamento \n ");
			sql.append("    ,COALESCE(mesOperacao, 0) mesOperacao \n ");
			sql.append("    ,mesAmbiente \n ");
			sql.append("    ,sysRegistro \n ");
			sql.append("    ,COALESCE(mesNumero, 0) mesNumero \n ");

			sql.append(" FROM Mesas \n ");
			if (inner != null && inner.trim().length() > 0)
				sql.append(inner).append("\n");

			sql.append(" WHERE \n ");
			if (mesNumero > 0)
				sqlWhere.append(" mesNumero = '" + mesNumero + "' \n ");
			Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
			if (ambiente != null)
			{
				// A condition gets a leading " and " only when another already precedes it, e.g.
				// mesNumero 5 with an environment gives "mesNumero = '5' and (mesAmbiente = ...)";
				// rows with no environment match any environment.
				if (sqlWhere.length() > 0)
					sqlWhere.append(" and ");
				sqlWhere.append(" (mesAmbiente = '" + ambiente.getId() + "' or mesAmbiente is null) \n ");
			}
			if (Global.Empresa > 0)
			{
				if (sqlWhere.length() > 0)
					sqlWhere.append(" and ");
				sqlWhere.append(" mesEmpresa = '" + Global.Empresa + "' \n ");
			}

			if (filtro != null && filtro.trim().length() > 0)
			{
				if (sqlWhere.length() > 0)
					sqlWhere.append(" and ");
				sqlWhere.append(filtro);
			}
			sql.append(sqlWhere);

			if (async)
				dr = Global.getDB().ExecuteQueryAsync(sql.toString());
			else
				dr = Global.getDB().ExecutaQuery(sql.toString());
			while (dr.next())
			{
				if (retorno == null)
					retorno = new ArrayList<>();
				ret = populaMesa(dr);
				retorno.add(ret);
			}

			DBCon.CloseDataReaderWithoutErrors(dr);
			return retorno;
		}
		catch (Exception e)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw e;
		}
	}

	public Mesa getMesa(long mesNumero) throws Exception
	{
		// The empty filter is skipped because its trimmed length is 0; with mesNumero 0 no number
		// condition is added and the first returned row is used.
		ArrayList<Mesa> mesas = getMesas(mesNumero, 0, "", null);
		if (mesas == null || mesas.size() == 0)
			return null;
		else
			return mesas.get(0);
	}

	public Mesa getMesaPadrao() throws Exception
	{
		// Reads synchronously and keeps the first row whose mesTele is not 1, with NULL counted as
		// 0.
		ArrayList<Mesa> mesas = getMesas(0, 1, "coalesce(mesTele,0) <> 1", null, false);
		if (mesas == null || mesas.size() == 0)
			return null;
		else
			return mesas.get(0);
	}

	public Mesa getMesaPedidoBloqueado() throws Exception
	{

		ResultSet dr = null;
		Mesa mesa = null;
		try
		{
			String filtroTablet = "  WHERE cotTablet = " + Global.IdPDA;
			dr = Global.getDB().ExecuteQueryAsync(
					"  SELECT top 1 cotMesa  \n " +
							"  FROM ComandaTablet  \n " + filtroTablet
			);

			// TOP 1 gives at most one row; the table number comes from cotMesa while the id and
			// description are fixed. The method returns null when the tablet has no row.
			while (dr.next())
				mesa = new Mesa(-999L, "Mesa Bloqueio", dr.getLong("cotMesa"));
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
		}
		return mesa;
	}

	public EnumOperacaoMesa getOperacao(long idMesa) throws Exception
	{
		// Stays Nenhum when no row has this idMesa.
		EnumOperacaoMesa ret = EnumOperacaoMesa.Nenhum;
		ArrayList<Mesa> mesas = getMesas(0, 0, "idMesa = " + idMesa, null);
		if (mesas != null && mesas.size() > 0)
			ret = mesas.get(0).getOperacao();
		return ret;
	}

	private Mesa populaMesa(ResultSet dr) throws SQLException
	{
		Mesa m = new Mesa(dr.getLong("idMesa"), dr.getString("mesDescricao"), dr.getLong("mesNumero"));
		m.setTeleEntrega(dr.getInt("mesTele") == 1);
		m.setFilaEspera(dr.getInt("mesFilaEspera") == 1);
		m.setMicroTerminal(dr.getInt("mesMT") == 1);
		m.setEncomendas(dr.getInt("mesOrcamento") == 1);
		// If no constant matches mesStatus, the status keeps whatever the Mesa constructor set.
		for (EnumStatusMesa status : EnumStatusMesa.values())
			if (status.getValue() == dr.getInt("mesStatus"))
				m.setStatus(status);
		// mesOperacao is used as an ordinal: 0 gives the first constant, and a value outside the
		// constant count throws ArrayIndexOutOfBoundsException.
		m.setOperacao(EnumOperacaoMesa.values()[dr.getInt("mesOperacao")]);
		return m;
	}
}
