/*
 * Result and error hooks do nothing by default, so subclasses override either.
 */
package solmevia.comandaeletronica.listeners;

public class GenericCallback<T> {

    public void onResult(T res) {

    }

    public void onError(Exception ex) {

    }
}
