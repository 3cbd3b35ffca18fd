/*
 * Loads every active service that is not flagged srvTele into Servico objects, optionally limited
 * to one ambiente. A single T-SQL batch fills a table variable with services joined to their
 * active group, then adds synthetic group header rows from that same table, then selects from it.
 * Each result row is mapped column by column, with SQL nulls turned into zeros and small integer
 * codes turned into enum constants. A failure anywhere is rethrown with a message, and the reader
 * is closed in every case.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumAcaoVendaServico;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumTipoServico;
import solmevia.comandaeletronica.models.Servico;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

public class ServicoDB {

    /**
     * Passing null skips the ambiente filter, so rows for all ambientes are returned.
     */
    final public ArrayList<Servico> loadServicos() throws Exception {
        return loadServicosByAmbiente(null);
    }

    final public ArrayList<Servico> loadServicosByAmbiente(Ambiente ambiente) throws Exception {
        ArrayList<Servico> ret;
        ResultSet dr = null;
        try {
            StringBuilder sql = new StringBuilder();
            // The table variable lets the second insert read back the rows of the first before the
            // final select.
            sql.append(" declare @tb as table ( \n");
            sql.append(" 	  idServico int \n");
            sql.append(" 	, srvDescricao varchar(40) \n");
            sql.append(" 	, srvValorUnitario money \n");
            sql.append(" 	, srvPercentual money \n");
            sql.append(" 	, srvTipo tinyint \n");
            sql.append(" 	, srvMarcado tinyint \n");
            sql.append(" 	, grsDescricao varchar(100) \n");
            sql.append(" 	, idGrupoServico int \n");
            sql.append(" 	, srvValorConsumo money null \n");
            sql.append(" 	, AmbientesGrupo varchar(1000) null \n");
            sql.append(" 	, srvPedirQtde tinyint \n");
            sql.append(" 	, srvPedeValor tinyint \n");
            sql.append(" 	, srvConsumo tinyint \n");
            sql.append(" 	, PossuiPromocao tinyint \n");
            sql.append(" ) \n\n");
            sql.append(" insert into @tb	 \n");
            sql.append(" 	SELECT  \n");
            sql.append(" 		   idServico  \n");
            sql.append(" 		  ,srvDescricao  \n");
            sql.append(" 		  ,srvValorUnitario   \n");
            sql.append(" 		  ,srvPercentual   \n");
            sql.append(" 		  ,srvTipo  \n");
            // The isnull defaults give missing flags the value 0. Services with no active group
            // get the group 'SERVIÇOS' and group id 0.
            sql.append(" 		  ,isnull(srvMarcado ,0) as srvMarcado  \n");
            sql.append(" 		  ,isnull(grsDescricao,'SERVIÇOS') as grsDescricao  \n");
            sql.append(" 		  ,isnull(idGrupoServico, 0) as idGrupoServico \n");
            sql.append(" 		  ,isnull(srvValorConsumo, 0) as srvValorConsumo  \n");
            // Builds a comma-separated ambiente list with for xml path. Starting at position 2
            // drops the leading comma, so ",3,7" becomes "3,7". A group with no ambiente rows
            // yields null.
            sql.append(" 		  ,substring( (  select ',' + cast(gsaAmbiente as varchar) \n");
            sql.append(" 		                 from GrupoServicoAmbiente \n");
            sql.append(" 		                 where gsaGrupoServico = idGrupoServico \n");
            sql.append("                         for xml path('') ), 2, 8000) AmbientesGrupo \n");
            sql.append(" 		  ,isnull(srvPedirQtde ,0) as srvPedirQtde  \n");
            sql.append(" 		  ,isnull(srvPedeValor ,0) as srvPedeValor  \n");
            sql.append(" 		  ,isnull(srvConsumo ,0) as srvConsumo  \n");
            // This is 1 when the service has at least one active link to an active promotion, and
            // 0 otherwise.
            sql.append(" 		  ,isnull( (select top 1 1 \n");
            sql.append(" 		                from  PromocaoServico \n");
            sql.append(" 		                    INNER JOIN Promocao on idPromocao = prsPromocao \n");
            sql.append(" 		                where prsServico = Servico.idServico \n");
            sql.append(" 		                      and prsStatus  = 1 \n");
            sql.append(" 		                      and prmStatus  = 1 \n");
            sql.append(" 		            ) ,0) as PossuiPromocao \n");
            sql.append(" 	FROM Servico  \n");
            // A left join keeps services whose group is missing or inactive. Those rows then take
            // the isnull defaults above.
            sql.append(" 		 left join GrupoServico on srvGrupoServico = idGrupoServico and isnull(grsStatus, 1) = 1  \n");
            sql.append(" 	WHERE srvStatus = 1  \n");
            sql.append(" 	  and isnull(srvTele, 0) = 0  \n");
            // Adds a header row with idServico 0 whose description is the group name. One is added
            // for each distinct combination of group, ambiente list and promotion flag among rows
            // with a null srvPercentual.
            sql.append(" insert into @tb \n");
            sql.append(" 	select 0, grsDescricao, null, null, null, null, grsDescricao, null, 0, AmbientesGrupo, null, null, null, PossuiPromocao \n");
            sql.append(" 	from @tb \n");
            sql.append(" 	where srvPercentual is null \n");
            sql.append(" 	group by grsDescricao, AmbientesGrupo, PossuiPromocao \n");
            sql.append(" select * \n");
            sql.append(" from @tb WHERE 0=0 \n");

            if (ambiente != null) {
                // Keeps rows whose list contains the ambiente id, plus rows with no list. AND
                // binds before OR and 0=0 is always true, so the result is the same as filtering
                // by those two conditions alone.
                sql.append("AND " + ambiente.getId() + " IN (SELECT value FROM dbo.fn_split(AmbientesGrupo, ',')) OR AmbientesGrupo IS NULL");
            }

            // Sorting by idServico within each group places a header row (id 0) ahead of any
            // positive id.
            sql.append(" order by grsDescricao, idServico \n");
            ret = new ArrayList<>();
            dr = Global.getDB().ExecutaQuery(sql.toString());
            while (dr.next()) {
                Servico srv = new Servico();
                srv.setId(dr.getLong("idServico"));
                srv.setDescricao(String.valueOf(dr.getString("srvDescricao")));
                srv.setDescricaoGrupo(String.valueOf(dr.getString("grsDescricao")));
                // Codes are used as enum ordinals. A code outside the enum range throws, and the
                // catch below wraps that error.
                srv.setMarcado(EnumAcaoVendaServico.values()[dr.getInt("srvMarcado")]);
                srv.setTipo(EnumTipoServico.values()[dr.getInt("srvTipo")]);
                // getDouble returns 0 for SQL NULL, so header rows get a percentual of 0.00 and a
                // valor unitário of 0.000.
                double percentual = dr.getDouble("srvPercentual");
                // new BigDecimal(double) keeps the exact binary value, and setScale then rounds
                // it, so 0.1 becomes 0.10.
                srv.setPercentual(new BigDecimal(percentual).setScale(2, BigDecimal.ROUND_HALF_DOWN));
                double valorUnitario = dr.getDouble("srvValorUnitario");
                srv.setValorUnitario(new BigDecimal(valorUnitario).setScale(3, BigDecimal.ROUND_HALF_DOWN));

                srv.setPedeQuantidade(EnumNaoSim.values()[dr.getInt("srvPedirQtde")]);
                srv.setPedeValor(EnumNaoSim.values()[dr.getInt("srvPedeValor")]);
                srv.setConsumo(EnumNaoSim.values()[dr.getInt("srvConsumo")]);
                double valorConsumo = dr.getDouble("srvValorConsumo");
                srv.setValorConsumo(new BigDecimal(valorConsumo).setScale(3, BigDecimal.ROUND_HALF_DOWN));
                srv.setPossuiPromocao(EnumNaoSim.values()[dr.getInt("PossuiPromocao")]);
                ret.add(srv);
            }
        } catch (Exception e) {
            // The original exception stays attached as the cause, and its message is repeated in
            // the new text.
            String s = String.format("Erro obtendo cadastro de serviços: %s", e.getMessage());
            throw new Exception(s, e);
        } finally {
            // Runs on both success and failure, so the reader never stays open.
            DBCon.CloseDataReaderWithoutErrors(dr);
        }
        return ret;
    }

}
