/*
 * Reads the product-group catalogue for this tablet from the database and turns each row into a
 * GrupoProduto. Each loader builds a T-SQL string from global settings (Global.IdPDA,
 * Global.Empresa and the profile flags) and runs it through Global.getDB().ExecutaQuery. It copies
 * the columns onto a new object and hands the semicolon-joined environment ids to addAmbientes,
 * which resolves them through the environment control in Global.Configuracoes. loadAll walks the
 * group tree in SQL and limits the result to the tablet's consumption profile, while loadAll_old
 * reads the table flat and only flags profile membership per row.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GrupoProdutoDB {

    /**
     * Returns only selling, active groups, limited to the tablet's consumption profile when it has
     * one, and sorted so each group follows its ancestors. DentroPerfilConsumo is always true
     * here, because the WHERE clause has already removed groups outside the profile.
     */
    public final ArrayList<GrupoProduto> loadAll() throws Exception {
        ResultSet dr = null;
        try {
            Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
            int idAmbiente = ambiente != null ? ambiente.getId() : 0;

            StringBuilder sql = new StringBuilder();
            // The leading ';' ends any earlier statement, as T-SQL requires before WITH. GRUPOS is
            // a recursive CTE: roots (no parent) start a path, and each child appends '.' plus its
            // own formatted id to its parent's path. Estrutura therefore lists every ancestor from
            // the root down; for example, root 3 with child 15 gives fn_Formata(3) + '.' +
            // fn_Formata(15). Both members cast to varchar(500) because SQL Server needs matching
            // column types in a recursive CTE.
            sql.append(" ;WITH ");
            sql.append(" GRUPOS (idGrupoProduto, grpGrupoProdutoPai, Estrutura, grpEmpresa) AS ( ");
            sql.append("    SELECT g.idGrupoProduto, g.grpGrupoProdutoPai, ");
            sql.append("        cast( (dbo.fn_Formata(cast(idGrupoProduto as varchar), '0', 8, 'E', '')) as varchar(500)) as Estrutura, ");
            sql.append("        g.grpEmpresa ");
            sql.append("    FROM   dbo.GrupoProduto g ");
            sql.append("    WHERE  g.grpGrupoProdutoPai is null ");
            sql.append("    UNION ALL ");
            sql.append("    SELECT t1.idGrupoProduto, t2.idGrupoProduto, ");
            sql.append("        cast( (t2.Estrutura + '.' + dbo.fn_Formata(cast(t1.idGrupoProduto as varchar), '0', 8, 'E', '')) as varchar(500)), ");
            sql.append("        t1.grpEmpresa ");
            sql.append("    FROM   GrupoProduto t1 ");
            sql.append("        INNER JOIN GRUPOS t2 ON t1.grpGrupoProdutoPai = t2.idGrupoProduto ), ");
            sql.append(" POSSUI_PFC AS ( ");
            // TOP 1 keeps this CTE to at most one row. The later LEFT JOIN then attaches a single
            // Possui = 1 to every group when the tablet has any consumption profile, and NULL when
            // it has none, without multiplying group rows.
            sql.append("    select top 1 tapTablet,          1 as Possui     from PerfilConsumoTablet ");
            sql.append("    inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo ");
            sql.append("    where tapTablet = " + Global.IdPDA + "), ");
            sql.append(" PFC_GRUPO AS ( ");
            sql.append("     SELECT DISTINCT ");
            sql.append("         G.idGrupoProduto, ");
            sql.append("         GRUPOS.Estrutura, ");
            sql.append("         1 Possui ");
            sql.append(" FROM PerfilConsumoTablet ");
            sql.append("    inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo ");
            sql.append("    left  join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo ");
            sql.append("    left  join Produto on pcpProduto = idProduto ");
            // A profile entry names a group through pcpGrupoProduto, or, when that is NULL,
            // through the group of the listed product.
            sql.append("    inner join GRUPOS on idGrupoProduto = COALESCE(pcpGrupoProduto, proGrupoProduto) ");
            // The LIKE matches every group whose formatted id appears in that profile group's
            // path, meaning the group itself and all of its ancestors, so the tree above a profile
            // group stays reachable. Descendants are not added this way.
            sql.append("    inner join GrupoProduto G on GRUPOS.Estrutura like '%' + cast( (dbo.fn_Formata(cast(G.idGrupoProduto as varchar), '0', 8, 'E', '')) as varchar(500)) + '%' ");
            sql.append(" WHERE ");
            sql.append("    tapTablet = " + Global.IdPDA + ") ");
            sql.append(" SELECT DISTINCT ");
            sql.append("          G.idGrupoProduto ");
            sql.append("        , G.grpDescricao ");
            sql.append("        , G.grpGrupoProdutoPai ");
            sql.append("        , G.grpOrdemProduto ");
            sql.append("        , ISNULL(grpVende, 1) grpVende ");
            sql.append("        , ISNULL(grpStatus, 1) grpStatus ");
            sql.append("        , ISNULL(grpVendeMenorIdade, 1) PermiteVenderMenorIdade ");
            sql.append("        , ISNULL( ");
            // FOR XML PATH('') with the [text()] alias concatenates the group's environment ids in
            // ascending order, each followed by ';' (ids 2 and 5 give '2;5;'). value() turns the
            // XML back into plain text, and ISNULL yields '' for a group with no environments.
            sql.append("             (\tSELECT CAST(gpaAmbiente AS VARCHAR(MAX)) + ';' AS [text()] ");
            sql.append("             FROM GrupoProdutoAmbiente AS GPA ");
            sql.append("             WHERE GPA.gpaGrupoProduto  = G.idGrupoProduto ");
            sql.append("             ORDER BY gpaAmbiente ");
            sql.append("             FOR XML PATH(''), TYPE).value('.[1]', 'VARCHAR(MAX)'), '') AS Ambientes ");
            sql.append("        , 1 AS DentroPerfilConsumo ");
            if (Global.PossuiPerfilAvisoTablet) {
                sql.append("    , ISNULL(           \n");
                sql.append("    (   select top 1 1 \n");
                sql.append("        from PerfilAvisoTablet \n");
                sql.append("             inner join PerfilConsumo on idPerfilConsumo = tpaPerfilConsumo \n");
                sql.append("             inner join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo and \n");
                // The warning flag needs the profile to list this group directly; products of the
                // group and its ancestors do not count.
                sql.append("                                                pcpGrupoProduto = GP.idGrupoProduto \n");
                sql.append("        where tpaPDA = " + Global.IdPDA);
                sql.append("   ), 0) AS DentroPerfilAviso \n");
            } else {
                sql.append("    , 0 AS DentroPerfilAviso \n");
            }
            sql.append("        , GP.Estrutura ");
            sql.append(" FROM GRUPOS GP ");
            sql.append("     LEFT  JOIN Empresa emp ON GP.grpEmpresa = emp.idEmpresa ");
            // This join can repeat a group once per environment row. SELECT DISTINCT collapses
            // those copies, since no gpa column is selected.
            sql.append("     LEFT  JOIN GrupoProdutoAmbiente gpa ON GP.idGrupoProduto = gpa.gpaGrupoProduto ");
            sql.append("     INNER JOIN GrupoProduto G on G.idGrupoProduto = GP.idGrupoProduto ");
            // The condition compares only constants, so the zero-or-one POSSUI_PFC row is joined
            // onto every group row.
            sql.append("     LEFT  JOIN POSSUI_PFC ON POSSUI_PFC.tapTablet =  " + Global.IdPDA + " ");
            sql.append("     LEFT  JOIN PFC_GRUPO ON PFC_GRUPO.idGrupoProduto = GP.idGrupoProduto ");
            sql.append(" WHERE 1 = 1 ");

            // With Empresa 0 or below, no company filter is added. Otherwise, groups with no
            // company or with that company pass.
            if (Global.Empresa > 0)
                sql.append("         and ( G.grpEmpresa is null or G.grpEmpresa = ").append(Global.Empresa).append(") ");
            sql.append("         and ( ISNULL(G.grpVende, 1) = 1 ) ");
            sql.append("         and ( ISNULL(G.grpStatus, 1) = 1 ) ");
            // A tablet without a profile has POSSUI_PFC NULL, so ISNULL gives 0 and every group
            // passes. With a profile, a group passes only if PFC_GRUPO has a row for it; otherwise
            // PFC_GRUPO.Possui is NULL and the group is dropped.
            sql.append("         and (ISNULL(POSSUI_PFC.Possui, 0) = 0 OR (ISNULL(POSSUI_PFC.Possui, 0) = 1 AND PFC_GRUPO.Possui = 1)) ");
            // Ordering by the Estrutura path puts each parent before its children, because a path
            // that is a prefix of another sorts first.
            sql.append(" ORDER BY Estrutura, grpDescricao ");

            ArrayList<GrupoProduto> ret = new ArrayList<>();
            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                GrupoProduto gp = new GrupoProduto();

                gp.IdGrupoProduto = dr.getInt("idGrupoProduto");
                // String.valueOf turns a NULL description into the text "null" rather than a null
                // reference.
                gp.Nome = String.valueOf(dr.getString("grpDescricao"));
                gp.setStatus(EnumStatus.fromInt(dr.getInt("grpStatus")));
                gp.setPermiteVender(EnumNaoSim.fromInt(dr.getInt("grpVende")));

                addAmbientes(gp, dr.getString("Ambientes"));

                // A NULL parent (a root) is stored as 0, and a NULL ordering further down defaults
                // to 1.
                if (dr.getObject("grpGrupoProdutoPai") == null)
                    gp.IdGrupoProdutoPai = 0;
                else
                    gp.IdGrupoProdutoPai = dr.getInt("grpGrupoProdutoPai");

                if (dr.getObject("grpOrdemProduto") == null)
                    gp.OrdemProduto = 1;
                else
                    gp.OrdemProduto = dr.getInt("grpOrdemProduto");

                gp.DentroPerfilConsumo = dr.getInt("DentroPerfilConsumo") == 1;
                gp.DentroPerfilAviso = dr.getInt("DentroPerfilAviso") == 1;
                gp.setPermiteVenderMenorIdade(EnumNaoSim.fromInt(dr.getInt("PermiteVenderMenorIdade")));

                ret.add(gp);
            }

            // The reader is closed here and in each catch, so it is released whether the mapping
            // finishes or throws.
            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        }
        catch (SQLException ex) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            // SQL errors are wrapped in Excecao; any other exception is rethrown unchanged after
            // the same cleanup.
            throw new Excecao(ex);
        }
        catch(Exception ex) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw ex;
        }
    }

    /**
     * Returns every group that passes the company filter, with no tree walk and no sale or status
     * filter, so inactive and non-selling groups come back with their status mapped. The order is
     * by description only, and profile membership is flagged per row instead of filtering.
     */
    public final ArrayList<GrupoProduto> loadAll_old() throws Exception
    {
        ResultSet dr = null;
        try
        {
            Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
            int idAmbiente = ambiente != null ? ambiente.getId() : 0;

            StringBuilder sql = new StringBuilder();
            sql.append("  \n");
            sql.append(" SELECT DISTINCT idGrupoProduto \n");
            sql.append("       ,grpDescricao \n");
            sql.append("       ,grpGrupoProdutoPai  \n");
            sql.append("       ,grpOrdemProduto  \n");
            sql.append("       ,ISNULL(grpVende, 1) grpVende \n");
            sql.append("       ,ISNULL(grpStatus, 1) grpStatus \n");
            sql.append("       ,ISNULL(grpVendeMenorIdade, 1) PermiteVenderMenorIdade  \n");
            sql.append("       ,ISNULL( \n");
            sql.append("           (\tSELECT CAST(gpaAmbiente AS VARCHAR(MAX)) + ';' AS [text()] \n");
            sql.append("           FROM GrupoProdutoAmbiente AS GPA \n");
            sql.append("           WHERE GPA.gpaGrupoProduto  = idGrupoProduto \n");
            sql.append("           ORDER BY gpaAmbiente \n");
            sql.append("           FOR XML PATH(''), TYPE).value('.[1]', 'VARCHAR(MAX)'), '') AS Ambientes \n");
            // With consumption profiles enabled, a group is inside if the tablet's profile lists
            // it directly or lists a product belonging to it. Otherwise every group counts as
            // inside.
            if (Global.PossuiPerfilConsumoTablet) {
                sql.append("   , ISNULL(           \n");
                sql.append("    (   select top 1 1 \n");
                sql.append("        from PerfilConsumoTablet \n");
                sql.append("             inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo \n");
                sql.append("             left join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo \n");
                sql.append("             left  join Produto on idProduto = pcpProduto \n");
                sql.append("        where tapTablet = " + Global.IdPDA);
                sql.append("              and (pcpGrupoProduto = GrupoProduto.idGrupoProduto OR proGrupoProduto = GrupoProduto.idGrupoProduto) \n");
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
            // The environment join can repeat a group per environment; the DISTINCT at the top
            // collapses those rows because no gpa column is selected.
            sql.append("      Left JOIN Empresa emp ON GrupoProduto.grpEmpresa = emp.idEmpresa \n ");
            sql.append("      LEFT JOIN GrupoProdutoAmbiente gpa ON GrupoProduto.idGrupoProduto = gpa.gpaGrupoProduto \n ");
            sql.append(" WHERE 1 = 1 ");
            if (Global.Empresa > 0) sql.append("   and ( GrupoProduto.grpEmpresa is null or GrupoProduto.grpEmpresa = " + Global.Empresa + " ) ");
            sql.append("   order by  grpDescricao  ");

            ArrayList<GrupoProduto> ret = new ArrayList<>();
            dr = Global.getDB().ExecutaQuery(sql.toString());

            while(dr.next())
            {
                GrupoProduto gp = new GrupoProduto();

                gp.IdGrupoProduto = dr.getInt("idGrupoProduto");
                gp.Nome = String.valueOf(dr.getString("grpDescricao"));
                gp.setStatus(EnumStatus.fromInt(dr.getInt("grpStatus")));
                gp.setPermiteVender(EnumNaoSim.fromInt(dr.getInt("grpVende")));

                addAmbientes(gp, dr.getString("Ambientes"));

                if (dr.getObject("grpGrupoProdutoPai") == null)
                    gp.IdGrupoProdutoPai = 0;
                else
                    gp.IdGrupoProdutoPai = dr.getInt("grpGrupoProdutoPai");

                if (dr.getObject("grpOrdemProduto") == null)
                    gp.OrdemProduto = 1;
                else
                    gp.OrdemProduto = dr.getInt("grpOrdemProduto");

                gp.DentroPerfilConsumo = dr.getInt("DentroPerfilConsumo") == 1;
                gp.DentroPerfilAviso = dr.getInt("DentroPerfilAviso") == 1;
                gp.setPermiteVenderMenorIdade(EnumNaoSim.fromInt(dr.getInt("PermiteVenderMenorIdade")));

                ret.add(gp);
            }


            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        }
        catch (SQLException ex) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(ex);
        }
        catch(Exception ex) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw ex;
        }
    }

    // The list comes as "id;id;...;", so the trailing ';' is dropped before splitting
    private void addAmbientes(GrupoProduto grupoProduto, String ambientes) throws Exception {
        // A NULL or blank list adds nothing. Example: "2;5;" becomes "2;5", then ids 2 and 5, and
        // each is looked up in the environment control and added to the group. A non-numeric piece
        // makes Integer.parseInt throw NumberFormatException, which leaves the loader through its
        // generic catch.
        if (ambientes != null && ambientes.trim().length() > 0) {
            String[] ids = ambientes.substring(0, ambientes.length() - 1).split(";");
            for (String id: ids) {
                Ambiente amb = Global.Configuracoes.getControleAmbiente().getAmbiente(Integer.parseInt(id));
                grupoProduto.addAmbiente(amb);
            }
        }
    }
}
