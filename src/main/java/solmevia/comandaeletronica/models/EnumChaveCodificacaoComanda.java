/*
 * Whether the comanda encoding key is checked, with integer codes 0 to 2; fromInt maps a code back
 * to a constant.
 */
package solmevia.comandaeletronica.models;

public enum EnumChaveCodificacaoComanda {
    Nao(0),
    Sim(1),
    SimValidandoPorCNPJ(2);

    private int intValue;
    private EnumChaveCodificacaoComanda(int value) {
        intValue = value;
    }
    public int getValue() {
        return intValue;
    }
    /**
     * Scans values() for a matching code and returns null for any code outside 0 to 2.
     */
    public static EnumChaveCodificacaoComanda fromInt(int value) {
        for (EnumChaveCodificacaoComanda obj :EnumChaveCodificacaoComanda.values())
            if (obj.getValue() == value)
                return obj;
        return null;
    }
}
