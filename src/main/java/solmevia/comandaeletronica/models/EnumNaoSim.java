/*
 * A yes/no flag with codes 0 and 1; fromInt converts a stored code back to a constant.
 */
package solmevia.comandaeletronica.models;

public enum EnumNaoSim {
    Nao(0),
    Sim(1);

    private int value;
    private EnumNaoSim(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Returns null for any code other than 0 or 1, so fromInt(2) gives null.
     */
    public static EnumNaoSim fromInt(int value) {
        for (EnumNaoSim obj :EnumNaoSim.values())
            if (obj.getValue() == value)
                return obj;
        return null;
    }
}
