/*
 * Whether selecting a service is required, with codes 0 and 1; fromInt converts a code back to a
 * constant.
 */
package solmevia.comandaeletronica.models;

public enum EnumObrigarSelecionarServico {
    Nao(0),
    Sim(1);

    private int value;
    private EnumObrigarSelecionarServico(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Linear search over values(); a code other than 0 or 1, such as 5, gives null.
     */
    public static EnumObrigarSelecionarServico fromInt(int value) {
        for (EnumObrigarSelecionarServico obj :EnumObrigarSelecionarServico.values())
            if (obj.getValue() == value)
                return obj;
        return null;
    }
}
