/*
 * Turns the services of the current environment into list rows, with group headers shown as
 * separate, unclickable rows. The constructor builds the whole list once. It loads the services,
 * wraps each in a ServicoView and records the position of every group row in viewsSet. It then
 * marks as selected every service that already appears in the current order from VendaFacade.
 * getItemViewType and isEnabled read that state, and getView binds each row to it. Tapping an
 * enabled item row sends ACTION_ITEM_SELECIONADO with the row position through
 * Global.NotificadorAcoes, so the receiver maps the position back with getServico.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.Servico;
import solmevia.comandaeletronica.models.ServicoView;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;
import java.util.TreeSet;

public class ServicoAdapter extends BaseAdapter {

    /**
     * The Activity is used for the layout inflater, for drawable resources and as the owner of
     * error dialogs shown by the constructor.
     */
    private Activity context;
    private LayoutInflater mInflater;

    /**
     * Receivers filter broadcasts on this action and read the tapped adapter position from the
     * SELECTED_POSITION extra as an int.
     */
    public static final String ACTION_ITEM_SELECIONADO = "com.solmevia.comandaeletronica.servicoadapter.servicoselecionado";
    public static final String SELECTED_POSITION = "com.solmevia.comandaeletronica.servicoadapter.SELECTED_POSITION";

    /**
     * Positions in this list are the adapter positions, in the order the data layer returned the
     * services; viewsSet and the broadcast position both refer to these indexes.
     */
    private ArrayList<ServicoView> lstServico = null;

    /**
     * Two row types let the ListView recycle group rows and item rows separately, so a recycled
     * convertView always has the layout its type expects.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_MAX_COUNT = TYPE_GROUP + 1;

    /**
     * Raw set of Integer positions of group rows, filled only in the constructor; contains() in
     * getItemViewType autoboxes the int position so the lookup matches.
     */
    private TreeSet viewsSet = new TreeSet();

    public ServicoAdapter(Activity cntx) {
        context = cntx;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lstServico = new ArrayList<ServicoView>();

        try {
            ArrayList<Servico> lstOriginalServico =
                    Global.DBLoadedData.getServicos(Global.Configuracoes.getControleAmbiente().getAmbienteAtual());

            ArrayList<PedidoItem> lstPedidoItens = VendaFacade.getPedido().getServicos();

            for (Servico servico : lstOriginalServico) {
                ServicoView sv = new ServicoView(servico);
                lstServico.add(sv);
                if (sv.isGrupoServico()) {
                    // The group row was just appended, so its position is size minus one; for
                    // example, a group added as the third element is recorded as 2.
                    viewsSet.add(lstServico.size() - 1);
                }
            }

            // Compares every order item with every service by id, so every list entry with a
            // matching id is marked, and an id repeated in the order only sets true again.
            for (PedidoItem pi : lstPedidoItens){
                for (ServicoView srvView : lstServico){
                    if(srvView.getServico().getId() == pi.getServico().getId()){
                        srvView.setSelected(true);
                    }
                }
            }

        } catch (Excecao err) {
            // Excecao failures get the dedicated error dialog; any other exception shows only its
            // message. Either way the adapter keeps the services added before the failure.
            Dialogs.MostraMensagemErro(context, err);
        } catch (Exception err) {
            Dialogs.MostraMensagem(context, err.getMessage());
        }
    }

    public int getCount() {
        // The list is created at the start of the constructor, so an empty load gives 0 rows
        // rather than null.
        return lstServico != null ? lstServico.size() : 0;
    }

    public Object getItem(int i) {
        return lstServico.get(i);
    }

    public ServicoView getServico(int i) {
        return lstServico.get(i);
    }

    /**
     * Linear search through getItemId; returns the first entry whose service id matches, or null
     * when none does.
     */
    public ServicoView getServicoById(long ProdId) {
        for (int i = 0; i < lstServico.size(); i++) {
            long id = getItemId(i);
            if (id == ProdId) {
                return getServico(i);
            }
        }
        return null;
    }

    /**
     * The row id is the service's own id, not its position.
     */
    public long getItemId(int i) {
        return getServico(i).getServico().getId();
    }

    /**
     * Returns the internal list itself, so changes made by the caller change what the adapter
     * shows.
     */
    public ArrayList<ServicoView> getAllItens() {
        return lstServico;
    }

    @Override
    public int getItemViewType(int position) {
        return viewsSet.contains(position) ? TYPE_GROUP : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Group headers and services already in the order are disabled, so the list does not treat
     * them as selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        ServicoView sv = getServico(position);
        return (!sv.isGrupoServico() && !sv.isSelected());
    }

    /**
     * Cached in each row's tag. Group rows fill only tvwDescricao and layMain, so the other fields
     * stay null for them, which is why getView checks tvwValor and vwInactiveLine for null.
     */
    public static class ViewHolderServico {
        protected TextView tvwDescricao;
        protected TextView tvwQuantidade;
        protected TextView tvwValor;
        protected TextView tvwMultiplicacao;
        protected RelativeLayout layMain;
        protected View vwInactiveLine;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        final ServicoView servicoView = getServico(position);

        int type = getItemViewType(position);

        ViewHolderServico vhServico;

        // A new row is inflated only when nothing can be recycled; the layout is chosen by type,
        // and the holder is stored in the tag for later reuse.
        if (rowView == null) {
            if (type == TYPE_GROUP) {
                rowView = mInflater.inflate(R.layout.servicos_grupo_row, null);
                vhServico = new ViewHolderServico();
                vhServico.tvwDescricao = (TextView) rowView.findViewById(R.id.servicos_row_grupo_descricao);
                vhServico.layMain = (RelativeLayout) rowView.findViewById(R.id.servicos_row_grupo_main_layout);

                rowView.setTag(vhServico);
            } else {

                rowView = mInflater.inflate(R.layout.servicos_row, null);
                vhServico = new ViewHolderServico();
                vhServico.layMain = (RelativeLayout) rowView.findViewById(R.id.servicos_row_main_layout);
                // Only item rows get the selector background; group rows keep the background from
                // their own layout.
                vhServico.layMain.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_servico));
                vhServico.tvwDescricao = (TextView) rowView.findViewById(R.id.servicos_row_descricao);
                vhServico.tvwQuantidade = (TextView) rowView.findViewById(R.id.servicos_row_quantidade);
                vhServico.tvwMultiplicacao = (TextView) rowView.findViewById(R.id.servicos_row_mul);
                vhServico.tvwValor = (TextView) rowView.findViewById(R.id.servicos_row_valor);
                vhServico.vwInactiveLine = rowView.findViewById(R.id.servicos_row_inactive_line);

                // Initial visibility for item rows: quantity removed from layout, the
                // multiplication sign kept invisible but space-holding, value shown, strike line
                // hidden until getView decides.
                vhServico.tvwQuantidade.setVisibility(View.GONE);
                vhServico.tvwMultiplicacao.setVisibility(View.INVISIBLE);
                vhServico.tvwValor.setVisibility(View.VISIBLE);
                vhServico.vwInactiveLine.setVisibility(View.GONE);

                rowView.setTag(vhServico);
            }

        } else {
            vhServico = (ViewHolderServico) rowView.getTag();
        }

        //Só adicionar os eventos se não estiver selecionado
        if (!servicoView.isGrupoServico() ) {
            // Rows are recycled, so a selected row gets an empty listener to replace one that a
            // previous unselected binding may have left on the reused layout.
            if (servicoView.isSelected()) {
                vhServico.layMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Não faz nada
                    }
                });
            } else {
                vhServico.layMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            //Emitir broadcast com a posição selecionada
                            Intent intent = new Intent(ACTION_ITEM_SELECIONADO);
                            // position is final and captured per binding, so the broadcast reports
                            // the row currently shown rather than the one the view was first
                            // created for.
                            intent.putExtra(SELECTED_POSITION, position);
                            Global.NotificadorAcoes.sendBroadcast(
                                    ACTION_ITEM_SELECIONADO, intent);
                    }
                });
            }
        }

        // Null for group rows; for item rows the inactive line is shown exactly when the service
        // is already in the order.
        if (vhServico.vwInactiveLine != null) {
            if (servicoView.isSelected()) {
                vhServico.vwInactiveLine.setVisibility(View.VISIBLE);
            } else {
                vhServico.vwInactiveLine.setVisibility(View.GONE);
            }
        }

        vhServico.tvwDescricao.setText(servicoView.getDescricao());

        // Group rows have no value field, so only item rows get the price text.
        if (vhServico.tvwValor != null) {
            vhServico.tvwValor.setText(servicoView.getValor());
        }

        return rowView;
    }

}
