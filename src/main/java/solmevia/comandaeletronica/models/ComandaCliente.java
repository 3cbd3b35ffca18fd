/*
 * Client data attached to a tab. parseFrom builds one by copying id, name, note, note-display
 * flag, birth date and person type from a data-layer Cliente; the argument is dereferenced, so a
 * null Cliente raises a NullPointerException.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.data.Cliente;

public class ComandaCliente {
		
	private long id;	
	private String nome;
	private String observacao;
	private EnumExibeObsCliente exibeObsCliente;
	private String dataNascimento;
	private EnumTipoPessoa tipoPessoa;

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	/**
	 * Returns a new instance each time; later changes to the source Cliente are not reflected.
	 */
	public static ComandaCliente parseFrom(Cliente cliente){
		ComandaCliente cc = new ComandaCliente();
		cc.setId(cliente.IdCliente);
		cc.setNome(cliente.getNome());
		cc.setObservacao(cliente.getObservacao());
		cc.setExibeObsCliente(cliente.getExibeObs());
		cc.setDataNascimento(cliente.getDataNascimento());
		cc.setTipoPessoa(cliente.getTipoPessoa());
		
		return cc;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public EnumExibeObsCliente getExibeObsCliente() {
		return exibeObsCliente;
	}

	public void setExibeObsCliente(EnumExibeObsCliente exibeObsCliente) {
		this.exibeObsCliente = exibeObsCliente;
	}

	public String getDataNascimento() {
		return dataNascimento;
	}

	public void setDataNascimento(String dataNascimento) {
		this.dataNascimento = dataNascimento;
	}
	
	public void setTipoPessoa(EnumTipoPessoa tipoPessoa){
		this.tipoPessoa = tipoPessoa;
	}
	
	public EnumTipoPessoa getTipoPessoa(){
		return this.tipoPessoa;
	}
}
