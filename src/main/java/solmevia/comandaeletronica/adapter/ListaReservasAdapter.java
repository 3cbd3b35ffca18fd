/*
 * Loads the reservations that match a client-name filter from ReservaDB when constructed and lists
 * them. Each row shows id, date, time, responsible person, table, guest count, comandas and
 * payment status. The query runs only in the constructor, so a new search needs a new adapter. Row
 * colours and which optional fields appear come from each Reserva, and getView only copies them
 * into a recycled row.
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ListaReservasAdapter extends BaseAdapter {

	Activity context;
	private ArrayList<Reserva> listReserva;
	private String filtroNome = "";

    /**
     * Aqui faz automatico a busca das reservas, filtrando pelo nome informado.
     * @param context Você deve passar o contexto do activity atual.
     */
	public ListaReservasAdapter(Activity context, String filtrosNome, boolean pesquisaReservasVinculadas)
            throws Exception {

		this.context = context;
        this.filtroNome = filtrosNome;

        ReservaDB cdb = new ReservaDB();
        cdb.FiltroNome = filtrosNome;
        // The boolean is handed unchanged to GetReservas together with the name filter set just
        // above.
        listReserva = cdb.GetReservas(pesquisaReservasVinculadas);

	}
	
	
	@Override
	public int getCount() {

		return listReserva.size();
	}

	@Override
	public Object getItem(int i) {
		
		return listReserva.get(i);
	}
	
	/**
	 * Same lookup as getItem, typed as Reserva for callers.
	 */
	public Reserva getReserva(int position){
		
		return listReserva.get(position);
	}
	@Override
	public long getItemId(int i) {

		return listReserva.get(i).getIdReserva();
	}

    /**
     * Returns the adapter's own list, not a copy, so the caller sees and can change the rows being
     * shown.
     */
    public ArrayList<Reserva> getListReserva(){
        return listReserva;
    }

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		View rowView = view;

		// A holder is built only when a row is inflated. On reuse the tag already holds that
		// view's holder, so both paths read it back below.
		if(rowView == null){

			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.listareservasitem, null);
			
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.id = (TextView) rowView.findViewById(R.id.lblIdReserva);
			viewHolder.data = (TextView) rowView.findViewById(R.id.lblDataReserva);
			viewHolder.hora = (TextView) rowView.findViewById(R.id.lblHoraReserva);
			viewHolder.captionResponsavel = (TextView) rowView.findViewById(R.id.lblCaptionResponsavelReserva);
			viewHolder.cliente = (TextView) rowView.findViewById(R.id.lblClienteReserva);
			viewHolder.responsavel = (TextView) rowView.findViewById(R.id.lblResponsavelReserva);
			viewHolder.mesa = (TextView) rowView.findViewById(R.id.lblMesaReserva);
			viewHolder.captionNumeroPessoas = (TextView) rowView.findViewById(R.id.lblCaptioNumeroPessoas);
			viewHolder.numeroPessoas = (TextView) rowView.findViewById(R.id.lblNumeroPessoas);
			viewHolder.captionComanda = (TextView) rowView.findViewById(R.id.lblCaptionComanda);
			viewHolder.numeroComanda = (TextView) rowView.findViewById(R.id.lblNumeroComanda);
            viewHolder.statusComanda = rowView.findViewById(R.id.statusComanda);
            viewHolder.numeroPagamentos = (TextView) rowView.findViewById(R.id.lblNumeroPagamentos);
			
			rowView.setTag(viewHolder);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		Reserva r = getReserva(position);
		
		// Even and odd positions take different backgrounds supplied by the reservation: position
		// 0 uses getListColorPar and position 1 uses getListColorImpar.
		if(position % 2 == 0)
			rowView.setBackgroundResource(r.getListColorPar());
		else
			rowView.setBackgroundResource(r.getListColorImpar());

		
		holder.id.setText(Global.getString(r.getIdReserva()));
		// Date and time come from the same timestamp, formatted twice, as day/month and
		// hours:minutes.
		holder.data.setText(Global.FormatDateTime(r.getDataHoraReserva(), "dd/MM"));
		holder.hora.setText(Global.FormatDateTime(r.getDataHoraReserva(), "HH:mm"));
		holder.responsavel.setText(r.getResponsavelNome());
		holder.mesa.setText(r.getDescricaoMesa());


        // The guest count is shown with two decimals and at least one integer digit: 4 becomes
        // 4.00 and 0.5 becomes 0.50, with the decimal separator of the default locale.
        NumberFormat formatter = new DecimalFormat("#0.00");
        String nPess = formatter.format(r.getNumeroPessoas());

		holder.numeroPessoas.setText(nPess);
		holder.numeroComanda.setText(r.getNumeroComandasTexto());
        holder.cliente.setText(r.getNomeClienteView());

		// Each caption is shown or hidden together with its value, using the visibility constant
		// the reservation returns, so a hidden field drops both its label and its value.
		holder.captionResponsavel.setVisibility(r.getResponsavelVisibility());
		holder.responsavel.setVisibility(r.getResponsavelVisibility());
		holder.captionNumeroPessoas.setVisibility(r.getNumeroPessoasVisibility());
        holder.numeroPessoas.setVisibility(r.getNumeroPessoasVisibility());
		holder.captionComanda.setVisibility(r.getNumeroComandasVisibility());
		holder.numeroComanda.setVisibility(r.getNumeroComandasVisibility());
        holder.statusComanda.setVisibility(r.getIconePagamentoComandaVisibility());
        holder.numeroPagamentos.setVisibility(r.getNumeroPagamentosVisibility());

		return rowView;
	}
	
	static class ViewHolder {
		protected TextView id;
		protected TextView data;
		protected TextView hora;
		protected TextView captionResponsavel;
		protected TextView cliente;
		protected TextView responsavel;
		protected TextView mesa;
		protected TextView captionNumeroPessoas;
		protected TextView numeroPessoas;
		protected TextView captionComanda;
		protected TextView numeroComanda;
        /**
         * The payment status is a plain View; only its visibility is ever changed.
         */
        protected View statusComanda;
        protected TextView numeroPagamentos;
	}

}
