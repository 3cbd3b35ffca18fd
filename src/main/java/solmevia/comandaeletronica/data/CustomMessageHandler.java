/*
 * Result envelope whose Success flag starts false; HasError only reports whether Error is set,
 * independently of Success.
 */
package solmevia.comandaeletronica.data;

/**
 * Mensagem entregue aos CustomHandlerListener: sucesso, texto, erro e um dado qualquer.
 */
public class CustomMessageHandler {
	public boolean Success = false;
	public String Message;
	public CustomError Error;
	public Object Data;

	public boolean HasError() {
		return Error != null;
	}
}
