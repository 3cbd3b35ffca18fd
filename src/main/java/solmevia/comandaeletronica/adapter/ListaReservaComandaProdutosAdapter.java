/*
 * Lists the products booked under one reservation comanda, with quantity and product description
 * on each row. The product list is taken from the ReservaComanda at construction and again in
 * ReloadProdutos. getView binds a recycled row, through its ViewHolder tag, to the product at the
 * given position.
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
import solmevia.comandaeletronica.data.ReservaComanda;
import solmevia.comandaeletronica.data.ReservaItem;

import java.util.List;

public class ListaReservaComandaProdutosAdapter  extends BaseAdapter {

    Activity context;
    private List<ReservaItem> listReservaProdutos;
    private ReservaComanda reservaComanda = null;

    public ListaReservaComandaProdutosAdapter(Activity context, ReservaComanda comanda){
        this.context = context;

        this.reservaComanda = comanda;
        this.listReservaProdutos = reservaComanda.getItensReserva();
    }

    /**
     * Swaps the comanda and its product list in place. The list view shows the new rows only after
     * it redraws or is told that the data changed. The comanda must be non-null, since its list is
     * read right away.
     */
    public void ReloadProdutos(ReservaComanda comanda) throws Exception{
        this.reservaComanda = comanda;
        this.listReservaProdutos = reservaComanda.getItensReserva();
    }

    @Override
    public int getCount() {
        return listReservaProdutos.size();
    }

    @Override
    public Object getItem(int i) {

        return listReservaProdutos.get(i);
    }


    public ReservaItem getReservaProduto(int position){

        return listReservaProdutos.get(position);
    }
    @Override
    public long getItemId(int i) {

        // Row ids are the booked product's own id rather than its position.
        return listReservaProdutos.get(i).getIDReservaProduto();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View rowView = view;
        ViewHolder viewHolder;

        if(rowView == null){

            LayoutInflater inflator = context.getLayoutInflater();
            rowView = inflator.inflate(R.layout.listareservascomandaprodutos, null);

            viewHolder = new ViewHolder();
            viewHolder.quantidade = (TextView) rowView.findViewById(R.id.lblQuantidadeProdutoComandaReserva);
            viewHolder.descricao = (TextView) rowView.findViewById(R.id.lblDescricaoProdutoComandaReserva);

            rowView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) rowView.getTag();
        }

        ReservaItem r = getReservaProduto(position);



        // The quantity is converted to text with Global.getString before it is displayed.
        viewHolder.quantidade.setText(Global.getString(r.getQuantidade()));
        viewHolder.descricao.setText(r.getDescricaoProduto());



        return rowView;
    }

    static class ViewHolder {

        protected TextView quantidade;
        protected TextView descricao;


    }
}
