/*
 * Holds one order line that is either a product or a service (the constructor chooses which and
 * records it in tipo) and works out its money values each time they are read. getValorUnitario
 * computes and stores the unit price from the montagens, the product's sale price or the service's
 * value. getValorTotalBruto multiplies that price by the quantity, and getValorTotalLiquido
 * subtracts the manual discount plus any promotion discount. Percentage services keep their rate
 * in taxaServico instead of a price, so their gross total stays zero. Setters and clone keep the
 * very references they are given, so lists can be shared between items.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.models.montagem.MontagemCalculo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PedidoItem {

	private long id;
	private Produto produto;
	private Servico servico;
	private double quantidade;
	private PedidoItemPromocao promocao;
	/**
	 * Notes that can be offered for this item; getObservacoes hands out the result of Util.Clone
	 * rather than this field.
	 */
	private ArrayList<ProdutoObs> observacoes = new ArrayList<ProdutoObs>();
	private ArrayList<ProdutoObs> observacoesSelecionadas = new ArrayList<ProdutoObs>();
	private String observacaoExtra = "";
	/**
	 * Extra per-unit amount that getValorUnitario adds on top of the stored unit price.
	 */
	private BigDecimal valorAdicionalComposicao = BigDecimal.ZERO;
	private BigDecimal valorUnitario = BigDecimal.ZERO;
	private BigDecimal valorDesconto = BigDecimal.ZERO;
	private BigDecimal valorTotalBruto = BigDecimal.ZERO;
	private List<PedidoItemMontagem> montagens = new ArrayList<PedidoItemMontagem>();
	/**
	 * Percentage rate of a percentage service, zero for products and fixed-value services; a
	 * non-zero rate makes getValorTotalBruto return zero.
	 */
	private BigDecimal taxaServico = BigDecimal.ZERO;
	private boolean silentMode = false;

	public static final int TIPO_PRODUTO = 0;
	public static final int TIPO_SERVICO = 1;
	
	private int tipo;
	
	/**
	 * The product passes through Util.Clone before it is stored, and the quantity starts at 1.
	 */
	public PedidoItem(Produto _produto){
		this.tipo = TIPO_PRODUTO; 
		this.produto = Util.Clone(_produto);
		this.quantidade = 1;
	}
	
	public PedidoItem(Servico _servico){
		this.tipo = TIPO_SERVICO; 
		this.servico = Util.Clone(_servico);
		this.quantidade = 1;
		// Only percentage services get a rate here; fixed-value services are priced later through
		// getValorUnitario.
		this.taxaServico = this.servico.isPercentual() ? this.servico.getPercentual() : BigDecimal.ZERO;
	}

	public long getId() {
		return id;
	}

	public Produto getProduto() {
		return produto;
	}

	public Servico getServico() {
		return servico;
	}

	public double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}

	public ArrayList<ProdutoObs> getObservacoes() {
		ArrayList<ProdutoObs> retorno = null;
		if (this.observacoes != null) {
			retorno = Util.Clone(this.observacoes);
		}
		return retorno;
	}

	public void setObservacoes(ArrayList<ProdutoObs> observacoes) {
		this.observacoes = observacoes;
	}

	/**
	 * Builds a new list and passes each note through Util.Clone, so adding to or removing from the
	 * returned list leaves this item's list untouched; a null field yields null.
	 */
	public ArrayList<ProdutoObs> getObservacoesSelecionadas() {
		ArrayList<ProdutoObs> retorno = null;
		if (this.observacoesSelecionadas != null) {
			retorno = new ArrayList<ProdutoObs>();
			for (ProdutoObs obs : observacoesSelecionadas) {
				retorno.add(Util.Clone(obs));
			}
		}
		return retorno;
	}

	public void setObservacoesSelecionadas(ArrayList<ProdutoObs> observacoesSelecionadas) {
		this.observacoesSelecionadas = observacoesSelecionadas;
	}

	public String getObservacaoExtra() {
		return observacaoExtra;
	}

	public void setObservacaoExtra(String observacaoExtra) {
		this.observacaoExtra = observacaoExtra;
	}

	public BigDecimal getValorAdicionalComposicao() {
		return valorAdicionalComposicao;
	}

	public void setValorAdicionalComposicao(BigDecimal valorAdicionalComposicao) {
		this.valorAdicionalComposicao = valorAdicionalComposicao;
	}

	/**
	 * Side effect: the computed price is written into valorUnitario before being returned. For
	 * products the reference check against BigDecimal.ZERO only matches the initial constant, so a
	 * price set with setValorUnitario(0) is not recalculated unless montagens exist. For fixed
	 * services the price is always reloaded from the service. The returned value includes
	 * valorAdicionalComposicao; for example, a stored 4.50 plus an additional 0.50 returns 5.00.
	 */
	public BigDecimal getValorUnitario() {

		// Recalculates the unit price when it was never set or when the item has montagens
		if(produto != null && (valorUnitario == BigDecimal.ZERO || (getMontagens() != null && getMontagens().size() > 0))){
			if(getMontagens() != null && getMontagens().size() > 0) {
				MontagemCalculo mc = new MontagemCalculo(getMontagens());
				// A result of zero or less from the montagem calculation falls back to the
				// product's sale price rounded to 4 places.
				BigDecimal tmpValorUnitario = BigDecimal.valueOf(mc.CalculaValorMontagem(produto));
				if ( tmpValorUnitario.doubleValue() > 0) {

					this.valorUnitario = tmpValorUnitario;

				} else {
					this.valorUnitario = BigDecimal.valueOf(Global.Round(produto.PrecoVenda,4));
				}
			} else {
				this.valorUnitario = BigDecimal.valueOf(Global.Round(produto.PrecoVenda,4));
			}
		} else if(this.getTipo() == PedidoItem.TIPO_SERVICO && !this.getServico().isPercentual()){
			this.valorUnitario = BigDecimal.valueOf(Global.Round(this.getServico().getValorUnitario().doubleValue(),4));
		}
		
		return this.valorUnitario.add(this.valorAdicionalComposicao);
	}
	
	public void setValorUnitario (double value) {
		this.valorUnitario = BigDecimal.valueOf(value);
	}
	
	public PedidoItemPromocao getPromocao() {
		return this.promocao;
	}
	
	public void setPromocao(PedidoItemPromocao promocao) {
		this.promocao = promocao;
	}
	
	/**
	 * Scans the montagens for the largest net value; with an empty list or only non-positive
	 * values the result stays 0.
	 */
	private double getMaiorValorMontagemItem() {
		BigDecimal maior = BigDecimal.ZERO;
		
		for (PedidoItemMontagem itemMontagem : getMontagens()) {
			if(itemMontagem.getValorLiquido().compareTo(maior) > 0) {
				maior = itemMontagem.getValorLiquido();
			}
		}
		
		return Global.Round(maior.doubleValue(),4);
	}
	
	/**
	 * Average net value per montagem. For example, a sum of 10 over 3 montagens gives 3.3333 at 4
	 * places with ROUND_HALF_DOWN.
	 */
	private double getValorProporcionalMontagemItem() {
		
		BigDecimal valor = new BigDecimal(getSomaValoresMontagem());
		
		if(valor.compareTo(BigDecimal.ZERO) > 0) {
			// Division is skipped when the sum is not positive, which also avoids dividing by a
			// zero count on an empty list.
			valor = valor.divide(new BigDecimal(getMontagens().size()),4,BigDecimal.ROUND_HALF_DOWN);
		}
		
		return Global.Round(valor.doubleValue(),4);
	}
	
	/**
	 * Adds the net value of every montagem and rounds the sum to 4 places.
	 */
	private double getSomaValoresMontagem() {
		
		BigDecimal valor = BigDecimal.ZERO;
	
		for (PedidoItemMontagem itemMontagem : getMontagens()) {
			valor = valor.add(itemMontagem.getValorLiquido());
		}
		
		return Global.Round(valor.doubleValue(),4);
	}
	
	public List<PedidoItemMontagem> getMontagens(){
		return this.montagens;
	}
	
	public void setMontagens(List<PedidoItemMontagem> montagens) {
		this.montagens = montagens;
	}
	
	/**
	 * Creates the list on demand because setMontagens may have stored null.
	 */
	public void addMontagem(PedidoItemMontagem itemMontagem) {
		
		if(montagens == null) {
			montagens = new ArrayList<PedidoItemMontagem>();
		}
		
		montagens.add(itemMontagem);
	}

	/**
	 * Total discount is the manual value plus whatever the promotion's getDesconto returns, which
	 * may compute and store that amount on first use.
	 */
	public double getValorDesconto() {
		BigDecimal vlrDescontoPromocao = BigDecimal.ZERO;
		if (promocao != null) {
			vlrDescontoPromocao = promocao.getDesconto();
		}
		return this.valorDesconto.add(vlrDescontoPromocao).doubleValue();
	}
	
	public void setValorDesconto(double valor) {
		this.valorDesconto = BigDecimal.valueOf(valor);
	}

	public int getTipo() {
		return tipo;
	}
	
	/**
	 * Net total is the gross total minus the combined discount, then passed through Global.Trunc
	 * to 2 places; for example, gross 10.00 with 1.50 manual and 0.50 promotion discount yields
	 * 8.00.
	 */
	public double getValorTotalLiquido(){
		
		double desconto = getValorDesconto();
		
		return Global.Trunc(BigDecimal.valueOf(getValorTotalBruto()).subtract(BigDecimal.valueOf(desconto)).doubleValue() ,2);
	}
	
	/**
	 * Recomputes the gross total on every call and stores it in valorTotalBruto. For example, a
	 * unit price of 5.00 (after the additional amount) times a quantity of 2 gives 10.00 before
	 * Global.Trunc to 2 places.
	 */
	public double getValorTotalBruto(){
		
		BigDecimal total = BigDecimal.ZERO;
		
		if(this.getTipo() == PedidoItem.TIPO_PRODUTO && this.getProduto() != null){
			BigDecimal vlu = this.getValorUnitario();
			total = vlu.multiply(BigDecimal.valueOf(quantidade));
		}else if(this.getTipo() == PedidoItem.TIPO_SERVICO && this.getServico() != null && this.getTaxaServico() == 0){
			BigDecimal vlu = this.getValorUnitario();
			total = vlu.multiply(BigDecimal.valueOf(quantidade));
		}
		
		this.valorTotalBruto = BigDecimal.valueOf(Global.Trunc(total.doubleValue(),2));
		return valorTotalBruto.doubleValue();
	}

	/**
	 * An id above zero marks an item that has already been saved; new items keep the default 0.
	 */
	public boolean isGravado() {
		return id > 0;
	}
	
	public double getTaxaServico() {
		return this.taxaServico.doubleValue();
	}

	public boolean isSilentMode() {
		return silentMode;
	}

	public void setSilentMode(boolean silentMode) {
		this.silentMode = silentMode;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	/**
	 * Every field is copied by reference, so the clone shares its lists, montagens and product or
	 * service with the original.
	 */
	@Override
	public PedidoItem clone() {
		PedidoItem piClone = new PedidoItem(this.produto);
		
		piClone.id = this.id;
		// Overwrites the product set up by the constructor call above with the same reference the
		// original holds.
		piClone.produto = this.produto;
		piClone.servico = this.servico;
		piClone.quantidade = this.quantidade;
		piClone.observacoes = this.observacoes;
		piClone.observacoesSelecionadas = this.observacoesSelecionadas;
		piClone.observacaoExtra = this.observacaoExtra;
		piClone.valorAdicionalComposicao = this.valorAdicionalComposicao;
		piClone.valorUnitario = this.valorUnitario;
		piClone.valorDesconto = this.valorDesconto;
		piClone.valorTotalBruto = this.valorTotalBruto;
		piClone.tipo = this.tipo;
		piClone.montagens = this.montagens;
		piClone.taxaServico = this.taxaServico;
		piClone.silentMode = this.silentMode;
		
		return piClone;
	}
	
	/**
	 * The product's flag is checked first; a service supplies its own value, and an item with
	 * neither reports Nao.
	 */
	public EnumNaoSim getPossuiPromocao() {
		if (getProduto() != null) {
			return getProduto().PossuiPromocao ? EnumNaoSim.Sim : EnumNaoSim.Nao;
		}else if(getServico() != null) {
			return getServico().getPossuiPromocao();
		}
		
		return EnumNaoSim.Nao;
	}
}
