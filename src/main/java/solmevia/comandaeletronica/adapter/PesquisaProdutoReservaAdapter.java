/*
 * Feeds product suggestions to a list as plain bold TextViews, each tagged with its Produto. It
 * starts with every reservation product from Global.DBLoadedData. UpdateSearchCriteria refills it
 * by matching names across all products, and UpdateSearchAdapterItems swaps in a list from the
 * caller.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Produto;

import java.util.ArrayList;

public class PesquisaProdutoReservaAdapter extends BaseAdapter{

	private Context context = null;
	private ArrayList<Produto> listProduto = null;
	private boolean ShowPrice;

	public PesquisaProdutoReservaAdapter(Context activity){
		context = activity;
		listProduto = new ArrayList<Produto>(Global.DBLoadedData.getTodosProdutosReserva().values());
		ShowPrice = Global.ExibePrecoProdutos;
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
		
		TextView txt = null;
		if(convertView == null){
			txt = new TextView(context);
			txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			txt.setTextColor(context.getResources().getColor(R.color.WHITE));
			// Large and extra-large screens get 25sp text in 50dp rows; every other size gets 16sp
			// text in 40dp rows.
			if (Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_XLARGE){
				txt.setTextSize(25);
				txt.setHeight(Global.DipToPixel(context, 50));
			}
			else{
				txt.setTextSize(16);
				txt.setHeight(Global.DipToPixel(context, 40));
			}
			txt.setTypeface(null, Typeface.BOLD);
		}
		else{
			txt = (TextView)convertView;
		}
		
		
		Produto p = listProduto.get(position);
		
		// Stores the Produto on the view, where getTag returns it to whoever handles the view.
		txt.setTag(p);
		if (p.PrecoVenda == 0.0f){
			txt.setText(p.Nome);
		}
		else{
			txt.setText(p.Nome + (ShowPrice?" ["+p.getPrecoFormatado()+"]":""));
		}
		return txt;
	}
	
	public void UpdateSearchCriteria(String string){
		// Clears in place, so a list handed over through UpdateSearchAdapterItems is emptied too.
		// A null search string leaves the adapter empty.
		listProduto.clear();
		
		if (string == null) return;

		for (Produto p : Global.DBLoadedData.getTodosProdutos().values()){
			if (p.Nome == null) continue;
		    // Criterion 0 matches anywhere in the name and 1 only at its start, both ignoring
		    // case. For example, "laranja" finds "Suco de Laranja" under 0 but not under 1. Any
		    // other value matches nothing.
		    if (Global.CriterioBuscaProduto == 0){
		    	if (p.Nome.toLowerCase().contains(string.toLowerCase())){
		    		listProduto.add(p);
		    	}
		    }
		    else if (Global.CriterioBuscaProduto == 1){
		    	if (p.Nome.toLowerCase().startsWith(string.toLowerCase())){
		    		listProduto.add(p);
		    	}
		    }
		}
	}
	
	public void UpdateSearchAdapterItems(ArrayList<Produto> lstProd){
		this.listProduto = lstProd;
	}

}
