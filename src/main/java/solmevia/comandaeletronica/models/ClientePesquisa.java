/*
 * Plain holder for the four search fields. Every field starts null, and nothing here trims,
 * validates or formats them, so any cleaning of typed text happens outside this class.
 */
package solmevia.comandaeletronica.models;

/**
 * Filter typed in PesquisaCliente and handed to ClienteDB.pesquisarSync. An empty field is left
 * out of the search.
 */
public class ClientePesquisa {
	private String nome;
	private String cpfCnpj;
	private String rgIe;
	private String telefone;

	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getCpfCnpj() {
		return cpfCnpj;
	}
	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}
	public String getRgIe() {
		return rgIe;
	}
	public void setRgIe(String rgIe) {
		this.rgIe = rgIe;
	}
	public String getTelefone() {
		return telefone;
	}
	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}
}
