/*
 * Under-age check mode for entry, with integer codes from 0 to 2.
 */
package solmevia.comandaeletronica.models;

public enum EnumValidacaoMenorIdade {

    Nao (0),
    NaoPermiteEntrada (1),
    PermiteEntrada (2);

    private int intValue;
    private EnumValidacaoMenorIdade(int value) {
        intValue = value;
    }
    public int getValue() {
        return intValue;
    }

}
