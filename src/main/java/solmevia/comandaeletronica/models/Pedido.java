/*
 * Models an order being placed: its comanda, table, optional blocking table, client, head count
 * and a list of items, where products and services share one list. When a comanda is present, many
 * getters delegate to it. The totals combine what the comanda already holds (saved) with the
 * not-yet-saved items in the list. getValorTotalPedido puts together products, or the part above a
 * consumption minimum, plus services and a service fee, truncated to two decimals. It also stores
 * the fee in valorFinalTaxaServico, so that getter reflects the most recent total computed. Global
 * flags decide whether table blocking applies.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.uibl.MesaFacade;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Pedido {
	private Comanda comanda;
	private Mesa mesa;
	/**
	 * When set, this overrides mesa in getMesa.
	 */
	private Mesa mesaBloqueio;	
	private ComandaCliente cliente;
	private int numeroPessoas;		
	private double valorFinalTaxaServico = 0d; 
	private ArrayList<PedidoItem> itens = new ArrayList<PedidoItem>();
	
	public Comanda getComanda() {
		return comanda;
	}
	public void setComanda(Comanda comanda) {
		this.comanda = comanda;
	}
	public Mesa getMesa() {
		return mesaBloqueio == null ? mesa : mesaBloqueio;
	}
	public void setMesa(Mesa mesa) {
		this.mesa = mesa;
	}
	
	public void setMesaBloqueio(Mesa mesaBloqueio) {
		
		// Does nothing unless Global.AgrupaPedidoMesa is on. Passing null then clears the blocking
		// table.
		if (Global.AgrupaPedidoMesa) {
			if (mesaBloqueio != null) {
				long numeroMesa = mesaBloqueio.getNumero();
				
				// Without a table, the order adopts the blocking table itself for the
				// manual-numbering and no-comanda control types, and the default table from
				// MesaFacade otherwise.
				if (mesa == null) {
					if (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual || 
						Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda)
					{
						setMesa(mesaBloqueio);
					}
					else
					{
						setMesa(MesaFacade.getMesaPadrao());
					}
				}
				
				// The parameter is replaced by a clone of the current table that carries the
				// blocking table's number and the blocking flag. The object passed in is therefore
				// not marked itself.
				mesaBloqueio = Util.Clone(mesa);
				mesaBloqueio.setNumero(numeroMesa);
				mesaBloqueio.setBloqueioPedido(true);
			}
			
			this.mesaBloqueio = mesaBloqueio;
		}
	}
	
	public ComandaCliente getCliente() {
		// The order's own client comes first, then the comanda's, and otherwise the result is
		// null.
		if (cliente != null)		
			return cliente;
		
		if (hasComanda()) {
			return getComanda().getCliente();
		}
		
		return cliente;
	}
	
	public void setCliente(ComandaCliente cliente) {
		// Writes to both the comanda and this order, so the two stay in step.
		if (hasComanda()) 
			getComanda().setCliente(cliente);		
		
		this.cliente = cliente;
	}
	
	public int getNumeroPessoas() {
		// A positive own count wins, then the comanda's count, and the fallback is 1, never 0.
		if (numeroPessoas > 0)
			return numeroPessoas;
		
		if (hasComanda())
			return getComanda().getNumeroPessoas();
		
		return 1;
	}
	
	public void setNumeroPessoas(int numeroPessoas) {
		// With a comanda, only the comanda is updated. The own field stays at its old value, and a
		// positive old value would still take precedence in the getter.
		if (hasComanda())
			getComanda().setNumeroPessoas(numeroPessoas);
		else 
			this.numeroPessoas = numeroPessoas;
	}
	
	public ArrayList<PedidoItem> getItens() {
		return itens;
	}
	
	public ArrayList<PedidoItem> getServicos() {
		ArrayList<PedidoItem> lstServicos = new ArrayList<PedidoItem>();
		
		for(PedidoItem pi : itens) {
			if (pi.getTipo() == PedidoItem.TIPO_SERVICO) {
				lstServicos.add(pi);
			}
		}
		
		return lstServicos;
	}	
	
	public ArrayList<PedidoItem> getItensNaoGravados() {
		ArrayList<PedidoItem> lstItensNaoGravados = new ArrayList<PedidoItem>();
		
		for(PedidoItem pi : itens) {
			if (!pi.isGravado()) {
				lstItensNaoGravados.add(pi);
			}
		}
		
		return lstItensNaoGravados;
	}
	
	public ArrayList<PedidoItem> getProdutosNaoGravados() {
		ArrayList<PedidoItem> lstProdutosNaoGravados = new ArrayList<PedidoItem>();
		
		for(PedidoItem pi : itens) {
			if (pi.getTipo() == PedidoItem.TIPO_PRODUTO && !pi.isGravado()) {
				lstProdutosNaoGravados.add(pi);
			}
		}
		
		return lstProdutosNaoGravados;
	}
	
	public void addItem(PedidoItem item) {
		// Inserts at the front, so the list runs newest first.
		itens.add(0, item);
	}
	
	public void removeAllItens(boolean inclusiveServicos) {
		// Removes only unsaved items. Services are skipped unless inclusiveServicos is set, and
		// saved items always stay. The i-- after a removal makes the loop check the element that
		// shifted into index i.
		for (int i = 0; i < itens.size(); i++) {
			PedidoItem pi = itens.get(i);
			if (pi.getTipo() == PedidoItem.TIPO_SERVICO && !inclusiveServicos) continue;
			
			if (!pi.isGravado()) {
				itens.remove(i);
				i--;
			}			
		}
	}
	
	public void removeAllServices() {
		Logger.Write(String.format("[ Removendo todos os serviços...Total %d ]", itens.size()));
		for (int i = 0; i < itens.size(); i++) {
			PedidoItem pi = itens.get(i);
			Logger.Write(String.format("[ \tRemovendo [%d]: %s / Gravado: %s ]", i, pi.getTipo(), pi.isGravado()));
			// Same index rewind as removeAllItens. Only unsaved services are removed, and each
			// step is logged with the list size.
			if (pi.getTipo() == PedidoItem.TIPO_SERVICO && !pi.isGravado()) {
				itens.remove(i);
				i--;
				Logger.Write(String.format("[ \tStatus lista: {%d} ]", itens.size()));
			}
		}
	}
	
	public boolean hasComanda() {
		return getComanda() != null;
	}
	
	public boolean hasMesa() {
		return getMesa() != null;
	}
	
	public boolean isAberto() {
		// True when the list has any entry, services included.
		return getItens().size() > 0 || getServicos().size() > 0;
	}
	
	public boolean hasProdutos() {
		boolean possuiProduto = false;
		
		for(PedidoItem pi : itens) {
			if (pi.getTipo() == PedidoItem.TIPO_PRODUTO) {
				possuiProduto = true;
			}
		}
		
		return possuiProduto;
	}
	
	public boolean isHabilitadoEmitirPreConta() {
		// A pre-bill needs a comanda that is already saved.
		return hasComanda() && getComanda().isGravado();
	}
	

	public boolean isMesaBloqueada() {
		return Global.AgrupaPedidoMesa && hasMesa() && getMesa().isBloqueioPedido();
	}
	
	/**
	 * Saved products come from the comanda, and unsaved products are summed from the list.
	 */
	private double getValorTotalLiquidoProdutos() {		
		double ret = 0d;		
		ret += getValorTotalLiquidoProdutosGravados();		
		ret += getValorTotalLiquidoProdutosNaoGravados();		
		return ret;
	}
	
	private double getValorTotalLiquidoProdutosGravados() {
		double ret = 0d;
		
		if (hasComanda()) {
			ret = getComanda().getValorTotalLiquidoProdutos();
		}
		
		return ret;
	}
	
	private double getValorTotalLiquidoProdutosNaoGravados() {
		double ret = 0d;

		if (getItens() != null) {
			for (PedidoItem pi : getItens()) {
				if (pi.getTipo() == PedidoItem.TIPO_PRODUTO) {
					ret += pi.getValorTotalLiquido();
				}
			}
		}
		
		return ret;
	}	
	
	private final double getValorTotalLiquidoProdutosIncideServico() {
		double ret = 0d;		
		ret += getValorTotalLiquidoProdutosIncideServicoGravados();		
		ret += getValorTotalLiquidoProdutosIncideServicoNaoGravados();		
		return ret;
	}
	
	private final double getValorTotalLiquidoProdutosIncideServicoGravados() {
		double ret = 0d;
		
		if (hasComanda()) {
			ret = getComanda().getValorTotalLiquidoProdutosIncideServico();
		}
		
		return ret;
	}
	
	private final double getValorTotalLiquidoProdutosIncideServicoNaoGravados() {
		double ret = 0d;

		if (getItens() != null) {
			for (PedidoItem item : getItens()) {
				if (item.getTipo() == PedidoItem.TIPO_PRODUTO) {
					// Sim counts the item's net value and Sim_Inclusive_Desconto counts its gross
					// value before discount. Any other setting leaves the product out of the fee
					// base.
					if (item.getProduto().IncideServico == EnumIncideServico.Sim) {						
						ret += item.getValorTotalLiquido();
					} else if (item.getProduto().IncideServico == EnumIncideServico.Sim_Inclusive_Desconto) {
						ret += item.getValorTotalBruto();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * The comanda's saved services plus the unsaved services in the list.
	 */
	private double getValorTotalLiquidoServicos() {
		double ret = 0d;
		
		if (hasComanda()) {
			ret = getComanda().getValorTotalLiquidoServicos();
		}
		
		if (getItens() != null) {
			for (PedidoItem pi : getItens()) {
				if (pi.getTipo() == PedidoItem.TIPO_SERVICO) {
					ret += pi.getValorTotalLiquido();
				}
			}
		}

		return ret;
	}
	
	private double getValorTotalLiquidoServicosGravados() {
		double ret = 0d;
		
		if (hasComanda()) {
			ret = getComanda().getValorTotalLiquidoServicos();
		}

		return ret;
	}
	
	private double getValorTotalLiquidoServicosNaoGravados() {
		double ret = 0d;

		if (getItens() != null) {
			for (PedidoItem pi : getItens()) {
				if (pi.getTipo() == PedidoItem.TIPO_SERVICO) {
					ret += pi.getValorTotalLiquido();
				}
			}
		}

		return ret;
	}
	
	/**
	 * The comanda's percentage plus the highest percentage among unsaved services. Example:
	 * comanda 10 with unsaved services at 5 and 8 gives 18.
	 */
	private double getPercentualTaxaServico() {
		double ret = 0d;
		
		ret += getPercentualTaxaServicoGravados();		
		ret += getPercentualTaxaServicoNaoGravados();
		
		return ret;
	}
	
	private double getPercentualTaxaServicoGravados() {
		double ret = 0d;		

		if (hasComanda()) {			
			ret = getComanda().getTaxaServico();
		}

		return ret;
	}
	
	private double getPercentualTaxaServicoNaoGravados() {
		double ret = 0d;		

		if (getItens() != null) {
			for (PedidoItem pi : getItens()) {
				// Keeps the maximum rather than a sum, so several service items do not stack their
				// rates.
				if (pi.getTipo() == PedidoItem.TIPO_SERVICO && pi.getTaxaServico() > ret) {
					ret = pi.getTaxaServico();			
				}
			}
		}

		return ret;
	}

	public double getValorFinalTaxaServico() {
		return valorFinalTaxaServico;
	}
	
	public final double getValorTotalConsumo() {
		double ret = 0d;
		
		if (hasComanda()) {
			ret = getComanda().getValorTotalConsumo();
		}

		if (getItens() != null) {
			for (PedidoItem item : getItens()) {
				if (item.getTipo() == PedidoItem.TIPO_SERVICO) {
					// The consumption minimum is the comanda's value plus each unsaved service's
					// valorConsumo.
					ret += item.getServico().getValorConsumo().doubleValue();
				}
			}
		}

		return ret;
	}
	
	public final double getValorTotalConsumoRestante() {
		double vlrTotalConsumo = getValorTotalConsumo();
		// Zero when there is no consumption minimum. Otherwise the minimum minus all products,
		// saved and unsaved: 100 and 70 give 30, while 100 and 130 give -30.
		if (vlrTotalConsumo > 0d) {
			return vlrTotalConsumo - getValorTotalLiquidoProdutos();
		}

		return 0d;
	}		
	
	public final double getDesconto() {
		double ret = 0d;
		
		if (hasComanda()) {
			ret = getComanda().getDesconto();
		}
		
		return ret;
	}

	public final double getValorDesconto() {
		double vlrTotalPedido = getValorTotalPedido();
		double vlrPercentualDesconto = getDesconto();
		// The discount is a percentage of the full total. Example: 53.00 at 10 gives 5.30.
		return vlrTotalPedido * vlrPercentualDesconto / 100;
	}

	public double getValorTotalPedido() {
		double vlrValorLiquidoProduto = getValorTotalLiquidoProdutos();
		double vlrValorLiquidoProdutosIncideServico = getValorTotalLiquidoProdutosIncideServico();
		double vlrServicos = getValorTotalLiquidoServicos();
		double percTaxaServico = getPercentualTaxaServico();
		
		double vlrValorConsumo = getValorTotalConsumo();
		double vlrValorConsumoRestante = getValorTotalConsumoRestante();

		// Com valor de consumo, os produtos são substituídos pelo que excede o consumo
		double ret = vlrValorLiquidoProduto;
		// Example: with a minimum of 100 and products of 130, the remainder is -30, so 30 is
		// charged. With products of 70 nothing is charged. Adding services of 10 and a 10% fee on
		// 130 of fee-bearing products (13) gives 53.00.
		if (vlrValorConsumo > 0d) {
			if (vlrValorConsumoRestante > 0d)
				ret = 0d; // consumo ainda não atingido pelos produtos
			else
				ret = -vlrValorConsumoRestante;
		}
		
		ret += vlrServicos; // SOMA OS VALOR DOS SERVIÇOS
		
		if (percTaxaServico > 0d) {
			// The fee is saved for getValorFinalTaxaServico, and the sum goes through BigDecimal
			// before truncation.
			valorFinalTaxaServico = vlrValorLiquidoProdutosIncideServico * percTaxaServico / 100d;
			ret = BigDecimal.valueOf(ret).add(BigDecimal.valueOf(valorFinalTaxaServico)).doubleValue();
		}

		return Global.Trunc(ret, 2);
	}
	
	public double getValorTotalPedidoNaoGravado() {
		// Products, services, fee base and rate use unsaved items only. The consumption values
		// still include the comanda, so the minimum applies against all products.
		double vlrValorLiquidoProduto = getValorTotalLiquidoProdutosNaoGravados();
		double vlrValorLiquidoProdutosIncideServico = getValorTotalLiquidoProdutosIncideServicoNaoGravados();
		double vlrServicos = getValorTotalLiquidoServicosNaoGravados();
		double percTaxaServico = getPercentualTaxaServicoNaoGravados();
		
		double vlrValorConsumo = getValorTotalConsumo();
		double vlrValorConsumoRestante = getValorTotalConsumoRestante();

		// Com valor de consumo, os produtos são substituídos pelo que excede o consumo
		double ret = vlrValorLiquidoProduto;
		if (vlrValorConsumo > 0d) {
			if (vlrValorConsumoRestante > 0d)
				ret = 0d; // consumo ainda não atingido pelos produtos
			else
				ret = -vlrValorConsumoRestante;
		}
		
		ret += vlrServicos; // SOMA OS VALOR DOS SERVIÇOS
		
		if (percTaxaServico > 0d) {
			// Also overwrites the stored fee. With a zero rate, the stored fee keeps the value
			// from the previous call.
			valorFinalTaxaServico = vlrValorLiquidoProdutosIncideServico * percTaxaServico / 100d;
			ret += valorFinalTaxaServico;
		}
		
		return Global.Trunc(ret, 2);
	}
	
	public final double getValorTotalPedidoLiquido() {
		double vlrTotalPedido = getValorTotalPedido();
		double vlrPercentualDesconto = getDesconto();
		// Subtracts the percentage discount from the truncated total without truncating again.
		// Example: 53.00 at 10 gives 47.7.
		return vlrTotalPedido - (vlrTotalPedido * vlrPercentualDesconto / 100);
	}
	
}
