/*
 * Drives choosing, opening, locking and releasing a Mesa through dialogs, and reports each outcome
 * as an Intent broadcast through Global.NotificadorAcoes rather than by return value. informarMesa
 * picks a path from Global.TipoComanda and the current VendaFacade order: it reuses the static
 * mesaPadrao, asks to release an already locked Mesa, or opens an input box whose
 * SelecionaMesaListener looks the number up in MesaDB, validates it and, for a Fechada Mesa, hands
 * over to AberturaMesaListener. Locking and releasing run in ControleBloqueioMesaTask off the UI
 * thread and report under ACTION_MESA_BLOQUEIO or ACTION_MESA_DESBLOQUEIO, with a progress
 * broadcast first. mesaSelecionada is static and shared by every instance and listener; it is
 * cleared when informarMesa starts and on every error notification. validarOperacao stands apart
 * and answers through a Handler message carrying SUCCESS or ERROR.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.MesaDB;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumOperacaoMesa;
import solmevia.comandaeletronica.models.EnumStatusMesa;
import solmevia.comandaeletronica.models.Mesa;
import solmevia.comandaeletronica.models.OperacoesPrivilegio;

public class MesaFacade {

    /**
     * Broadcast action keys. ACTION_MESA_SELECIONADA carries the outcome of informarMesa and its
     * dialogs, BLOQUEIO and DESBLOQUEIO come from ControleBloqueioMesaTask.onPostExecute, and
     * PROGRESS comes from its onProgressUpdate.
     */
    public static String ACTION_MESA_SELECIONADA = "com.solmevia.comandaeletronica.mesafacade.action_mesa_selecionada";
    public static String ACTION_MESA_BLOQUEIO = "com.solmevia.comandaeletronica.mesafacade.action_mesa_bloqueio";
    public static String ACTION_MESA_DESBLOQUEIO = "com.solmevia.comandaeletronica.mesafacade.action_mesa_desbloqueio";
    public static String ACTION_MESA_PROGRESS = "com.solmevia.comandaeletronica.mesafacade.action_mesa_progress";

    /**
     * Extra keys: RESULT_CHOICE holds SUCCESS or ERROR, RESULT_ERROR holds the exception message
     * and RESULT_PROGRESS holds the progress text.
     */
    public static final String RESULT_CHOICE = "com.solmevia.comandaeletronica.mesafacade.result_choice";
    public static final String RESULT_ERROR = "com.solmevia.comandaeletronica.mesafacade.result_error";
    public static final String RESULT_PROGRESS = "com.solmevia.comandaeletronica.mesafacade.result_progress";

    /**
     * Codes placed in RESULT_CHOICE; validarOperacao also sends SUCCESS and ERROR as the Handler
     * message's what value.
     */
    public static int SUCCESS = 0;
    public static int ERROR = 1;
    public static int CANCEL = 2;
    /**
     * Static, so a selection made through one instance is visible to every other; callers read it
     * through getMesaSelecionada after a successful ACTION_MESA_SELECIONADA broadcast, and it is
     * null after any error.
     */
    private static Mesa mesaSelecionada = null;
    /**
     * Used without prompting when TipoComanda is SomenteControleComanda or
     * SomenteControleComandaNumeroControle and no order lock was asked for; it is set from outside
     * through setMesaPadrao.
     */
    private static Mesa mesaPadrao = null;

    /**
     * Used to show the dialogs and handed to the lock task.
     */
    private Context context;

    public MesaFacade(Context c) {
        context = c;
    }

    public static Mesa getMesaSelecionada() {
        return mesaSelecionada;
    }

    public static Mesa getMesaPadrao() {
        return mesaPadrao;
    }

    public static void setMesaPadrao(Mesa mesa) {
        mesaPadrao = mesa;
    }

    /**
     * Starts the selection flow. The result usually arrives later as an ACTION_MESA_SELECIONADA
     * broadcast from a dialog listener; only the mesaPadrao branch reports before returning. A
     * true isBloqueioPedido also locks the chosen Mesa for the order.
     */
    public void informarMesa(boolean isBloqueioPedido) {

        // Cleared first so that a flow which fails or is cancelled leaves no stale selection
        // behind.
        mesaSelecionada = null;

        // The dialog path runs when a lock was asked for, or when TipoComanda is neither Somente
        // variant. For example, ControleMesaSemComanda with false asks for a number, while
        // SomenteControleComanda with false takes the mesaPadrao branch.
        if (isBloqueioPedido || !(Global.TipoComanda == TipoControleComanda.SomenteControleComanda ||
                Global.TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle)) {
            try {
                // An order that already holds a lock turns the flow into a release: the operator
                // is asked to free that Mesa instead of picking another one.
                if (VendaFacade.getPedido().isMesaBloqueada()) {
                    // Releasing is refused while the order is still open, and the refusal reaches
                    // receivers as an error broadcast.
                    if (VendaFacade.getPedido().isAberto()) {
                        throw new Exception("Gravação do pedido ainda não foi concluída! Tente novamente.");
                    }

                    Dialogs.MostraPergunta(context, String.format("Liberar a mesa '%s'?", VendaFacade.getPedido().getMesa().getNumero()),
                            "Comanda Eletrônica",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Only the positive button starts the release task, and the
                                    // task reports under ACTION_MESA_DESBLOQUEIO, not
                                    // ACTION_MESA_SELECIONADA.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ControleBloqueioMesaTask cbmTask = new ControleBloqueioMesaTask(context, false,
                                                VendaFacade.getPedido().getMesa());
                                        cbmTask.execute();
                                    }
                                }
                            });
                } else if (!isBloqueioPedido && VendaFacade.getPedido().isAberto() && VendaFacade.getPedido().getMesa() != null) {
                    throw new Exception("É necessário finalizar ou cancelar o pedido atual para trocar de mesa.");
                } else {
                    // Otherwise the operator types a number, and SelecionaMesaListener carries the
                    // flow on.
                    Dialogs.InputBox(context, "Informe o número da mesa:",
                            new SelecionaMesaListener(isBloqueioPedido));
                }

            } catch (Exception e) {
                // Exceptions thrown above become error broadcasts carrying their message, and
                // sendNotifyError also clears mesaSelecionada.
                sendNotifyError(ACTION_MESA_SELECIONADA, e);
            }
        } else {
            try {
                // No dialog here: the preset mesaPadrao is validated and reported at once. A null
                // mesaPadrao fails in validarMesa with "Mesa não cadastrada!".
                mesaSelecionada = mesaPadrao;
                validarMesa(mesaSelecionada);

                sendNotifySuccess(ACTION_MESA_SELECIONADA);
            } catch (Exception e) {
                sendNotifyError(ACTION_MESA_SELECIONADA, e);
            }
        }
    }

    /**
     * Same flow as informarMesa(true): an existing lock is offered for release, otherwise a number
     * is asked for. The flow reports through broadcasts; errors become broadcasts instead of being
     * thrown.
     */
    public void controleBloqueioPedidoMesa() throws Exception {
        informarMesa(true);
    }

    /**
     * Exceptions from the MesaDB lookup propagate to the caller.
     */
    public static Mesa getMesaPedidoBloqueada() throws Exception {
        MesaDB mesaDB = new MesaDB();
        return mesaDB.getMesaPedidoBloqueado();
    }


    private class SelecionaMesaListener implements OnClickListenerPlus {

        /**
         * Kept so that a re-prompt or the opening dialog continues with the same lock intent.
         */
        private boolean isBloqueioPedido = false;

        public SelecionaMesaListener(boolean bloqueioPedido) {
            isBloqueioPedido = bloqueioPedido;
        }

        @Override
        public void onClick(DialogInterface dialog, int which, String value) {

            // The negative button ends the flow as an error whose message says the operator
            // cancelled.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                sendNotifyError(ACTION_MESA_SELECIONADA, new Exception("Cancelado pelo operador!"));
                return;
            }

            long numeroMesa = Global.getLong(value);

            // An empty entry, or one that Global.getLong turns into 0, restarts informarMesa with
            // the same flag instead of reporting an error.
            if ((value == null || value.equals("") || numeroMesa == 0)) {
                informarMesa(isBloqueioPedido);
                return;
            }

            try {
                MesaDB mesaDB = new MesaDB();

                // In SomenteControleComanda, or in SomenteControleComandaNumeroControle on a lock
                // request, the number is not looked up. The lock task alone reports the outcome,
                // under ACTION_MESA_BLOQUEIO, and mesaSelecionada stays null.
                if ((isBloqueioPedido && Global.TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle) ||
                        Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
                    bloquearPedidoMesa(numeroMesa);
                } else {

                    // Looked up by number; a missing Mesa becomes an error naming the number that
                    // was typed.
                    mesaSelecionada = mesaDB.getMesa(numeroMesa);
                    if (mesaSelecionada == null) {
                        throw new Exception(String.format("Mesa %s não encontrada!", numeroMesa));
                    }

                    validarMesa(mesaSelecionada);

                    // An Aberta Mesa is used at once. The lock task only starts here, so the
                    // success broadcast below goes out before the task reports its own result.
                    if (mesaSelecionada.getStatus().equals(EnumStatusMesa.Aberta)) {

                        if (isBloqueioPedido) {
                            bloquearPedidoMesa(mesaSelecionada);
                        }

                        atribuiComandaPedido(mesaSelecionada);
                        sendNotifySuccess(ACTION_MESA_SELECIONADA);

                    } else if (mesaSelecionada.getStatus().equals(EnumStatusMesa.Fechada)) {
                        Dialogs.MostraPergunta(context, String.format("Mesa %d está fechada, abrir?", mesaSelecionada.getNumero()),
                                "Abertura de Mesa", new AberturaMesaListener(isBloqueioPedido));
                    }
                }
            } catch (Exception e) {
                sendNotifyError(ACTION_MESA_SELECIONADA, e);
            }
        }
    }

    /**
     * Relies on mesaSelecionada still holding the Mesa that SelecionaMesaListener found and
     * validated.
     */
    private class AberturaMesaListener implements DialogInterface.OnClickListener {

        boolean isBloqueioPedido = false;

        public AberturaMesaListener(boolean bloqueioPedido) {
            isBloqueioPedido = bloqueioPedido;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_NEGATIVE) {
                sendNotifyError(ACTION_MESA_SELECIONADA, new Exception("Cancelado pelo operador!"));
            } else {
                try {
                    MesaDB mdb = new MesaDB();
                    // AbrirMesa returning false is turned into an exception so that it joins the
                    // error path below.
                    if (!mdb.AbrirMesa(mesaSelecionada.getId())) {
                        throw new Exception("Falha ao abrir a mesa, tente novamente.");
                    }
                    // Read again by number so that locking and comanda assignment use the Mesa as
                    // stored after opening.
                    mesaSelecionada = mdb.getMesa(mesaSelecionada.getNumero());

                    if (isBloqueioPedido) {
                        bloquearPedidoMesa(mesaSelecionada);
                    }

                    atribuiComandaPedido(mesaSelecionada);
                    sendNotifySuccess(ACTION_MESA_SELECIONADA);

                } catch (Exception e) {
                    // Errors are wrapped with a prefix. When AbrirMesa returns false, for example,
                    // receivers get "Falha ao abrir mesa: Falha ao abrir a mesa, tente
                    // novamente.!".
                    sendNotifyError(ACTION_MESA_SELECIONADA, new Exception(String.format("Falha ao abrir mesa: %s!", e.getMessage())));
                }
            }
        }
    }

    /**
     * The checks run in order and the first failure throws, so an inactive Mesa that is also set
     * for Tele-entrega reports only the inactive message.
     */
    private void validarMesa(Mesa mesa) throws Exception {

        if (mesa == null) {
            throw new Exception("Mesa não cadastrada!");
        }

        if (mesa.getStatus().equals(EnumStatusMesa.Inativa)) {
            throw new Exception(String.format("Mesa %1$s está inativa.", mesa.getNumero()));
        }

        if (mesa.isTeleEntrega()) {
            throw new Exception(String.format("Mesa %1$s configurada para Tele-entrega!", mesa.getNumero()));
        }

        if (mesa.isMicroTerminal()) {
            throw new Exception(String.format("Mesa %1$s configurada para Microterminal!", mesa.getNumero()));
        }

        if (mesa.isEncomendas()) {
            throw new Exception(String.format("Mesa %1$s configurada para Encomendas!", mesa.getNumero()));
        }

    }

    /**
     * Only RESULT_CHOICE is set, so receivers must not expect RESULT_ERROR on success.
     */
    private void sendNotifySuccess(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(RESULT_CHOICE, SUCCESS);
        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }

    private void sendNotifyError(String action, Exception e) {
        // Clearing here makes every error path leave getMesaSelecionada null, including errors
        // from the lock and release task.
        mesaSelecionada = null;

        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(RESULT_CHOICE, ERROR);
        intent.putExtra(RESULT_ERROR, e.getMessage());

        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }

    /**
     * Carries only text, with no RESULT_CHOICE.
     */
    private void sendNotifyProgress (String action, String progress) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(RESULT_PROGRESS, progress);

        Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
    }

    /**
     * Locks by the typed number only, with no MesaDB lookup and no validarMesa; the task receives
     * a new Mesa built from fixed values and that number.
     */
    private void bloquearPedidoMesa(long numeroMesa) {
        ControleBloqueioMesaTask cbmTask = new ControleBloqueioMesaTask(context, true, new Mesa(-999, "Bloqueio Mesa", numeroMesa));
        cbmTask.execute();
    }

    private void bloquearPedidoMesa(Mesa mesa) {
        ControleBloqueioMesaTask cbmTask = new ControleBloqueioMesaTask(context, true, mesa);
        cbmTask.execute();
    }

    /**
     * Attaches a comanda to the current order according to TipoComanda; any other type leaves the
     * order untouched.
     */
    private void atribuiComandaPedido(Mesa mesa) {
        // In ControleMesaSemComanda an open comanda of this Mesa is reused; otherwise a new
        // Comanda numbered like the Mesa is attached in memory.
        if (Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda) {
            ComandaDB cDB = new ComandaDB();
            Comanda c = cDB.capturaComandaAberta(mesa.getId(), mesa.getNumero());
            if (c == null) {
                c = new Comanda();
                c.setMesa(mesa);
                c.setNumero(mesa.getNumero());
            }

            VendaFacade.getPedido().setComanda(c);
        } else if (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual &&
                Global.Configuracoes.getControleMesaComanda().getAbrirComandaAutomaticamente() == EnumNaoSim.Sim) {
            /** se abrir comanda automaticamente. atribuir a comanda encontrada, ou null  **/
            ComandaDB cDB = new ComandaDB();

            int comandasAbertas = cDB.getComandasAbertas(mesa.getId());
            // A fila de espera Mesa, or more than one open comanda, leaves comanda and cliente
            // empty. With 2 open comandas both become null; with 0 or 1, the branch below runs.
            if (mesa.isFilaEspera() || comandasAbertas > 1) {
                VendaFacade.getPedido().setComanda(null);
                VendaFacade.getPedido().setCliente(null);
            } else {
                // The open comanda is reused, or a new one is built, and its cliente is copied
                // onto the order.
                Comanda c = cDB.capturaComandaAberta(mesa.getId(), -1);
                if (c == null) {
                    c = new Comanda();
                    c.setMesa(mesa);
                    c.setNumero(mesa.getNumero());
                }
                VendaFacade.getPedido().setComanda(c);
                VendaFacade.getPedido().setCliente(c.getCliente());
            }
        }
    }

    /**
     * Runs a lock or a release off the UI thread. error is written in doInBackground and read in
     * onPostExecute, which AsyncTask runs afterwards on the UI thread.
     */
    private class ControleBloqueioMesaTask extends AsyncTask<Void, Void, Void> {

        private Context activity;
        private Exception error = null;
        private boolean bloqueio = false;
        private Mesa mesa = null;

        public ControleBloqueioMesaTask(Context act, boolean bloquear, Mesa m) {
            activity = act;
            bloqueio = bloquear;
            mesa = m;
        }

        private void setError(Exception e) {
            error = e;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            if (bloqueio) {
                sendNotifyProgress(ACTION_MESA_PROGRESS,"Bloqueando mesa...");
            } else {
                sendNotifyProgress(ACTION_MESA_PROGRESS,"Desbloqueando mesa...");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            publishProgress();
            try {
                if (bloqueio) {
                    // A lock is recorded only for a number above zero. Otherwise nothing is
                    // stored, yet success is still broadcast.
                    if (mesa.getNumero() > 0) {
                        VendaFacade.getPedido().setMesaBloqueio(mesa);
                    }
                } else {
                    // The Mesa's orders are freed before the order's lock is cleared; if
                    // liberaPedidosMesa throws, the lock stays and an error is reported.
                    ComandaFacade cFacade = new ComandaFacade();
                    cFacade.liberaPedidosMesa(mesa);
                    VendaFacade.getPedido().setMesaBloqueio(null);
                }
            } catch (Exception e) {
                setError(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (error != null) {
                // The action follows the bloqueio flag: lock results go to ACTION_MESA_BLOQUEIO
                // and release results go to ACTION_MESA_DESBLOQUEIO.
                sendNotifyError((bloqueio ? ACTION_MESA_BLOQUEIO : ACTION_MESA_DESBLOQUEIO), error);
            } else {
                sendNotifySuccess((bloqueio ? ACTION_MESA_BLOQUEIO : ACTION_MESA_DESBLOQUEIO));
            }
        }
    }

    /**
     * Checks whether selling is allowed given the Mesa's current operation and answers through
     * callback. Nenhum answers SUCCESS at once; PreConta and Pagamento need their privilege and
     * then a confirmation; any other operation answers ERROR.
     */
    public final void validarOperacao(Mesa mesa, final Handler callback) {

        String texto = "";

        EnumOperacaoMesa o = mesa.getOperacao();

        // texto only feeds the dialog messages below.
        if (!o.equals(EnumOperacaoMesa.Nenhum)) {

            if (o.equals(EnumOperacaoMesa.PreConta)) {
                texto = "em pré-conta";
            } else if (o.equals(EnumOperacaoMesa.Pagamento)) {
                texto = "em pagamento";
            } else if (o.equals(EnumOperacaoMesa.Bloqueio)) {
                texto = "bloqueada";
            }

            if (o.equals(EnumOperacaoMesa.PreConta)) {

                // Without PermiteVenderPreContaEmitida the operator is shown a message and ERROR
                // is sent.
                if (!Global.Operacoes.checkPrivilegio(OperacoesPrivilegio.EnumOperacoes.PermiteVenderPreContaEmitida, Global.OperadorPrivilegio)) {
                    Dialogs.MostraMensagem(context, String.format("Mesa em pré-conta! Sem permissão de venda."), "Comanda Eletrônica");
                    callback.sendEmptyMessage(ERROR);
                } else {
                    Dialogs.MostraPergunta(context, String.format("Mesa [%s] %s, prosseguir?", mesa.getNumero(), texto), "Comanda Eletrônica",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Only the positive button sends SUCCESS.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        callback.sendEmptyMessage(SUCCESS);
                                    }
                                }
                            });
                }

            } else if (o.equals(EnumOperacaoMesa.Pagamento)) {

                // Same rule with the PermiteVenderEmPagamento privilege.
                if (!Global.Operacoes.checkPrivilegio(OperacoesPrivilegio.EnumOperacoes.PermiteVenderEmPagamento, Global.OperadorPrivilegio)) {
                    Dialogs.MostraMensagem(context, String.format("Mesa [%s] %s. Operação não será efetuada.", mesa.getNumero(), texto), "Comanda Eletrônica");
                    callback.sendEmptyMessage(ERROR);
                } else {
                    Dialogs.MostraPergunta(context, String.format("Mesa [%s] %s, prosseguir?", mesa.getNumero(), texto), "Comanda Eletrônica",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        callback.sendEmptyMessage(SUCCESS);
                                    }
                                }
                            });
                }


            } else {
                // For Bloqueio on Mesa 12, for example, this shows "Mesa [12] bloqueada. Operação
                // não será efetuada." and sends ERROR.
                Dialogs.MostraMensagem(context, String.format("Mesa [%s] %s. Operação não será efetuada.", mesa.getNumero(), texto), "Comanda Eletrônica");
                callback.sendEmptyMessage(ERROR);
            }
        } else {
            callback.sendEmptyMessage(SUCCESS);
        }
    }
}
