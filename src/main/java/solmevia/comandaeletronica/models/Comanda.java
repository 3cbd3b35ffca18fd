/*
 * Models an order tab (comanda) whose money totals are all derived on demand from its list of
 * ComandaItem objects. Items are split by EnumComandaTipoItem: Produto items feed the product and
 * service-charge bases, and Servico items feed the service and consumption figures. getValorTotal
 * combines these into a subtotal, applies the percentage discount and passes the result through
 * Global.Trunc. No total is stored, so every getter walks the item list again. The list is filled
 * either by addItem or by getItens(true), which reloads it through ComandaProdutoDB.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ComandaProdutoDB;

import java.util.ArrayList;
import java.util.Date;

public class Comanda {
	
	private long id;
	private long numero;
	/**
	 * Stays null until addItem or getItens(true) fills it, so every total checks for null before
	 * looping.
	 */
	private ArrayList<ComandaItem> itens = null;
	private long privilegioLancamentoComanda;
	private EnumStatusComanda status = EnumStatusComanda.Aberta;
	/**
	 * The constructor calls inicializa, which replaces this epoch value with the current time.
	 */
	private Date dataHoraAbertura = new Date(0);
	private ComandaCliente cliente;	
	private Mesa mesa;
	private Portaria portaria;
	private float desconto = 0; // em %
	private String descricaoMesa = "";	
	private int numeroPessoas;
	private int ordemChegada;
	private boolean abertaAnteriormente = false;
	
	/**
	 * Resets state through inicializa, so a new tab starts open, unsaved (id 0), with no client,
	 * no items and no discount.
	 */
	public Comanda() {
		super();
		this.inicializa();
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public long getNumero() {
		return numero;
	}
	public void setNumero(long numero) {
		this.numero = numero;
	}
		
	public int getOrdemChegada() {
		return ordemChegada;
	}
	public void setOrdemChegada(int ordem) {
		this.ordemChegada = ordem;
	}
	
	public ArrayList<ComandaItem> getItens() {	
		return itens;
	}

	/**
	 * With true, the database result replaces the in-memory list, discarding any items added
	 * locally; with false it behaves like getItens(). Exceptions from ComandaProdutoDB propagate
	 * to the caller.
	 */
	public ArrayList<ComandaItem> getItens(boolean exigiDB) throws Exception {		
		if (exigiDB){
			ComandaProdutoDB cpDB = new ComandaProdutoDB();
			itens = cpDB.getItens(this);			
		}
		
		return itens;
	}
	
	public EnumStatusComanda getStatus() {
		return status;
	}	
	
	public void setStatus(EnumStatusComanda status) {
		this.status = status;
	}	
	
	public ComandaCliente getCliente() {
		return cliente;
	}

	public void setCliente(ComandaCliente cliente) {
		this.cliente = cliente;
	}	
		
	public float getDesconto() {
		return desconto;
	}
	public void setDesconto(float desconto) {
		this.desconto = desconto;
	}
	
	public int getNumeroPessoas() {
		return this.numeroPessoas;
	}
	
	public void setNumeroPessoas(int numeroPessoas) {
		this.numeroPessoas = numeroPessoas;
	}
	
	public Date getDataHoraAbertura() {
		return dataHoraAbertura;
	}
	
	public void setDataHoraAbertura(Date date) {
		dataHoraAbertura = date;
	}
	
	/**
	 * A tab counts as saved only once it has a positive id; inicializa sets it to 0.
	 */
	public boolean isGravado() {
		return getId() > 0;
	}
	
	public String getDescricaoMesa() {
		return descricaoMesa;
	}
	
	public void setDescricaoMesa(String value) {
		descricaoMesa = value;
	}
	
	/**
	 * Codes 1 to 5 map to a text; zero, negative or any other code gives an empty string.
	 */
	public final String getOperacaoDescricao(int operacao) {
		String texto = "";
		if (operacao > 0) {
			switch (operacao) {
			case 1: texto = "em pr\u00e9-conta"; break;
			case 2: texto = "em pagamento"; break;				
			case 3: texto = "bloqueada"; break;
			case 4: texto = "em pagamento por dispositivo m\u00f3vel"; break;
			case 5: texto = "paga por dispositivo m\u00f3vel"; break;
			}
		}
		return texto;
	}
	
	public long getPrivilegioLancamentoComanda() {
		return privilegioLancamentoComanda;
	}
	
	public void setPrivilegioLancamentoComanda(long privilegioLancamentoComanda) {
		this.privilegioLancamentoComanda = privilegioLancamentoComanda;
	}
	
	private void inicializa() {
		this.setDataHoraAbertura(new Date());
		this.setStatus(EnumStatusComanda.Aberta);		
		this.setId(0L);
		itens = null;
		this.setCliente(null);
		this.setDesconto(0);	
	}
	
	/**
	 * Sums the net value of Produto items only; Servico items are ignored here.
	 */
	public final double getValorTotalLiquidoProdutos(){
		double ret = 0;	
		if (this.getItens() != null){	
			for (ComandaItem item : this.getItens()) {
				if (item.getTipoItem() == EnumComandaTipoItem.Produto){
					ret += item.getValorTotalLiquido();	
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds the service-charge base: products marked Sim contribute their net value, products
	 * marked Sim_Inclusive_Desconto contribute their gross value (before the item discount), and
	 * any other setting contributes nothing.
	 */
	public final double getValorTotalLiquidoProdutosIncideServico(){
		double ret = 0;		
		if (this.getItens() != null){
			for (ComandaItem item : this.getItens()) {
				if (item.getTipoItem() == EnumComandaTipoItem.Produto){		
					if (item.getProduto().IncideServico == EnumIncideServico.Sim) {
						ret += item.getValorTotalLiquido();		
					} else if(item.getProduto().IncideServico == EnumIncideServico.Sim_Inclusive_Desconto) {					
						ret += item.getValorTotalBruto();						
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Only service items whose own taxaServico is 0 are added.
	 */
	public final double getValorTotalLiquidoServicos(){	
		double ret = 0;
		if (this.getItens() != null){		
			for (ComandaItem item : this.getItens()) {
				if (item.getTipoItem() == EnumComandaTipoItem.Servico){
					if (item.getTaxaServico() == 0){
						ret += item.getValorTotalLiquido();
					}
				}
			}
		}
		return ret;
	}
	
	public final double getValorTotalConsumo(){	
		double ret = 0;
		if (this.getItens() != null){
			for (ComandaItem item : this.getItens()) {
				if (item.getTipoItem() == EnumComandaTipoItem.Servico){
					ret += item.getValorConsumo();
				}
			}
		}	
		return ret;
	}
	
	/**
	 * Example: consumption 50 and products 80 give -30; if there is no consumption value the
	 * result is 0 rather than minus the product total.
	 */
	public final double getValorTotalConsumoRestante() {
		Double vlrTotalConsumo = this.getValorTotalConsumo();
		return (vlrTotalConsumo > 0) ? (vlrTotalConsumo - this.getValorTotalLiquidoProdutos()) : 0;
	}
	
	/**
	 * Takes the largest taxaServico across items of any type, or 0 for no items.
	 */
	public final double getTaxaServico(){
		double ret = 0;
		if (this.getItens() != null){		
			for (ComandaItem item : this.getItens()) {
				if (item.getTaxaServico() > ret){
					ret = item.getTaxaServico();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Example: subtotal 200 with desconto 10 gives 200 * 10 / 100 = 20.
	 */
	public final double getValorTotalDesconto(){
		return (this.getValorTotalSemDesconto() * this.getDesconto() / 100);
	}
	
	/**
	 * Starts from the product total. When products exceed the consumption value, it uses the
	 * excess instead (consumption 50, products 80 gives 30). Service items with no rate are then
	 * added.
	 */
	private final double getValorTotalSemDesconto(){
		Double ret = this.getValorTotalLiquidoProdutos();
		Double valorConsumoRestante = this.getValorTotalConsumoRestante();
		if (valorConsumoRestante < 0){
			ret = -valorConsumoRestante;
		}		
		ret += this.getValorTotalLiquidoServicos();		
		return ret;
	}
	
	/**
	 * Example: subtotal 200 minus a discount of 20 gives 180, which then goes through Global.Trunc
	 * with 2 places.
	 */
	public final double getValorTotal(){
		Double ret = this.getValorTotalSemDesconto();
		ret -= this.getValorTotalDesconto();
		return Global.Trunc(ret, 2);
	}
	
	/**
	 * Creates the list on first use, since it starts as null.
	 */
	public void addItem(ComandaItem comandaItem){
		if (itens == null){
			itens = new ArrayList<ComandaItem>();			
		}
		itens.add(comandaItem);
	}

	public Portaria getPortaria() {
		return portaria;
	}

	public void setPortaria(Portaria portaria) {
		this.portaria = portaria;
	}

	public Mesa getMesa() {
		return mesa;
	}

	public void setMesa(Mesa mesa) {
		this.mesa = mesa;
	}
	
	/**
	 * A client counts as present if it has a positive id or, failing that, a non-empty name.
	 */
	public boolean hasCliente() {
		return (this.cliente != null && (this.cliente.getId() > 0 || (this.cliente.getNome() != null && this.cliente.getNome().length() > 0)));
	}
	
	public boolean isAbertaAnteriormente() {
		return abertaAnteriormente;
	}
	
	public void setAbertaAnteriormente(boolean abertaAnteriormente) {
		this.abertaAnteriormente = abertaAnteriormente;
	}
}
