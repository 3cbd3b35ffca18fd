/*
 * How a service may be selected, each mode carrying an integer code from 0 to 3.
 */
package solmevia.comandaeletronica.models;

public enum EnumModoSelecaoServico {
    Nao(0),
    Sim(1),
    SomentePercentual(2),
    SomenteValor(3);

    private int value;

    private EnumModoSelecaoServico(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
