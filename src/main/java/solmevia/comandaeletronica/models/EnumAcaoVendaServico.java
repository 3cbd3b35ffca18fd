/*
 * Whether a service is marked on a sale, stored as integer code 0 or 1.
 */
package solmevia.comandaeletronica.models;

public enum EnumAcaoVendaServico {

    NaoMarcado(0),
    Marcado(1);

    private int value;

    private EnumAcaoVendaServico(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
