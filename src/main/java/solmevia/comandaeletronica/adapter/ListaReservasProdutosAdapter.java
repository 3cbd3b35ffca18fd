/*
 * Shows the products of one reservation as list rows of quantity and description, starting from
 * the items the Reserva already holds. ReloadProdutos replaces that list with a fresh database
 * read keyed by the reservation id. Nothing here calls notifyDataSetChanged, so the owner must do
 * so afterwards for the rows to redraw. getView recycles rows through a ViewHolder kept in the row
 * tag and picks each row's colours from the item quantity and the row position.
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
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.data.ReservaItem;

import java.util.List;

public class ListaReservasProdutosAdapter extends BaseAdapter{
	
	Activity context;
	private List<ReservaItem> listReservaProdutos;
	private Reserva _reserva = null;
	
	public ListaReservasProdutosAdapter(Activity context, Reserva reserva){		
		this.context = context;
		_reserva = reserva;
		listReservaProdutos = reserva.getItensReserva();
	}
	
	public void ReloadProdutos() throws Exception{
		// Replaces the list reference rather than changing the old list. If the query throws, the
		// assignment never happens and the previous list stays in use.
		listReservaProdutos = new ReservaDB().GetProdutosReserva(this._reserva.getIdReserva());
	}

	public int getCount() {
		return listReservaProdutos.size();
	}

	public Object getItem(int position) {
		return listReservaProdutos.get(position);
	}
	
	public ReservaItem getReservaProduto(int position){
		return listReservaProdutos.get(position);
	}

	public long getItemId(int position) {
		// Uses the item's own reservation-product id, so an item keeps the same id wherever it
		// sits in the list.
		return listReservaProdutos.get(position).getIDReservaProduto();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	
		View rowView = convertView;
		ViewHolder viewHolder;
	    // reuse views
	    if (rowView == null) {
	    	
	      LayoutInflater inflator = context.getLayoutInflater();
	      // Inflation happens only for a new row; a recycled row already has its holder in the tag
	      // set below.
	      rowView = inflator.inflate(R.layout.listareservasprodutos, null);
	      // configure view holder
	      viewHolder = new ViewHolder();
	      viewHolder.quantidade = (TextView) rowView.findViewById(R.id.lblQuantidade);
	      viewHolder.descricao = (TextView) rowView.findViewById(R.id.lblDescricao);
	      viewHolder.X = (TextView) rowView.findViewById(R.id.lblX);
	      
	      rowView.setTag(viewHolder);
	    } 
	    else{
	    	viewHolder = (ViewHolder) rowView.getTag();
	    }
	         
	    ReservaItem r = getReservaProduto(position);
	         
	    viewHolder.quantidade.setText(Global.getString(r.getQuantidade()));
	    viewHolder.descricao.setText(r.getDescricaoProduto());
	    
		// A zero quantity takes precedence over the alternating background, so such rows always
		// get the red gradient and yellow text; the others get the layout's white text back.
		int branco = context.getResources().getColor(R.color.WHITE);
		viewHolder.quantidade.setTextColor(branco);
		viewHolder.descricao.setTextColor(branco);
		viewHolder.X.setTextColor(branco);
		if (r.getQuantidade() == 0){
			int amarelo = context.getResources().getColor(R.color.YELLOW);
			rowView.setBackgroundResource(R.drawable.grad_red);
			viewHolder.quantidade.setTextColor(amarelo);
			viewHolder.descricao.setTextColor(amarelo);
			viewHolder.X.setTextColor(amarelo);
		}
		else if (position % 2 == 0){
			rowView.setBackgroundResource(R.drawable.selector1);
		}
		else{
			rowView.setBackgroundResource(R.drawable.selector2);
		}
	    
	    return rowView;
	  }
	  
	/**
	 * Caches the three TextViews found once per inflated row, so rebinding a recycled row needs no
	 * further findViewById calls.
	 */
	static class ViewHolder {
		protected TextView quantidade;
		protected TextView descricao;
		protected TextView X;
	}

}
