/*
 * How a montagem's price is worked out from its parts, with codes from 0 to 3.
 */
package solmevia.comandaeletronica.models;

public enum EnumTipoCalculoMontagem {

    SomaValorMontagens(0),
    UsaMaiorValorMontagens(1),
    AdicionaValorMontagem(2),
    MediaMontagens(3);

    private int value;

    private EnumTipoCalculoMontagem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
