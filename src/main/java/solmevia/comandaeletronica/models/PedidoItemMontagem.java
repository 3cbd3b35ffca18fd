/*
 * Links one chosen group item to the montagem it belongs to, for use in montagem calculations.
 * Quantity and value are read from the group item each time rather than stored, and the
 * calculation type comes from the montagem.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.models.montagem.IMontagemItem;

import java.math.BigDecimal;

public class PedidoItemMontagem implements IMontagemItem{

	private long id;
	private int numeroItem;
	private final Montagem montagem;
	private final MontagemGrupoItem itemMontagem;
	
	public PedidoItemMontagem(Montagem _montagem, MontagemGrupoItem _itemMontagem) {
		this.montagem = _montagem;
		this.itemMontagem = _itemMontagem;
	}
	
	public int getNumeroItem() {
		return numeroItem;
	}
	
	public void setNumeroItem(int numeroItem) {
		this.numeroItem = numeroItem;
	}
	
	public Montagem getMontagem() {
		return montagem;
	}
	
	public MontagemGrupoItem getItemMontagem() {
		return itemMontagem;
	}

	@Override
	public EnumTipoCalculoMontagem getTipoCalculo() {
		return this.montagem.getFormaCalculo();
	}

	/**
	 * Net value is quantity times unit value of the group item; for example, 2 × 1.50 gives 3.00.
	 */
	@Override
	public BigDecimal getValorLiquido() {
		
		BigDecimal quantidade = getQuantidade();
		
		return quantidade.multiply(this.itemMontagem.getValorUnitario());
	}

	public BigDecimal getQuantidade() {
		return this.itemMontagem.getQuantidade();
	}
	
	public long getId() {
		return this.id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
}
