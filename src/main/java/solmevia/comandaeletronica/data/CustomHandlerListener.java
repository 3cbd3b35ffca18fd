/*
 * Callback contract whose single method receives a finished operation's result wrapped in a
 * CustomMessageHandler.
 */
package solmevia.comandaeletronica.data;

/**
 * Recebe o resultado de uma operação (vínculo de reserva, escolha de cliente...).
 */
public interface CustomHandlerListener {
	void onReceiveMessage(CustomMessageHandler message);
}
