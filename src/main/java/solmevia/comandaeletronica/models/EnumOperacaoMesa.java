/*
 * The operation running on a table, with integer codes from 0 to 3.
 */
package solmevia.comandaeletronica.models;

public enum EnumOperacaoMesa {
    Nenhum(0),
    PreConta(1),
    Pagamento(2),
    Bloqueio(3);

    private int intValue;
    private EnumOperacaoMesa(int value) {
        intValue = value;
    }
    public int getValue() {
        return intValue;
    }
}
