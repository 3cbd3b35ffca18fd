/*
 * Displays product search results as rows of name and, when prices are enabled, formatted price,
 * on alternating backgrounds. The list starts empty, and updateSearchAdapterItems swaps in a new
 * result list. Nothing here calls notifyDataSetChanged, so the caller must do so for the rows to
 * refresh.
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
import solmevia.comandaeletronica.data.Produto;

import java.util.ArrayList;

public class PesquisaProdutoAdapter extends BaseAdapter {
	
	private Activity context = null;
	private ArrayList<Produto> listProduto = null;
	private boolean ShowPrice;

	public PesquisaProdutoAdapter(Activity context){
		this.context = context;
		listProduto = new ArrayList<Produto>();
		// The price setting is read once here, so a later change to Global.ExibePrecoProdutos does
		// not reach this adapter.
		this.ShowPrice = Global.ExibePrecoProdutos;
	}
	
	public int getCount() {
		return listProduto.size();
	}

	public Object getItem(int position) {
		return listProduto.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ViewHolder viewHolder;
	    // reuse views
	    if (rowView == null) {
	    	
	      LayoutInflater inflator = context.getLayoutInflater();
	      rowView = inflator.inflate(R.layout.pesquisaprodutos_row, null);
	      // configure view holder
	      viewHolder = new ViewHolder();
	      viewHolder.Descricao = (TextView) rowView.findViewById(R.id.pprDescricao);
	      viewHolder.VlTotal = (TextView) rowView.findViewById(R.id.pprValor);
	      
	      rowView.setTag(viewHolder);
	    } 
	    else{
	    	viewHolder = (ViewHolder) rowView.getTag();
	    }
	         
	    Produto produto = (Produto) getItem(position);
	    
	    // position/2 is integer division, so its floor equals position/2.0 only for even
	    // positions. Position 4 gives 2 == 2.0 and the even drawable; position 3 gives 1 against
	    // 1.5 and the odd one.
	    if (Math.floor(position/2)==position/2.0){
			rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_listapedido_item_par));
		}
		else
		{
			rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_listapedido_item_impar));
		}
	    
	    viewHolder.Descricao.setText(produto.Nome);
	    
	    if(ShowPrice){
	    	viewHolder.VlTotal.setText(produto.getPrecoFormatado());
	    }
	         
	    return rowView;
	}
	
	public void updateSearchAdapterItems(ArrayList<Produto> lstProd){
		// Keeps the caller's list itself rather than a copy, so later changes the caller makes to
		// it show up here.
		this.listProduto = lstProd;
	}
	
	private static final class ViewHolder {
		protected TextView Descricao;
		protected TextView VlTotal;
	}}
