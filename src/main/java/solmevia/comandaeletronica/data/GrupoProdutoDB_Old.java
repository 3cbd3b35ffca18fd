/*
 * Loads product groups with a flat query that filters in SQL: only selling, active groups in the
 * configured company, linked to the current environment or to none. Profile and warning membership
 * come from per-row subqueries keyed on Global.IdPDA. Each row becomes a GrupoProduto carrying id,
 * name, parent, ordering, the two membership flags and the under-age sale setting, but no status,
 * sale flag or environments.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumNaoSim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GrupoProdutoDB_Old {
    /**
     * loadAll declares no checked exceptions, so Excecao is unchecked. A SQLException is wrapped
     * into Excecao, and an Excecao raised inside is rethrown after the reader is closed.
     */
    public final ArrayList<GrupoProduto> loadAll() {
        ResultSet dr = null;
        try {

            StringBuilder sql = new StringBuilder();
            sql.append("  \n");
            sql.append(" SELECT DISTINCT idGrupoProduto \n");
            sql.append("       ,grpDescricao \n");
            sql.append("       ,grpGrupoProdutoPai  \n");
            sql.append("       ,grpOrdemProduto  \n");
            sql.append("       ,ISNULL(grpVendeMenorIdade, 1) PermiteVenderMenorIdade  \n");
            if (Global.PossuiPerfilConsumoTablet) {
                sql.append("   , ISNULL(           \n");
                sql.append("    (   select top 1 1 \n");
                sql.append("        from PerfilConsumoTablet \n");
                sql.append("             inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo \n");
                // Membership here requires the profile to list the group itself through
                // pcpGrupoProduto; products of the group do not count.
                sql.append("             inner join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo and \n");
                sql.append("                                                pcpGrupoProduto = GrupoProduto.idGrupoProduto \n");
                sql.append("        where tapTablet = " + Global.IdPDA);
                sql.append("   ), 0) AS DentroPerfilConsumo \n");
            } else {
                sql.append("  , 1 AS DentroPerfilConsumo \n");
            }

            if (Global.PossuiPerfilAvisoTablet) {
                sql.append("   , ISNULL(           \n");
                sql.append("    (   select top 1 1 \n");
                sql.append("        from PerfilAvisoTablet \n");
                sql.append("             inner join PerfilConsumo on idPerfilConsumo = tpaPerfilConsumo \n");
                sql.append("             inner join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo and \n");
                sql.append("                                                pcpGrupoProduto = GrupoProduto.idGrupoProduto \n");
                sql.append("        where tpaPDA = " + Global.IdPDA);
                sql.append("   ), 0) AS DentroPerfilAviso \n");
            } else {
                sql.append("  , 0 AS DentroPerfilAviso \n");
            }

            sql.append(" FROM GrupoProduto \n");
            sql.append("      Left JOIN Empresa emp ON GrupoProduto.grpEmpresa = emp.idEmpresa \n ");
            sql.append("      LEFT JOIN GrupoProdutoAmbiente gpa ON GrupoProduto.idGrupoProduto = gpa.gpaGrupoProduto \n ");
            sql.append(" WHERE ");
            // A NULL grpVende or grpStatus counts as 1, so groups without these values still pass.
            sql.append("       (grpVende = 1 or grpVende is null) ");
            sql.append("   and (grpStatus = 1 or grpStatus is null) ");
            // With an environment selected, joined rows are kept only when they name that
            // environment or when the group has no environment at all. A group linked solely to
            // other environments loses all its rows and is left out. With no current environment,
            // this filter is skipped.
            Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
            if (ambiente != null)
                sql.append("   and (gpa.gpaAmbiente = " + ambiente.getId() + " or gpa.gpaAmbiente is null)");

            if (Global.Empresa > 0) {
                sql.append("   and ( GrupoProduto.grpEmpresa is null or GrupoProduto.grpEmpresa = " + Global.Empresa + " ) ");
            }
            sql.append("   order by  grpDescricao  ");


            ArrayList<GrupoProduto> ret = new ArrayList<>();
            dr = Global.getDB().ExecutaQuery(sql.toString());

            while(dr.next()) {
                GrupoProduto p = new GrupoProduto();

                p.IdGrupoProduto = dr.getInt("idGrupoProduto");
                p.Nome = String.valueOf(dr.getString("grpDescricao"));

                // A NULL parent is stored as 0 and a NULL ordering as 1, the same defaults the
                // other loader uses.
                if (dr.getObject("grpGrupoProdutoPai") == null)
                    p.IdGrupoProdutoPai = 0;
                else
                    p.IdGrupoProdutoPai = dr.getInt("grpGrupoProdutoPai");

                if (dr.getObject("grpOrdemProduto") == null)
                    p.OrdemProduto = 1;
                else
                    p.OrdemProduto = dr.getInt("grpOrdemProduto");

                p.DentroPerfilConsumo = dr.getInt("DentroPerfilConsumo") == 1;
                p.DentroPerfilAviso = dr.getInt("DentroPerfilAviso") == 1;
                p.setPermiteVenderMenorIdade(EnumNaoSim.fromInt(dr.getInt("PermiteVenderMenorIdade")));

                ret.add(p);
            }



            // The reader is closed before returning and in each catch, so it is released on
            // success and on both handled failures.
            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        }
        catch (Excecao ex) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw ex;
        }
        catch(SQLException ex) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(ex);
        }
    }

}
