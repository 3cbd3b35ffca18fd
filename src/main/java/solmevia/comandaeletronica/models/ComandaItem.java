/*
 * Represents one line of a tab, either a product or a service. It computes its unit price, gross
 * total and net total lazily and caches each in its field. getValorUnitario draws on the product,
 * its list of ComandaProdutoMontagem entries through MontagemCalculo, or the service price.
 * getValorTotalBruto multiplies that price by quantity, and getValorTotalLiquido subtracts the
 * line discount. Once a cached value is nonzero it is returned as is, so inputs changed afterwards
 * do not alter it.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ComandaProdutoMontagem;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.models.montagem.MontagemCalculo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class ComandaItem {
	
	private long id;	
	private double quantidade;
	private Date dataHoraPedido;	
	private double valorUnitario;
	private double valorDesconto;
	private double valorTotalBruto;
	private double valorTotalLiquido;
	private double valorConsumo;
	private double taxaServico;	
	private EnumComandaTipoItem tipoItem; 
	private Produto produto = null;
	private Servico servico = null;
	private BigDecimal valorAdicionalComposicao;
	
    public solmevia.comandaeletronica.data.Comanda Comanda;
    public ArrayList<ComandaProdutoMontagem> Montagens;  	
	
	/**
	 * Starts with quantity 1, the current order time, an empty assembly list and no product or
	 * service.
	 */
	public ComandaItem() {
		this.valorAdicionalComposicao = BigDecimal.ZERO;
		this.Montagens = new ArrayList<ComandaProdutoMontagem>();
		this.setDataHoraPedido(new Date());
		this.setQuantidade(1);		
		this.setProduto(null);
	    this.setServico(null);
	}
	
	public double getTaxaServico() {
		return taxaServico;
	}

	public void setTaxaServico(double taxaServico) {
		this.taxaServico = taxaServico;
	}

	public EnumComandaTipoItem getTipoItem() {
		return tipoItem;
	}

	public void setTipoItem(EnumComandaTipoItem tipoItem) {
		this.tipoItem = tipoItem;
	}

	/**
	 * A stored unit price of 0 means "not computed yet". For products, a positive assembly price
	 * from MontagemCalculo wins; otherwise PrecoVenda is used, rounded by Global.Round to 4
	 * places. Without a product the service price is used instead.
	 */
	public final double getValorUnitario() {
		if (valorUnitario == 0){
			if (this.getProduto() != null){
				
					if (Montagens != null){
						// CALCULA O VALOR DA MONTAGEM
						MontagemCalculo mc = new MontagemCalculo(Montagens);
						double tmpValorUnitario = mc.CalculaValorMontagem(this.produto);
						if (tmpValorUnitario > 0){
							valorUnitario = tmpValorUnitario;
						} else {
							valorUnitario = Global.Round(this.getProduto().PrecoVenda, 4);
						}						
					} else {
						valorUnitario = Global.Round(this.getProduto().PrecoVenda, 4);
					}								
								
									
			} else {					
				valorUnitario = Global.Round(this.getServico().getValorUnitario().doubleValue(), 4);		
			}
		}
		
		return valorUnitario;
	}
	
	public final void setValorUnitario(double value) {
		valorUnitario = value;		
	}	
	
	/**
	 * Averages the assembly net values. For example, a sum of 10 over 3 entries gives 3.3333
	 * (scale 4, HALF_DOWN). A sum of zero or less skips the division, so an empty list never
	 * divides by zero.
	 */
	private double getValorProporcionalMontagemItem(){
		BigDecimal valor = new BigDecimal(this.getSomaValoresMontagem());
		if (valor.compareTo(BigDecimal.ZERO) > 0){
			valor = valor.divide(new BigDecimal(this.Montagens.size()), 4, BigDecimal.ROUND_HALF_DOWN);
		}		
		return Global.Round(valor.doubleValue(), 4);
	}	
	
	/**
	 * Returns 0 when the list is empty or every value is zero or negative.
	 */
	private double getMaiorValorMontagemItem() {		
		double maior = 0;
		for (ComandaProdutoMontagem cpm : this.Montagens) {
            if (cpm.getValorLiquido().doubleValue() > maior) {
                maior = cpm.getValorLiquido().doubleValue();
            }
        }
		return Global.Round(maior, 4);
	}
	
	private double getSomaValoresMontagem() {		
		double valor = 0;
		for (ComandaProdutoMontagem cpm : this.Montagens) {
			valor += cpm.getValorLiquido().doubleValue();
        }
		return Global.Round(valor, 4);
	}
	
	public double getValorDesconto() {
		return valorDesconto;
	}

	public void setValorDesconto(double valorDesconto) {
		this.valorDesconto = valorDesconto;
	}

	/**
	 * Example: gross 25.50 with discount 3 gives 22.50. BigDecimal.valueOf does the subtraction
	 * before truncation. A result of 0 is recomputed on every call.
	 */
	public final double getValorTotalLiquido() {
		if (valorTotalLiquido == 0){			
			if (this.getValorDesconto() > 0){
				double desc = this.getValorDesconto();
				valorTotalLiquido = Global.Trunc(BigDecimal.valueOf(this.getValorTotalBruto()).subtract(BigDecimal.valueOf(desc)).doubleValue(), 2);
			} else {
				valorTotalLiquido = this.getValorTotalBruto();
			}	
		}		
		return valorTotalLiquido;
	}
		
	/**
	 * Uses the quantity field directly, so the ≤0-to-1 rule in getQuantidade does not apply here.
	 * Example: 2 × 12.345 = 24.69, passed through Global.Trunc with 2 places.
	 */
	public double getValorTotalBruto() {
		if (valorTotalBruto > 0){
			return valorTotalBruto;
		}
		
		valorTotalBruto = Global.Trunc(this.getValorUnitario() * this.quantidade, 2); 
		return valorTotalBruto;
	}

	/**
	 * Normalises a zero or negative quantity to 1 and stores it.
	 */
	public double getQuantidade() {
		if (quantidade <= 0){
			quantidade = 1;
		}
		return quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {		
		this.produto = produto;		
	}
	
	/**
	 * Loads the product from Global.DBLoadedData rather than taking an object.
	 */
	public void setProduto(long idProduto) {		
		produto = Global.DBLoadedData.getProduto(idProduto);		
	}	

	public Servico getServico() {
		return servico;
	}

	public void setServico(Servico servico) {
		this.servico = servico;
	}
	
	public void setServico(long idServico) throws Exception {
		this.servico = Global.DBLoadedData.getServico(idServico);
	}

	public double getValorConsumo() {
		return valorConsumo;
	}

	public void setValorConsumo(double valorConsumo) {
		this.valorConsumo = valorConsumo;
	}
	
	public Date getDataHoraPedido() {
		return dataHoraPedido;
	}

	public void setDataHoraPedido(Date dataHoraPedido) {
		this.dataHoraPedido = dataHoraPedido;
	}
	
	public BigDecimal getValorAdicionalComposicao() {
		return valorAdicionalComposicao;
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
}
