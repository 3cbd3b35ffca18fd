/*
 * Empty entity class that declares no fields and no methods.
 */
package solmevia.comandaeletronica.domain.entities;

public class ComandaItemMontagem  {
}
