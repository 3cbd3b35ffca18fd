package solmevia.comandaeletronica.data;

import android.util.Log;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumIncideServico;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.ProdutoObs;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class ProdutoDB {
    /**
     * Log tag for the load-time message written by LoadByIdGrupoProduto.
     */
    private static String TAG = "ProdutoDB";

    /**
     * Returns the sellable, active products of one group, or of every group when IdGrupoProduto is
     * 0 or negative. Products must have a stock row for Global.Empresa and must pass the device's
     * consumption-profile filter. OrdemProduto 1 sorts by name first; any other value sorts by
     * button colour first.
     */
    public final ArrayList<Produto> LoadByIdGrupoProduto(int IdGrupoProduto, int OrdemProduto) throws Exception {
        ResultSet dr = null;

        final ArrayList<Produto> ret = new ArrayList<>();

        final StringBuilder sql = new StringBuilder();

        try {
            // The leading semicolon ends any earlier statement, which T-SQL requires before a WITH
            // clause. POSSUI_PFC yields one row flagged 1 when the device has any consumption
            // profile. PFC_GRUPO and PFC_PRODUTO list the distinct groups and products that the
            // device's profiles allow.
            sql.append(" ;WITH POSSUI_PFC AS ( ");
            sql.append("         select top 1 tapTablet, 1 as Possui ");
            sql.append("         from PerfilConsumoTablet ");
            sql.append("         inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo ");
            sql.append("         left join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo ");
            sql.append("         where tapTablet = ").append(Global.IdPDA).append("), ");
            sql.append(" PFC_GRUPO AS ( ");
            sql.append("         select distinct ");
            sql.append("         pcpGrupoProduto ");
            sql.append("         from PerfilConsumoTablet ");
            sql.append("         inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo ");
            sql.append("         left join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo ");
            sql.append("         where ");
            sql.append("         tapTablet = ").append(Global.IdPDA).append("), ");
            sql.append(" PFC_PRODUTO AS ( ");
            sql.append("         select distinct ");
            sql.append("         pcpProduto ");
            sql.append("         from PerfilConsumoTablet ");
            sql.append("         inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo ");
            sql.append("         left join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo ");
            sql.append("         where ");
            sql.append("         tapTablet = ").append(Global.IdPDA).append(") ");
            sql.append(" SELECT ");
            //CAMPOS
            sql.append("     Produto.idProduto \n");
            sql.append("    ,Produto.proDescricao \n");
            sql.append("    ,Produto.proDescNota \n");
            sql.append("    ,Produto.proPedeQuantidade \n");
            // In multi-company mode the company-specific group, when set, overrides the product's
            // own group. The WHERE filter at the group parameter uses the same expression.
            if (Global.MultiEmpresa)
                sql.append("    ,isnull(ep.eprGrupoProduto, Produto.proGrupoProduto) as proGrupoProduto \n");
            else
                sql.append("    ,Produto.proGrupoProduto \n");
            sql.append("       ,ISNULL(Produto.proQtMaxPermitida, 0) proQtMaxPermitida \n");
            sql.append("       ,ISNULL(proPermiteFracao, 0) proPermiteFracao \n");
            sql.append("       ,Produto.proPedeValor \n");
            sql.append("       ,Produto.proObs \n");
            sql.append("       ,COALESCE(Produto.proComposicao, 0) proComposicao \n");
            sql.append("       ,COALESCE(Produto.proLePeso, 0) proLePeso \n");
            sql.append("       ,COALESCE(Produto.proVende, 1) proVende \n");
            sql.append("       ,COALESCE(grpVende, 1) grpVende \n");
            sql.append("       ,ISNULL(cfg.vfcCorBotao, 0) vfcCorBotao \n");
            sql.append("       ,ISNULL(cfg.vfcCorBotaoTexto, 0) vfcCorBotaoTexto \n");

            sql.append("       ,ISNULL(grpVendeMenorIdade, 1) VendeMenorIdade \n");
            // The current environment only affects how proPrecoVenda is chosen below.
            final Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
            if (ambiente == null) {
                if (Global.MultiEmpresa)
                    sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) as proPrecoVenda \n");
                else
                    sql.append("       , Produto.proPrecoVenda \n");
            } else {
                // NULLIF turns an environment price of 0 into NULL, so ISNULL falls back to the
                // company or base price. For example, praPrecoVenda 0 with proPrecoVenda 12.50
                // yields 12.50; a missing ProdutoPrecoAmbiente row also falls back.
                sql.append("       ,ISNULL( (select NULLIF(praPrecoVenda,0) \n");
                sql.append("                 From ProdutoPrecoAmbiente \n");
                sql.append("                 where praAmbiente = ").append(ambiente.getId());
                sql.append("                   and praProduto  = Produto.idProduto) \n");
                sql.append("             ");
                if (Global.MultiEmpresa)
                    sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) \n");
                else
                    sql.append("       , Produto.proPrecoVenda \n");
                sql.append(") as proPrecoVenda \n");

            }

            // Yields 1 when the product has any active item in an active promotion, otherwise 0.
            sql.append("    \t\t, isnull( (select top 1 1 \n");
            sql.append("    \t\t\t\t   from  PromocaoItem \n");
            sql.append("    \t\t\t\t         INNER JOIN Promocao on idPromocao = priPromocao  \n");
            sql.append("    \t\t\t\t   where priProduto = Produto.idProduto \n");
            sql.append("    \t\t\t\t     and priStatus  = 1 \n");
            sql.append("    \t\t\t\t\t     and prmStatus  = 1 \n");
            sql.append("    \t\t\t   ) ,0) as PossuiPromocao \n");
            sql.append("    , Produto.proMontagem \n");
            sql.append("    , isnull(Produto.proIncideServico,1) as proIncideServico \n");

            // FOR XML PATH('') joins the group's environment ids, each prefixed with a comma, into
            // one string, and substring from position 2 drops the first comma. For example,
            // environments 3 and 7 give ",3,7", which becomes "3,7". A group with no environments
            // gives NULL, which ISNULL turns into an empty string.
            sql.append("    ,ISNULL(substring( (  select ',' + cast(gpaAmbiente as varchar) \n");
            sql.append(" \t\t           from GrupoProdutoAmbiente \n");
            sql.append(" \t\t           where gpaGrupoProduto = proGrupoProduto \n");
            sql.append("                         for xml path('') ), 2, 8000), '') AmbientesGrupo \n");

            sql.append("    ,ISNULL(Produto.proQtMaxItensMontagem,0) proQtMaxItensMontagem ");

            // The warning-profile check is only run when the flag is set; otherwise every product
            // is reported outside it.
            if(Global.PossuiPerfilAvisoTablet){
                sql.append("   , ISNULL(           \n");
                sql.append("    (   select top 1 1 \n");
                sql.append("        from PerfilAvisoTablet \n");
                sql.append("             inner join PerfilConsumo on idPerfilConsumo = tpaPerfilConsumo \n");
                sql.append("             inner join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo and \n");
                sql.append("                                                pcpProduto = Produto.idProduto \n");
                sql.append("        where tpaPDA = ").append(Global.IdPDA);
                sql.append("   ), 0) AS DentroPerfilAviso \n");
            }else {
                sql.append("  , 0 AS DentroPerfilAviso \n");
            }

            // This is a constant 1. The WHERE filter below already removes products outside the
            // device's consumption profile, so every returned row counts as inside it.
            sql.append("  , 1 AS DentroPerfilConsumo \n");

            //FROM
            sql.append("   FROM Produto \n");
            // The inner join, together with the eesEmpresa condition in the WHERE, keeps only
            // products stocked by the current company.
            sql.append(" \t\tinner join EmpresaEstoque ee on Produto.idProduto = ee.eesProduto \n");
            if (Global.MultiEmpresa) {
                sql.append(" \tinner join EmpresaProduto ep on ep.eprProduto = Produto.idProduto and \n");
                sql.append(" \t\t\t\t\t\t\t\t\tep.eprEmpresa = ").append(Global.Empresa);
            }

            sql.append("        inner join GrupoProduto on proGrupoProduto = idGrupoProduto");
            sql.append("   \tleft join VFConfigProduto cfg on Produto.idProduto = cfg.vfcProduto ");
            // The join condition compares against a constant, so the single POSSUI_PFC row, if
            // any, is attached to every product row.
            sql.append("   \tleft join POSSUI_PFC on POSSUI_PFC.tapTablet = ").append(Global.IdPDA);
            sql.append("   \tleft join PFC_GRUPO ON PFC_GRUPO.pcpGrupoProduto = Produto.proGrupoProduto ");
            sql.append("   \tleft join PFC_PRODUTO ON PFC_PRODUTO.pcpProduto = Produto.idProduto ");
            //WHERE
            sql.append("    WHERE ");
            sql.append("    Produto.proPr_Status = 1");
            // A group id of 0 or less adds no group filter.
            if (IdGrupoProduto > 0) {
                if (Global.MultiEmpresa)
                    sql.append("    and isnull(ep.eprGrupoProduto, Produto.proGrupoProduto) = ").append(IdGrupoProduto);
                else
                    sql.append("    and  Produto.proGrupoProduto = ").append(IdGrupoProduto);
            }
            sql.append("    and coalesce(proVende, 1) = 1");
            sql.append("    and coalesce(grpVende, 1) = 1");
            sql.append("    and grpStatus = 1");
            sql.append("    and ee.eesEmpresa = ").append(Global.Empresa);
            // AND binds tighter than OR, so this reads as: no profile, or (has profile and the
            // product's group or the product itself is listed). A device with no profile sees
            // every product; otherwise only listed groups and products pass.
            sql.append("    and (ISNULL(POSSUI_PFC.Possui, 0) = 0 OR ");
            sql.append("        (ISNULL(POSSUI_PFC.Possui, 0) = 1) AND (ISNULL(PFC_GRUPO.pcpGrupoProduto, 0) = Produto.proGrupoProduto OR ISNULL(PFC_PRODUTO.pcpProduto, 0) = Produto.idProduto))");

            //ORDER BY
            if (OrdemProduto == 1)
                sql.append("   ORDER BY Produto.proDescricao, isnull(cfg.vfcCorBotao, 999999999) ");
            else
                sql.append("   ORDER BY isnull(cfg.vfcCorBotao, 999999999), Produto.proDescricao ");

            // The start time is taken before the query and the row loop, so the logged duration
            // includes the MontagemDB calls made per product.
            final Date dtIni = new Date(System.currentTimeMillis());

            final MontagemDB montagemDB = new MontagemDB();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                Produto p = new Produto();

                p.IdProduto = dr.getInt("idProduto");
                // The note description is preferred; proDescricao is used only when Global.isEmpty
                // reports proDescNota as empty.
                p.Nome = String.valueOf(Global.isEmpty(dr.getString("proDescNota")) ? dr.getString("proDescricao") : dr.getString("proDescNota"));
                // The price here is the value chosen by the ISNULL chain built above, so it may be
                // the environment, company or base price.
                p.PrecoVenda = dr.getFloat("proPrecoVenda");
                p.PedeQuantidade = (dr.getInt("proPedeQuantidade") == 1);
                p.proPedeValor = dr.getInt("proPedeValor");
                p.PedeObservacoes = (dr.getInt("proObs") == 1);
                p.LePesoBalanca = (dr.getInt("proLePeso") == 1);
                p.Composicao = (dr.getInt("proComposicao") == 1);
                // The database value is used as the enum ordinal, so a value outside the range of
                // EnumIncideServico throws an ArrayIndexOutOfBoundsException. A NULL column is
                // stored as 1 by the query.
                p.IncideServico = EnumIncideServico.values()[dr.getInt("proIncideServico")];
                p.DentroPerfilAviso = (dr.getInt("DentroPerfilAviso") == 1);
                p.CorExibicaoFundo = dr.getInt("vfcCorBotao");
                p.CorExibicaoTexto = dr.getInt("vfcCorBotaoTexto");
                p.AmbientesGrupo = dr.getString("AmbientesGrupo");
                p.IdGrupoProduto = dr.getInt("proGrupoProduto");
                p.setPermiteVenderMenorIdade(EnumNaoSim.fromInt(dr.getInt("VendeMenorIdade")));
                p.Vende = (dr.getInt("proVende") == 1);
                p.GrupoVende = (dr.getInt("grpVende") == 1);
                p.setDentroPerfilConsumo(dr.getInt("DentroPerfilConsumo") == 1);

                // A colour of 0, the ISNULL default for a product without configuration, is left
                // unconverted.
                if (p.CorExibicaoFundo > 0)
                    p.CorExibicaoFundo = Global.ConvertoLongColorToIntColor(p.CorExibicaoFundo);
                if (p.CorExibicaoTexto > 0)
                    p.CorExibicaoTexto = Global.ConvertoLongColorToIntColor(p.CorExibicaoTexto);

                // Montagens are loaded for every non-null proMontagem, whatever its value; a NULL
                // skips the MontagemDB call entirely.
                if (dr.getString("proMontagem") != null) {
                    p.PossuiMontagem = Global.getInt(dr.getString("proMontagem")) == 1;
                    montagemDB.fillMontagensProduto(p);
                } else
                    p.PossuiMontagem = false;

                // PossuiPromocao comes from the subquery as 0 or 1, so any positive value means
                // the product is in a promotion.
                p.PossuiPromocao = Global.getInt(dr.getString("PossuiPromocao")) > 0;
                p.QuantidadeMaximaPermitida = dr.getFloat("proQtMaxPermitida");
                p.PermiteFracao = dr.getInt("proPermiteFracao") == 1;
                p.QtdMaxItensMontagem = dr.getInt("proQtMaxItensMontagem");

                ret.add(p);

                // Only the first instance of a product id is cached, so later loads do not replace
                // the object already in the shared map.
                if (!Global.DBLoadedData.todosProdutos.containsKey(p.IdProduto))
                    Global.DBLoadedData.todosProdutos.put(p.IdProduto, p);
            }

            final Date dtFim = new Date(System.currentTimeMillis());

            // Integer division truncates the elapsed milliseconds, so 1999 ms is logged as 1
            // second.
            final long difference = dtFim.getTime() - dtIni.getTime();

            Log.i(TAG, String.format("Final carga de produtos: %d segundos", difference / 1000));

            return ret;
        } catch (final Excecao e) {
            throw e;
        } catch (final SQLException e) {
            throw new Excecao(e);
        } catch (final Exception e) {
            throw e;
        } finally {
            DBCon.CloseDataReaderWithoutErrors(dr);
        }
    }

    /**
     * Lists the active, sellable products that the device's consumption profiles reach, either
     * directly or through their group. Each product is loaded with price, weighing, fraction,
     * maximum quantity and environment data, but montagens, colours and promotions are not filled.
     */
    public final ArrayList<Produto> LoadAllProdutosReserva() {
        ResultSet dr = null;

        final StringBuilder sql = new StringBuilder();

        try {
            sql.append(" SELECT ");
            sql.append("    idProduto ");
            sql.append("    , proDescricao ");
            sql.append("    , proPedeValor \n");
            sql.append("    , isnull(proLePeso, 0) proLePeso\n");
            sql.append("    , ISNULL(proGrupoProduto, 0) proGrupoProduto\n");
            sql.append("    , ISNULL(proPermiteFracao, 0) proPermiteFracao \n");
            sql.append("    , ISNULL(proQtMaxPermitida, 0) proQtMaxPermitida \n");
            sql.append("    , ISNULL(proDescricao, 0) proLePeso ");

            final Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();

            // The price is chosen as in LoadByIdGrupoProduto: a non-zero environment price,
            // otherwise the company price in multi-company mode, otherwise the base price.
            if (ambiente == null) {
                if (Global.MultiEmpresa)
                    sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) as proPrecoVenda \n");
                else
                    sql.append("       , Produto.proPrecoVenda \n");
            } else {
                sql.append("       ,ISNULL( (select NULLIF(praPrecoVenda,0) \n");
                sql.append("                 From ProdutoPrecoAmbiente \n");
                sql.append("                 where praAmbiente = " + ambiente.getId() + "\n");
                sql.append("                   and praProduto  = Produto.idProduto) \n");
                sql.append("             ");
                if (Global.MultiEmpresa)
                    sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) \n");
                else
                    sql.append("       , Produto.proPrecoVenda \n");
                sql.append(") as proPrecoVenda \n");

            }

            sql.append("    ,ISNULL(substring( (  select ',' + cast(gpaAmbiente as varchar) \n");
            sql.append(" \t\t           from GrupoProdutoAmbiente \n");
            sql.append(" \t\t           where gpaGrupoProduto = proGrupoProduto \n");
            sql.append("                         for xml path('') ), 2, 8000), '') AmbientesGrupo \n");

            // The query starts from the device's profile assignments, so a device with no profile
            // gets an empty list. This differs from LoadByIdGrupoProduto, where such a device sees
            // every product.
            sql.append(" FROM PERFILCONSUMOTABLET ");
            sql.append(" INNER JOIN PERFILCONSUMO ON ");
            sql.append("        tapPerfilConsumo = idPerfilConsumo ");
            sql.append("    INNER JOIN PERFILCONSUMOPRODUTO ON ");
            sql.append("        pcpPerfilConsumo = idPerfilConsumo ");
            sql.append("    INNER JOIN PRODUTO ON ");
            // A product matches when it is listed by id or when its group is listed. With no
            // DISTINCT, a product reached through several profile rows is returned once per match.
            sql.append("        idProduto = pcpProduto OR proGrupoProduto = pcpGrupoProduto ");
            sql.append(" \t\tinner join EmpresaEstoque ee on Produto.idProduto = ee.eesProduto \n");
            if (Global.MultiEmpresa) {
                sql.append(" \tinner join EmpresaProduto ep on ep.eprProduto = Produto.idProduto and \n");
                sql.append(" \t\t\t\t\t\t\t\t\tep.eprEmpresa = " + Global.Empresa + " \n");
            }
            sql.append(" WHERE ");
            sql.append("    tapTablet = " + Global.IdPDA);
            sql.append("    and Produto.proPr_Status = 1");
            // A NULL proVende counts as sellable, the same as COALESCE(proVende, 1) = 1 in the
            // group query.
            sql.append("    and (proVende = 1 or proVende is null)");
            sql.append("    and ee.eesEmpresa = '" + Global.Empresa + "'");

            ArrayList<Produto> ret = new ArrayList<>();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                Produto p = new Produto();
                p.IdProduto = dr.getInt("idProduto");
                p.Nome = dr.getString("proDescricao");
                p.PrecoVenda = dr.getFloat("proPrecoVenda");
                p.proPedeValor = dr.getInt("proPedeValor");
                // Any proLePeso value other than 1, including 0 and NULL, marks the product as not
                // weighed.
                if (dr.getInt("proLePeso") == 1)
                    p.LePesoBalanca = true;
                else
                    p.LePesoBalanca = false;

                p.AmbientesGrupo = dr.getString("AmbientesGrupo");

                p.QuantidadeMaximaPermitida = dr.getFloat("proQtMaxPermitida");

                int permiteFracao = dr.getInt("proPermiteFracao");
                if (permiteFracao == 1)
                    p.PermiteFracao = true;
                else
                    p.PermiteFracao = false;

                p.IdGrupoProduto = dr.getInt("proGrupoProduto");

                ret.add(p);
            }

            // Here the reader is released explicitly before returning and again in each catch
            // block.
            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        } catch (final Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        } catch (final SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }

    /**
     * Returns the composition subgroup codes for one product in their configured order. Only
     * active links (ic_ativo = 1) to active subgroups (ic_situacao = 1) are included, and a
     * product with none gives an empty list.
     */
    @Deprecated
    public final ArrayList<Integer> LoadCodSubGrupoComposicao(int CodProduto) {
        ResultSet dr = null;

        try {
            String filtroProduto = "  codproduto = '" + CodProduto + "' \n";
            ArrayList<Integer> ret = new ArrayList<>();

            dr = Global.getDB().ExecutaQuery("  \n" +
                    "          select codsubgrupocomposicao  \n" +
                    "  from subgrupocomposicao  \n" +
                    "  inner join SubGrupo on  \n" +
                    "  SubGrupo.codSubGrupo = subgrupocomposicao.codsubgrupocomposicao and  \n" +
                    "  SubGrupo.ic_situacao = 1  \n" +
                    "  where \n" + filtroProduto + "  and ic_ativo = 1 \n" +
                    "     order by ordem \n");

            // Each row contributes one code, so the list keeps the SQL order by ordem.
            while (dr.next()) {
                ret.add(dr.getInt("codsubgrupocomposicao"));
            }

            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        } catch (final Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        } catch (final SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }

    /**
     * Loads every product's observation options in one query, across all products. When
     * Global.UtilizaComposicaoComoObs is set, composition items flagged for display are added as
     * extra observation rows, marked by default, ahead of the real observations.
     */
    public final ArrayList<ProdutoObs> LoadAllProdutoOBS() {
        ResultSet dr = null;

        try {
            final StringBuilder sql = new StringBuilder();

            if (Global.UtilizaComposicaoComoObs) {
                // The composition half fills idObs with NULL and Ordenacao with 0. Its columns
                // keep the same order and compatible types as the observation half, because UNION
                // ALL matches columns by position.
                sql.append(" select cast(null as int) as idObs, \n");
                sql.append("        coalesce(p2.proDescNota, p2.proDescricao) as obsDescricao, \n");
                sql.append("        p.idProduto idProduto, \n");
                sql.append("        cast(1 as tinyint) as obsMarcado,\n");
                sql.append("        p2.idProduto as IdProdComp,\n");
                sql.append("        prcQuantidade as Quant,\n");
                sql.append("        prcUnidade as Unidade,\n");
                // When no divisor is set, the composition quantity is used as the divisor.
                sql.append("        COALESCE(prcDivisorQuant, prcQuantidade) as Divisor, \n");
                sql.append("        prcVLAumento as Aumento, \n");
                sql.append("        prcVLDiminui as Diminui, \n");
                sql.append("        isnull(prcExibeVF,0) as ExibeVF, \n");
                sql.append("        isnull(prcPreco,0) as Valor, \n");
                sql.append("        idProdutoComposicao, \n");
                sql.append("        cast(0 as int) as Ordenacao \n");
                sql.append(" from Produto p\n");
                sql.append("      inner join ProdutoComposicao pc on p.idProduto = pc.prcProdutoPrincipal \n");
                sql.append("      inner join Produto           p2 on p2.idProduto = pc.prcProduto \n");
                sql.append("      left  join EmpresaProduto    ep on ep.eprProduto = p.idProduto \n");
                sql.append("      INNER JOIN GrupoProduto      g    ON g.idGrupoProduto  = isnull(ep.eprGrupoProduto , p.proGrupoProduto)\n");
                sql.append("      left  join EmpresaProduto    ep2 on ep2.eprProduto = p2.idProduto \n");
                sql.append("      INNER JOIN GrupoProduto      g2    ON g2.idGrupoProduto = isnull(ep2.eprGrupoProduto, p2.proGrupoProduto)\n");
                sql.append(" Where prcStatus       = 1 \n");
                sql.append("      and p.proPr_Status  = 1 \n");
                sql.append("      and p2.proPr_Status = 1 \n");
                sql.append("      and p.proVende      = 1 \n");
                sql.append("      and prcExibeVF      = 1 \n");
                // In multi-company mode both the main product and the component must have an
                // EmpresaProduto row for the current company.
                if (Global.MultiEmpresa) {
                    sql.append("      and ep.eprEmpresa = " + Global.Empresa + " \n");
                    sql.append("      and ep2.eprEmpresa = " + Global.Empresa + " \n");
                }
                sql.append("\n UNION ALL \n");
            }
            // The observation half casts every composition-only column to NULL, so those columns
            // read as 0 or null for real observations.
            sql.append(" select idObs, \n");
            sql.append("        coalesce(o.obsDescrReduzida, o.obsDescricao) as obsDescricao, \n");
            sql.append("        p.idProduto idProduto, \n");
            sql.append("        cast(coalesce(o.obsMarcado, 0) as tinyint) as obsMarcado,\n");
            sql.append("        cast(Null as int) as IdProdComp,\n");
            sql.append("        cast(Null as money) Quant,\n");
            sql.append("        cast(Null as varchar) as Unidade,\n");
            sql.append("        cast(Null as money) as Divisor,\n");
            sql.append("        cast(Null as money) as Aumento,\n");
            sql.append("        cast(Null as money) as Diminui,\n");
            sql.append("        cast(Null as money) as ExibeVF,\n");
            sql.append("        cast(Null as money) as Valor,\n");
            sql.append("        cast(Null as money) as idProdutoComposicao,\n");
            // In multi-company mode observations and their order come from the company's product
            // settings; otherwise they come from ProdutoOBS.
            if (Global.MultiEmpresa) {
                sql.append("        coalesce(epo.epoOrdem, 0) as Ordenacao\n");
                sql.append(" from Produto p \n");
                sql.append("     INNER  join EmpresaProduto ep on eprProduto = p.idProduto \n");
                sql.append("     INNER  join EmpresaProdutoObs epo on epo.epoEmpresaProduto = ep.idEmpresaProduto \n");
                sql.append("     inner join Observacoes o on o.idObs = epo.epoObs \n");
                sql.append(" Where eprEmpresa = " + Global.Empresa + "\n");
            } else {
                sql.append("        coalesce(po.pobOrdem, 0) as Ordenacao\n");
                sql.append(" from ProdutoOBS po\n");
                sql.append("      inner join Produto p     on p.idProduto = po.pobProduto\n");
                sql.append("      inner join Observacoes o on o.idObs     = po.pobObs\n");
            }
            // Composition rows have Ordenacao 0, so they sort together with observations whose
            // order is 0, then by product and text.
            sql.append(" order by Ordenacao, idProduto, obsDescricao \n");

            ArrayList<ProdutoObs> ret = new ArrayList<>();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                ProdutoObs po = new ProdutoObs();
                po.setText(dr.getString("obsDescricao"));
                // Composition rows always come back marked, because the query fixes obsMarcado to
                // 1 for them.
                po.setMarcado(dr.getInt("obsMarcado") == 1);
                po.setIdProduto(dr.getInt("idProduto"));
                // getInt returns 0 for SQL NULL, so composition rows get observation id 0 and
                // observation rows get composed-product id 0.
                po.setIdObservacao(dr.getInt("idObs"));
                po.setDescricao(dr.getString("obsDescricao"));
                po.setIdProdutoComposto(dr.getInt("IdProdComp"));

                // getFloat gives 0 for NULL, and the float is converted exactly before rounding to
                // 4 places. For example, 0.1f becomes 0.100000001490116..., which rounds to
                // 0.1000.
                po.setQuantidadeManipulacao(new BigDecimal(dr.getFloat("Divisor")).setScale(4, BigDecimal.ROUND_HALF_DOWN));
                po.setQuantidade(new BigDecimal(dr.getFloat("Quant")).setScale(4, BigDecimal.ROUND_HALF_DOWN));
                po.setValorIncrementoComposicao(new BigDecimal(dr.getFloat("Aumento")).setScale(4, BigDecimal.ROUND_HALF_DOWN));
                po.setUnidade(dr.getString("Unidade"));
                po.setExibeVendaFacil(dr.getInt("ExibeVF") == 1);
                // The component price is kept to 3 decimal places, while the quantity fields use
                // 4.
                po.setValorComposicao(new BigDecimal(dr.getFloat("Valor")).setScale(3, BigDecimal.ROUND_HALF_DOWN));
                po.setIdProdutoComposicao(dr.getInt("idProdutoComposicao"));

                ret.add(po);
            }

            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        } catch (final Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        } catch (final SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        } catch (final Exception e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }
}
