/*
 * The point at which the number of people is asked for, with integer codes from 0 to 3.
 */
package solmevia.comandaeletronica.models;

public enum EnumNumeroPessoas {
    Nao(0),
    AoAbrirComanda(1),
    AoVisualizarComanda(2),
    AoPagarComanda(3);

    private int value;
    private EnumNumeroPessoas(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
