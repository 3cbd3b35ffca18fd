/*
 * Declares an empty public class with no members.
 */
package solmevia.comandaeletronica.uibl;

public class ComandaFacade_backup {

}
