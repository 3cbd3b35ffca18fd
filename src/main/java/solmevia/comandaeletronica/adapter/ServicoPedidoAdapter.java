/*
 * Lists the services already present in the current order, one row per PedidoItem, using the same
 * row layout as the service picker with a different selector. The constructor copies the order's
 * service items once into ServicoPedidoView wrappers. After that, positions in lstServico map
 * straight back to PedidoItem objects through getPedidoItem. Tapping any row broadcasts
 * ACTION_ITEM_SELECIONADO with the row position through Global.NotificadorAcoes, and the receiver
 * uses that position to find the order item.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.ServicoPedidoView;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;

public class ServicoPedidoAdapter extends BaseAdapter {

    /**
     * These action and extra names differ from ServicoAdapter's, so receivers can tell a tap on an
     * order row from a tap in the service picker.
     */
    public static final String ACTION_ITEM_SELECIONADO = "com.solmevia.comandaeletronica.servicopedidoadapter.servicoselecionado";
    public static final String SELECTED_POSITION = "com.solmevia.comandaeletronica.servicopedidoadapter.SELECTED_POSITION";
    private Activity context;

    /**
     * Positions here follow the order returned by the order's getServicos at construction time.
     */
    private ArrayList<ServicoPedidoView> lstServico = null;

    public ServicoPedidoAdapter(Activity cntx) {
        context = cntx;
        lstServico = new ArrayList<>();

        try {
            ArrayList<PedidoItem> pedidoItens = VendaFacade.getPedido().getServicos();

            for (PedidoItem pedidoServico : pedidoItens) {
                lstServico.add(new ServicoPedidoView(pedidoServico));
            }
        } catch (Exception err) {
            // Any loading failure is shown as a message dialog, and the adapter keeps the rows
            // added before it.
            Dialogs.MostraMensagem(context, err.getMessage());
        }
    }

    public int getCount() {
        return lstServico != null ? lstServico.size() : 0;
    }

    public Object getItem(int i) {
        return lstServico.get(i);
    }

    /**
     * Lets a broadcast receiver turn the position it got back into the order item itself.
     */
    public PedidoItem getPedidoItem(int position) {
        return this.getPedidoServicoView(position).getPedidoItem();
    }

    private ServicoPedidoView getPedidoServicoView(int position) {
        return lstServico.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the service, so two order items for the same service report the same
        // item id.
        return getPedidoServicoView(i).getServico().getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        final ServicoPedidoView spv = getPedidoServicoView(position);

        ViewHolderServico vhServico;

        if (rowView == null) {

            LayoutInflater inflator = LayoutInflater.from(context);

            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // without adding the row to the list.
            rowView = inflator.inflate(R.layout.servicos_row, parent, false);

            vhServico = new ViewHolderServico();

            vhServico.layMain = (RelativeLayout) rowView.findViewById(R.id.servicos_row_main_layout);
            // Every row here is enabled and long-clickable, with the order-specific selector as
            // its background.
            vhServico.layMain.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_servico_pedido));
            vhServico.layMain.setLongClickable(true);

            vhServico.tvwDescricao = (TextView) rowView.findViewById(R.id.servicos_row_descricao);
            vhServico.tvwQuantidade = (TextView) rowView.findViewById(R.id.servicos_row_quantidade);
            vhServico.tvwMultiplicacao = (TextView) rowView.findViewById(R.id.servicos_row_mul);

            vhServico.tvwValor = (TextView) rowView.findViewById(R.id.servicos_row_valor);
            vhServico.vwInactiveLine = rowView.findViewById(R.id.servicos_row_inactive_line);
            // The inactive strike line is hidden once at creation and never shown, since rows in
            // the order are never drawn as inactive.
            vhServico.vwInactiveLine.setVisibility(View.GONE);

            rowView.setTag(vhServico);
        } else {
            vhServico = (ViewHolderServico) rowView.getTag();
        }

        // Registrado a cada exibição para que linhas recicladas enviem a posição atual
        vhServico.layMain
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ACTION_ITEM_SELECIONADO);
                        intent.putExtra(SELECTED_POSITION, position);
                        Global.NotificadorAcoes.sendBroadcast(
                                ACTION_ITEM_SELECIONADO, intent);
                    }
                });

        // Description, quantity and value come already formatted as text from ServicoPedidoView.
        vhServico.tvwDescricao.setText(spv.getDescricao());
        vhServico.tvwQuantidade.setText(spv.getQuantidade());
        vhServico.tvwValor.setText(spv.getValor());
        vhServico.tvwQuantidade.setText(spv.getQuantidade());
        vhServico.tvwValor.setText(spv.getValor());

        return rowView;
    }

    /**
     * Holder cached in each row's tag; it mirrors ServicoAdapter's holder but is a separate,
     * package-private type.
     */
    static class ViewHolderServico {
        protected TextView tvwDescricao;
        protected TextView tvwQuantidade;
        protected TextView tvwValor;
        protected TextView tvwMultiplicacao;
        protected RelativeLayout layMain;
        protected View vwInactiveLine;
    }

}
