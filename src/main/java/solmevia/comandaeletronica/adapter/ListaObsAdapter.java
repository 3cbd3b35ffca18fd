/*
 * Shows a product's observations as checkable rows and lets the user change them in place. A tap
 * on the row toggles the mark, and the plus and minus buttons adjust observations tied to a
 * composed product. Changes are written straight into the ProdutoObs objects of the list passed
 * in. Only the touched row is then refreshed through its view holder, not through
 * notifyDataSetChanged. Callers read the outcome through getCheckedItems and getValorExtra. Plain
 * observations (IdProdutoComposto 0) hide the buttons and the complementary text, while composed
 * ones show the buttons and show the text only while marked.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.MontagemItemObservacao;
import solmevia.comandaeletronica.models.ProdutoObs;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ListaObsAdapter extends BaseAdapter {

    private Activity context;
    private View.OnClickListener clickevent;

    static class ViewHolder {
        protected CheckBox Chk;
        protected TextView descricao;
        protected TextView descricaoComplementar;
        protected FrameLayout layButtonAdd;
        protected FrameLayout layButtonMinus;
        protected LinearLayout layClickItem;
    }

    private ArrayList<ProdutoObs> listObs;
    private ArrayList<MontagemItemObservacao> listObsMontagem;

    public ListaObsAdapter(Activity context, ArrayList<ProdutoObs> listObs) {
        this.context = context;
        this.listObs = listObs;
    }

    @Override
    public int getCount() {
        if (this.listObs == null)
            return 0;

        return this.listObs.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.listObs == null)
            return null;

        return this.listObs.get(position);
    }

    private ProdutoObs getProdutoObs(int position) {
        if (this.listObs == null)
            return null;

        return this.listObs.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (this.listObs == null)
            return 0;

        // Ids come from each observation's IdObservacao, and a null list reports 0.
        return this.listObs.get(position).getIdObservacao();
    }

    /**
     * Sums getValorAdicional over observations that are marked, have a quantity different from the
     * original, and have a positive composition increment. For example, two such items adding 2.50
     * and 1.00 give 3.50. A marked item whose quantity is back at its original adds nothing, and a
     * null list gives zero.
     */
    public BigDecimal getValorExtra()
    {
        BigDecimal ret = BigDecimal.ZERO;
        if (listObs == null)
            return ret;

        for (ProdutoObs produtoObs : listObs)
        {
            if (produtoObs.getQuantidade() != produtoObs.getQuantidadeOriginal()    // (quantidade de advs./retiradas mudou)
                    && produtoObs.getValorIncrementoComposicao().compareTo(BigDecimal.ZERO) > 0 // (acrescenta ao valor)
                    && produtoObs.IsMarcado())
            {
                ret = ret.add( produtoObs.getValorAdicional() );
            }
        }

        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;

        ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            rowView = inflator.inflate(R.layout.observacoes_row, null);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.Chk = (CheckBox) rowView.findViewById(R.id.observacoes_row_checkbox);
            viewHolder.descricao = (TextView) rowView.findViewById(R.id.observacoes_row_descricao);
            viewHolder.descricaoComplementar = (TextView) rowView.findViewById(R.id.observacoes_row_descricao_complementar);
            viewHolder.layButtonAdd = (FrameLayout) rowView.findViewById(R.id.observacoes_row_add_layout);
            viewHolder.layButtonMinus = (FrameLayout) rowView.findViewById(R.id.observacoes_row_minus_layout);
            viewHolder.layClickItem = (LinearLayout) rowView.findViewById(R.id.observacoes_row_click_layout);
            // This listener is replaced at the end of every bind by a ClickItem for the current
            // observation.
            viewHolder.layClickItem.setOnClickListener(clickevent);

            rowView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) rowView.getTag();
        
        ProdutoObs pob = (ProdutoObs) getItem(position);
        viewHolder.Chk.setChecked(pob.IsMarcado());
        // Trimmed for display here, while AtualizaItemLista and Mark set the text from the
        // observation without trimming.
        String descricaoAuxiliar = pob.getDescricaoAuxiliar().trim();

        if (pob.getIdProdutoComposto() == 0)
        {   // Observação comum
            viewHolder.layButtonMinus.setVisibility(View.GONE);
            viewHolder.layButtonAdd.setVisibility(View.GONE);
            viewHolder.descricaoComplementar.setVisibility(View.GONE);
            viewHolder.descricao.setText(pob.getDescricao());
            viewHolder.descricaoComplementar.setText(descricaoAuxiliar);
        }
        else
        {   // Observação referenciando opcional.
            viewHolder.descricao.setText(pob.getDescricao());
            viewHolder.layButtonMinus.setVisibility(View.VISIBLE);
            viewHolder.layButtonAdd.setVisibility(View.VISIBLE);
            // For composed observations the complementary text follows the mark, so a recycled row
            // hides it again when this observation is unmarked.
            if (!pob.IsMarcado())
                viewHolder.descricaoComplementar.setVisibility(View.GONE);
            else
                viewHolder.descricaoComplementar.setVisibility(View.VISIBLE);

            viewHolder.descricaoComplementar.setText(descricaoAuxiliar);
        }
        
        // New listeners on each bind tie the buttons and the row to this observation and this
        // holder, so a recycled row never edits the observation it showed before.
        viewHolder.layButtonAdd.setOnClickListener(new ClickAdicionaRetira(viewHolder, pob, '+'));
        viewHolder.layButtonMinus.setOnClickListener(new ClickAdicionaRetira(viewHolder, pob, '-'));
        viewHolder.layClickItem.setOnClickListener(new ClickItem(viewHolder, pob));

        return rowView;
    }
    
    
    /**
     * Refreshes only this row's checkbox and complementary text from the observation after a plus
     * or minus, without redrawing the list.
     */
    private void AtualizaItemLista(ViewHolder viewHolder, ProdutoObs produtoObs)
    {
    	viewHolder.Chk.setChecked(produtoObs.IsMarcado());
        viewHolder.descricaoComplementar.setText(produtoObs.getDescricaoAuxiliar());
        if (produtoObs.IsMarcado() && produtoObs.getIdProdutoComposto() > 0)
            viewHolder.descricaoComplementar.setVisibility(View.VISIBLE);
        else
            viewHolder.descricaoComplementar.setVisibility(View.GONE);
    }
    
    /**
     * Returns every composed observation whether marked or not, plus each plain one that is
     * marked. For example, plain marked, plain unmarked and composed unmarked yield the first and
     * third. A null list gives an empty list, and a new list is built on each call.
     */
    public ArrayList<ProdutoObs> getCheckedItems()
    {
    	ArrayList<ProdutoObs> selecteds = new ArrayList<ProdutoObs>();
    	if (listObs == null)
    		return selecteds;
    	for (ProdutoObs pob : listObs)
        {
            if ((pob.getIdProdutoComposto() > 0) || pob.IsMarcado())
            {
                selecteds.add(pob);
            }
        }
        
        return selecteds;
    }
    
    // Toggles the item's mark
    private void Mark(ViewHolder viewHolder, ProdutoObs produtoObs)
    {
    	try
        {
            // The stored mark is flipped first, and the holder is then redrawn from the object, so
            // the checkbox shows the model's state rather than the tap.
            boolean marcar = !produtoObs.IsMarcado();

            produtoObs.setMarcado(marcar);
            viewHolder.Chk.setChecked(produtoObs.IsMarcado());
            viewHolder.descricaoComplementar.setText(produtoObs.getDescricaoAuxiliar());
            if (produtoObs.IsMarcado() && produtoObs.getIdProdutoComposto() > 0)
                viewHolder.descricaoComplementar.setVisibility(View.VISIBLE);
            else
                viewHolder.descricaoComplementar.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            // Any failure while toggling is shown as an error dialog instead of propagating to the
            // click.
            Dialogs.MostraMensagemErro(context, ex);
        }
    }

    private class ClickAdicionaRetira implements View.OnClickListener {

        private final ProdutoObs produtoObs;
        private final char operacao;
        private final ViewHolder viewHolder;

        public ClickAdicionaRetira(ViewHolder viewHolder, ProdutoObs produtoObs, char operacao)
        {
            this.produtoObs = produtoObs;
            this.operacao = operacao;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View view)
        {	
            try
            {   // Incrementa ou decrementa o fator
                // Passes one unit at scale 4 (1.0000 or -1.0000) to ProdutoObs.AdicionaRetira,
                // then redraws the row from the object. Any other operation character changes
                // nothing but still refreshes the row.
                if (operacao == '+')
                {   // Incrementa / Adiciona
                    produtoObs.AdicionaRetira( new BigDecimal(1).setScale(4, BigDecimal.ROUND_HALF_DOWN) );
                }
                else if (operacao == '-')
                {   // Decrementa / Retira
                    produtoObs.AdicionaRetira( new BigDecimal(-1).setScale(4, BigDecimal.ROUND_HALF_DOWN) );
                }

                // Atualiza o item com marcação
                AtualizaItemLista(viewHolder, produtoObs);
            }
            catch (Exception e)
            {
                // Any exception from the change or the refresh is shown as an error dialog.
                Dialogs.MostraMensagemErro(context, e);
            }

        }
    }

    // Clicking item
    private class ClickItem implements View.OnClickListener {
    	private ProdutoObs produtoObs;
    	private ViewHolder viewHolder;
    	
    	public ClickItem(ViewHolder viewHolder, ProdutoObs produtoObs)
    	{
    		this.produtoObs = produtoObs;
    		this.viewHolder = viewHolder;
    	}
    	
    	@Override
        public void onClick(View view)
        {	
    		try
            {
    			Global.VibraTecla();
    			Mark(viewHolder, produtoObs);
            }
            catch (Excecao err)
            {
            	// An Excecao here is shown as a long toast with its message, while Mark reports
            	// its own failures through an error dialog.
            	Toast.makeText(context,  "Erro selecionando observação: " + err.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }    
}
