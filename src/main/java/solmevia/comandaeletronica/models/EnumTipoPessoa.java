/*
 * Type of person, natural or legal, with codes starting at 1.
 */
package solmevia.comandaeletronica.models;

public enum EnumTipoPessoa {
    Fisica(1),
    Juridica(2);

    private int value;
    private EnumTipoPessoa(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Codes start at 1, so fromInt(0) returns null, as does any code other than 1 or 2.
     */
    public static EnumTipoPessoa fromInt(int value) {
        for (EnumTipoPessoa obj :EnumTipoPessoa.values())
            if (obj.getValue() == value)
                return obj;
        return null;
    }
}
