/*
 * Lets the user pick the comanda for the current sale's table in one of three ways: tapping a list
 * row, pressing btnNovaComanda, or reading an NFC tag when the comanda control type allows it.
 * Every path ends in informarComanda, which hands the number to ComandaFacade and reacts to the
 * PedidoBehaviour result notification. Outcomes go back to the caller as broadcasts on
 * Global.NotificadorAcoes, not as an activity result: success, cancel, or a request to close the
 * order. The sale state lives in VendaFacade's pedido, which this screen reads and resets with
 * inicializaPedido(true) before switching comandas.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaComandaAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.NFCManager;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.listeners.IActionNotifyListener;
import solmevia.comandaeletronica.models.EnumOrigemComanda;
import solmevia.comandaeletronica.models.Mesa;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.ComandaFacade;
import solmevia.comandaeletronica.uibl.MesaFacade;
import solmevia.comandaeletronica.uibl.PedidoBehaviour;
import solmevia.comandaeletronica.uibl.VendaFacade;

public class ListaComandasActivity extends BaseActivity {

    public static final String NotifyID = "com.solmevia.comandaeletronica.activities.ListaComandasActivity.class";

    public static String ACTION_SELECIONAR_COMANDA = "com.solmevia.comandaeletronica.activities.ListaComandasActivity.selecionar_comanda";
    public static String RESULT_CHOICE = "com.solmevia.comandaeletronica.activities.ListaComandasActivity.result_choice";
    public static String RESULT_MESSAGE = "com.solmevia.comandaeletronica.activities.ListaComandasActivity.result_message";

    /**
     * Values placed in RESULT_CHOICE by the ACTION_SELECIONAR_COMANDA broadcasts sent from sair.
     */
    public static int SUCCESS = 0;
    public static int ERROR = 1;
    public static int CANCEL = 2;

    private LinearLayout layMesaDetalhes;
    private TextView mesaNumero;
    private TextView mesaDescricao;
    private TextView infoNfc;
    private ListView lvwComandas;
    private ListaComandaAdapter adpt;
    private ViewCaptionBar captionBar;
    private Button btnNovaComanda;
    private Button btnCancelar;

    /**
     * Table of the sale's pedido, captured in bindLocalVariables; null hides the table header.
     */
    private Mesa mesaAtual = null;

    private AdapterView.OnItemClickListener comandaItem_Click = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Global.VibraTecla();
            // The row position is resolved through the adapter that loadComandas installed, and
            // the comanda number then goes through the open-order check.
            Comanda c = adpt.getComanda(position);
            try {
                verificaPedidoExistente(c.no_comanda);
            } catch (Exception e) {
                Dialogs.MostraMensagemErro(ListaComandasActivity.this, e);
            }
        }
    };

    private View.OnClickListener novaComanda = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Global.VibraTecla();
            MesaFacade mesaFacade = new MesaFacade(ListaComandasActivity.this);
            // Table validation runs first; only a MesaFacade.SUCCESS message continues, passing
            // comanda number 0 to the open-order check.
            mesaFacade.validarOperacao(VendaFacade.getPedido().getMesa(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.what == MesaFacade.SUCCESS) {
                        verificaPedidoExistente(0);
                    }
                    return false;
                }
            }));
        }
    };

    private View.OnClickListener cancelar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sair(true, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.listacomandas);

        // Views must be bound before loadComandas, which sets the adapter on lvwComandas, and
        // before setWorkspace, which toggles infoNfc and btnNovaComanda.
        this.bindLocalVariables();
        this.loadComandas();
        this.setWorkspace();

        // NFC tag handling is started only for these two control types; for any other type the
        // screen works through the list and button alone.
        if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda ||
                Global.TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle) {
            Global.NFCDeviceManager.Start(this, new IActionNotifyListener() {
                @Override
                public void onReceiveActionNotification(String action, Intent intent) {
                    // Verifica se a action é de informar estado do nfc...
                    if (action.equals(NFCManager.ACTION_MESSAGE_INFO)) {
                        intent.getIntExtra(NFCManager.STATE_INFO,
                                NFCManager.NFC_STATE_NOT_SUPPORTED);
                        String message = intent.getStringExtra(NFCManager.MESSAGE_INFO);
                        // Status messages from the NFC manager are only shown as a toast; nothing
                        // else changes.
                        Toast.makeText(ListaComandasActivity.this, message, Toast.LENGTH_LONG).show();

                    } else if (action.equals(NFCManager.ACTION_TAG_DISCOVERED)) {
                        try {
                            intent.getIntExtra(NFCManager.STATE_INFO, 0);
                            long idTag = intent.getLongExtra(NFCManager.MESSAGE_INFO, 0);
                            // The tag id becomes a decimal string, and when a digit count is
                            // configured and exceeded only its rightmost digits are kept: id
                            // 123456789 with 4 digits gives "6789", so comanda 6789 is informed.
                            String numero = String.valueOf(idTag);
                            if (Global.getQuantidadeDigitosComanda() > 0
                                    && numero.length() > Global.getQuantidadeDigitosComanda())
                                numero = numero.substring(numero.length() - Global.getQuantidadeDigitosComanda());

                            // An NFC read goes straight to informarComanda, without the open-order
                            // confirmation used by list taps.
                            informarComanda(Long.parseLong(numero));
                        } catch (Exception e) {
                            Dialogs.MostraMensagemErro(ListaComandasActivity.this, e);
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is paired with onPause so tags are routed to this activity only
        // while it is in front; setWorkspace reruns so the views follow the current sensor state
        // each time the screen returns.
        NFCManager.setupForegroundDispatch(this);
        this.setWorkspace();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NFCManager.stopForegroundDispatch(this);
    }

    private void setWorkspace() {
        // Exactly one of the NFC hint and btnNovaComanda is visible, depending on whether the
        // sensor is on.
        if (NFCManager.isSensorOn()) {
            infoNfc.setVisibility(View.VISIBLE);
            btnNovaComanda.setVisibility(View.GONE);
        } else {
            infoNfc.setVisibility(View.GONE);
            btnNovaComanda.setVisibility(View.VISIBLE);
        }
    }

    private void bindLocalVariables() {

        this.mesaAtual = VendaFacade.getPedido().getMesa();

        captionBar = (ViewCaptionBar) findViewById(R.id.listacomandas_caption_bar);
        // Tapping the caption bar behaves like the cancel button.
        captionBar.setOnClickListener(cancelar);
        lvwComandas = (ListView) findViewById(R.id.listacomandas_listview);
        layMesaDetalhes = (LinearLayout) findViewById(R.id.listacomandas_caption_layout_mesa);
        infoNfc = (TextView) findViewById(R.id.listacomandas_info_nfc);

        if (this.mesaAtual != null) {
            layMesaDetalhes.setVisibility(View.VISIBLE);
            mesaNumero = (TextView) findViewById(R.id.listacomandas_mesa_numero);
            mesaDescricao = (TextView) findViewById(R.id.listacomandas_mesa_descricao);

            // The table number is zero-padded to three digits, e.g. 7 becomes "Mesa 007".
            mesaNumero.setText(String.format("Mesa %03d", this.mesaAtual.getNumero()));
            mesaDescricao.setText(this.mesaAtual.getDescricao());
        } else layMesaDetalhes.setVisibility(View.GONE);

        btnNovaComanda = (Button) findViewById(R.id.listacomandas_nova_comanda);
        btnNovaComanda.setOnClickListener(novaComanda);

        btnCancelar = (Button) findViewById(R.id.listacomandas_cancelar);
        btnCancelar.setOnClickListener(cancelar);
    }

    /**
     * Builds a fresh adapter for the sale's table each time; it is called again after a background
     * save so the list shows the newly recorded pedido.
     */
    private void loadComandas() {
        // Faz a construção da lista de comandas
        adpt = new ListaComandaAdapter(ListaComandasActivity.this, VendaFacade.getPedido().getMesa(), comandaItem_Click);
        lvwComandas.setAdapter(adpt);
    }

    private void sair(boolean cancelar, boolean fecharPedido) {
        // finish() only schedules the close, so the broadcasts below still go out, and the cancel
        // or success signal is always sent before any close-order signal.
        finish();

        if (cancelar) {
            // Envia sinal de cancelamento
            this.sendNotifyCancel();
        } else {
            // Envia sinal para continuar a venda
            this.sendNotifySuccess();
        }

        if (fecharPedido) {
            sendNotifyEfetuarFechamentoPedido();
        }

    }

    /**
     * When the pedido is open with a comanda, the user must confirm before it is discarded; if it
     * merely holds a comanda, it is reset without asking. In both cases informarComanda then runs
     * with the given number, and dismissing the dialog or pressing any button other than positive
     * leaves everything unchanged.
     */
    private void verificaPedidoExistente(final long comandaNumero) {
        if (VendaFacade.getPedido().isAberto() && VendaFacade.getPedido().getComanda() != null) {
            Dialogs.MostraPergunta(ListaComandasActivity.this,
                    "Já existe um pedido em aberto! Se você continuar, o pedido em aberto será cancelado. Deseja continuar?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                VendaFacade.inicializaPedido(true);
                                try {
                                    informarComanda(comandaNumero);
                                } catch (Exception e) {
                                    Dialogs.MostraMensagemErro(ListaComandasActivity.this, e);
                                }
                            }
                        }
                    });
        } else {
            try {
                if (VendaFacade.getPedido().getComanda() != null) {
                    VendaFacade.inicializaPedido(true);
                }
                informarComanda(comandaNumero);
            } catch (Exception e) {
                Dialogs.MostraMensagemErro(ListaComandasActivity.this, e);
            }
        }
    }

    /**
     * The outcome is handled in the PedidoBehaviour listener passed to the facade, which decides
     * whether the screen closes, stays open, or reports an error.
     */
    private void informarComanda(final long comandaNumero) throws Exception {
        Logger.Write(">> {InformarComanda} <<");

        Global.VibraTecla();
        ComandaFacade cf = new ComandaFacade(this);
        cf.informarComanda(comandaNumero, new PedidoBehaviour(this, EnumOrigemComanda.ListaComandas, new IActionNotifyListener() {
            @Override
            public void onReceiveActionNotification(String action, Intent intent) {
                // Verifica se a action é de informar comanda...
                if (action.equals(PedidoBehaviour.ACTION_INFORMAR_COMANDA)) {
                    // A missing state is read as STATE_ERROR, so the error branch resets the
                    // pedido and shows RESULT_ERROR.
                    int state = intent.getIntExtra(PedidoBehaviour.RESULT_STATE,
                            PedidoBehaviour.STATE_ERROR);
                    // States other than success and open-pedido either close the screen with a
                    // close-order request or, on error, discard the pedido; any other state is
                    // ignored and the screen stays open.
                    if (state != PedidoBehaviour.STATE_SUCCESS && state != PedidoBehaviour.STATE_PEDIDO_ABERTO) {
                        if (state == PedidoBehaviour.STATE_EFETUAR_FECHAMENTO_PEDIDO) {
                            // Usuário efetuou o fechamento da conta
                            sair(false, true);
                        } else if (state == PedidoBehaviour.STATE_ERROR) {
                            VendaFacade.inicializaPedido(true);
                            String error = intent.getStringExtra(PedidoBehaviour.RESULT_ERROR);
                            Toast.makeText(ListaComandasActivity.this, error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Only a queued table whose comanda is not yet saved keeps the screen
                        // open; every other success closes it with a success broadcast.
                        if (VendaFacade.getPedido().getMesa() != null
                                && VendaFacade.getPedido().getMesa().isFilaEspera()
                                && VendaFacade.getPedido().getComanda() != null
                                && !VendaFacade.getPedido().getComanda().isGravado()) {
                            // Grava novo pedido quando a mesa está em fila de espera, fora da thread
                            // de UI, onde a resposta da API é entregue
                            new AsyncTask<Void, Void, Exception>() {
                                @Override
                                protected Exception doInBackground(Void... params) {
                                    try {
                                        VendaFacade.GravaPedido(true);
                                        return null;
                                    } catch (Exception e) {
                                        return e;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Exception e) {
                                    // Runs on the UI thread; the pedido is reset whether or not
                                    // saving failed, and only a successful save reloads the list,
                                    // so the screen stays available for the next comanda.
                                    VendaFacade.inicializaPedido(true);
                                    if (e == null)
                                        loadComandas();
                                    else
                                        Toast.makeText(ListaComandasActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }.execute();
                        } else {
                            sair(false, false);
                        }
                    }
                }
            }
        }));
    }

    // CALLBACK

    private void sendNotifyEfetuarFechamentoPedido() {
        // Reuses PedidoBehaviour's action and close-order state so receivers of informar-comanda
        // results treat this as the user closing the order.
        Intent intent = new Intent();
        intent.setAction(PedidoBehaviour.ACTION_INFORMAR_COMANDA);
        intent.putExtra(PedidoBehaviour.RESULT_STATE, PedidoBehaviour.STATE_EFETUAR_FECHAMENTO_PEDIDO);
        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }

    private void sendNotifySuccess() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SELECIONAR_COMANDA);
        intent.putExtra(RESULT_CHOICE, SUCCESS);

        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }

    private void sendNotifyCancel() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SELECIONAR_COMANDA);
        intent.putExtra(RESULT_CHOICE, CANCEL);

        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }


}
