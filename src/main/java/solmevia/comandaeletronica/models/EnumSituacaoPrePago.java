/*
 * Prepaid state: code 0 exceeds the limit and code 1 is released.
 */
package solmevia.comandaeletronica.models;

public enum EnumSituacaoPrePago {
    ExcedeLimite(0),
    Liberado(1);

    private int value;
    private EnumSituacaoPrePago(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Returns the constant with the matching code, and null for any other value, such as -1.
     */
    public static EnumSituacaoPrePago fromInt(int value) {
        for (EnumSituacaoPrePago obj :EnumSituacaoPrePago.values())
            if (obj.getValue() == value)
                return obj;
        return null;
    }
}
