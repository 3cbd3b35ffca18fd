/*
 * Shows the choices of an assembly group as tappable items. Each is labelled with the item's short
 * description and, when its unit price is nonzero, that price in brackets. A tap does not go
 * through the list's own item click. Instead, each row's FrameLayout broadcasts
 * ACTION_ITEM_SELECIONADO through Global.NotificadorAcoes, with the chosen id under
 * SELECTED_MONTAGEM_ITEM. A receiver can turn that id back into the item with getItemById.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.MontagemGrupoItem;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MontagemItemAdapter extends BaseAdapter {

    private Context context = null;
    private ArrayList<MontagemGrupoItem> listMontagemItens = null;
    /**
     * Action the selection broadcast is sent with; a receiver must match this exact string to get
     * it.
     */
    public static final String ACTION_ITEM_SELECIONADO = "com.solmevia.comandaeletronica.montagemitemadapter.montagemitemselecionado";
    public static final String SELECTED_MONTAGEM_ITEM = "com.solmevia.comandaeletronica.montagemitemadapter.SELECTED_MONTAGEM_ITEM";

    public MontagemItemAdapter(Activity context, ArrayList<MontagemGrupoItem> montagemItens){
        listMontagemItens = montagemItens;
        this.context = context;
    }
    @Override
    public int getCount() {
        return listMontagemItens.size();
    }

    @Override
    public Object getItem(int position) {
        return listMontagemItens.get(position);
    }

    /**
     * Linear scan that returns the first item whose id matches, or null when none does or the list
     * is empty.
     */
    public MontagemGrupoItem getItemById(long id) {
        for (MontagemGrupoItem mgi : listMontagemItens){
            if (mgi.getId() == id){
                return mgi;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0; the item id travels in the selection broadcast instead.
        return 0;
    }

    static class ViewHolder{
        protected FrameLayout itemMontagem;
        protected TextView txtPrincipal;
        protected TextView txtDetail;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.vendacompostaitem, null);

            holder = new ViewHolder();
            holder.itemMontagem = (FrameLayout)convertView.findViewById(R.id.vendacompostaitem_button);
            holder.txtPrincipal = (TextView)convertView.findViewById(R.id.vendacompostaitem_text);
            holder.txtDetail = (TextView)convertView.findViewById(R.id.vendacompostaitem_detail);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        final MontagemGrupoItem mgi = listMontagemItens.get(position);

        // Set again on each bind because rows are recycled. The listener captures this position's
        // mgi, so a reused view reports the item it now shows.
        holder.itemMontagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ACTION_ITEM_SELECIONADO);
                i.putExtra(SELECTED_MONTAGEM_ITEM, mgi.getId());
                Global.NotificadorAcoes.sendBroadcast(ACTION_ITEM_SELECIONADO, i);
            }
        });

        // compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not equal
        // ZERO; with compareTo both count as zero and the detail is hidden.
        if (mgi.getValorUnitario().compareTo(BigDecimal.ZERO) == 0){
            holder.txtPrincipal.setText(mgi.getItem().getDescricaoReduzida());
            // Visibility is set in both branches because a recycled row may arrive with the detail
            // still shown for a priced item.
            holder.txtDetail.setVisibility(View.GONE);
        }
        else{
            holder.txtPrincipal.setText(mgi.getItem().getDescricaoReduzida());
            holder.txtDetail.setVisibility(View.VISIBLE);
            // The price is formatted with the pattern "0.00" and wrapped as "[ %s ]".
            holder.txtDetail.setText(String.format("[ %s ]", Global.FormatNumber(mgi.getValorUnitario().doubleValue(), "0.00")));
        }

        return convertView;
    }



}
