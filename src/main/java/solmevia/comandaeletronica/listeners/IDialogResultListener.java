/*
 * Reports the integer code of the choice a dialog ended with.
 */
package solmevia.comandaeletronica.listeners;

public interface IDialogResultListener {

    void onChoice(int resultCode);

}
