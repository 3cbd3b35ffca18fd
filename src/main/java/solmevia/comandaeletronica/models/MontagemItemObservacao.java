/*
 * One observation option of an assembly item, exposed through IObservacao. It carries the owning
 * item's id, the id of its link to the item's assembly, its own id, display order, full and short
 * descriptions, a default-mark flag held as EnumNaoSim, and a separate runtime boolean for the
 * marked state.
 */
package solmevia.comandaeletronica.models;

public class MontagemItemObservacao implements IObservacao {
	private int idMontagemItem;
	private int idMontagemItemObservacao; // identificador de vinculo com a montagem do item
	private int id;
	private int ordem;
	private String descricao;
	private String descricaoReduzida;
	/**
	 * A new instance starts unmarked both by default (Nao) and at runtime (false).
	 */
	private EnumNaoSim marcadoDefault = EnumNaoSim.Nao;
	private boolean marcado = false;
	
	public int getIdMontagemItem() {
		return idMontagemItem;
	}

	public void setIdMontagemItem(int idMontagemItem) {
		this.idMontagemItem = idMontagemItem;
	}

	public int getIdMontagemItemObservacao() {
		return idMontagemItemObservacao;
	}

	public void setIdMontagemItemObservacao(int idMontagemItemObservacao) {
		this.idMontagemItemObservacao = idMontagemItemObservacao;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getDescricao() {
		return descricao;
	}

	@Override
	public void setDescricao(String descricao) {
		this.descricao = descricao;		
	}

	@Override
	public String getDescricaoReduzida() {
		// Falls back to the full description only when the short one is null.
		return descricaoReduzida == null ? descricao : descricaoReduzida;
	}

	@Override
	public void setDescricaoReduzida(String descricaoReduzida) {
		this.descricaoReduzida = descricaoReduzida;			
	}

	@Override
	public EnumNaoSim isMarcadoDefault() {
		return marcadoDefault;
	}

	@Override
	public void setMarcadoDefault(EnumNaoSim marcado) {
		this.marcadoDefault = marcado;		
	}

	@Override
	public boolean IsMarcado() {			
		return this.marcado;
	}
	
	@Override
	public void setMarcado(boolean value) throws Exception {
		this.marcado = value;		
	}

	public int getOrdem() {
		return ordem;
	}

	public void setOrdem(int ordem) {
		this.ordem = ordem;
	}

}
