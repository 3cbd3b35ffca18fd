/*
 * Active or inactive status with codes 0 and 1; fromInt maps a stored code back.
 */
package solmevia.comandaeletronica.models;

public enum EnumStatus {
    Inativo(0),
    Ativo(1);

    private int value;
    private EnumStatus(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Any code other than 0 or 1 returns null, so callers must handle that case.
     */
    public static EnumStatus fromInt(int value) {
        for (EnumStatus obj :EnumStatus.values())
            if (obj.getValue() == value)
                return obj;
        return null;
    }
}
