/*
 * Plain data holder pairing an integer error code with its message text.
 */
package solmevia.comandaeletronica.data;

/**
 * Erro levado por um CustomMessageHandler: código (ex.: código do erro SQL) e mensagem.
 */
public class CustomError {
	public int Codigo;
	public String Mensagem;
}
