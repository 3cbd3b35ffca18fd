/*
 * The source a comanda number came from, such as manual entry, a reader or a list.
 */
package solmevia.comandaeletronica.models;

public enum EnumOrigemComanda {
    Manual,
    LeitorMagnetico,
    NFC,
    ListaComandas,
    CodigoBarras
}
