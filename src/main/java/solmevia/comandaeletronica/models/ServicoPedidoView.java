/*
 * Formats one service line of an order for display, reading the description, quantity and value
 * through the wrapped PedidoItem and its Servico.
 */
package solmevia.comandaeletronica.models;

import java.util.Currency;
import java.util.Locale;

public class ServicoPedidoView {
    private boolean selected = false;
    private PedidoItem pedidoServico;

    public ServicoPedidoView(PedidoItem pedidoServico) {
        this.pedidoServico = pedidoServico;
    }

    public Servico getServico() {
        return pedidoServico.getServico();
    }

    public PedidoItem getPedidoItem() {
        return this.pedidoServico;
    }

    public String getDescricao() {
        return getServico().getDescricao();
    }

    /**
     * Whole quantities print without decimals, so 3.0 shows as "3"; others print with two
     * decimals, so 2.5 shows as "2.50".
     */
    public String getQuantidade() {
        if (getPedidoItem().getQuantidade() == (long) getPedidoItem().getQuantidade())
            return String.format("%d", (long) getPedidoItem().getQuantidade());
        return String.format("%.2f", getPedidoItem().getQuantidade());
    }

    /**
     * Percentage services show the percentage, so 10 shows as "10.00%". Others show the default
     * locale's currency symbol and the item's net total. Currency.getInstance throws
     * IllegalArgumentException when the default locale has no country.
     */
    public String getValor() {
        if (this.pedidoServico.getServico().isPercentual())
            return String.format("%.2f%%", this.getServico().getPercentual().doubleValue());

        return String.format("%s %.2f",
                Currency.getInstance(Locale.getDefault()).getSymbol(),
                this.pedidoServico.getValorTotalLiquido());
    }

}
