/*
 * Reads the environment list from the Ambiente table and records this device's current environment
 * on its PDA row. Both go through the shared connection returned by Global.getDB().
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AmbienteDB {


	public final ArrayList<Ambiente> load() throws Exception {
		ResultSet dr = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT \n");
			sql.append(" \tidAmbiente, \n");
			sql.append("    ambDescricao \n");
			sql.append(" FROM Ambiente \n");
			// ORDER BY 2 sorts on the second selected column, ambDescricao.
			sql.append(" ORDER BY 2");

			ArrayList<Ambiente> ret = new ArrayList<>();
			dr = Global.getDB().ExecutaQuery(sql.toString());
			while (dr.next()) {
				Ambiente ambiente = new Ambiente(dr.getInt("idAmbiente"), dr.getString("ambDescricao"));
				ret.add(ambiente);
			}
			// The reader is closed on the normal path and in each catch before rethrowing. Both
			// failure types surface wrapped in a plain Exception.
			DBCon.CloseDataReaderWithoutErrors(dr);
			return ret;
		} catch (Excecao e) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Exception(e);
		}catch (SQLException e) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Exception(e);
		}
	}

	public void salvaAmbiente(Ambiente ambiente) {
		LinkedHashMap<String,Object> camposValores = new LinkedHashMap<String,Object>();
		// A null ambiente writes null into pdaAmbienteAtual, which clears the current environment.
		camposValores.put("pdaAmbienteAtual", ambiente == null ? null : Integer.valueOf(ambiente.getId()));
		// Only the row whose idPDA equals Global.IdPDA is updated.
		Global.getDB().GravaValoresCampos("PDA", camposValores, "idPDA", Global.IdPDA);
	}
}
