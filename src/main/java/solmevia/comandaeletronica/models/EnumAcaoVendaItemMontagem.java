/*
 * Ways a montagem item is added to a sale, each carrying a fixed integer code from 0 to 2.
 */
package solmevia.comandaeletronica.models;

public enum EnumAcaoVendaItemMontagem {

    Normal(0),
    AutomaticoPermiteExcluir(1),
    AutomaticoNaoPermiteExcluir(2);

    private int value;

    private EnumAcaoVendaItemMontagem(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
