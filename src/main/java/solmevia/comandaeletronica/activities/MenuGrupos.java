/*
 * Lets the user walk a tree of product groups shown in a grid and pick a leaf group. pilhaGrupos
 * holds the path of group ids, and its top id decides which level GrupoProdutoAdapter lists;
 * refreshGrupos rebuilds the adapter whenever the stack changes. Tapping a group with children
 * pushes its id, while tapping a leaf broadcasts ACTION_GRUPO_PRODUTO with that id and RESULT_OK
 * and then finishes. The caption bar moves up one level, or cancels at the root, and the cancel
 * button closes at once; a cancel sends no broadcast. Age-restricted groups are first checked
 * against the current comanda client through DateUtil.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.GrupoProdutoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.TreeList;
import solmevia.comandaeletronica.data.GrupoProduto;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumValidacaoMenorIdade;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.VendaFacade;
import solmevia.comandaeletronica.util.DateUtil;

import java.util.Stack;

// Activity utilizada para abrir uma tela modal para menu de grupos de produtos
public class MenuGrupos extends BaseActivity
{
    /**
     * Action name used both on the intent and as the NotificadorAcoes key, so listeners must
     * register for it.
     */
    public final  static String ACTION_GRUPO_PRODUTO = "solmevia.comandaeletronica.activities.menugrupos_activity";
    public static final String RESULT = "com.solmevia.comandaeletronica.activities.menugrupos_activity.result_choice";
    /**
     * Extra key holding the selected group id as a long.
     */
    public static final String GRUPO_PRODUTO_SELECIONADO = "com.solmevia.comandaeletronica.activities.menugrupos_activity.grupo_produto_selecionado";
    public static final int RESULT_OK = 0;
    /**
     * Defined but never sent, because a cancel closes without a broadcast.
     */
    public static final int RESULT_CANCELAR = 1;

    private GrupoProdutoAdapter gpa;
    private GridView grd;
    private Button   btnCancelar;
    private ViewCaptionBar captionBar;

    /**
     * Path from the root to the level being shown. After onCreate it is never empty, because
     * voltar pops only when more than one entry remains.
     */
    private  Stack<Long> pilhaGrupos = new Stack<Long>();
    /**
     * Pushed once as the bottom entry, so it is the id handed to the adapter for the top level.
     */
    private  long idGrupoProdutoAtual = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.menugrupos);

            grd = (GridView) findViewById(R.id.menugrupos_listview);

            captionBar = (ViewCaptionBar) findViewById(R.id.menugrupos_caption_bar);
            captionBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    voltar();
                }
            });

            btnCancelar = (Button) findViewById(R.id.menugrupos_cancelar);
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelar();
                }
            });

            // Inicia na raiz
            pilhaGrupos.push(idGrupoProdutoAtual);
            // Builds the first grid from the root entry that was just pushed.
            refreshGrupos();

        } catch (Exception e) {
            Dialogs.MostraMensagemErro(this, e);
        }
    }

    private void refreshGrupos()
    {
        // A new adapter is built for each level from the id on top of the stack, and it receives
        // the same click listener.
        gpa = new GrupoProdutoAdapter(this, pilhaGrupos.peek(), grupoItem_Click);

        grd.setAdapter(gpa);
        grd.setOnItemClickListener(grupoItem_Click);
    }

    private AdapterView.OnItemClickListener grupoItem_Click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try
            {
                Global.VibraTecla();

                // Grid items are TreeList nodes, each wrapping a GrupoProduto and its child nodes.
                TreeList o = (TreeList) gpa.getItem(position);

                GrupoProduto gp = o.getGrupoProduto();

                // Verifica direito à idade mínima
                if (Global.Configuracoes.getControleMesaComanda().getValidacaoMenorIdade() != EnumValidacaoMenorIdade.Nao &&
                        gp.getPermiteVenderMenorIdade() == EnumNaoSim.Nao &&
                        VendaFacade.getPedido().getComanda() != null &&
                        VendaFacade.getPedido().getComanda().getCliente() != null) {
                    ComandaCliente comandaCliente = VendaFacade.getPedido().getComanda().getCliente();

                    DateUtil dateUtil = new DateUtil();

                    // If this check throws, the catch below shows the error and the tap neither
                    // navigates nor selects.
                    dateUtil.verificarMaiorIdade(comandaCliente.getDataNascimento(), comandaCliente.getTipoPessoa());
                }

                // Verifica se tem filhos, caso tenha,
                // devemos mostrar estes filhos
                if (o.getNodos() != null && o.getNodos().size() > 0)
                {
                    // For example, from the stack [-1], tapping group 7 with children gives [-1,
                    // 7] and the grid shows the children of 7.
                    pilhaGrupos.push(gp.IdGrupoProduto);
                    refreshGrupos();
                }
                else
                {
                    // Se não tiver
                    // então devemos ir para tela de produtos
                    fecha(gp.IdGrupoProduto, true);
                }
            } catch (Exception e)
            {
                // A failed age check or lookup leaves the stack and the grid unchanged.
                Dialogs.MostraMensagemErro(MenuGrupos.this, e);
            }

        }
    };

    private void voltar()
    {
        // For example, [-1, 7] pops back to [-1], and at [-1] a further tap on the caption bar
        // cancels.
        if (pilhaGrupos.size() <= 1) {
            cancelar();
        }
        else {
            pilhaGrupos.pop();

            refreshGrupos();
        }
    }

    private void cancelar()
    {
        // An id of 0 with the flag false makes fecha skip the broadcast.
        fecha(0, false);
    }

    private void fecha(long idGrupoProduto, boolean grupoSelecionado) {

        try
        {
            // The broadcast is sent only for a real selection with a positive id; otherwise the
            // screen just finishes.
            if (grupoSelecionado && idGrupoProduto > 0)
                sendNotify(RESULT_OK, idGrupoProduto);

            finish();
        }
        catch (Exception e)
        {
            // Failures here are only printed, so the caller may receive neither a result nor an
            // error dialog.
            e.printStackTrace();
        }
    }

    private void sendNotify(int result, long idGrupoProduto)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_GRUPO_PRODUTO);
        intent.putExtra(GRUPO_PRODUTO_SELECIONADO, idGrupoProduto);
        intent.putExtra(RESULT, result);
        // The intent's own action is used as the NotificadorAcoes key, which keeps the key and the
        // action the same.
        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }
}
