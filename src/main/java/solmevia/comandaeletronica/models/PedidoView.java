/*
 * Snapshot of an order's totals, formatted to 2 places when the view is built, together with flags
 * for consumption, a consumption limit that has been passed, and a service charge. Later changes
 * to the order are not reflected.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.Global;

public class PedidoView {
	
	private Pedido pedido;
	private boolean hasValorConsumo = false;
	private boolean hasTaxaServico = false;
	private boolean excedeuLimiteConsumo = false;
	
	private String valorTotal;
	private String valorDesconto;
	private String valorConsumo;
	private String valorConsumoRestante;
	private String valorTaxaServico;
	
	public PedidoView(Pedido pedido){
		this.pedido = pedido;
		atribuiValores();
	}
	
	private void atribuiValores(){
		
		double vlrConsumo 			= this.pedido.getValorTotalConsumo();
		double vlrConsumoRestante 	= this.pedido.getValorTotalConsumoRestante();

		this.hasValorConsumo 		= (vlrConsumo > 0);
		// A negative remaining balance means consumption went past its limit.
		this.excedeuLimiteConsumo 	= (vlrConsumoRestante < 0);
		
		this.valorTotal 			= Global.FormatNumber( this.pedido.getValorTotalPedidoLiquido() , 2);
		this.valorDesconto 			= Global.FormatNumber( this.pedido.getValorDesconto() , 2);
		this.valorConsumo 			= Global.FormatNumber( vlrConsumo, 2);
		this.valorConsumoRestante 	= Global.FormatNumber( vlrConsumoRestante , 2);
		
		double vlrTaxaServico = this.pedido.getValorFinalTaxaServico();
		// The service charge line is shown only when the final charge is positive.
		this.hasTaxaServico = vlrTaxaServico > 0;
		this.valorTaxaServico = Global.FormatNumber(vlrTaxaServico, 2);
	}

	public String getValorTotal() {
		return valorTotal;
	}

	public String getValorDesconto() {
		return valorDesconto;
	}

	public String getValorConsumo() {
		return valorConsumo;
	}

	public String getValorConsumoRestante() {
		return valorConsumoRestante;
	}

	public boolean hasValorConsumo() {
		return hasValorConsumo;
	}	
	
	public boolean isExcedeuLimiteConsumo() {
		return excedeuLimiteConsumo;
	}
	
	public boolean hasTaxaServico() {
		return hasTaxaServico;
	}
	
	public String getValorTaxaServico() {
		return valorTaxaServico;
	}
}
