/*
 * Finishes the current sale. It checks that an order is open and has a ticket, checks the credit
 * limit, compares the ticket's current operation with the operator's privileges, may ask for a
 * table number, and then saves the order in a background task. The outcome is broadcast on
 * Global.NotificadorAcoes as ACTION_PEDIDO_FINALIZADO with SUCCESS or ERROR plus the exception,
 * and save progress goes out as ACTION_PEDIDO_PROGRESS. Failures found before any dialog are
 * thrown from efetuaFechamentoPedido, while failures after a dialog or during the save are
 * broadcast, so callers must handle both.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumOperacaoMesa;
import solmevia.comandaeletronica.models.OperacoesPrivilegio;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;

public class FinalizaVendaFacade {
    /**
     * These action names are what receivers register for on NotificadorAcoes, and they are also
     * set on each intent sent.
     */
    public static String ACTION_PEDIDO_FINALIZADO = "com.solmevia.comandaeletronica.finalizavendafacade.action_pedido_finalizado";
    public static String ACTION_PEDIDO_PROGRESS = "com.solmevia.comandaeletronica.finalizavendafacade.action_pedido_progress";
    
	public static final String RESULT_PROGRESS = "com.solmevia.comandaeletronica.finalizavendafacade.result_progress";
	
    /**
     * RESULT_CHOICE holds SUCCESS or ERROR. RESULT_ERROR holds the exception itself, sent as a
     * Serializable extra, and is present only on errors.
     */
    public static final String RESULT_CHOICE = "com.solmevia.comandaeletronica.finalizavendafacade.result_choice";
    public static final String RESULT_ERROR = "com.solmevia.comandaeletronica.finalizavendafacade.result_error";
    
    public static int SUCCESS = 0;
    public static int ERROR = 1;
    
	private Context activity;
	public FinalizaVendaFacade(Context activity){
		this.activity = activity;
	}
	
	/**
	 * Método responsável por validar a operação associado a comanda
	 * informada.
	 * @throws Exception
	 */
	private void validarOperacaoComanda() throws Exception{
		// With no ticket the message depends on the control mode. Both table modes report a
		// missing table first; for example, ControleMesaSemComanda with a table set gives "Comanda
		// não localizada para a mesa!".
		Comanda comanda = VendaFacade.getPedido().getComanda();
		if(comanda==null){
			if (Global.TipoComanda==TipoControleComanda.ControleMesaSemComanda){
				if (!VendaFacade.getPedido().hasMesa()) throw new Exception("Mesa não foi informada!");
				throw new Exception("Comanda não localizada para a mesa!");
			} else
			if (Global.TipoComanda==TipoControleComanda.ControleMesaNumeracaoManual){
				if (!VendaFacade.getPedido().hasMesa()) throw new Exception("Mesa não foi informada!");
				throw new Exception("Comanda não foi informada!");
			} else {
				throw new Exception("Comanda não foi informada!");
			}
		}
				
		// The limit check runs before the operation lookup, so an exceeded limit throws whatever
		// state the ticket is in.
		validarLimites();
		
		ComandaFacade cf = new ComandaFacade(activity);
		// An unsaved ticket gives 0 here and takes the final else branch.
		int operacao = cf.consultaOperacao(comanda);
		
		// In pre-bill, an operator without the privilege gets an error broadcast. One with it must
		// confirm, and that callback continues to informarMesa after this method has already
		// returned.
		if(operacao == EnumOperacaoMesa.PreConta.getValue()){
			
			/* Comanda está em pre-conta: se não tiver o privilegio permiteVenderPreContaEmitida,
			 * não prosseguir.
			 */
			if(!Global.Operacoes.checkPrivilegio(OperacoesPrivilegio.EnumOperacoes.PermiteVenderPreContaEmitida, Global.OperadorPrivilegio)){
				sendNotifyError(new Exception("Comanda em pré-conta! Sem permissão de venda."));
			
			// Possui permissão para vender para comandas presente em pré-conta.
			} else {
				Dialogs.MostraPergunta(activity, "Comanda [" + comanda.getNumero() + "] " + comanda.getOperacaoDescricao(operacao) + ", prosseguir?", "Comanda Eletrônica", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						if (buttonId == DialogInterface.BUTTON_POSITIVE) {
							informarMesa();
						} else {
							sendNotifyError(new Exception("Processo cancelado pelo operador!"));
						}
					}
				});
			}
			
		/* Comanda está em pagamento: se não tiver o privilegio permiteVenderEmPagamento, não prosseguir: */
		} else if (operacao == EnumOperacaoMesa.Pagamento.getValue())
		{
			// In payment, the privilege alone decides, with no confirmation dialog.
			if(!Global.Operacoes.checkPrivilegio(OperacoesPrivilegio.EnumOperacoes.PermiteVenderEmPagamento, Global.OperadorPrivilegio)){
				sendNotifyError(new Exception("Comanda em pagamento! Sem permissão de venda."));
			
			// Possui permissão para vender para comandas presente em pagamento.
			} else {
				informarMesa();
			}
			
		/* Se estiver em qualquer outra operacionalidade, mostrar mensagem. */	
		} else if(operacao > 0){	
			// Any other positive code is thrown straight to the caller.
			throw new Exception("Comanda [" + comanda.getNumero() + "] " + comanda.getOperacaoDescricao(operacao) + ". Pedido não será gravado.");
			
		} else {	
			// Zero or negative codes mean no operation is in progress.
			informarMesa();
		}
	}
	
	private void informarMesa(){
		// With PedeMesa on, the description is first set from the order's table number, for
		// example table 7 gives "7".
		if (Global.PedeMesa) VendaFacade.getPedido().getComanda().setDescricaoMesa(String.valueOf(VendaFacade.getPedido().getMesa().getNumero()));
		// A blocked table under grouping skips the prompt and saves right away.
		if (Global.AgrupaPedidoMesa && VendaFacade.getPedido().isMesaBloqueada()){
			executaFinalizacao();
		} else {
			
			if (Global.TipoComanda==TipoControleComanda.SomenteControleComanda){
				if(Global.PedeMesa) { //MESA
					Dialogs.InputBox(activity, "Informe o número da mesa:", KeyboardInputType.Numeric, new OnClickListenerPlus() {
						public void onClick(DialogInterface dialog, int whichButton, String inputText) {
							if (whichButton == DialogInterface.BUTTON_POSITIVE){
								// An empty answer reopens the same prompt, so only a typed number
								// or Cancel leaves it.
								if (inputText==null || inputText.equals("")){	
									informarMesa();
								} else
								{	
									Logger.Write("\t{Mesa " + inputText + "}");
									// The typed text replaces the description set from the order's
									// table.
									if (Global.PedeMesa) VendaFacade.getPedido().getComanda().setDescricaoMesa(inputText);
									executaFinalizacao();
								}
							} else {
								Logger.Write("\t{Cancelou}");
								sendNotifyError(new Exception("Processo cancelado pelo operador!"));
							}
						}
					});
				} else {
					executaFinalizacao();
				}
			} else {
				executaFinalizacao();
			}
		}
	}
	
	/**
	 * Método responsável por realizar o fechamento do pedido do ambiente de pedido.
	 * gravando.
	 * @throws Exception 
	 */
	public void efetuaFechamentoPedido() throws Exception{
		// This is the entry point, and an order that isn't open stops everything before any check
		// or dialog.
		if(!VendaFacade.getPedido().isAberto())
			throw new Exception("Nenhum pedido efetuado!");
		
		// Validando operação para comanda informada.
		validarOperacaoComanda();
	}
	
	private void validarLimites() throws Exception{
		// The limit is checked only when client registration sets ValidarLimiteCredito to Sim.
		if (Global.Configuracoes.getCadastroCliente().getValidarLimiteCredito() == EnumNaoSim.Sim){
				ComandaFacade cf = new ComandaFacade(activity);
				cf.validarLimitePrePago(VendaFacade.getPedido());
		}
	}
	
	private void executaFinalizacao(){
		// gravar pedido.
		
		gravarPedido();
		
	}
	
	private void gravarPedido() {
		// Starts a new task on each call and returns at once.
		new GravarPerdido().execute();
	
	}
	
	/**
	 * Broadcasts an ERROR result with the exception attached.
	 */
	private void sendNotifyError(Exception error){
		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_FINALIZADO);
		intent.putExtra(RESULT_CHOICE, ERROR);
		intent.putExtra(RESULT_ERROR, error);
		Global.NotificadorAcoes.sendBroadcast(ACTION_PEDIDO_FINALIZADO, intent);
	}
	
	/**
	 * Broadcasts a SUCCESS result with no error extra.
	 */
	private void sendNotifySuccess(){
		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_FINALIZADO);
		intent.putExtra(RESULT_CHOICE, SUCCESS);
		Global.NotificadorAcoes.sendBroadcast(ACTION_PEDIDO_FINALIZADO, intent);	
	}

	/**
	 * Broadcasts the progress text under its own action, separate from the finish action.
	 */
	private void sendNotifyProgress(String message){
		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_PROGRESS);
		intent.putExtra(RESULT_PROGRESS, message);
		Global.NotificadorAcoes.sendBroadcast(ACTION_PEDIDO_PROGRESS, intent);	
	}
		
	/**
	 * Saves the order in the background, first broadcasting one progress message. It then checks
	 * again that the order is open and has a ticket, and sends exactly one finish broadcast.
	 */
	private class GravarPerdido extends AsyncTask<Void, Void, Void> {
		
		private Exception error;

		
		@Override
		protected void onProgressUpdate(Void... values) {
			// AsyncTask runs this on the UI thread, so the progress broadcast comes from there.
			sendNotifyProgress("Enviando pedido...");
		}


		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Progress is published before the checks, so "Enviando pedido..." goes out even
				// when the save then fails.
				publishProgress();
				// Validando se possui pedido.
				if(!VendaFacade.getPedido().isAberto())
					throw new Exception("Não existe pedido aberto!");
				
				if (!VendaFacade.getPedido().hasComanda()) throw new Exception("Nenhuma comanda informada!");
				
				// Any exception from the save is stored and reported as an error broadcast in
				// onPostExecute.
				VendaFacade.GravaPedido();
					
			} catch (Exception err) {
				this.error = err;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Informando erro.
			if(error != null){
				// Only one of the two broadcasts is ever sent per run.
				sendNotifyError(this.error);
			}else{
				sendNotifySuccess();
			}
			
			
		}
		
	}
}
