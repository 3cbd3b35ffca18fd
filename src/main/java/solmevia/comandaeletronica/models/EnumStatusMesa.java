/*
 * Table states with integer codes; Inativa uses 9, not the next number in the sequence.
 */
package solmevia.comandaeletronica.models;

public enum EnumStatusMesa {

    Fechada(0),
    Aberta(1),
    EmPagamento(2),
    Inativa(9);

    private int intValue;

    private EnumStatusMesa(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }

}
