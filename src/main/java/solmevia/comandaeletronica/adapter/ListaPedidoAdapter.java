/*
 * Builds the rows of the current order for display: first the items of the VendaFacade order,
 * then, when the order has a comanda, the comanda's items, each wrapped in a PedidoItemView. The
 * list is assembled once in the constructor, so the adapter holds a snapshot and has to be rebuilt
 * to reflect later changes to the order. getView fills a recycled row from that snapshot. It
 * colours the text, stripes the backgrounds by position and hides the columns that do not apply to
 * service lines.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.ComandaItem;
import solmevia.comandaeletronica.models.EnumComandaTipoItem;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemView;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;

public class ListaPedidoAdapter extends BaseAdapter {

	Activity context;
	private ArrayList<PedidoItemView> pedido;

	public ListaPedidoAdapter(Activity context) throws Exception {
		this.context = context;
		inicializaListaPedido();
	}

	/**
	 * Listing ids are assigned as the current size plus one before each add, which gives 1, 2, 3
	 * and so on across both sources. With two order items and one comanda item, the comanda row
	 * gets id 3. These ids, not positions or database keys, are what getItemId returns.
	 */
	private void inicializaListaPedido() throws Exception {
		pedido = new ArrayList<PedidoItemView>();
		// verifica, primeiro, itens do pedido.
		if (VendaFacade.getPedido().getItens() != null) {
			for (PedidoItem pi : VendaFacade.getPedido().getItens()) {
				PedidoItemView piw = new PedidoItemView(pi);
				piw.setIdItemListagem(pedido.size() + 1);
				pedido.add(piw);
			}
		}

		// segundo, verifica itens da comanda
		if (VendaFacade.getPedido().hasComanda()) {
			Comanda comanda = VendaFacade.getPedido().getComanda();
			// The comanda is asked for its items with the true flag before the list is read and
			// iterated. The return value of this first call is not used.
			comanda.getItens(true);
			if (comanda.getItens() != null) {
				for (ComandaItem item : comanda.getItens()) {
					PedidoItemView piw = new PedidoItemView(item);
					piw.setIdItemListagem(pedido.size() + 1);
					pedido.add(piw);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return pedido.size();
	}

	@Override
	public Object getItem(int position) {
		return pedido.get(position);
	}

	public PedidoItemView getPedidoItemView(int position) {
		return pedido.get(position);
	}

	@Override
	public long getItemId(int position) {
		return pedido.get(position).getIdItemListagem();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View rowView = view;
		ViewHolder viewHolder;

		if (rowView == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.listapedidorow, null);

			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.MainLayout = (RelativeLayout) rowView.findViewById(R.id.listapedidorow_main_layout);
			viewHolder.MainLayout.setLongClickable(true);
			viewHolder.DataLayout = (LinearLayout) rowView.findViewById(R.id.listapedidorow_data);
			viewHolder.Descricao = (TextView) rowView.findViewById(R.id.listapedidorow_descricao);
			viewHolder.Quantidade = (TextView) rowView.findViewById(R.id.listapedidorow_quantidade);
			viewHolder.labelX = (TextView) rowView.findViewById(R.id.listapedidorow_x);
			viewHolder.ValorUnitario = (TextView) rowView.findViewById(R.id.listapedidorow_unitario);
			viewHolder.ValorExtra = (TextView) rowView.findViewById(R.id.listapedidorow_extra);
			viewHolder.ValorTotal = (TextView) rowView.findViewById(R.id.listapedidorow_total);
			viewHolder.TempoPedido = (TextView) rowView.findViewById(R.id.listapedidorow_tempo);

			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		PedidoItemView pi = getPedidoItemView(position);

		// configure your data
		viewHolder.Descricao.setText(pi.getDescricao());
		viewHolder.Quantidade.setText(pi.getQuantidade());
		viewHolder.ValorUnitario.setText(pi.getValorUnitario());
		viewHolder.ValorExtra.setText(pi.getValorExtra());
		viewHolder.ValorTotal.setText(pi.getValorTotal());

		// set color
		SetColor(context.getResources().getColor(pi.getCor()), viewHolder.Descricao, viewHolder.Quantidade,
				viewHolder.labelX, viewHolder.ValorUnitario, viewHolder.ValorTotal, viewHolder.TempoPedido);
		SetColor(context.getResources().getColor(pi.getCorValorExtra()), viewHolder.ValorExtra);

		// The typeface is forced to normal on every bind, so each row starts from the same style
		// whatever the recycled view held.
		viewHolder.Descricao.setTypeface(null, Typeface.NORMAL);
		viewHolder.Quantidade.setTypeface(null, Typeface.NORMAL);
		viewHolder.ValorUnitario.setTypeface(null, Typeface.NORMAL);
		viewHolder.ValorExtra.setTypeface(null, Typeface.NORMAL);
		viewHolder.ValorTotal.setTypeface(null, Typeface.NORMAL);

		// Even/odd test: integer division truncates, so the two sides match only for even
		// positions. Position 3 compares 1.0 against 1.5 and gets the odd background; position 4
		// compares 2.0 against 2.0 and gets the even one.
		if (Math.floor(position / 2) == position / (double) 2) {
			viewHolder.DataLayout.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.selector_listapedido_item_par));
		} else {
			viewHolder.DataLayout.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.selector_listapedido_item_impar));
		}

		viewHolder.Descricao.setVisibility(View.VISIBLE);
		// A service line that carries a service charge shows only its description. Other service
		// lines show the amounts but no order time, and every other type shows all columns,
		// including the time.
		if (pi.getTipo() == EnumComandaTipoItem.Servico && pi.hasTaxaServico()) {
			viewHolder.Quantidade.setVisibility(View.GONE);
			viewHolder.ValorUnitario.setVisibility(View.GONE);
			viewHolder.labelX.setVisibility(View.GONE);
			viewHolder.ValorExtra.setVisibility(View.GONE);
			viewHolder.ValorTotal.setVisibility(View.GONE);
			viewHolder.TempoPedido.setVisibility(View.GONE);
		} else {
			// Both branches set each column's visibility explicitly, because the same row view may
			// have been hidden for a service line at another position.
			viewHolder.Quantidade.setVisibility(View.VISIBLE);
			viewHolder.ValorUnitario.setVisibility(View.VISIBLE);
			viewHolder.labelX.setVisibility(View.VISIBLE);
			viewHolder.ValorExtra.setVisibility(View.VISIBLE);
			viewHolder.ValorTotal.setVisibility(View.VISIBLE);

			if (pi.getTipo() == EnumComandaTipoItem.Servico) {
				viewHolder.TempoPedido.setVisibility(View.GONE);
			} else {
				viewHolder.TempoPedido.setVisibility(View.VISIBLE);
				viewHolder.TempoPedido.setText(pi.getTempoPedido());
			}
		}

		return rowView;
	}

	/**
	 * Applies one resolved colour to any number of text views; with no views passed it does
	 * nothing.
	 */
	private void SetColor(int color, TextView... textViews) {
		for (TextView tv : textViews) {
			tv.setTextColor(color);
		}
	}

	/**
	 * Controle importante para carregar o item
	 */
	private final static class ViewHolder {
		protected RelativeLayout MainLayout;
		protected LinearLayout DataLayout;
		protected TextView Descricao;
		protected TextView Quantidade;
		protected TextView labelX;
		protected TextView ValorUnitario;
		protected TextView ValorExtra;
		protected TextView ValorTotal;
		protected TextView TempoPedido;
	}

}
