/*
 * Runs the entrance flow for a comanda number. The number is read from an input box or passed in,
 * optionally mapped through the RFID card table, validated, then looked up through PortariaFacade.
 * A record in check state 0 goes through the check-in chain: informarCliente,
 * mostrarObservacaoCliente, informarServicos, informarNumeroPessoas and finalizaAberturaComanda,
 * with steps that need user input continuing from dialog callbacks. State 1 confirms check-out at
 * once. Errors, inconsistencies, cancellations and check-out success are reported as broadcasts on
 * ACTION_INFORMAR_COMANDA, and each such report first calls notifyFinished to end the progress
 * notice.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.asynctasks.PedidoTask;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.listeners.EnumOkCancelado;
import solmevia.comandaeletronica.listeners.GenericListener;
import solmevia.comandaeletronica.listeners.ProgressListener;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumExibeObsCliente;
import solmevia.comandaeletronica.models.EnumModoSelecaoServico;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumNumeroPessoas;
import solmevia.comandaeletronica.models.EnumOrigemComanda;
import solmevia.comandaeletronica.models.EnumValidacaoMenorIdade;
import solmevia.comandaeletronica.models.Portaria;
import solmevia.comandaeletronica.models.ProcessOrder;
import solmevia.comandaeletronica.util.DateUtil;

import java.sql.SQLException;

public class PortariaBehaviour extends InputComandaBehaviour {

    /**
     * Intent extra keys for the result broadcast: RESULT_ERROR holds the message text,
     * RESULT_STATE one of the STATE_ values, and RESULT_MODE one of the MODE_ values.
     */
    public static final String RESULT_ERROR = "com.solmevia.comandaeletronica.portariabehaviour.result_error";
    public static final String RESULT_STATE = "com.solmevia.comandaeletronica.portariabehaviour.result_state";
    public static final String RESULT_MODE = "com.solmevia.comandaeletronica.portariabehaviour.result_mode";
    public static final String ACTION_INFORMAR_COMANDA = "com.solmevia.comandaeletronica.portariabehaviour.informar_comanda";
    /**
     * Values placed in RESULT_STATE. STATE_INCONSISTENCIA carries business-rule refusals such as a
     * client restriction, while STATE_ERROR carries thrown exceptions.
     */
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_INCONSISTENCIA = 2;
    public static final int STATE_CANCEL = 3;
    /**
     * Values placed in RESULT_MODE. Only sendNotifySuccess writes this extra, choosing
     * MODE_CHECKIN for true and MODE_CHECKOUT for false.
     */
    public static final int MODE_CHECKIN = 1;
    public static final int MODE_CHECKOUT = 2;

    /**
     * Supplied by the caller; finalizaAberturaComanda hands it the ProcessOrder it builds.
     */
    private final PedidoTask pedidoTask;
    /**
     * Receives the text typed in the input box opened by solicitaoNumeroComanda and sends it
     * through the same validation used for a number passed in directly.
     */
    private OnClickListenerPlus ComandaClickInputBoxListener = new OnClickListenerPlus() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton, String text) {
            validarInformacaComanda(text);
        }
    };

    public PortariaBehaviour(Activity activity, EnumOrigemComanda origemFluxo,
                             ProgressListener progressListener, PedidoTask pedidoTask) {
        super(activity, origemFluxo, progressListener, null);
        this.pedidoTask = pedidoTask;
    }

    @Override
    void validacaoInicial(long numeroComanda) throws Exception {
        // Parent checks run first. The flow is then refused unless the device is set to
        // comanda-only control, and the progress message is shown only after both pass.
        super.validacaoInicial(numeroComanda);
        if (Global.TipoComanda != TipoControleComanda.SomenteControleComanda)
            throw new Exception("Dispositivo não está configurado para " +
                    "[Somente Controle Comanda]!");
        notifyPreExecute("Aguarde. Pesquisando...");
    }

    @Override
    void solicitaoNumeroComanda(long numeroComanda) throws Exception {
        super.solicitaoNumeroComanda(numeroComanda);
        // Zero means no number was supplied, so the user is asked for one. Any other value is
        // turned into text so both routes share the parsing in validarInformacaComanda.
        if(numeroComanda == 0) {
            Dialogs.InputBox(activity, "Informe o número da comanda:",
                    ComandaClickInputBoxListener);
        }else{
            validarInformacaComanda(String.valueOf(numeroComanda));
        }
    }

    /**
     * Parses, maps and validates the number, loads its portaria record and branches on the check
     * state. Exceptions from parsing, validation or the lookup become STATE_ERROR. Exceptions
     * raised inside the state branch become STATE_INCONSISTENCIA; these include anything thrown by
     * permiteCheckIn or permiteCheckOut and an unknown state.
     */
    private void validarInformacaComanda(String numeroComanda) {
        try {
            if (numeroComanda == null || numeroComanda.trim().isEmpty())
                throw new Exception("Nenhuma comanda informada para validação!");
            long nComanda = Global.getLong(numeroComanda);
            // Mapping runs before validation, so the range and checksum rules apply to the mapped
            // number and not to the raw card number.
            nComanda = cartaoRFIDMapeado(nComanda);
            validarNumeroComanda(nComanda);

            Logger.i(String.format("Consuta comanda [%s] na portaria...", nComanda));
            Comanda comanda = PortariaFacade.getComandaPortaria(nComanda);
            Portaria dPortaria = comanda.getPortaria();
            Logger.i(String.format("Retorno: %s", comanda.getPortaria().getStatus()));
            try {
                // State 0 means not yet checked in. The comanda is treated as new, with its id
                // reset to 0 and its number set, and it is stored in PortariaFacade before the
                // client steps begin.
                if (dPortaria.getCheckState() == 0) {
                    dPortaria.permiteCheckIn();
                    Logger.i("Permitiu checkin.");
                    comanda.setId(0);
                    comanda.setNumero(nComanda);
                    PortariaFacade.setComanda(comanda);
                    // A comanda that already carries a client skips client selection and goes
                    // straight to the observation step.
                    if(comanda.hasCliente()){
                        mostrarObservacaoCliente(comanda);
                    }else {
                        informarCliente(comanda);
                    }
                } else if (dPortaria.getCheckState() == 1) {
                    dPortaria.permiteCheckOut();
                    Logger.i("Permitiu checkout.");
                    PortariaFacade.setComanda(comanda);
                    PortariaFacade.setFlagCheckInOut(dPortaria.getIdComanda());
                    sendNotifySuccess(false);
                } else {
                    throw new Exception("Estado da comanda desconhecido!");
                }
            } catch (Exception e) {
                Logger.w(String.format("Inconsistência: %s", e.getMessage()));
                sendNotifyInconsistence(e.getMessage());
            }
        }catch(Exception e){
            sendNotifyError(e);
        }
    }

	/**
	 * Returns the number unchanged when the RFID card table is disabled in the settings. Otherwise
	 * the value from the table lookup replaces it.
	 */
	private long cartaoRFIDMapeado(long numeroCartaoRFID) throws Exception {
		if (Global.Configuracoes.getControleMesaComanda().geUsaTabelaCartaoRFID()
				.equals(EnumNaoSim.Nao))
			return numeroCartaoRFID;

		ComandaDB cdb = new ComandaDB();
		return cdb.localizaMapeamentoCartoRFID(numeroCartaoRFID);
	}

	/**
	 * Rejects zero and negative numbers. Also rejects numbers that fail the check digit when
	 * ComandaValidaDV is on. When both limits are positive, numbers outside them are rejected too,
	 * the number itself being compared with the limits. For example, with limits 1000 and 9999,
	 * 500 fails with "Fora do intervalo [1000 - 9999]". If either limit is 0, no range check runs.
	 */
	private void validarNumeroComanda(long numeroComanda) throws Exception {
		if (numeroComanda <= 0)
			throw new Exception("Código da comanda inválido!");
		if (Global.ComandaValidaDV && !Global.ValidaChecksum(numeroComanda))
			throw new Exception("Código da comanda inválido!");
        if(Global.MinDigitosCartao > 0 && Global.MaxDigitosCartao > 0) {
            if (numeroComanda < Global.MinDigitosCartao || numeroComanda > Global.MaxDigitosCartao) {
                String s = "Código da comanda inválido! Fora do intervalo [%1$d - %2$d]";
                s = String.format(s, Global.MinDigitosCartao, Global.MaxDigitosCartao);
                throw new Exception(s);
            }
        }
	}

    /**
     * Shows the client's observation only when the client is flagged ExibeNaVenda and the text is
     * not blank, and continues to informarServicos from the dialog's callback. In every other case
     * it continues immediately.
     */
    private void mostrarObservacaoCliente(final Comanda c) throws Exception {

        if (c.getCliente() != null
                && c.getCliente().getExibeObsCliente() == EnumExibeObsCliente.ExibeNaVenda) {
            if (c.getCliente().getObservacao() != null
                    && c.getCliente().getObservacao().trim().length() > 0) {
                ClienteFacade cf = new ClienteFacade();
                cf.exibirObservacao(this.activity, c, new NotifyReceiver() {

                    @Override
                    public void onReceive(Intent intent) {
                        try {
                            // Failures in the later steps are caught inside this callback and
                            // reported as an error.
                            informarServicos(c);
                        } catch (Exception e) {
                            sendNotifyError(e);
                        }
                    }
                });
            } else {
                informarServicos(c);
            }
        } else {
            informarServicos(c);
        }
    }

    /**
     * Saved comandas skip the service step. For new ones the default services are added first, and
     * the selection list opens only if the configured mode has matching services. For example,
     * mode SomentePercentual with only value services opens no list and moves straight to the
     * number of people.
     */
    private void informarServicos(final Comanda c) throws Exception {
        if (!c.isGravado()) {
            ServicoFacade sf = new ServicoFacade();
            sf.incluirServicosDefault(this.activity);
            if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.Nao) {
                informarNumeroPessoas(c);
                return;
            }
            boolean mostrarListagem = false;
            if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.SomentePercentual) {
                if (sf.hasServicosPercentual())
                    mostrarListagem = true;
            } else if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.SomenteValor) {
                if (sf.hasServicosValor())
                    mostrarListagem = true;

            } else if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.Sim) {
                if (sf.hasServicosPercentual() || sf.hasServicosValor())
                    mostrarListagem = true;
            }

            if (mostrarListagem) {
                sf.informarServicos(this.activity, new NotifyReceiver() {

                    @Override
                    public void onReceive(Intent intent) {
                        // Resultado da tela de seleção de serviços: 0 = ok, 1 = cancelado
                        if (intent.getAction().equals(ListaServicos.ACTION_RESULT_NOTIFIER)) {
                            // A missing RESULT extra is read as RESULT_CANCELAR.
                            int option = intent.getIntExtra(ListaServicos.RESULT,
                                    ListaServicos.RESULT_CANCELAR);
                            if (option == ListaServicos.RESULT_OK) {
                                informarNumeroPessoas(c);
                            } else if (option == ListaServicos.RESULT_CANCELAR) {
                                sendNotifyCancel("Abertura de comanda cancelada!");
                            }
                        }
                    }
                });
            } else {
                informarNumeroPessoas(c);
            }
        } else {
            informarNumeroPessoas(c);
        }
    }

    /**
     * Chooses how a client is attached. With VinculaClienteNome on, a new comanda takes a typed
     * name. The step is skipped when neither client linking nor under-age validation is
     * configured, or when the comanda is null or already saved. Otherwise the client register is
     * searched.
     */
    private void informarCliente(final Comanda comanda) throws Exception {
        if(Global.VinculaClienteNome && comanda != null && !comanda.isGravado()) {
            ClienteFacade cf = new ClienteFacade();
            cf.informarNomeCliente(activity, null, new GenericListener<EnumOkCancelado, String>() {
                @Override
                public void onResult(EnumOkCancelado result, String data) {
                    try {
                        if(result == EnumOkCancelado.Ok) {
                            ComandaCliente cc = new ComandaCliente();
                            cc.setNome(data);
                            comanda.setCliente(cc);
                            mostrarObservacaoCliente(comanda);
                        }else{
                            sendNotifyCancel("Abertura de comanda cancelada!");
                        }
                    }catch(Exception e){
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    sendNotifyError(exception);
                }
            });
        }else if((!Global.VinculaCliente
                && Global.Configuracoes.getControleMesaComanda().getValidacaoMenorIdade() == EnumValidacaoMenorIdade.Nao)
                || comanda == null
                || comanda.isGravado()) {
            mostrarObservacaoCliente(comanda);
        }else {
            ClienteFacade cf = new ClienteFacade();
            cf.pesquisarCliente(activity, new GenericListener<EnumOkCancelado, Cliente>() {
                @Override
                public void onResult(EnumOkCancelado result, Cliente data) {
                    try {

                        if (result == EnumOkCancelado.Ok) {
                            // An Ok result without a client is turned into an error instead of
                            // continuing with nothing.
                            if(data == null)
                                throw new Exception("Nenhum cliente selecionado!");
                            // Age is checked only in NaoPermiteEntrada mode. Any exception from
                            // the check is reported through onError as an error.
                            if(Global.Configuracoes.getControleMesaComanda().getValidacaoMenorIdade() ==
                                    EnumValidacaoMenorIdade.NaoPermiteEntrada) {
                                DateUtil dateUtil = new DateUtil();
                                dateUtil.verificarMaiorIdade(data.getDataNascimento(),
                                        data.getTipoPessoa());
                            }

                            // A restricted client is refused as an inconsistency, and the client's
                            // observation is appended when it is not blank.
                            if (data.getPossuiRestricao() == EnumNaoSim.Sim) {
                                if (data.getObservacao().trim().length() == 0)
                                    sendNotifyInconsistence("Cliente possui restrição!");
                                else
                                    sendNotifyInconsistence(String.format("Cliente possui " +
                                            "restrição:\n%s", data.getObservacao()));
                            }else{
                                // A client may hold only one open comanda; the lookup matches on
                                // both the client id and the document.
                                if(clientePossuiComandaAberta(data)){
                                    sendNotifyInconsistence("Cliente já possui comanda aberta!");
                                }else {
                                    ComandaCliente cc = ComandaCliente.parseFrom(data);
                                    comanda.setCliente(cc);
                                    mostrarObservacaoCliente(comanda);
                                }
                            }
                        } else {
                            sendNotifyCancel("Abertura de comanda cancelada!");
                        }
                    }catch(Exception e){
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    sendNotifyError(exception);
                }
            });
        }
    }

    private boolean clientePossuiComandaAberta(Cliente cliente) {
        ComandaDB cDB = new ComandaDB();
        return cDB.verificaClientePossuiComandaAberta(cliente.IdCliente, cliente.Documento);
    }

    /**
     * Asks for the number of people only when it is configured for opening time and the comanda is
     * new. Otherwise, or after the answer, the opening is finalized. On both routes a SQLException
     * from finalizing is reported as an error.
     */
    private void informarNumeroPessoas(final Comanda comanda) {
        if (Global.PedirPessoas == EnumNumeroPessoas.AoAbrirComanda
                && comanda != null && !comanda.isGravado()) {
            ComandaFacade.informarNumeroPessoas(activity, new GenericListener<EnumOkCancelado, Integer>() {
                @Override
                public void onResult(EnumOkCancelado result, Integer data) {
                    try {
                        if (result != EnumOkCancelado.Ok) {
                            sendNotifyCancel("Abertura de comanda cancelada!");
                            return;
                        }
                        try {
                            comanda.setNumeroPessoas(data);
                            finalizaAberturaComanda(comanda);
                        } catch (SQLException e) {
                            sendNotifyError(e);
                        }
                    }catch(Exception e){
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    sendNotifyError(exception);
                }
            });
        } else {
            try {
                finalizaAberturaComanda(comanda);
            } catch (SQLException e) {
                sendNotifyError(e);
            }
        }
    }

    /**
     * Assigns the default table, publishes the comanda and table to VendaFacade, and hands the
     * current order plus the comanda to pedidoTask. On this route notifyFinished is called without
     * any result broadcast.
     */
    private void finalizaAberturaComanda(Comanda comanda) throws SQLException {
        comanda.setMesa(MesaFacade.getMesaPadrao());

        VendaFacade.setComanda(comanda);
        VendaFacade.setMesa(comanda.getMesa());
        ProcessOrder request = new ProcessOrder(VendaFacade.getPedido(), comanda);
        pedidoTask.execute(request);
        notifyFinished("");
    }

    /**
     * Falls back to the text NullPointerException when the exception has no message, so
     * RESULT_ERROR is never null here.
     */
    private void sendNotifyError(Exception err) {
        notifyFinished("");
        Intent intent = new Intent();
        intent.setAction(PortariaBehaviour.ACTION_INFORMAR_COMANDA);
        String error;
        if(err.getMessage() == null){
            error = "NullPointerException";
        }else{
            error = err.getMessage();
        }
        intent.putExtra(PortariaBehaviour.RESULT_ERROR, error);
        intent.putExtra(PortariaBehaviour.RESULT_STATE, PortariaBehaviour.STATE_ERROR);
        Global.NotificadorAcoes.sendBroadcast(PortariaBehaviour.ACTION_INFORMAR_COMANDA, intent);
    }

    /**
     * Carries business-rule refusals, such as restrictions or an already open comanda, with
     * STATE_INCONSISTENCIA.
     */
    private void sendNotifyInconsistence(String message) {
        notifyFinished("");
        Intent intent = new Intent();
        intent.setAction(PortariaBehaviour.ACTION_INFORMAR_COMANDA);
        intent.putExtra(PortariaBehaviour.RESULT_ERROR, message);
        intent.putExtra(PortariaBehaviour.RESULT_STATE, PortariaBehaviour.STATE_INCONSISTENCIA);
        Global.NotificadorAcoes.sendBroadcast(PortariaBehaviour.ACTION_INFORMAR_COMANDA, intent);
    }
    
    /**
     * Sends no RESULT_ERROR; the receiver tells the mode from RESULT_MODE.
     */
    private void sendNotifySuccess(boolean checkin) {
        notifyFinished("");
        Intent intent = new Intent();
        intent.setAction(PortariaBehaviour.ACTION_INFORMAR_COMANDA);
        intent.putExtra(PortariaBehaviour.RESULT_STATE, PortariaBehaviour.STATE_SUCCESS);
        intent.putExtra(PortariaBehaviour.RESULT_MODE, checkin ? MODE_CHECKIN : MODE_CHECKOUT);
        Global.NotificadorAcoes.sendBroadcast(PortariaBehaviour.ACTION_INFORMAR_COMANDA, intent);
    }

    /**
     * Used for each user cancellation in the check-in chain, with the message in RESULT_ERROR.
     */
    private void sendNotifyCancel(String message) {
        notifyFinished("");
        Intent intent = new Intent();
        intent.setAction(PortariaBehaviour.ACTION_INFORMAR_COMANDA);
        intent.putExtra(PortariaBehaviour.RESULT_ERROR, message);
        intent.putExtra(PortariaBehaviour.RESULT_STATE, PortariaBehaviour.STATE_CANCEL);
        Global.NotificadorAcoes.sendBroadcast(PortariaBehaviour.ACTION_INFORMAR_COMANDA, intent);
    }
}
