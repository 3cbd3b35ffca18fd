package solmevia.comandaeletronica.data;

/**
 * Ambiente (salão, bar, piscina...) lido da tabela Ambiente por AmbienteDB.
 */
public class Ambiente {

	private int id;
	private String descricao;

	public Ambiente(int id, String descricao) {
		this.id = id;
		this.descricao = descricao;
	}

	public int getId() {
		return id;
	}

	public String getDescricao() {
		return descricao;
	}
}
