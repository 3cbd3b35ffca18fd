/*
 * Describes a promotion applied to an order item: the promotional and original unit prices, the
 * quantities involved, and a discount that is either given or worked out from those prices.
 * PedidoItem adds getDesconto to its own manual discount.
 */
package solmevia.comandaeletronica.models;

import java.math.BigDecimal;

public class PedidoItemPromocao {

	private int id;
	private String descricao;
	private BigDecimal desconto;
	private BigDecimal valorUnitario;
	private BigDecimal valorUnitarioOriginal;
	private BigDecimal quantidadeMaximaExcedida;
	private BigDecimal quantidadeExcedida;
	private BigDecimal quantidadeOriginal;
	
	public PedidoItemPromocao(int id, String descricao, BigDecimal desconto, BigDecimal valorUnitarioOriginal, BigDecimal valorUnitario, BigDecimal quantidadeMaximaExcedida, BigDecimal quantidadeExcedida, BigDecimal quantidadeOriginal) {
		this.id = id;
		this.descricao = descricao;
		this.desconto = desconto;
		this.valorUnitario = valorUnitario;
		this.valorUnitarioOriginal = valorUnitarioOriginal;
		this.quantidadeMaximaExcedida = quantidadeMaximaExcedida;
		this.quantidadeExcedida = quantidadeExcedida;
		this.quantidadeOriginal = quantidadeOriginal;
	}
	
	public int getId() {
		return id;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	/**
	 * A positive stored discount is returned as is. Otherwise, when the promotional price is below
	 * the original, the discount becomes the price difference times the quantity that did not
	 * exceed the limit and is stored for later calls. For example, original 10, promotional 8,
	 * quantity 5 and excess 2 gives 2 × 3 = 6. That product is returned whatever its sign.
	 */
	public BigDecimal getDesconto() {
		
		if(this.desconto.compareTo(BigDecimal.ZERO) > 0) {
			return this.desconto; 
		} else if(this.valorUnitario.compareTo(this.valorUnitarioOriginal) < 0) {
			this.desconto = ((this.valorUnitarioOriginal.subtract(this.valorUnitario)).multiply(this.quantidadeOriginal.subtract(this.quantidadeExcedida)));
			return this.desconto;
		}
		
		return BigDecimal.ZERO;
	}
	
	public BigDecimal getValorUnitario() {
		return valorUnitario;
	}
	
	public BigDecimal getQuantidadeMaximaExcedida() {
		return quantidadeMaximaExcedida;
	}
	
	public BigDecimal getQuantidadeExcedida() {
		return quantidadeExcedida;
	}
	
}
