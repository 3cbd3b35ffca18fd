/*
 * Holds one item of an assembly group: its quantity, cost price, divisor, unit value, unit,
 * whether a quantity is asked for, the sale action, and the MontagemItem it wraps, which the
 * constructor requires. Nearly every member is a plain getter or setter. The quantity getter is
 * the exception, because it can also rewrite the stored value.
 */
package solmevia.comandaeletronica.models;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MontagemGrupoItem {
	public MontagemGrupoItem(MontagemItem item) {
		this.item = item;
	}

	private int id;
	private int ordem;	
	private EnumStatus status;
	private BigDecimal quantidade;
	private BigDecimal precoCusto;
	private BigDecimal divisor;
	private BigDecimal valorUnitario;	
	private EnumNaoSim pedeQuantidade;
	private String unidade;	
	private EnumAcaoVendaItemMontagem acaoVenda;	
	private MontagemItem item;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrdem() {
		return ordem;
	}
	public void setOrdem(int ordem) {
		this.ordem = ordem;
	}
	public EnumStatus getStatus() {
		return status;
	}
	public void setStatus(EnumStatus status) {
		this.status = status;
	}
	public BigDecimal getQuantidade() {
		// A stored zero, at any scale (0 or 0.000), is replaced by 1 at scale 4, so the caller
		// gets 1.0000 and the field keeps it. Reading the value can therefore change state.
		// Example: a stored 0.00 becomes 1.0000 on the first call, and later calls return that
		// value unchanged. A null quantity is dereferenced here and fails.
		if (quantidade.compareTo(BigDecimal.ZERO) == 0)
			setQuantidade(new BigDecimal(1).setScale(4, RoundingMode.HALF_DOWN));
		
		return quantidade;
	}
	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}
	public BigDecimal getPrecoCusto() {
		return precoCusto;
	}
	public void setPrecoCusto(BigDecimal precoCusto) {
		this.precoCusto = precoCusto;
	}
	public BigDecimal getDivisor() {
		return divisor;
	}
	public void setDivisor(BigDecimal divisor) {
		this.divisor = divisor;
	}
	public BigDecimal getValorUnitario() {
		return valorUnitario;
	}
	public void setValorUnitario(BigDecimal valorUnitario) {
		this.valorUnitario = valorUnitario;
	}
	public EnumNaoSim getPedeQuantidade() {
		return pedeQuantidade;
	}
	public void setPedeQuantidade(EnumNaoSim pedeQuantidade) {
		this.pedeQuantidade = pedeQuantidade;
	}
	public String getUnidade() {
		return unidade;
	}
	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}
	public EnumAcaoVendaItemMontagem getAcaoVenda() {
		return acaoVenda;
	}
	public void setAcaoVenda(EnumAcaoVendaItemMontagem acaoVenda) {
		this.acaoVenda = acaoVenda;
	}
	public MontagemItem getItem() {
		return item;
	}
	public void setItem(MontagemItem item) {
		this.item = item;
	}	
}
