/*
 * Exposes what MontagemCalculo needs from each assembly item: its calculation type and its net
 * value.
 */
package solmevia.comandaeletronica.models.montagem;

import solmevia.comandaeletronica.models.EnumTipoCalculoMontagem;

import java.math.BigDecimal;

public interface IMontagemItem {

    public EnumTipoCalculoMontagem getTipoCalculo();
    public BigDecimal getValorLiquido();
}
