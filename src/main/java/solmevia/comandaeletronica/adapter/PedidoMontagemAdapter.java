/*
 * Lists the assembly parts of one order item as rows of sequence number, short description and
 * time. The constructor first renumbers the parts 1, 2, 3 in list order, writing the numbers into
 * the part objects themselves. It then pushes them onto a Stack that backs the rows.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemMontagem;

import java.util.List;
import java.util.Stack;

public class PedidoMontagemAdapter extends BaseAdapter{
	
	/**
	 * Rows are read with get(position), which indexes a Stack from the first pushed element. Row 0
	 * is therefore the first part of the list, not the top of the stack.
	 */
	private Stack<PedidoItemMontagem> stackMontagens = null;
	private Activity context = null;
	private PedidoItem pedidoItem;
	
	private static class ViewHolder{
		protected TextView NoItem;
		protected TextView Produto;
		protected TextView Hora;
	}
	
	public PedidoMontagemAdapter(Activity context, PedidoItem pedido){
		this.context = context;
		stackMontagens = new Stack<PedidoItemMontagem>();
		
		List<PedidoItemMontagem> lstMontagens = pedido.getMontagens();
		
		renumeraPosicoes(lstMontagens);
		
		for (PedidoItemMontagem pim : lstMontagens){
			stackMontagens.push(pim);
		}
	}

	/**
	 * Numbering starts at 1 and follows list order: three parts get 1, 2 and 3, and an empty list
	 * leaves nothing to number.
	 */
	private void renumeraPosicoes(List<PedidoItemMontagem> lstMontagens) {
		int cont = 1;
		for (PedidoItemMontagem pim : lstMontagens){
			pim.setNumeroItem(cont++);
		}
	}

	public int getCount() {
		return stackMontagens.size();
	}

	public Object getItem(int position) {
		return stackMontagens.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ViewHolder viewHolder;
	    // reuse views
	    if (rowView == null) {
	    	
	      LayoutInflater inflator = context.getLayoutInflater();
	      rowView = inflator.inflate(R.layout.vendacompostarow, null);
	      // configure view holder
	      viewHolder = new ViewHolder();
	      viewHolder.NoItem = (TextView) rowView.findViewById(R.id.vendacompostarow_id);
	      viewHolder.Produto = (TextView) rowView.findViewById(R.id.vendacompostarow_descricao);
	      viewHolder.Hora = (TextView) rowView.findViewById(R.id.vendacompostarow_hora);
	      
	      rowView.setTag(viewHolder);
	    } 
	    else{
	    	viewHolder = (ViewHolder) rowView.getTag();
	    }
	         
	    PedidoItemMontagem pim = stackMontagens.get(position);
	         
	    viewHolder.NoItem.setText(Global.getString(pim.getNumeroItem()));
	    viewHolder.Produto.setText(Global.getString(pim.getItemMontagem().getItem().getDescricaoReduzida()));    
	    // The time column shows the clock at the moment the row is bound, formatted HH:mm:ss, so
	    // it changes whenever the row is rebound.
	    viewHolder.Hora.setText(Global.FormatDateTime(Global.Now(),"HH:mm:ss"));
	        
	    return rowView;
	}

}
