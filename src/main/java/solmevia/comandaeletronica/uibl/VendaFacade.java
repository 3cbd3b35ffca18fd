/*
 * Sells one order item at a time by walking it through a fixed chain of steps: efetuaPedido checks
 * the item and binds it to the static pedidoItem, then observations, quantity, unit value,
 * assembly and promotion checks run in turn, and the item is finally added to the static pedido
 * and a summary is broadcast. Steps that wait for the user or a device (input boxes, the scale
 * reading, the assembly activity) return at once, and the chain resumes from their callbacks, so
 * the order and the item in progress are static and shared by every instance and listener. Silent
 * mode skips each prompt and prices products at their sale price. Static helpers reset the order,
 * set table, command and client, drop unsaved services and save the order through
 * PedidoRepository.
 */
package solmevia.comandaeletronica.uibl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.VendaMontagem;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.IRetornoBalanca;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.PromocaoDB;
import solmevia.comandaeletronica.data.RetornoBalancaUrano;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.Mesa;
import solmevia.comandaeletronica.models.OperacoesPrivilegio;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemPromocao;
import solmevia.comandaeletronica.models.Servico;
import solmevia.comandaeletronica.repository.PedidoRepository;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

/**
 * Classe que encapsula as operações do processo de venda
 **/
public class VendaFacade implements NotifyReceiver{

    /**
     * Shared order built by all facades. The constructor creates it only when absent, and
     * inicializaPedido replaces it; static setters such as setMesa dereference it, so one of those
     * must have run first.
     */
    private static Pedido pedido;
    /**
     * Item currently moving through the sale chain; every step and callback reads it from here, so
     * starting a new item replaces the one still waiting on a dialog or device.
     */
    private static PedidoItem pedidoItem;

    /**
     * Broadcast action sent through Global.NotificadorAcoes when a non-silent product item has
     * been added to the order.
     */
    public static String ACTION_PEDIDO_ITEM_FINALIZADO = "com.solmevia.comandaeletronica.vendafacade.action_item_pedido_finalizado";
    /**
     * Action passed to the VendaFacadeListener when a product's observations must be edited before
     * the sale continues.
     */
    public final static String SOLICITA_OBSERVACAO = "com.solmevia.comandaeletronica.vendafacade.solicita_observacao";

    /**
     * One-shot flag: efetuaPedido copies it into the item and resets it to false, so
     * modoSilencioso(true) affects exactly the next item sold.
     */
    private static boolean silentMode = false;

    private final VendaFacadeListener vendaFacadeListener;

    private Context currentContext;
    private ProgressDialog progressDialog;

    /**
     * Result codes carried under RESULT_CHOICE in the item-finished broadcast; finalizaPedidoItem
     * sends SUCCESS.
     */
    public static int SUCCESS = 0;
    public static int ERROR = 1;
    public final static String RESULT_CHOICE = "com.solmevia.comandaeletronica.vendafacade.result_choice";
    public final static String RESULT_MESSAGE = "com.solmevia.comandaeletronica.vendafacade.result_message";

    /**
     * Listener for the sale value input box; it is built in the constructor so it can reopen the
     * same box with itself when the value is rejected.
     */
    private final OnClickListenerPlus InformarValorInputBoxListener;

    /**
     * Values compared with Produto.proPedeValor: 0 follows the normal quantity flow, 1 derives
     * quantity from an entered value, 2 takes the entered value as the unit price with quantity 1.
     */
    private final int PEDE_VALOR_NAO = 0;
    private final int PEDE_VALOR_SIM_CALCULA_QUANTIDADE = 1;
    private final int PEDE_VALOR_SIM_QUANTIDADE_UM = 2;

    public VendaFacade(Context context, final VendaFacadeListener vendaFacadeListener ){
        this.currentContext = context;

        InformarValorInputBoxListener = new OnClickListenerPlus() {
            // Keeps the context given at construction, so later prompts and toasts from this
            // listener use that context.
            final Context context = currentContext;

            @Override
            public void onClick(DialogInterface dialog, int button, String data) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // Accepts a comma as decimal separator, so "12,50" is read as 12.5.
                    double valorInformado = Global.getDouble(data.replace(",", "."));
                    // Zero or negative values reopen the same box, looping until a positive value
                    // is entered or the box is cancelled.
                    if (valorInformado <= 0) {
                        Global.VibraError();
                        Toast.makeText(context, "Valor informado inválido", Toast.LENGTH_SHORT).show();
                        Dialogs.InputBox(context, "Informe o valor da venda", KeyboardInputType.Decimal, InformarValorInputBoxListener);
                    }
                    else {
                        try {
                            // Mode 1 example: value 10.00 and sale price 3.00 give 3.3333…, passed
                            // to Global.Trunc with 3 places before becoming the quantity.
                            Produto produto = pedidoItem.getProduto();
                            if (produto.proPedeValor == PEDE_VALOR_SIM_CALCULA_QUANTIDADE) {
                                // calcula a quantidade com o valor informado
                                if (produto.PrecoVenda <= 0) {
                                    // Without this guard the division by a zero price would yield
                                    // an infinite quantity; the exception is reported as a toast
                                    // and the item is never added.
                                    throw new Excecao("Existe uma inconsistência nesse produto, o preço de venda está zerado.");
                                }
                                pedidoItem.setQuantidade( Global.Trunc( (valorInformado / produto.PrecoVenda), 3 ) );
                            }
                            else if (produto.proPedeValor == PEDE_VALOR_SIM_QUANTIDADE_UM) {
                                // o valor unitário é o próprio valor informado
                                pedidoItem.setQuantidade(1);
                                // Mode 2 keeps quantity 1, so the entered amount is the line
                                // total.
                                pedidoItem.setValorUnitario(valorInformado);
                            }
                            // informar a montagem
                            informarMontagem();
                        }
                        catch (Exception ex) {
                            // Any failure in these steps only shows a toast; the chain stops and
                            // the item stays out of the order.
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Cancelling ends the sale of this item; pedidoItem still points to it but it
                    // is not added.
                    Toast.makeText(context, R.string.pedido_item_cancelado, Toast.LENGTH_SHORT).show();
                }
            }
        };

        this.vendaFacadeListener = vendaFacadeListener;

        // Creating a facade does not reset an order in progress, so screens that build new facades
        // keep adding to the same order.
        if (pedido == null) {
            pedido = new Pedido();
        }
    }

    public static PedidoItem getPedidoItem() {
        return pedidoItem;
    }

    public static void setPedidoItem(PedidoItem value) {
        pedidoItem = value;
    }

    public void modoSilencioso(boolean value){
        silentMode = value;
    }

    public static void setMesa(Mesa mesa){
        pedido.setMesa(mesa);
    }
    public static void setComanda(Comanda comanda){
        pedido.setComanda(comanda);
    }

    public static Pedido getPedido(){ return pedido; }
    public static void inicializaPedido(){
        inicializaPedido(false);
    }
    /**
     * When excetoMesa is true the previous table is carried over to the fresh order; otherwise
     * table, command, client and item all start empty.
     */
    public static void inicializaPedido( boolean excetoMesa ){
        Mesa mesaAnterior = null;

        if (pedido != null && pedido.hasMesa()) {
            // Taken before pedido is replaced, since the old order is unreachable afterwards.
            mesaAnterior = (Mesa) Util.Clone(pedido.getMesa());
        }

        pedido = new Pedido();

        setPedidoItem(null);

        setComanda(null);
        setMesa(null);

        if ( excetoMesa ) {
            setMesa(mesaAnterior);
        }
    }

    /**
     * Replaces the order's client with one parsed from the given Cliente; when the order has a
     * command that is already saved, the name is also persisted through ComandaFacade.
     */
    public static void atribuiCliente( Cliente cliente ) {
        Pedido pedido = VendaFacade.getPedido();

        ComandaCliente cc = pedido.getCliente();

        if ( cc == null ) {
            cc = new ComandaCliente();
        }

        if ( pedido.hasComanda() ) {
            Comanda comanda = VendaFacade.getPedido().getComanda();

            pedido.setCliente( ComandaCliente.parseFrom(cliente) );

            if ( comanda.isGravado() ) {
                ComandaFacade cf = new ComandaFacade();
                cf.gravaNomeCliente( comanda );
            }
        }
        else {
            pedido.setCliente( ComandaCliente.parseFrom(cliente) );
        }
    }

    /**
     * Null or blank names are ignored. With a command, the command's client (or a new one) gets
     * the name and becomes the order's client, and a saved command has the name persisted; without
     * one, only the order's client is updated.
     */
    public static void atribuiNomeCliente( Comanda comanda, String nome ) {

        if ( nome == null || nome.trim().length() == 0 ) { return; }

        if ( comanda != null ) {

            ComandaCliente cc = comanda.getCliente();

            if ( cc == null ) {
                cc = new ComandaCliente();
            }
            cc.setNome(nome);

            pedido.setCliente( cc );

            if ( comanda.isGravado() ) {
                ComandaFacade cf = new ComandaFacade();
                cf.gravaNomeCliente( comanda );
            }
        }
        else {

            ComandaCliente cc = pedido.getCliente();

            if ( cc == null ) {
                cc = new ComandaCliente();
            }

            cc.setNome(nome);

            pedido.setCliente( cc );
        }
    }

    /**
     * Last step of the chain. The summary text reads the item's product, so services are excluded
     * from the notification, as are silent items.
     */
    private void finalizaPedidoItem () {
        // adiciona o item ao pedido
        pedido.addItem( pedidoItem );

        // se o item não estiver em silent-mode e não for serviço (tipo 1), notifica com as informações
        if ( !pedidoItem.isSilentMode() && pedidoItem.getTipo() != PedidoItem.TIPO_SERVICO ) {
            // monta as informações
            String textoInfo = montaTextoRetorno();

            sendNotifyPedidoItemFinalizado(SUCCESS, textoInfo);
        }
    }

    /**
     * Wraps the product in a new item and runs the full chain on it.
     */
    public void efetuaPedido ( Produto produto ) throws Exception {

        Logger.Write( " { ...efetuaPedido called from VendaFacade (Produto) } " );

        PedidoItem itemPedido = new PedidoItem( produto );
        efetuaPedido( itemPedido );
    }
    
    /**
     * Wraps the service in a new item and runs the full chain on it.
     */
    public void efetuaPedido ( Servico servico ) throws Exception {

        Logger.Write( " { ...efetuaPedido called from VendaFacade (Servico) } " );

        PedidoItem servicoPedido = new PedidoItem( servico );
        efetuaPedido( servicoPedido );
    }

    /**
     * Entry point of the chain. Only the checks and the steps that run synchronously can throw to
     * the caller; steps resumed from dialogs or devices report errors in dialogs or toasts
     * instead.
     */
    public void efetuaPedido ( final PedidoItem pedidoItem )  throws Exception {

        Logger.Write( " { ...efetuaPedido called from VendaFacade (PedidoItem) } " );

        // tipo 0 = produto, tipo 1 = serviço
        if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO
                && pedidoItem.getProduto() == null ) {
            throw new Exception("Nenhum produto informado para o pedido!");
        }

        if ( pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO
                && pedidoItem.getServico() == null ) {
            throw new Exception("Nenhum serviço informado para o pedido!");
        }

        // qtd: se não informada, assume 1
        if ( pedidoItem.getQuantidade() <= 0 ) {
            // A zero or negative quantity is treated as not given and becomes 1, so later steps
            // can rely on a positive quantity.
            pedidoItem.setQuantidade(1);
        }

        Logger.Write( ">> {VendaFacade.efetuaPedido} <<" );

        if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO ) {
            Logger.Write("    Produto: [" + pedidoItem.getProduto().IdProduto + "] - " + pedidoItem.getProduto().Nome);
        }
        else if ( pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO ) {
            Logger.Write(
                    "    Serviço: [" + pedidoItem.getServico().getId() + "] - " + pedidoItem.getServico().getDescricao());
        }

        // The silent flag is moved onto the item and cleared here, so later steps consult the
        // item, not the static flag.
        pedidoItem.setSilentMode( silentMode );
        silentMode = false;

        // vinculando o pedidoItem atual
        VendaFacade.setPedidoItem( pedidoItem );

        // solicitar observações (se houverem)
        informarObservacoes();

    }

    /**
     * Removes the item only when it is an unsaved service; null, products and saved items are
     * ignored without error.
     */
    public static void removePedidoServico( PedidoItem pedidoItem) {
        if ( pedidoItem == null ) { return; }
        if ( pedidoItem.getTipo() != PedidoItem.TIPO_SERVICO ) { return; }
        if ( pedidoItem.isGravado() ) { return; }

        // remove um serviço, mas somente aqueles que ainda não foram gravados
        VendaFacade.getPedido().getItens().remove( pedidoItem );
    }

    /**
     * Services and silent items go straight to the quantity step. Products whose observations are
     * enabled first receive their predefined observations.
     */
    private void informarObservacoes() throws Exception {
        if ( pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO ){
            // não há observações para o tipo serviço
            informarQuantidade();
        }
        else {
            if ( pedidoItem.isSilentMode() ) {
                informarQuantidade();
                return;
            }

            if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO){
                Produto produto = pedidoItem.getProduto();
                if (produto.isExibirObservacoes()) {
                    // adiciona as observações pré-definidas do produto ao pedido
                    pedidoItem.setObservacoes(produto.getObservacoes());
                    // With this setting at 0 and a listener present, the chain stops here and
                    // resumes only when informarQuantidade is called later, which is why that
                    // method is public; without a listener the sale just continues.
                    if (Global.ExibeObsAoVender == 0) {
                        if ( vendaFacadeListener != null ) {
                            // a edição das observações fica a cargo do listener
                            vendaFacadeListener.onReceive(SOLICITA_OBSERVACAO, pedidoItem );
                        }
                        else {
                            // sem listener, apenas continua a venda
                            informarQuantidade();
                        }
                    }
                    else {
                        informarQuantidade();
                    }
                }
                else {
                    // senão houver observações, apenas continua a venda
                    informarQuantidade();
                }
            }
        }
    }

    public void informarQuantidade() throws Exception {
        // irá utilizar o currentContext
        informarQuantidade( currentContext );
    }

    /**
     * Chooses how the quantity is obtained: silent items keep theirs, products priced by value
     * skip to the value prompt, scale products wait for a reading, and the rest are prompted only
     * when PedeQuantidade is set.
     */
    public void informarQuantidade(final Context context) throws Exception {

        // Silent items already got a positive quantity in efetuaPedido; this check also covers
        // items that reach this step by another path.
        if (pedidoItem.isSilentMode()) {
            if ( pedidoItem.getQuantidade() <= 0) {
                pedidoItem.setQuantidade(1);
            }
            // pula a parte da informação da quantidade para servir a venda diretamente
            informarValorUnitario();
        } else {
            if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO){
                Produto produto = pedidoItem.getProduto();
                // verificar se a venda permite pedir a quantidade manualmente
                if (produto.proPedeValor == PEDE_VALOR_NAO) {
                    // verificar se o produto é vendido através da balança
                    if (produto.LePesoBalanca){
                        // Returns immediately; the chain continues from mBTDataReceiver once the
                        // scale replies.
                        CapturaPesoBalanca(produto);
                    }
                    else{
                        // The prompt's keyboard follows PermiteFracao; the chain resumes in
                        // InformarQuantidadeInputBoxListener.
                        if ( produto.PedeQuantidade ) {
                            // somente solicita a quantidade se precisar pedir
                            KeyboardInputType keyboardType;
                            if (produto.PermiteFracao) {
                                keyboardType = KeyboardInputType.Decimal;
                            } else {
                                keyboardType = KeyboardInputType.Numeric;
                            }

                            // chama a função de informar a quantidade através do inputbox genérico
                            Dialogs.InputBox(context, "Informe a quantidade", keyboardType,
                                    new InformarQuantidadeInputBoxListener( context ));
                        }
                        else {
                            // não pede quantidade
                            informarValorUnitario();
                        }
                    }
                }
                else {
                    // a quantidade é calculada automaticamente quando o produto for do tipo "valor"
                    informarValorUnitario();
                }
            }
            else {
                // o tipo de PedidoItem é serviço, neste caso, não há quantidade
                informarValorUnitario();
            }
        }
    }

    /**
     * In silent mode a product must have a positive sale price, which becomes the unit price; a
     * non-percentual service takes its own unit value, and a percentual service is left unchanged.
     * Outside silent mode, products with proPedeValor other than 0 get the value prompt.
     */
    private void informarValorUnitario() throws Exception {

        if (pedidoItem.isSilentMode()) {
            if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO){
                if (pedidoItem.getProduto().PrecoVenda <= 0) {
                    throw new Exception("Produto sem valor de venda não pode ser vendido no modo silencioso!");
                }
                pedidoItem.setValorUnitario( pedidoItem.getProduto().PrecoVenda );
            }
            else if ( pedidoItem.getTipo() == PedidoItem.TIPO_SERVICO
                    && !pedidoItem.getServico().isPercentual() ) {
                    pedidoItem.setValorUnitario( pedidoItem.getServico().getValorUnitario().doubleValue() );
            }
            // irá informar a montagem que, por sua vez, chamará a validação de promoções
            informarMontagem();
        } else {
            if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO) {
                Produto produto = pedidoItem.getProduto();

                if (produto.proPedeValor != PEDE_VALOR_NAO) {
                    // chama o informar valor através do inputbox genérico
                    Dialogs.InputBox(this.currentContext, "Informe o valor da venda", KeyboardInputType.Decimal,
                            InformarValorInputBoxListener);
                }
                else {
                    // informar a montagem
                    informarMontagem();
                }
            }
            else {
                // o tipo de PedidoItem é serviço
                informarMontagem();
            }
        }
    }

    /**
     * Products with at least one assembly open VendaMontagem and stop the chain; the result comes
     * back through onReceive. Everything else, and every silent item, goes straight to promotion
     * checks.
     */
    private void informarMontagem() throws Exception {

        if (pedidoItem.isSilentMode()) {
            // validar as promoções
            validarPromocoes();
        }
        else {
            if ( pedidoItem.getTipo() == PedidoItem.TIPO_PRODUTO){
                Produto produto = pedidoItem.getProduto();

                if (produto != null && produto.PossuiMontagem && produto.getMontagens() != null
                        && produto.getMontagens().size() > 0) {

                    // Registered before starting the activity so its result broadcast reaches this
                    // facade.
                    Global.NotificadorAcoes.registerReceiver(this, VendaMontagem.ACTION_RESULT_NOTIFIER);
                    Intent myIntent = new Intent(currentContext, VendaMontagem.class);
                    currentContext.startActivity(myIntent);
                    // ao concluir a montagem (ou não), irá retornar para o evento onReceive
                }
                else {
                    // validar as promoções
                    validarPromocoes();
                }
            }
            else {
                // validar as promoções
                validarPromocoes();
            }
        }
    }

    /**
     * A missing result counts as CANCELAR, and only OK continues; any other result leaves the item
     * out of the order. Errors are shown in a dialog since this runs from a receiver callback.
     */
    private void atribuiMontagem(Intent intent){
        int result = intent.getIntExtra(VendaMontagem.RESULT_CHOICE, VendaMontagem.CANCELAR);

        if (result == VendaMontagem.OK){
            // validar as promoções
            try {
                validarPromocoes();
            } catch (Exception e) {
                Dialogs.MostraMensagemErro(currentContext, e);
            }
        }
    }

    /**
     * If promotion validation throws, finalizaPedidoItem is skipped and the item is not added.
     */
    private void validarPromocoes() throws Exception {
        // validar se há promoções nesta venda
        validarPromocoes( pedidoItem );

        // finalizar o pedidoItem atual
        finalizaPedidoItem();
    }

    /**
     * Only items flagged with a promotion are checked. A null description from PromocaoDB means no
     * promotion applies, and the item keeps a null promotion.
     */
    public final void validarPromocoes( PedidoItem pedidoItem ) throws Exception {

        if (pedidoItem.getPossuiPromocao() == EnumNaoSim.Sim) {
            try {
                // inicializa como null, dessa forma dá pra validar as promoções inúmeras vezes
                pedidoItem.setPromocao(null);

                // The lookup uses the current order's command, so it reads the static pedido even
                // when another item is passed in.
                PromocaoDB pDB = new PromocaoDB();
                PedidoItemPromocao pip = pDB.validarPromocao(VendaFacade.getPedido().getComanda(), pedidoItem);

                // When the maximum is exceeded, operators without the privilege get an error; with
                // the privilege the sale goes on, but the item keeps no promotion since it was
                // cleared above.
                if ( pip.getDescricao() != null ) {
                    // comparar aqui a quantidade excedida
                    if (pip.getQuantidadeMaximaExcedida().compareTo(BigDecimal.ZERO) > 0) {
                        // verificar o privilégio do operador
                        if (!Global.Operacoes.checkPrivilegio(OperacoesPrivilegio.EnumOperacoes.PermiteExcederQuantidadeMaximaPromocao,
                                Global.OperadorPrivilegio)) {
                            // informar a mensagem com o limite de quantidade
                            String s = String.format("Excedeu o limite da promoção '%s'. \nQuantidade máxima: %.2f",
                                    pip.getDescricao(),
                                    pip.getQuantidadeMaximaExcedida().doubleValue());
                            throw new Exception(s);
                        }
                    } else {
                        // se possuir quantidade excedida, separa a parte não promocional em outro item
                        if (pip.getQuantidadeExcedida().compareTo(BigDecimal.ZERO) > 0
                                && (pedidoItem.getQuantidade() - pip.getQuantidadeExcedida().doubleValue()) > 0) {

                            // desmembrar o item do pedido, separando a quantidade NORMAL da quantidade PROMOCIONAL
                            // a parte não promocional será clonada...
                            PedidoItem itemSemPromocao = (PedidoItem) Util.Clone(pedidoItem);
                            // o atributo a seguir representa exatamente a QTD não promocional
                            itemSemPromocao.setQuantidade(pip.getQuantidadeExcedida().doubleValue());
                            // ...e o segundo item será adicionado ao final:
                            VendaFacade.getPedido().addItem(itemSemPromocao);
                            // com o clone pronto, ajusta a quantidade que será promocional:
                            pedidoItem.setQuantidade(pedidoItem.getQuantidade()
                                    - pip.getQuantidadeExcedida().doubleValue());
                        }
                        pedidoItem.setPromocao(pip);
                    }
                }
            } catch (SQLException ex) {
                // Only database errors are rewrapped with this prefix; other exceptions pass
                // through unchanged.
                String s = "Erro ao validar promoção no banco de dados: " + ex.getMessage();
                throw new Exception(s);
            }
        }
    }

    /**
     * Attaches or detaches mBTDataReceiver on the scale data action; CapturaPesoBalanca attaches
     * it and the receiver detaches itself.
     */
    private void startBroadcastReceiverBalanca(boolean register) {
        if (register){
            Global.NotificadorAcoes.registerReceiver(mBTDataReceiver, Balanca.ACTION_DATA_RECEIVED );
        }
        else{
            Global.NotificadorAcoes.unregisterReceiver(mBTDataReceiver);
        }
    }
    
    /**
     * The receiver is registered before anything is sent, so a quick reply is not lost. The price
     * is sent first, then a 200 ms pause on the calling thread precedes the weight request. On
     * failure the receiver is removed and the error shown.
     */
    private void CapturaPesoBalanca(Produto produto) {
        try {
            // registra o broadcaster da balança
            startBroadcastReceiverBalanca(true);
            
            // envia o preço do produto para a balança
            Global.Balanca.EnviaPreco(produto.PrecoVenda);
            // aguarda antes de solicitar o peso
            Thread.sleep(200);
            Global.Balanca.CapturaInfoPeso();
        } catch (Exception ex) {
            // realiza o dispose do broadcaster
            startBroadcastReceiverBalanca(false);

            Dialogs.MostraMensagemErro(currentContext, ex);
        }
    }

    /**
     * Parses the raw scale message and uses the weight as the quantity, with no rounding, before
     * moving on to the unit value step.
     */
    private void validaDadoRecebidoBalanca(String dado) throws Exception {
        try {

            if (progressDialog != null)
                progressDialog.dismiss();

            IRetornoBalanca retornoBalanca = new RetornoBalancaUrano(dado);

            // An empty weight fails at once with its own message, outside the inner handler.
            if(Global.isEmpty(retornoBalanca.getPeso())){
                throw new Exception("Nenhum dado retornado pela balança");
            }
            else {
                // Both parse errors and the zero check are rewrapped here, so a reading of "0"
                // ends as "Peso capturado é inválido: Peso menor ou igual a ZERO!".
                try {
                    Double peso = Double.parseDouble(retornoBalanca.getPeso());

                    if (peso <= 0) {
                        throw new Exception("Peso menor ou igual a ZERO!");
                    }

                    // obtem o peso capturado
                    pedidoItem.setQuantidade(Double.parseDouble(retornoBalanca.getPeso()));
                }
                catch (Exception ex){
                    throw new Exception("Peso capturado é inválido: "+ex.getMessage());
                }
            }

            informarValorUnitario();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    /**
     * Checks an entered quantity in order: positive, within the product maximum, then fractional
     * use. Non-positive and fractional failures reopen the box with this same listener; exceeding
     * the maximum shows a message and ends the sale of the item without a new prompt.
     */
    private class InformarQuantidadeInputBoxListener implements OnClickListenerPlus {

        final Context context;

        public InformarQuantidadeInputBoxListener( final Context context ) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int button, String data) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // A comma is accepted as decimal separator, so "1,5" is read as 1.5.
                double quantidade = Global.getDouble( data.replace(",", ".") );

                Produto produto = pedidoItem.getProduto();

                KeyboardInputType keyboardType;
                if ( produto.PermiteFracao ) {
                    keyboardType =  KeyboardInputType.Decimal;
                }
                else {
                    keyboardType =  KeyboardInputType.Numeric;
                }

                if (quantidade <= 0) {
                    Global.VibraError();
                    Toast.makeText(context, "Quantidade inválida.", Toast.LENGTH_SHORT).show();
                    Dialogs.InputBox(context, "Informe a quantidade", keyboardType, this);
                    return;
                }
                else if (!produto.ValidarQuantidadeMaxima( quantidade )) {
                    Global.VibraError();

                    Dialogs.MostraMensagem(context, "Quantidade máxima para venda foi excedida!");
                    return;
                }
                else if (!produto.ValidarProdutoFracionado( quantidade )) {
                    Global.VibraError();

                    Toast.makeText(context, "Produto não pode ser vendido com quantidade fracionada!",
                            Toast.LENGTH_SHORT).show();
                    Dialogs.InputBox(context, "Informe a quantidade", keyboardType, this);
                    return;
                }
                else {

                    // Passed to Global.Trunc with 3 places, matching the three decimals shown in
                    // the sale summary.
                    pedidoItem.setQuantidade( Global.Trunc( quantidade, 3 ) );

                    // informar o valor unitário
                    try {
                        informarValorUnitario();
                    } catch (Exception e) {
                        // Errors from later steps end up in a dialog, since this callback cannot
                        // throw.
                        Dialogs.MostraMensagemErro(context, e);
                    }
                }
            } else {
                Toast.makeText(context, R.string.pedido_item_cancelado, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onReceive(Intent data) {
        // Only the assembly result is handled; other actions delivered here are ignored.
        if (data.getAction().equals( VendaMontagem.ACTION_RESULT_NOTIFIER )) {
            // irá manipular as opções de montagem
            atribuiMontagem( data );
        }
    }

    /**
     * A missing state counts as 12, and only state 11 is acted on. The receiver stays registered
     * while the scale is still answering (state 10), so each registration takes at most one reading.
     * It is called on the Bluetooth read thread, so the reading is handled on the main thread.
     */
    private final NotifyReceiver mBTDataReceiver = new NotifyReceiver() {
        @Override
        public void onReceive(Intent intent) {

            if ( intent.getAction().equals(Balanca.ACTION_DATA_RECEIVED) ) {
                int state = intent.getIntExtra(Balanca.BALANCA_DATA_STATE, Balanca.BT_DATA_ERROR);
                final String message = intent.getStringExtra(Balanca.EXTRA_MESSAGE);

                switch (state){
                    // The reading is handled on the main thread; its errors are shown as a plain
                    // message and the item is not added.
                    case Balanca.BT_DATA_RECEIVED:
                        // peso recebido da balança
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    validaDadoRecebidoBalanca(message);
                                } catch (Exception e) {
                                    Dialogs.MostraMensagem(currentContext, e.getMessage());
                                }
                            }
                        });
                        // After posting, the receiver is detached at once, before the posted
                        // reading runs; any other state or action also reaches the detach below.
                        break;
                    case Balanca.BT_DATA_WAITING:
                        // aguardando os dados da balança
                        return;
                }

            }

            // desregistra o broadcast pois não precisa mais receber informações
            startBroadcastReceiverBalanca( false );
        }
    };

    /**
     * Example for quantity 2, unit 5.00 and no discount: the name line, "2.000 x R$ 5.00", then a
     * net total line and the time. The total line appears only above quantity 1 or with a
     * discount, so 0.5 shows the "0.500 x" prefix but no total.
     */
    private String montaTextoRetorno(){
        StringBuilder sb = new StringBuilder();

        sb.append("Produto vendido:\n");
        sb.append(pedidoItem.getProduto().Nome);
        sb.append("\n");

        // mostrar a quantidade quando for diferente de 1
        if (pedidoItem.getQuantidade() != 1) {
            sb.append(Global.FormatNumber(pedidoItem.getQuantidade(), "0.000"));
            sb.append(" x ");
        }

        // The unit value is read with doubleValue, so the item must have one set by an earlier
        // step or by its constructor.
        sb.append("R$ " + Global.FormatNumber(pedidoItem.getValorUnitario().doubleValue(), "0.00"));

        if (pedidoItem.getValorDesconto() > 0) {
            sb.append(" - Desc.: R$ ");
            sb.append(Global.FormatNumber(pedidoItem.getValorDesconto(), "0.00"));
        }

        sb.append("\n");

        if (pedidoItem.getQuantidade() > 1 || pedidoItem.getValorDesconto() > 0 ){
            sb.append("R$ ");
            sb.append(Global.FormatNumber(pedidoItem.getValorTotalLiquido(), "0.00"));
            sb.append("\n");
        }
        sb.append("(" + Global.FormatDateTime(new Date(), "HH:mm:ss") + ")");

        return sb.toString();
    }

    public static void GravaPedido() throws Exception {
        GravaPedido( false );
    }

    /**
     * With force, the open-order, command and operator-privilege checks are skipped and the order
     * is sent as it stands.
     */
    public static void GravaPedido(boolean force) throws Exception {

        if (!force) {

            if ( !pedido.isAberto() ) {
                throw new Exception("Não existe nenhum pedido aberto!");
            }

            // validações de pedido
            if ( !pedido.hasComanda() ) {
                throw new Exception("Nenhuma mesa/comanda informada para o pedido!");
            }

            // se o privilégio do operador não for suficiente para lançar produtos
            // na comanda, então cancela a venda
            if( Global.OperadorPrivilegio < pedido.getComanda().getPrivilegioLancamentoComanda() ) {
                throw new Excecao("Você não possui permissão para lançar produtos nesta comanda!");
            }
        }

        // grava o pedido
        PedidoRepository repository = new PedidoRepository();
        repository.gravarPedidoAPI( pedido );
    }

    /**
     * The broadcast carries the result code and the summary text under RESULT_CHOICE and
     * RESULT_MESSAGE.
     */
    private void sendNotifyPedidoItemFinalizado(int result, String info){
        Intent i = new Intent();
        i.putExtra(RESULT_CHOICE, result);
        i.putExtra(RESULT_MESSAGE, info);

        Global.NotificadorAcoes.sendBroadcast(ACTION_PEDIDO_ITEM_FINALIZADO, i);
    }
}
