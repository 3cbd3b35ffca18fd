/*
 * Shows the comandas attached to a reservation as tiles with comanda number and guest count, one
 * of which can be highlighted as selected. The adapter owns a mutable list that callers grow with
 * AddComanda, shrink with DelComanda or replace with ReloadListaComandas. Comandas are matched by
 * their no_comanda number, so AddComanda skips a number already present. The selection is stored
 * as a row position and drawn by highLight on every bind.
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

import java.util.ArrayList;
import java.util.List;

public class ListaReservaComandasAdapter extends BaseAdapter {

    Activity context;
    private List<ReservaComanda> listComandas = new ArrayList<ReservaComanda>();
    /**
     * -1 means no row is selected, since no position equals it.
     */
    private int selectedItem = -1;

    public ListaReservaComandasAdapter(Activity context) throws Exception {
        this.context = context;
    }


    /**
     * Returns the live list, so changes made by the caller show up in the adapter.
     */
    public List<ReservaComanda> getListComandas(){
        return listComandas;
    }
    /**
     * Stores a position only; the list view has to be refreshed for the highlight to move.
     */
    public void SelectItem(int position){
        selectedItem = position;
    }

    /**
     * Removes the first comanda with the same number and clears the selection when one is found.
     * An unknown number leaves both the list and the selection unchanged.
     */
    public void DelComanda(ReservaComanda comanda){
        ReservaComanda r = null;
        boolean find = false;
        for(ReservaComanda rcTemp: listComandas){
            find = rcTemp.getComanda().no_comanda == comanda.getComanda().no_comanda;
            if(find){
                r = rcTemp;
                selectedItem = -1;
                break;
            }
        }
        if(r != null){
            listComandas.remove(r);
        }
    }
    public void AddComanda(ReservaComanda comanda){
        boolean find = false;
        for(ReservaComanda rcTemp: listComandas){
            find = rcTemp.getComanda().no_comanda == comanda.getComanda().no_comanda;
            if(find)
                break;
        }
        if(!find){
            if(listComandas == null){
                listComandas = new ArrayList<ReservaComanda>();
            }
            // New comandas go to the top, so each add shifts the existing rows down by one while
            // selectedItem keeps its old position.
            listComandas.add(0, comanda);
        }
    }

    @Override
    public int getCount() {
        return listComandas.size();
    }

    @Override
    public Object getItem(int i) {

        return listComandas.get(i);
    }

    public void ReloadListaComandas(List<ReservaComanda> listaComandas){
        this.listComandas = listaComandas;
    }

    public ReservaComanda getComanda(int position){

        return listComandas.get(position);
    }
    @Override
    public long getItemId(int i) {

        // The comanda number doubles as the row id.
        return listComandas.get(i).getComanda().no_comanda;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View rowView = view;
        ViewHolder viewHolder;

        if(rowView == null){

            LayoutInflater inflator = context.getLayoutInflater();
            rowView = inflator.inflate(R.layout.comandadivisaoreserva, null);

            viewHolder = new ViewHolder();
            viewHolder.numeroComanda = (TextView) rowView.findViewById(R.id.txtNumeroComandaReserva);
            viewHolder.numeroPessoas = (TextView) rowView.findViewById(R.id.txtNumeroPaxsComandaReserva);

            rowView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // The background is set on every bind, gray for the selected position and dark orange
        // otherwise, so a recycled tile never keeps another row's highlight.
        highLight(i, rowView);

        ReservaComanda r = getComanda(i);

        viewHolder.numeroComanda.setText("C: " + Global.getString(r.getComanda().no_comanda));
        viewHolder.numeroPessoas.setText("Paxs: "+ Global.getString(r.getNumeroPessoas()) );

        return rowView;

    }

    private void highLight(int position, View v){
        if(position == selectedItem){
            v.setBackgroundResource(R.drawable.w8_button_gray_noborder);
        }else{
            v.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
        }
    }

    static class ViewHolder {

        protected TextView numeroComanda;
        protected TextView numeroPessoas;


    }

}
