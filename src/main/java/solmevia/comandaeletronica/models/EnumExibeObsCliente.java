/*
 * Whether the client note is shown, with integer codes 0 and 1.
 */
package solmevia.comandaeletronica.models;

public enum EnumExibeObsCliente {
    NaoExibe(0),
    ExibeNaVenda(1);

    private int value;

    private EnumExibeObsCliente(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
