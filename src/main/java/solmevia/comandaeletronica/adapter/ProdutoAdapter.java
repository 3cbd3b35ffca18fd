/*
 * Shows the products of one group as buttons, sorted by the group's ordering rule. Only products
 * whose Vende and GrupoVende flags are both set are kept. The list is built once in the
 * constructor. Each button carries its Produto in its tag, and a click hands that product to the
 * GenericCallback given at construction.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.GrupoProduto;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.listeners.GenericCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProdutoAdapter extends BaseAdapter{
	
	private ArrayList<Produto> listProdutos = null;
	private Context context = null;
	private GenericCallback<Produto> callback;

	private GrupoProduto grupoProduto = null;
	
	public ProdutoAdapter(Context context, GenericCallback<Produto> callback, GrupoProduto grupo) throws Exception{
		this.context = context;
		this.callback = callback;
		grupoProduto = grupo;
		// This is the only place the list is built; an exception while building it propagates out
		// of the constructor.
		atualizaListaProdutos(grupo);
	}

	private void atualizaListaProdutos(final GrupoProduto grp) throws Exception{
		listProdutos = new ArrayList<Produto>();

		List<Produto> produtosSorted = new ArrayList<Produto>(grp.getTodosProdutos().values());

		// grp is final because the anonymous comparator reads its OrdemProduto.
		Collections.sort(produtosSorted, new Comparator<Produto>() {
			@Override
			public int compare(Produto o1, Produto o2) {
				// OrdemProduto 0 orders by background colour and then by name. Any other value
				// orders by name ignoring case, and names equal ignoring case are then ordered by
				// colour.
				if (grp.OrdemProduto == 0) {
					if (o1.CorExibicaoFundo == o2.CorExibicaoFundo) {
						// Under OrdemProduto 0 the name compare is case-sensitive, so "Zebra"
						// sorts before "agua". Under the other ordering, "agua" comes first.
						return o1.Nome.compareTo(o2.Nome);
					}
					else {
						return o1.CorExibicaoFundo - o2.CorExibicaoFundo;
					}
				}
				else{
					if(o1.Nome.equalsIgnoreCase(o2.Nome)){
						return o1.CorExibicaoFundo - o2.CorExibicaoFundo;
					}
					else{
						return o1.Nome.compareToIgnoreCase(o2.Nome);
					}
				}

			}
		});

		// Filtering after sorting keeps the sorted order, and a product with either flag false is
		// not shown at all.
		for (Produto p : produtosSorted){
			if (p.Vende && p.GrupoVende)
				listProdutos.add(p);
		}
	}

	@Override
	public int getCount() {
		return listProdutos.size();
	}

	@Override
	public Object getItem(int position) {
		return listProdutos.get(position);
	}
	
	public Produto getProduto(int position){
		return listProdutos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The product id doubles as the row id.
		return getProduto(position).IdProduto;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		final Produto produto = listProdutos.get(position);
		
		Button btnProduto = null;
		
		// Loaded on every call but only applied to newly created buttons.
		Drawable fundoBotao = context.getResources().getDrawable(R.drawable.w8_button_produto); 

		if (rowView == null){
			
			btnProduto = new Button(parent.getContext());
			btnProduto.setPadding(8, 8, 8, 8);
			btnProduto.setTextSize(13);
			btnProduto.setTextColor(Color.WHITE);
			btnProduto.setLines(3);
			btnProduto.setBackgroundDrawable(fundoBotao);

			btnProduto.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// The product is read from the tag rather than captured, so the one listener
					// set at creation serves every product a recycled button later shows.
					Produto p = (Produto) v.getTag();
					callback.onResult(p);
				}
			});
		}
		else{
			btnProduto = (Button)rowView;
		}

		btnProduto.setTag(produto);
		if (produto.CorExibicaoTexto != 0) {
			btnProduto.setTextColor(produto.CorExibicaoTexto);
		}else{
			btnProduto.setTextColor(Color.WHITE);
		}

		// The filter is cleared for products without a colour because a recycled button may still
		// carry the previous product's tint.
		if (produto.CorExibicaoFundo != 0)
			btnProduto.getBackground().setColorFilter(produto.CorExibicaoFundo, PorterDuff.Mode.MULTIPLY);
		else
			btnProduto.getBackground().setColorFilter(null);
	    
	    if (produto.PrecoVenda == 0.0f){
	    	btnProduto.setText(produto.Nome);
	    }
	    else{
	    	// Global.ExibePrecoProdutos is read on every bind here, so a change to it shows on the
	    	// next redraw.
	    	btnProduto.setText(produto.Nome + (Global.ExibePrecoProdutos?" ["+produto.getPrecoFormatado()+"]":""));
	    }
	    
	    return btnProduto;
	}

}
