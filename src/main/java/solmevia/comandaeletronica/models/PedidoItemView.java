/*
 * Turns either an unsaved PedidoItem or a saved ComandaItem into display strings and colour
 * resources. It fills every field once, in the constructor, so later changes to the wrapped item
 * are not reflected. Exactly one of the two item references is non-null, and getTipo, isGravadoDB
 * and hasTaxaServico branch on which one.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class PedidoItemView {

	private PedidoItem pedidoItem;
	private ComandaItem comandaItem;
	private String descricao;
	private String quantidade;
	private String valorUnitario;
	private String desconto;
	private String valorTotal;
	private String valorExtra;
	private long idItemListagem;
	private int cor;
	private int cor_valorextra;
	
	public PedidoItemView(PedidoItem pedidoItem){
		this.pedidoItem = pedidoItem;
		atribuiValores(this.pedidoItem);
	}
	
	public PedidoItemView(ComandaItem comandaItem){
		this.comandaItem = comandaItem;
		atribuiValores(this.comandaItem);
	}
	
	public PedidoItem getPedidoItem(){
		return this.pedidoItem;
	}
	
	public ComandaItem getComandaItem(){
		return this.comandaItem;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getQuantidade() {
		return quantidade;
	}

	public String getValorUnitario() {
		return valorUnitario;
	}

	public String getDesconto() {
		return desconto;
	}

	public String getValorTotal() {
		return valorTotal;
	}
	
	/**
	 * Elapsed time since the order as a short label, or an empty string for unsaved items.
	 */
	public String getTempoPedido(){

		String ret = "";
		
		if(this.comandaItem != null){
			
			Calendar cal = Calendar.getInstance();
			Date dtAtual = cal.getTime();
			
			long diff = dtAtual.getTime() - comandaItem.getDataHoraPedido().getTime();
			
		    long diffDays = diff / (24 * 60 * 60 * 1000);
		    // Hours are a running total rather than hours within the day, while minutes are the
		    // remainder within the hour. For example, 2 h 15 min gives hours 2 and minutes 15, so
		    // the label is "+2 hrs", and 1 day 3 h gives "1 dia".
		    long diffHours = diff / (60 * 60 * 1000);
		    long diffMinutes = diff / (60 * 1000) % 60;
		    
		    if(diffDays > 1){
		    	ret = String.format("+%d dias", diffDays);
		    }else if(diffDays > 0){
		    	ret = String.format("%d dia", diffDays);
		    }else if(diffHours > 1 && diffMinutes > 0){
		    	ret = String.format("+%d hrs", diffHours);
		    }else if(diffHours > 1){
		    	ret = String.format("%d hrs", diffHours);
		    }else if(diffHours > 0 && diffMinutes > 0){
		    	ret = String.format("+%d hr", diffHours);
		    }else if(diffHours > 0){
		    	ret = String.format("%d hr", diffHours);
		    }else if(diffMinutes > 0){
		    	ret = String.format("%d min", diffMinutes);
		    }else if(diffMinutes == 0){
		    	// A negative difference, from an order time in the future, matches no branch and
		    	// leaves the label empty.
		    	ret = String.format("- de 1 min");
		    }
		}
		
		return ret;
		
	}

	public EnumComandaTipoItem getTipo() {
		
		if(pedidoItem != null){
			if(pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO){
				return EnumComandaTipoItem.Servico;
			}else if(pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO){
				return EnumComandaTipoItem.Produto;
			}
		}else if(comandaItem != null){
			return comandaItem.getTipoItem();
		}
		
		return EnumComandaTipoItem.Produto;
	}
	
	public String getValorExtra() {
		return valorExtra;
	}
	
	public int getCor() {
		return cor;
	}
	
	/**
	 * Zero means no colour was assigned, which happens when there is no extra value, so it falls
	 * back to white.
	 */
	public int getCorValorExtra() {
		if(cor_valorextra == 0) {
			cor_valorextra = R.color.WHITE;
		}
		return cor_valorextra;
	}
	
	private void atribuiValores(PedidoItem pedidoItem){
		if(pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO){
			descricao 		= pedidoItem.getProduto().Nome;			
		}else if(pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO){
			descricao 		= pedidoItem.getServico().getDescricao();			
		} 
		
		quantidade 		= Global.FormatNumber(pedidoItem.getQuantidade(), "0.000");
		
		// getValorUnitario includes the additional composition amount, so it is subtracted back
		// out to show only the base unit price.
		BigDecimal vlUnit = pedidoItem.getValorUnitario().setScale(3, BigDecimal.ROUND_HALF_DOWN);
		vlUnit = vlUnit.subtract(pedidoItem.getValorAdicionalComposicao());
		
		// Percentage services show their rate instead of a price, for example "10.00%".
		if(pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO && pedidoItem.getServico().isPercentual()) {
			valorUnitario = String.format("%.2f%%",pedidoItem.getServico().getPercentual().doubleValue());
		} else {
			valorUnitario = Global.FormatNumber(vlUnit.doubleValue(), "0.000");
		}
		
		desconto 		= Global.FormatNumber(pedidoItem.getValorDesconto(), "0.00");
		valorTotal 		= Global.FormatNumber(pedidoItem.getValorTotalLiquido(), "0.00");
		
		// The extra column nets the additional amount against the discount; for example, an
		// additional 2.00 minus a discount of 0.50 shows "+1.50" in the surcharge colour, and a
		// negative result shows in the discount colour.
		BigDecimal desc =  (new BigDecimal(pedidoItem.getValorDesconto()).setScale(3,BigDecimal.ROUND_HALF_DOWN));
		BigDecimal  ret = pedidoItem.getValorAdicionalComposicao().subtract(desc);
		
		if(ret.compareTo(BigDecimal.ZERO) == 0){
			valorExtra 		= "";
		}else{
			valorExtra 		= Global.FormatNumber(ret.doubleValue(),"0.00");
			
			if(ret.compareTo(BigDecimal.ZERO) > 0){
				valorExtra = "+" + valorExtra;
				this.cor_valorextra = R.color.listapedidoitem_extra_acrescimo;
			}else{
				this.cor_valorextra = R.color.listapedidoitem_extra_desconto;
			}
		}
		
		// Saved items are shown in the red order colour and new ones in white.
		if(pedidoItem.isGravado()){
			this.cor = R.color.vermelho_item_pedido;
		}else{
			this.cor = R.color.WHITE;
		}
		
	}
	
	private void atribuiValores(ComandaItem comandaItem){
		
		if(comandaItem.getTipoItem() == EnumComandaTipoItem.Produto){
			descricao 		= comandaItem.getProduto().Nome;			
		}else if(comandaItem.getTipoItem() == EnumComandaTipoItem.Servico){
			descricao 		= comandaItem.getServico().getDescricao();			
		} 
		
		quantidade 		= Global.FormatNumber(comandaItem.getQuantidade(), "0.000");
		valorUnitario 	= Global.FormatNumber(comandaItem.getValorUnitario(), "0.000");
		desconto 		= Global.FormatNumber(comandaItem.getValorDesconto(), "0.00");
		
		double vlTotalTmp = comandaItem.getValorTotalLiquido();
		// The displayed total adds the additional composition amount to the net total.
		valorTotal 		= Global.FormatNumber(vlTotalTmp + comandaItem.getValorAdicionalComposicao().doubleValue(), "0.00");
		
		// For saved items the extra column shows only the discount, with a minus sign.
		if(comandaItem.getValorDesconto() == 0){
			valorExtra 		= "";
		}else{
			valorExtra 		= Global.FormatNumber(comandaItem.getValorDesconto(),"0.00");
			valorExtra = "-" + valorExtra;
			this.cor_valorextra = R.color.listapedidoitem_extra_desconto;
		}
		
		this.cor = R.color.vermelho_item_pedido;
	}
	
	/**
	 * True only for views built from a ComandaItem.
	 */
	public boolean isGravadoDB(){
		return ( comandaItem != null );
	}
	
	public boolean hasTaxaServico() {
		
		if(getPedidoItem() != null) {
			return getPedidoItem().getTaxaServico() > 0;
			
		}else if(getComandaItem() != null) {
			
			return getComandaItem().getTaxaServico() > 0;
			
		}
		
		return false;
	}

	public long getIdItemListagem() {
		return idItemListagem;
	}

	public void setIdItemListagem(long idItemListagem) {
		this.idItemListagem = idItemListagem;
	}
}
