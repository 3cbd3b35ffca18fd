/*
 * onCreate builds a VendaFacade, wires the buttons, registers two NotifyReceivers on the adapters'
 * selection actions and then fills both lists. The adapters broadcast a selected position through
 * Global.NotificadorAcoes. Each receiver looks up its entry by that position, changes the order
 * through VendaFacade and rebuilds both adapters so the lists show the new state. Every way out
 * (caption bar, confirm, cancel, back) goes through sair, which broadcasts the result before
 * finish, and onDestroy then removes the receivers.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ServicoAdapter;
import solmevia.comandaeletronica.adapter.ServicoPedidoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.listeners.IDialogResultListener;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.Servico;
import solmevia.comandaeletronica.ui.components.ServicoDialog;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.NotifyReceiver;
import solmevia.comandaeletronica.uibl.VendaFacade;

/**
 * Lists the ambiente's services and the ones already in the order. Picking a service adds it to the
 * order (asking its quantity when the service asks for one), picking a sold one removes it. Closing
 * broadcasts RESULT_OK or RESULT_CANCELAR on ACTION_RESULT_NOTIFIER.
 */
public class ListaServicos extends BaseActivity {

    /**
     * These are the action and extra key under which sair publishes its result. Listeners
     * registered on this action read RESULT as RESULT_OK or RESULT_CANCELAR.
     */
    public static final String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.servicos_activity.notifier";
    public static final String RESULT = "com.solmevia.comandaeletronica.servicos_activity.result_choice";

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELAR = 1;

    private ListView lvwServicos;
    private ListView lvwVendidos;
    private ServicoAdapter servicoAdapter;
    private ServicoPedidoAdapter servicoPedidoAdapter;
    private VendaFacade vendaFacade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menuservico);

        // The facade is built without a VendaFacadeListener, whereas Principal passes itself, so
        // this screen reacts only to what its own calls return or throw.
        vendaFacade = new VendaFacade(this, null);

        ViewCaptionBar captionBar = (ViewCaptionBar) findViewById(R.id.servicos_caption_bar);
        captionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sair(RESULT_CANCELAR); }
        });

        lvwServicos = (ListView) findViewById(R.id.servicos_listview);
        lvwVendidos = (ListView) findViewById(R.id.servicos_listview_vendidos);

        ((Button) findViewById(R.id.servicos_button_confirm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sair(RESULT_OK); }
        });
        ((Button) findViewById(R.id.servicos_button_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sair(RESULT_CANCELAR); }
        });

        // The receivers are registered before atualizaListas creates the adapters, so selections
        // in the first rendered lists already reach them; both are removed in onDestroy.
        Global.NotificadorAcoes.registerReceiver(servicoSelecionado, ServicoAdapter.ACTION_ITEM_SELECIONADO);
        Global.NotificadorAcoes.registerReceiver(servicoVendidoSelecionado, ServicoPedidoAdapter.ACTION_ITEM_SELECIONADO);

        atualizaListas();
    }

    @Override
    protected void onDestroy() {
        Global.NotificadorAcoes.unregisterReceiver(servicoSelecionado);
        Global.NotificadorAcoes.unregisterReceiver(servicoVendidoSelecionado);
        // This drops every receiver still registered on the result action. sair has already
        // broadcast before finish leads here, so listeners have had their answer.
        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        sair(RESULT_CANCELAR);
    }

    /**
     * Both adapters are rebuilt rather than notified, so each refresh reads the services and the
     * order's items again; this runs after every change to the order.
     */
    private void atualizaListas() {
        servicoAdapter = new ServicoAdapter(this);
        lvwServicos.setAdapter(servicoAdapter);
        servicoPedidoAdapter = new ServicoPedidoAdapter(this);
        lvwVendidos.setAdapter(servicoPedidoAdapter);
    }

    private final NotifyReceiver servicoSelecionado = new NotifyReceiver() {
        @Override
        public void onReceive(Intent intent) {
            // If the position extra is missing it defaults to 0, which picks the first service.
            // The adapter entry wraps the Servico, hence the second getServico.
            Servico servico = servicoAdapter.getServico(intent.getIntExtra(ServicoAdapter.SELECTED_POSITION, 0)).getServico();
            try {
                // Services that ask for a quantity go through ServicoDialog with a new PedidoItem;
                // all others are ordered directly in a single call.
                if (servico.getPedeQuantidade() == EnumNaoSim.Sim) {
                    new ServicoDialog(ListaServicos.this, new PedidoItem(servico), new IDialogResultListener() {
                        @Override
                        public void onChoice(int resultCode) {
                            // Only a confirmed dialog orders anything, and the item is then taken
                            // from ServicoDialog.getPedidoServico.
                            if (resultCode != ServicoDialog.RESULT_OK)
                                return;
                            try {
                                vendaFacade.efetuaPedido(ServicoDialog.getPedidoServico());
                            } catch (Exception e) {
                                Dialogs.MostraMensagemErro(ListaServicos.this, e);
                            }
                            // The lists are refreshed even after a failed order, so they always
                            // show what the order actually holds.
                            atualizaListas();
                        }
                    }).show();
                } else {
                    vendaFacade.efetuaPedido(servico);
                    atualizaListas();
                }
            } catch (Exception e) {
                // This catches failures from opening the dialog or from a direct order. Failures
                // inside the dialog's callback are handled there, because that callback runs
                // later.
                Dialogs.MostraMensagemErro(ListaServicos.this, e);
            }
        }
    };

    private final NotifyReceiver servicoVendidoSelecionado = new NotifyReceiver() {
        @Override
        public void onReceive(Intent intent) {
            // The item is final so that the confirm listener can remove it once the question is
            // answered; a missing position selects the first sold item.
            final PedidoItem pedidoItem = servicoPedidoAdapter.getPedidoItem(intent.getIntExtra(ServicoPedidoAdapter.SELECTED_POSITION, 0));
            Dialogs.MostraPergunta(ListaServicos.this, "Remover o serviço " + pedidoItem.getServico().getDescricao() + "?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int clickId) {
                            if (clickId == DialogInterface.BUTTON_POSITIVE) {
                                // Removal goes through the static VendaFacade method rather than
                                // this screen's facade instance, and both lists are refreshed only
                                // when the answer is yes.
                                VendaFacade.removePedidoServico(pedidoItem);
                                atualizaListas();
                            }
                        }
                    });
        }
    };

    /**
     * The broadcast is sent before finish so listeners get it while they are still registered;
     * onDestroy unregisters them afterwards.
     */
    private void sair(int result) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT_NOTIFIER);
        intent.putExtra(RESULT, result);
        Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER, intent);
        finish();
    }
}
