/*
 * Lists the comandas that ComandaDB.getTodasComandasAbertas returns for one Mesa, fetched once
 * when the adapter is built. Rows are inflated with a view holder kept in the tag, and each bind
 * fills the opening time, id, number, client name and head count. Clicks are not left to the list:
 * every bind attaches an inner listener to the row that forwards the tap to the caller's item
 * listener.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.models.Mesa;

import java.util.ArrayList;

public class ListaComandaAdapter extends BaseAdapter {
	Activity context;
	private ArrayList<Comanda> listComanda;
	private static LayoutInflater inflater = null;
	private AdapterView.OnItemClickListener clickListener;

	public ListaComandaAdapter(Activity context, Mesa mesa, AdapterView.OnItemClickListener clickListener) {
		this.context = context;
		this.clickListener = clickListener;

		ComandaDB cdb = new ComandaDB();
		listComanda = cdb.getTodasComandasAbertas(mesa);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	static class ViewHolder {
		protected TextView id;
		protected TextView numero;
		protected TextView hora;
		protected TextView nome;
		protected TextView pessoas;
		protected TextView captionPessoas;
	}

	@Override
	public int getCount() {
		return listComanda.size();
	}

	@Override
	public Object getItem(int position) {
		return listComanda.get(position);
	}

	public Comanda getComanda(int position) {
		return listComanda.get(position);
	}

	@Override
	public long getItemId(int position) {
		return listComanda.get(position).id_comanda;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {

			LayoutInflater li = LayoutInflater.from(context);
			rowView = li.inflate(R.layout.listacomandasrow, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.id = (TextView) rowView.findViewById(R.id.lblIdComanda);
			viewHolder.numero = (TextView) rowView.findViewById(R.id.lblNoComanda);
			viewHolder.hora = (TextView) rowView.findViewById(R.id.lblHoraAbertura);
			viewHolder.nome = (TextView) rowView.findViewById(R.id.lblNome);
			viewHolder.captionPessoas = (TextView) rowView.findViewById(R.id.lblComandaNumeroPessoas);
			viewHolder.pessoas = (TextView) rowView.findViewById(R.id.lblComandaPessoas);
			rowView.setTag(viewHolder);

		}

		// A new listener is created on every bind so it carries the current position and passes
		// the row view. The id is always 0, so listeners must use the position.
		rowView.setOnClickListener(new OnItemClickListener(rowView, position, 0));

		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
		Comanda c = getComanda(position);

		viewHolder.hora.setText(Global.FormatDateTime(c.hr_abertura, "HH:mm"));
		viewHolder.id.setText(Global.getString(c.id_comanda));
		// A positive posicao is shown as the number in place of no_comanda, and zero or negative
		// falls back to no_comanda. For example, posicao 3 with no_comanda 17 shows 3, and posicao
		// 0 shows 17.
		if (c.posicao > 0)
			viewHolder.numero.setText(Global.getString(c.posicao));
		else
			viewHolder.numero.setText(Global.getString(c.no_comanda));
		// With no client name, a single space is written, which clears any name left from a
		// recycled row.
		if (c.NomeCliente != null)
			viewHolder.nome.setText(Global.getString(c.NomeCliente));
		else
			viewHolder.nome.setText(" ");

		// Só mostra o número de pessoas quando houver
		if (c.NumeroPessoas <= 0) {
			viewHolder.captionPessoas.setVisibility(View.GONE);
			viewHolder.pessoas.setVisibility(View.GONE);
		} else {
			viewHolder.captionPessoas.setVisibility(View.VISIBLE);
			viewHolder.pessoas.setVisibility(View.VISIBLE);
		}
		// The count is set even while hidden, so the field always matches the current comanda when
		// it becomes visible.
		viewHolder.pessoas.setText(Global.getString(c.NumeroPessoas));

		return rowView;
	}

	/**
	 * Holds the row view and position fixed at bind time, so a click reports the values from the
	 * bind that created this listener.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;
		private View mView;
		private int mId;

		OnItemClickListener(View view, int position, int id) {
			mView = view;
			mId = id;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			clickListener.onItemClick(null, mView, mPosition, mId);
		}
	}

}
