/*
 * Listener that delivers an enum result code with a payload, or an exception.
 */
package solmevia.comandaeletronica.listeners;

public interface GenericListener<T extends Enum, K>  {

    void onResult(T codResult, K result);
    void onError(Exception ex);

}
