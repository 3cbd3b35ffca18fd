/*
 * Loads the item lines of an order for display. For a stored order, it first runs an UPDATE that
 * rewrites the unit price and total of products with ProdTempo = 1 from dbo.fn_CalcProdTempo, so
 * the read that follows sees current values. It then reads products and services (Tipo 0 and 1)
 * from dbo.fn_TotalComandasDet3, joined to Produto and to the service percentage, and builds one
 * ComandaItem per row.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.ComandaItem;
import solmevia.comandaeletronica.models.EnumComandaTipoItem;
import solmevia.comandaeletronica.models.EnumIncideServico;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class ComandaProdutoDB
{
    public final ArrayList<ComandaItem> getItens(solmevia.comandaeletronica.models.Comanda comanda) throws Exception
    {
        ResultSet dr = null;
        ArrayList<ComandaItem> ret;
        try
        {
            StringBuilder sql = new StringBuilder();
            StringBuilder sqlAtu = new StringBuilder();
            // The price update runs only when isGravado() is true; the SELECT runs in every case.
            if (comanda.isGravado())
            {
                sqlAtu.append(" UPDATE comandaProduto set ");
                // isnull keeps the stored price whenever the function gives no time value for the
                // row.
                sqlAtu.append("     copValorUnitario = isnull(ValorTempo, copValorUnitario), ");
                sqlAtu.append("     copValorTotal    = isnull(ValorTempo, copValorTotal ) ");
                sqlAtu.append(" FROM ComandaProduto ");
                sqlAtu.append("     CROSS APPLY dbo.fn_CalcProdTempo(idComandaProduto) ");
                sqlAtu.append(" WHERE copComanda = " + comanda.getId());
                sqlAtu.append("       and ProdTempo  = 1 ");
                Global.getDB().ExecutaSql(sqlAtu.toString());
            }
            sql.append("     select *         \n");
            // Percentual has a value only when idItemOrig matches a service, so for products
            // getDouble reads the SQL NULL as 0.
            sql.append("     \t, (select srvPercentual from Servico where idServico = idItemOrig) as Percentual \n");
            sql.append("     \t, P.proIncideServico \n");
            sql.append("     from  dbo.fn_TotalComandasDet3(" + comanda.getId() + ") \n");
            sql.append("     \tleft join Produto P on P.idProduto = idItem \n");
            sql.append("     where Tipo in (0,1) \n");
           
            ret = new ArrayList<>();
            
            dr = Global.getDB().ExecutaQuery(sql.toString());
            while (dr.next())
            {
                ComandaItem item = new ComandaItem();
                item.setId(dr.getLong("idComandaProduto"));
                // The Tipo column is used as an ordinal of EnumComandaTipoItem, so 0 and 1 map to
                // its first two constants.
                item.setTipoItem(EnumComandaTipoItem.values()[dr.getInt("Tipo")]);
                // getInt returns 0 for a SQL NULL, so wasNull is checked right after the read. A
                // null idItemOrig falls back to idItem; for example, NULL and 42 give id 42.
                long idProduto = dr.getInt("idItemOrig");
                if (dr.wasNull())
                {
                    idProduto = dr.getInt("idItem");
                }
                if (item.getTipoItem() == EnumComandaTipoItem.Produto)
                {
                    Produto p = new Produto();
                    p.IdProduto = idProduto;
                    p.Nome = dr.getString("Item");
                    // proIncideServico is used as an ordinal; when the left join finds no product,
                    // getInt gives 0 and the first constant is chosen.
                    p.IncideServico = EnumIncideServico.values()[dr.getInt("proIncideServico")];
                    item.setProduto(p);
                }
                else
                {
                    // A service line keeps only its id; no Produto object is built.
                    item.setServico(idProduto);
                }
                item.setQuantidade(dr.getDouble("Quantidade"));
                item.setValorDesconto(dr.getDouble("DescontoItem"));
                item.setValorUnitario(dr.getDouble("ValorUnit"));
                item.setTaxaServico(dr.getDouble("Percentual"));
                item.setValorConsumo(dr.getDouble("ValorConsumo"));
                Timestamp tsHoraPedido = dr.getTimestamp("Data");
                if (tsHoraPedido != null)
                {
                    item.setDataHoraPedido(new Date(tsHoraPedido.getTime()));
                }
                ret.add(item);
            }
            // The reader is closed here after the loop, and the finally block calls the same
            // helper again on every path.
            DBCon.CloseDataReaderWithoutErrors(dr);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
        }

        return ret;
    }
}
