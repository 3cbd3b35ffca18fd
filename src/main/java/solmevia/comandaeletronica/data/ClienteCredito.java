/*
 * Holds a customer's credit limit and current totals, and computes how far those totals are from
 * the limit.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumSituacaoPrePago;

public class ClienteCredito {
    public double Limite;
    public double TotalComanda;
    public double TotalPedido;
    public EnumSituacaoPrePago Situacao;

    public double getValorExcedente() {
        // The distance is absolute: Limite 100 with totals 80+30 gives 10, and totals 60+30 also
        // give 10.
        return Global.Round(Math.abs( Limite - (TotalComanda + TotalPedido)), 2);
    }
}
