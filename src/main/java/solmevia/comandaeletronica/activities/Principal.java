/*
 * onCreate starts a fresh shared order in VendaFacade and carries over any table this device keeps
 * locked. It then wires the buttons to the facades, registers this activity for all their actions
 * and connects the scale when one is configured. Results come back either as
 * Global.NotificadorAcoes broadcasts handled in onReceive(Intent) or through onActivityResult for
 * PesquisaProdutos and ListaObs. Each path changes the static order held by VendaFacade and then
 * redraws through atualizaTela. Because that order is static, child screens change it too, and
 * onResume redraws when they return.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ProdutoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.listeners.EnumOkCancelado;
import solmevia.comandaeletronica.listeners.GenericCallback;
import solmevia.comandaeletronica.listeners.GenericListener;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumOrigemComanda;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.ClienteFacade;
import solmevia.comandaeletronica.uibl.ComandaFacade;
import solmevia.comandaeletronica.uibl.FinalizaVendaFacade;
import solmevia.comandaeletronica.uibl.MesaFacade;
import solmevia.comandaeletronica.uibl.NotifyReceiver;
import solmevia.comandaeletronica.uibl.ObservacaoFacade;
import solmevia.comandaeletronica.uibl.PedidoBehaviour;
import solmevia.comandaeletronica.uibl.VendaFacade;
import solmevia.comandaeletronica.uibl.VendaFacadeListener;

/**
 * Main sales screen of the ComandaEletronica profile: table, comanda, products and the order. The
 * facades answer through Global.NotificadorAcoes; this screen shows their results.
 */
public class Principal extends BaseActivity implements VendaFacadeListener, NotifyReceiver {

    /**
     * Whether the current order holds items, refreshed whenever the screen shows the order.
     */
    public static boolean mPedidoAberto = false;

    private VendaFacade vendaFacade;
    private ViewCaptionBar topBar;
    private Button btnMesa;
    private Button btnComanda;
    private Button btnVenda;
    private GridView grdProdutos;
    private TextView lblBalanca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.principal2);

        Global.PrincipalContext = this;
        // This call, unlike the later ones that pass isMesaBloqueada, takes no argument; the lock
        // is restored just below from MesaFacade.
        VendaFacade.inicializaPedido();
        vendaFacade = new VendaFacade(this, this);
        // A mesa que este dispositivo mantém bloqueada continua bloqueada no novo pedido
        try {
            VendaFacade.getPedido().setMesaBloqueio(MesaFacade.getMesaPedidoBloqueada());
        } catch (Exception e) {
            // If reading the lock fails, the error is shown and the screen still opens with the
            // new order.
            Dialogs.MostraMensagemErro(this, e);
        }

        topBar = (ViewCaptionBar) findViewById(R.id.principal_top_bar);
        btnMesa = (Button) findViewById(R.id.principal_mesa);
        btnComanda = (Button) findViewById(R.id.principal_comanda);
        btnVenda = (Button) findViewById(R.id.principal_venda);
        grdProdutos = (GridView) findViewById(R.id.principal_gridview_produtos);
        // The lock button appears only when Global.AgrupaPedidoMesa is set.
        findViewById(R.id.principal_bloqueio).setVisibility(Global.AgrupaPedidoMesa ? View.VISIBLE : View.GONE);
        lblBalanca = (TextView) findViewById(R.id.lblStatusBalanca);
        // The scale label appears only when a scale is configured. Tapping it lists Bluetooth
        // devices through Global.BTManager.
        lblBalanca.setVisibility(Global.Balanca == null ? View.GONE : View.VISIBLE);
        lblBalanca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.BTManager.ListDevices(Principal.this);
            }
        });

        btnMesa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new MesaFacade(Principal.this).informarMesa(false);
            }
        });
        findViewById(R.id.principal_bloqueio).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    new MesaFacade(Principal.this).controleBloqueioPedidoMesa();
                } catch (Exception e) {
                    Dialogs.MostraMensagemErro(Principal.this, e);
                }
            }
        });
        btnComanda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The comanda's outcome arrives later as
                    // PedidoBehaviour.ACTION_INFORMAR_COMANDA in onReceive. A failure to start the
                    // request is shown here.
                    new ComandaFacade(Principal.this).informarComanda(0, new PedidoBehaviour(Principal.this, EnumOrigemComanda.Manual));
                } catch (Exception e) {
                    Dialogs.MostraMensagemErro(Principal.this, e);
                }
            }
        });
        findViewById(R.id.principal_grupos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Principal.this, MenuGrupos.class));
            }
        });
        findViewById(R.id.principal_pesquisar_produto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The layout id serves as the request code; onActivityResult tells the two child
                // results apart by R.layout.pesquisaprodutos and R.layout.observacoes.
                startActivityForResult(new Intent(Principal.this, PesquisaProdutos.class), R.layout.pesquisaprodutos);
            }
        });
        btnVenda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ListaPedido works on the same static order, and onResume refreshes the item
                // count and total when it returns.
                startActivity(new Intent(Principal.this, ListaPedido.class));
            }
        });
        findViewById(R.id.principal_fechar_pedido).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Progress and the final result of closing the order arrive as
                    // ACTION_PEDIDO_PROGRESS and ACTION_PEDIDO_FINALIZADO in onReceive.
                    new FinalizaVendaFacade(Principal.this).efetuaFechamentoPedido();
                } catch (Exception e) {
                    Dialogs.MostraMensagemErro(Principal.this, e);
                }
            }
        });
        findViewById(R.id.principal_cancelar_pedido).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelarPedido();
            }
        });
        findViewById(R.id.principal_outros).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(Principal.this, v);
                menu.inflate(R.menu.menuoutros);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The two menu items open input dialogs for the customer's name and the
                        // number of people. Returning true marks any item, even an unknown one, as
                        // handled.
                        if (item.getItemId() == R.id.menuNomeCliente)
                            informarNomeCliente();
                        else if (item.getItemId() == R.id.menuNroPessoas)
                            informarNumeroPessoas();
                        return true;
                    }
                });
                menu.show();
            }
        });

        // These are all the actions this screen reacts to. Each is registered with this same
        // receiver, so the single unregisterReceiver(this) in onDestroy removes them all.
        String[] acoes = {MesaFacade.ACTION_MESA_SELECIONADA, MesaFacade.ACTION_MESA_BLOQUEIO, MesaFacade.ACTION_MESA_DESBLOQUEIO,
                PedidoBehaviour.ACTION_INFORMAR_COMANDA, ListaComandasActivity.ACTION_SELECIONAR_COMANDA,
                MenuGrupos.ACTION_GRUPO_PRODUTO, VendaFacade.ACTION_PEDIDO_ITEM_FINALIZADO,
                FinalizaVendaFacade.ACTION_PEDIDO_PROGRESS, FinalizaVendaFacade.ACTION_PEDIDO_FINALIZADO,
                Balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED};
        for (String acao : acoes)
            Global.NotificadorAcoes.registerReceiver(this, acao);

        // A balança do dispositivo é conectada na abertura, para pesar durante a venda
        if (Global.Balanca != null) {
            // The label shows the disconnected state before connecting; later states arrive as
            // ACTION_BALANCA_CONNECTION_STATE_CHANGED.
            mostraBalanca(Balanca.STATE_DISCONNECTED);
            try {
                Global.Balanca.Conectar();
            } catch (Exception e) {
                Dialogs.MostraMensagemErro(this, e);
            }
        }

        atualizaTela();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen redraws on every return, because child screens such as ListaPedido and
        // ListaServicos can change the shared order.
        atualizaTela();
    }

    @Override
    protected void onDestroy() {
        Global.NotificadorAcoes.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Shows the ambiente, the table, the comanda and the order's total.
     */
    private void atualizaTela() {
        Pedido pedido = VendaFacade.getPedido();
        mPedidoAberto = pedido.isAberto();
        // The caption is left empty when no ambiente is current.
        topBar.setText(Global.Configuracoes.getControleAmbiente().getAmbienteAtual() == null ? ""
                : Global.Configuracoes.getControleAmbiente().getAmbienteAtual().getDescricao());
        btnMesa.setText(pedido.hasMesa() ? String.format("Mesa %d", pedido.getMesa().getNumero()) : "Mesa");
        // A comanda numbered 0 or lower keeps the plain label, so a comanda without a number still
        // reads "Comanda".
        btnComanda.setText(pedido.hasComanda() && pedido.getComanda().getNumero() > 0
                ? String.format("Comanda %d", pedido.getComanda().getNumero()) : "Comanda");
        // The line shows the item count and the value from getValorTotalPedidoNaoGravado with two
        // decimals (pattern "0.00"). For example, 3 items and 25.5 give "Pedido: 3 itens" over the
        // value 25.50.
        btnVenda.setText(String.format("Pedido: %d itens\nR$ %s", pedido.getItens().size(),
                Global.FormatNumber(pedido.getValorTotalPedidoNaoGravado(), "0.00")));
    }

    private void mostraBalanca(int estado) {
        // Any state other than connected or connecting reads as disconnected.
        lblBalanca.setText(String.format("%s: %s", Global.Balanca.Descricao,
                estado == Balanca.STATE_CONNECTED ? "conectada" : estado == Balanca.STATE_CONNECTING ? "conectando..." : "desconectada"));
    }

    @Override
    public void onReceive(String action, PedidoItem data) {
        // Only the observation request is handled. The ListaObs answer comes back in
        // onActivityResult under R.layout.observacoes.
        if (action.equals(VendaFacade.SOLICITA_OBSERVACAO))
            new ObservacaoFacade().informarObservacoes(this, data, true);
    }

    /**
     * Results of ListaObs (the sale goes on or the item is dropped) and of PesquisaProdutos (the
     * chosen product is sold).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored for both requests. A missing choice counts as CANCEL,
        // which does nothing.
        if (requestCode == R.layout.pesquisaprodutos && data != null) {
            int escolha = data.getIntExtra(PesquisaProdutos.RESULT_CHOICE, PesquisaProdutos.CANCEL);
            if (escolha == PesquisaProdutos.ERROR)
                Dialogs.MostraMensagem(this, data.getStringExtra(PesquisaProdutos.RESULT_MESSAGE));
            else if (escolha == PesquisaProdutos.SUCCESS)
                vender(PesquisaProdutos.getProdutoSelecionado());
        } else if (requestCode == R.layout.observacoes && data != null) {
            if (data.getIntExtra(ListaObs.RESULT_CHOICE, ListaObs.CANCELAR) == ListaObs.CONFIRMADO) {
                try {
                    // Confirmed observations let the sale go on to the quantity step. Otherwise
                    // the item is dropped and only a toast reports it.
                    vendaFacade.informarQuantidade();
                } catch (Exception e) {
                    Dialogs.MostraMensagemErro(this, e);
                }
            } else {
                Toast.makeText(this, R.string.pedido_item_cancelado, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The facades' results.
     */
    @Override
    public void onReceive(Intent intent) {
        String acao = intent.getAction();
        // Scale states are handled separately and return early. The label update is posted to the
        // UI thread, and the order is not redrawn.
        if (acao.equals(Balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED)) {
            final int estado = intent.getIntExtra(Balanca.BALANCA_CONNECTION_STATE, Balanca.STATE_DISCONNECTED);
            runOnUiThread(new Runnable() {
                public void run() {
                    mostraBalanca(estado);
                }
            });
            return;
        }
        try {
            if (acao.equals(MesaFacade.ACTION_MESA_SELECIONADA) || acao.equals(MesaFacade.ACTION_MESA_BLOQUEIO)
                    || acao.equals(MesaFacade.ACTION_MESA_DESBLOQUEIO)) {
                // A missing choice counts as ERROR, so any result other than SUCCESS becomes an
                // exception carrying RESULT_ERROR, which the catch below shows.
                if (intent.getIntExtra(MesaFacade.RESULT_CHOICE, MesaFacade.ERROR) != MesaFacade.SUCCESS)
                    throw new Exception(intent.getStringExtra(MesaFacade.RESULT_ERROR));
                // A successful ACTION_MESA_BLOQUEIO changes nothing here beyond the redraw at the
                // end.
                if (acao.equals(MesaFacade.ACTION_MESA_SELECIONADA))
                    VendaFacade.setMesa(MesaFacade.getMesaSelecionada());
                else if (acao.equals(MesaFacade.ACTION_MESA_DESBLOQUEIO))
                    VendaFacade.inicializaPedido(); // a mesa liberada deixa o pedido, que não está aberto
            } else if (acao.equals(PedidoBehaviour.ACTION_INFORMAR_COMANDA)) {
                int estado = intent.getIntExtra(PedidoBehaviour.RESULT_STATE, PedidoBehaviour.STATE_ERROR);
                if (estado == PedidoBehaviour.STATE_ERROR)
                    throw new Exception(intent.getStringExtra(PedidoBehaviour.RESULT_ERROR));
                // Only STATE_EFETUAR_FECHAMENTO_PEDIDO goes on to close the order; other states
                // that are not errors only redraw.
                if (estado == PedidoBehaviour.STATE_EFETUAR_FECHAMENTO_PEDIDO)
                    new FinalizaVendaFacade(this).efetuaFechamentoPedido();
            } else if (acao.equals(MenuGrupos.ACTION_GRUPO_PRODUTO)) {
                // The group id, 0 when missing, selects the group from Global.DBLoadedData.
                // Tapping a product in the new grid sells it through vender.
                long idGrupo = intent.getLongExtra(MenuGrupos.GRUPO_PRODUTO_SELECIONADO, 0);
                grdProdutos.setAdapter(new ProdutoAdapter(this, new GenericCallback<Produto>() {
                    @Override
                    public void onResult(Produto produto) {
                        vender(produto);
                    }
                }, Global.DBLoadedData.getGrupoProduto(idGrupo)));
            } else if (acao.equals(VendaFacade.ACTION_PEDIDO_ITEM_FINALIZADO)) {
                Toast.makeText(this, intent.getStringExtra(VendaFacade.RESULT_MESSAGE), Toast.LENGTH_SHORT).show();
            } else if (acao.equals(FinalizaVendaFacade.ACTION_PEDIDO_PROGRESS)) {
                Dialogs.MostraAguarde(this, intent.getStringExtra(FinalizaVendaFacade.RESULT_PROGRESS));
            } else if (acao.equals(FinalizaVendaFacade.ACTION_PEDIDO_FINALIZADO)) {
                // The waiting dialog is closed before the result is checked, so a failure does not
                // leave it open over the error message.
                Dialogs.FechaAguarde();
                if (intent.getIntExtra(FinalizaVendaFacade.RESULT_CHOICE, FinalizaVendaFacade.ERROR) != FinalizaVendaFacade.SUCCESS)
                    throw (Exception) intent.getSerializableExtra(FinalizaVendaFacade.RESULT_ERROR);
                // The next order keeps the closed order's table-lock state, and then the success
                // screen opens.
                VendaFacade.inicializaPedido(VendaFacade.getPedido().isMesaBloqueada());
                startActivity(new Intent(this, PedidoSuccess.class));
            }
        } catch (Exception e) {
            // Every failure vibrates and is shown. The redraw below runs after both success and
            // failure.
            Global.VibraError();
            Dialogs.MostraMensagemErro(this, e);
        }
        atualizaTela();
    }

    private void vender(Produto produto) {
        try {
            // The sale's failure is shown, and the totals are redrawn either way.
            vendaFacade.efetuaPedido(produto);
        } catch (Exception e) {
            Dialogs.MostraMensagemErro(this, e);
        }
        atualizaTela();
    }

    private void cancelarPedido() {
        // Only an open order can be cancelled; otherwise a message is shown and nothing changes.
        if (!VendaFacade.getPedido().isAberto()) {
            Dialogs.MostraMensagem(this, "Nenhum pedido efetuado!");
            return;
        }
        Dialogs.MostraPergunta(this, "Deseja cancelar o pedido?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // As after a closed order, the new order keeps the current table-lock state.
                    VendaFacade.inicializaPedido(VendaFacade.getPedido().isMesaBloqueada());
                    atualizaTela();
                    startActivity(new Intent(Principal.this, PedidoCanceled.class));
                }
            }
        });
    }

    private void informarNomeCliente() {
        ComandaCliente cliente = VendaFacade.getPedido().getCliente();
        // The dialog is prefilled with the current customer name, or null when the order has no
        // client.
        new ClienteFacade().informarNomeCliente(this, cliente == null ? null : cliente.getNome(), new GenericListener<EnumOkCancelado, String>() {
            @Override
            public void onResult(EnumOkCancelado result, String nome) {
                if (result == EnumOkCancelado.Ok)
                    VendaFacade.atribuiNomeCliente(VendaFacade.getPedido().getComanda(), nome);
            }

            @Override
            public void onError(Exception exception) {
                Dialogs.MostraMensagemErro(Principal.this, exception);
            }
        });
    }

    private void informarNumeroPessoas() {
        ComandaFacade.informarNumeroPessoas(this, new GenericListener<EnumOkCancelado, Integer>() {
            @Override
            public void onResult(EnumOkCancelado result, Integer pessoas) {
                if (result != EnumOkCancelado.Ok)
                    return;
                Pedido pedido = VendaFacade.getPedido();
                // The count is always kept on the order, but it is written to the database only
                // when a comanda exists and is already saved.
                pedido.setNumeroPessoas(pessoas);
                if (pedido.hasComanda() && pedido.getComanda().isGravado())
                    new ComandaDB().SetNroPessoas(pedido.getComanda().getId(), pessoas);
            }

            @Override
            public void onError(Exception exception) {
                Dialogs.MostraMensagemErro(Principal.this, exception);
            }
        });
    }
}
