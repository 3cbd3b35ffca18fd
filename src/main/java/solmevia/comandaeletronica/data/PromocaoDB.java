/*
 * Asks the database, through the stored procedure spc_valida_promocao, whether a promotion applies
 * to an order item, and turns its output parameters into a PedidoItemPromocao. The call runs in an
 * AsyncTask while the calling thread waits on get(), so the method blocks until the procedure
 * returns. The items already in the current order are read from VendaFacade and sent as one
 * delimited string built by getItensVendidosFormatadoParaSP.
 */
package solmevia.comandaeletronica.data;

import android.os.AsyncTask;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemPromocao;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.ExecutionException;

public class PromocaoDB {

    public final PedidoItemPromocao validarPromocao(final solmevia.comandaeletronica.models.Comanda comanda, final PedidoItem pedidoItem) throws SQLException {

        // SQL failures are wrapped in RuntimeException here, so get() reports them as
        // ExecutionException, which the caller turns into Excecao.
        AsyncTask<Void, Void, PedidoItemPromocao> checkPromotionalDiscountAsync = new AsyncTask<Void, Void, PedidoItemPromocao>() {
            @Override
            protected PedidoItemPromocao doInBackground(Void... params) {
                StringBuffer sb = new StringBuffer();
                sb.append("{ call spc_valida_promocao(");
                sb.append(" ?");   //PROD
                sb.append(",?");   //SERVI
                sb.append(",?");   //CLIENTE
                sb.append(",?");   //COMANDA
                sb.append(",?");   //ITENS VENDIDOS
                sb.append(",?");   //QTDENTRADA
                sb.append(",?");   //VALOR UNITARIO ENTRADA
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");   //PREVENDA
                sb.append(",?");   //EMPRESA
                sb.append(") }");

                CallableStatement st = null;
                try {
                    Global.getDB().VerificaConexao();
                    st = Global.getDB().callableStatement(sb.toString());

                    // One of the product and service parameters carries the item's id and the
                    // other is sent as SQL NULL.
                    if (pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO) {
                        st.setLong(1, pedidoItem.getProduto().IdProduto);
                        st.setObject(2, null);
                    } else if (pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO) {
                        st.setObject(1, null);
                        st.setLong(2, pedidoItem.getServico().getId());
                    }

                    ComandaCliente cliente = VendaFacade.getPedido().getCliente();
                    // The client id is sent only when a client is set with a positive id,
                    // otherwise NULL. The comanda id falls back to 0 when there is no comanda.
                    st.setObject(3, cliente != null && cliente.getId() > 0 ? cliente.getId() : null);

                    st.setLong(4, comanda != null ? comanda.getId() : 0);
                    st.setString(5, getItensVendidosFormatadoParaSP());
                    // Parameters 6 and 7 are both inputs and outputs: the procedure receives the
                    // quantity and unit price and returns values in the same slots. Parameters 8
                    // to 13 are outputs only.
                    st.setDouble(6, pedidoItem.getQuantidade());
                    st.registerOutParameter(6, Types.DOUBLE);
                    st.setDouble(7, pedidoItem.getValorUnitario().doubleValue());
                    st.registerOutParameter(7, Types.DOUBLE);
                    st.registerOutParameter(8, Types.VARCHAR);
                    st.registerOutParameter(9, Types.INTEGER);
                    st.registerOutParameter(10, Types.DOUBLE);
                    st.registerOutParameter(11, Types.DOUBLE);
                    st.registerOutParameter(12, Types.DOUBLE);
                    st.registerOutParameter(13, Types.DOUBLE);
                    // Parameter 14 is sent as 0, and parameter 15 carries the current company.
                    st.setInt(14, 0);
                    st.setInt(15, Global.Empresa);
                    st.execute();

                    // The result is built from outputs 9, 8 and 10, the item's original unit
                    // price, the returned unit price from 7, outputs 13 and 12, and the original
                    // quantity. Prices are rounded half down to 3 places and quantities to 4.
                    return new PedidoItemPromocao(st.getInt(9),
                            st.getString(8),
                            new BigDecimal(st.getDouble(10)).setScale(3, RoundingMode.HALF_DOWN),
                            pedidoItem.getValorUnitario().setScale(3, RoundingMode.HALF_DOWN),
                            new BigDecimal(st.getDouble(7)).setScale(3, RoundingMode.HALF_DOWN),
                            new BigDecimal(st.getDouble(13)).setScale(4, RoundingMode.HALF_DOWN),
                            new BigDecimal(st.getDouble(12)).setScale(4, RoundingMode.HALF_DOWN),
                            new BigDecimal(pedidoItem.getQuantidade()).setScale(4, RoundingMode.HALF_DOWN));
                } catch (SQLException throwables) {
                    throw new RuntimeException(throwables);
                } finally {
                    DBCon.CloseStatementWithoutErrors(st);
                }
            }

        };

        try {
            // execute() starts the task, and get() waits for its result on the calling thread.
            return checkPromotionalDiscountAsync.execute().get();
        } catch (ExecutionException execEx) {
            throw new Excecao(execEx);
        } catch (InterruptedException throwables) {
            throw new Excecao(throwables);
        }
    }

    /**
     * Builds one entry per product or service item: the id, a pipe, the quantity with two
     * decimals, and an asterisk. For example, product 15 with 2 and service 7 with 1.5 give
     * "15|2.00*7|1.50*". An empty order gives an empty string.
     */
    private String getItensVendidosFormatadoParaSP() {
        StringBuilder sb = new StringBuilder();

        for (PedidoItem pi : VendaFacade.getPedido().getItens()) {
            if (pi.getTipo() == PedidoItem.TIPO_PRODUTO) {

                // String.format uses the default locale, which may print a comma as the decimal
                // separator. Replacing it keeps a dot, so "2,00" becomes "2.00".
                sb.append(pi.getProduto().IdProduto + "|" + String.format("%.2f",
                        pi.getQuantidade()).replace(",", ".") + "*");
            } else if (pi.getTipo() == PedidoItem.TIPO_SERVICO) {
                sb.append(pi.getServico().getId() + "|" + String.format("%.2f",
                        pi.getQuantidade()).replace(",", ".") + "*");

            }
        }
        return sb.toString();
    }
}
