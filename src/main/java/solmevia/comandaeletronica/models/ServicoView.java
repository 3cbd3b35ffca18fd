/*
 * Wraps a Servico for a selectable list, where an id of zero or less marks a group heading instead
 * of a real service.
 */
package solmevia.comandaeletronica.models;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class ServicoView {
    private boolean selected = false;
    private boolean grupoServico = false;
    private Servico servico;

    public ServicoView(Servico servico) {
        this.servico = servico;
        // Group status is fixed here; a later setId on the Servico does not change it.
        this.grupoServico = this.servico.getId() <= 0;
    }

    public boolean isGrupoServico() {
        return this.grupoServico;
    }

    public Servico getServico() {
        return servico;
    }

    public String getDescricao() {
        return this.isGrupoServico() ? this.servico.getDescricaoGrupo() : this.servico.getDescricao();
    }

    /**
     * Groups show no value. Services with a positive percentual show it, like "12.50%", and the
     * rest show the default locale's currency symbol and the unit price with two decimals.
     */
    public String getValor() {
        if (this.isGrupoServico())
            return "";

        if (this.servico.getPercentual().compareTo(BigDecimal.ZERO) > 0)
            return String.format("%.2f%%", this.servico.getPercentual().doubleValue());

        return String.format("%s %.2f", Currency.getInstance(Locale.getDefault()).getSymbol(), this.servico.getValorUnitario().doubleValue());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
