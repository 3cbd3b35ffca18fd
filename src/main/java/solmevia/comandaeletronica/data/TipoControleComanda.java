/*
 * Four device modes, each bound to an explicit numeric code.
 */
package solmevia.comandaeletronica.data;

/**
 * Modo de controle de mesa/comanda do dispositivo (pdaTipoComanda / pdvTipoComanda). O valor é o
 * código gravado no banco e enviado à API.
 */
public enum TipoControleComanda {
	ControleMesaNumeracaoManual(0),
	ControleMesaSemComanda(1),
	SomenteControleComanda(2),
	SomenteControleComandaNumeroControle(3);

	/**
	 * Set per constant rather than taken from the ordinal, so reordering the constants keeps each
	 * code.
	 */
	private int value;

	private TipoControleComanda(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
