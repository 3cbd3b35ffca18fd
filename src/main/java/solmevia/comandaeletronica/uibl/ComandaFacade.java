/*
 * Groups the operations on order tickets (comandas): opening the ticket list, asking for the
 * number of people, passing ticket entry to an InputComandaBehaviour, and thin wrappers over
 * ComandaDB for lookup, pre-bill, credit limit, operation code, client name and table grouping.
 * Each database call creates its own ComandaDB. Pre-bill emission runs in EmitirPreContaTask,
 * which does the database work off the UI thread and then shows either an error dialog or a toast.
 * Several methods read the current order from VendaFacade.getPedido(), so that order must exist
 * when they run.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaComandasActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.InputBoxValidator;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.ClienteCredito;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.listeners.EnumOkCancelado;
import solmevia.comandaeletronica.listeners.GenericListener;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumOrigemComanda;
import solmevia.comandaeletronica.models.EnumSituacaoPrePago;
import solmevia.comandaeletronica.models.Mesa;
import solmevia.comandaeletronica.models.Pedido;

import java.util.ArrayList;

public class ComandaFacade {
	public static long NoMesa ;
	public static long IdMesa ;
	public static boolean VarAux ;
	private static EnumOrigemComanda origemInformacaoComanda = EnumOrigemComanda.Manual;
	public ListaComandasActivity activityListaComanda;
	
	public static Comanda ComandaSelecionada = null;
	/**
	 * The context is kept for the pre-bill task's ComandaFacade; the no-argument constructor
	 * leaves it null.
	 */
	public ComandaFacade(Context activity){
		this.activity = activity;
	}
	public ComandaFacade(){
		
	}
	
	public static boolean RecemCriada = false;
	private Context activity;
	/**
	 * Listeners are called in the order they were added, and a duplicate add means the same
	 * listener is called twice.
	 */
	private ArrayList<CustomHandlerListener> listeners = new ArrayList<CustomHandlerListener>();
	public Handler handler = null;
	
	public void AddHandllerListener(CustomHandlerListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Runs on the caller's thread, and a listener that throws stops delivery to the ones after it.
	 */
	private void NotifyHandlerListeners(CustomMessageHandler message) {
		for (CustomHandlerListener listener : listeners) {
			listener.onReceiveMessage(message);
		}
	}
	
	/**
	 * c must be an Activity, and the layout id serves as the request code.
	 */
	public void ShowListaComandas(Context c){
		Intent myIntent = new Intent(c, ListaComandasActivity.class);
		((Activity) c).startActivityForResult(myIntent,R.layout.listacomandas);
	}
	
	/**
	 * Método responsável por requisitar o número de pessoas.
	 * @param activity Activity a qual o método está sendo invocado.
	 * @param genericListener Evento de retorno com o número de pessoas.
	 */
	public static void informarNumeroPessoas(final Activity activity, final GenericListener<EnumOkCancelado, Integer> genericListener){
		// If Ok is pressed with a positive number, the listener gets Ok and that number. If Ok is
		// pressed with zero or less, an error message is shown and the listener is not called. Any
		// other button gives Cancelado with the value 1. For example, "4" gives Ok and 4, and "0"
		// gives only the message.
		Dialogs.InputBox(activity, "Número de Pessoas", new OnClickListenerPlus() {
			@Override
			public void onClick(DialogInterface dialog, int which, String inputText) {
				// The text is converted before the button is checked, so the same number is used
				// in both branches.
				int numeroPessoas = Global.getInt(inputText);
				if (which == DialogInterface.BUTTON_POSITIVE){
					if (numeroPessoas<=0){
						Dialogs.MostraMensagem(activity, "Número de pessoas inválido!");
					} else {
						genericListener.onResult(EnumOkCancelado.Ok, numeroPessoas);
					}
				} else {
					genericListener.onResult(EnumOkCancelado.Cancelado, 1);
				}
			}
		}, new InputBoxValidator() {
			@Override
			public boolean Validate(DialogInterface dialog, int which, String inputText) {
				// The validator accepts only counts greater than zero, the same rule as the Ok
				// branch.
				int numeroPessoas = Global.getInt(inputText);
				return numeroPessoas>0;
			}
		});
	}

	/**
	 * Método responsável por realizar a informação da comanda a partir do número
	 * de uma comanda. 
	 * @param NoComanda Numero da comanda informado pelo usuário.
	 * @param behaviour Behaviour cujo possui métodos para instruir o ambiente.
	 * @throws Exception 
	 */
	public void informarComanda(long NoComanda, InputComandaBehaviour behaviour) throws Exception {
		// Validando requisição do número da comanda.
		behaviour.validacaoInicial(NoComanda);
		// Informando número da comanda
		behaviour.solicitaoNumeroComanda(NoComanda);
		
	}
	
	/**
	 * Método responsável por realizar a informação da comanda a partir de uma
	 * comanda.
	 * @param comanda Comanda informada pelo usuário
	 * @param behaviour Behaviour cujo possui métodos para instruir o ambiente.
	 * @throws Exception 
	 */
	public void informarComanda(solmevia.comandaeletronica.models.Comanda comanda, InputComandaBehaviour behaviour) throws Exception {
		
		// Validando requisição do número da comanda.
		behaviour.validacaoInicial(comanda.getNumero());
		// Informando número da comanda
		behaviour.solicitaoNumeroComanda(comanda);
		
	}
	
	/**
	 * Método responsavel por consultar a comanda aberta para a mesa.
	 */
	public static solmevia.comandaeletronica.models.Comanda getComandaSeExiste(long idMesa, long NoComanda){
		// Returns whatever capturaComandaAberta finds for the table id and ticket number, and does
		// no checks of its own.
		ComandaDB cdb = new ComandaDB();
		return cdb.capturaComandaAberta(idMesa, NoComanda);
	}
	
	/**
	 * Marks the ticket as pre-billed by its id and returns the database's success flag; the
	 * pre-bill task turns false into an error.
	 */
	private boolean emitirPreConta(solmevia.comandaeletronica.models.Comanda comanda){
		ComandaDB cdb = new ComandaDB();
		return cdb.SetPreConta(comanda.getId());
	}
	
	/**
	 * Returns at once. The outcome shows later as an error dialog or a toast, not as a return
	 * value.
	 */
	public void emitirPreConta(Activity activity){
		new EmitirPreContaTask(activity).execute();
	}

	/**
	 * Any situation other than ExcedeLimite returns quietly.
	 */
	public void validarLimitePrePago(Pedido pedido) throws Exception{
		ComandaDB cDb = new ComandaDB();
		ClienteCredito cc = cDb.validarLimiteComanda( pedido);
		if(cc.Situacao == EnumSituacaoPrePago.ExcedeLimite){
			// The amount uses two decimals in the device's default locale; for example, an excess
			// of 12.5 shows as 12,50 under a Brazilian locale.
			String s = String.format("Pedido não permitido, situação L01: Excede limite em R$ %.2f",cc.getValorExcedente());
			throw new Exception(s);
		}
	}
	
	/**
	 * Returns 0 for a null ticket or an id of 0 or less, without a database call. Otherwise it
	 * returns the code stored for that ticket.
	 */
	public final int consultaOperacao(solmevia.comandaeletronica.models.Comanda comanda)
	{
		int operacao = 0;
		
		if(comanda != null && comanda.getId() > 0)
		{
			ComandaDB cdb = new ComandaDB();
			operacao = cdb.GetOperacao(comanda.getId());

		}
		
		return operacao;
	}
	
	public final void gravaNomeCliente(solmevia.comandaeletronica.models.Comanda comanda)
	{
		// Only a ticket already saved gets its name written.
		if(comanda != null && comanda.isGravado()){
			ComandaDB cDB = new ComandaDB();
			// The name comes from the current order in VendaFacade, not from the ticket passed in.
			// An order without a client writes an empty string.
			ComandaCliente cliente = VendaFacade.getPedido().getCliente();
			String nomeCliente =  cliente == null ? "" : cliente.getNome();
			cDB.SetNomeCliente(comanda.getId(),nomeCliente);
		}
		
	}
	
	/**
	 * With grouping off nothing is released and true is returned, so callers see success.
	 */
	public final boolean liberaPedidosMesa(Mesa mesa)
	{
		if(Global.AgrupaPedidoMesa){
			ComandaDB cdb = new ComandaDB();
			return cdb.liberaComandasDaMesa( mesa);
		}
		return true;
	}
	
	/**
	 * With grouping off this does nothing.
	 */
	public final void bloqueiaPedidosMesa(long IdComanda, String DescrMesa)
	{
		if(Global.AgrupaPedidoMesa){
			ComandaDB cdb = new ComandaDB();
			cdb.AgrupaNaMesa(IdComanda, DescrMesa);
		}
	}
	

	/**
	 * Moves the pre-bill database call off the UI thread. The error and flag fields are written in
	 * doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread afterwards.
	 */
	private class EmitirPreContaTask extends AsyncTask<Void, Void, Void> {
		private Activity activity;
		private Exception error = null;
		private boolean preContaEmitida = false;
		
		public EmitirPreContaTask(Activity activity){
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Logger.Write(">> [Click Pré-conta] <<");
				Global.VibraTecla();
				// With no ticket, or an unsaved one, nothing is emitted. Error stays null and
				// preContaEmitida stays false, so onPostExecute shows nothing.
				if (VendaFacade.getPedido().hasComanda() && VendaFacade.getPedido().getComanda().isGravado()){
					
					ComandaFacade cf = new ComandaFacade(activity);
					preContaEmitida = cf.emitirPreConta(VendaFacade.getPedido().getComanda()); 
					// A false result from the database is turned into an exception so that the
					// operator sees an error dialog.
					if (!preContaEmitida){
						 throw new Exception("Devido a um problema desconhecido a pré-conta não pode ser impressa!");
					}
				}
			} catch (Exception err){
				// The exception is kept rather than thrown, because the background thread cannot
				// show a dialog.
				setError(err);
			}
			return null;
		}

		public void setError(Exception error) {
			this.error = error;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An error takes priority; if there is no error and nothing was emitted, nothing is
			// shown.
			if (this.error!=null){
				Dialogs.MostraMensagemErro(activity, this.error);
			} else if (preContaEmitida){
				Toast.makeText(activity, "Pré-Conta solicitada, verifique na impressora.", Toast.LENGTH_LONG).show();
			}
		}
		
	}

}
