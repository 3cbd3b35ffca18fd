package solmevia.comandaeletronica.common;

/**
 * Unchecked exception of the app, thrown with the message the user sees.
 */
public class Excecao extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Excecao(String mensagem) {
		super(mensagem);
	}

	public Excecao(Throwable causa) {
		super(causa.getMessage(), causa);
	}

	public Excecao(String mensagem, MessageBoxIcon icone) {
		super(mensagem);
	}
}
