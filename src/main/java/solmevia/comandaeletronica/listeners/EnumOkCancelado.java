/*
 * Two-valued outcome of an action: confirmed or cancelled.
 */
package solmevia.comandaeletronica.listeners;

public enum EnumOkCancelado {
    Ok, Cancelado
}
