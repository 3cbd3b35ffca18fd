/*
 * How the service charge is treated on print, with codes from 0 to 2.
 */
package solmevia.comandaeletronica.models;

public enum EnumTipoServico {
    NaoImprime(0),
    Obrigatorio(1),
    Opcional(2);

    private int value;

    private EnumTipoServico(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
