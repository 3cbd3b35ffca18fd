/*
 * Opens the client screens (client list, client search, client note) and a client-name dialog, and
 * hands each result back through a listener callback. A screen's result comes back as a broadcast
 * on Global.NotificadorAcoes. A receiver is registered for the screen's result action before the
 * screen starts, and it reads the result code from the intent and the chosen client from a static
 * getter on the screen class. For search, this facade is itself the receiver and keeps the
 * caller's listener in a field, so pesquisarCliente must run before onReceive can report anything.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.EditText;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ClienteAdapter;
import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.ObservacaoCliente;
import solmevia.comandaeletronica.activities.PesquisaCliente;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteDB;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.listeners.EnumOkCancelado;
import solmevia.comandaeletronica.listeners.GenericListener;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.EnumNaoSim;

import java.util.ArrayList;

public class ClienteFacade implements NotifyReceiver {
	public static String Nome;
	public static int IdCliente;
	public static String Fone;
	public static String RgIE;
	public static String Doc;
	public PesquisaCliente activityPesquisaCliente;
	public Context context;
	public static Cliente ClienteSelecionado = null;
	public ClienteFacade(){
	}
	
	/**
	 * The list reaches MenuClientes in two ways: as the "Lista" extra and as an adapter set
	 * through a static setter before the screen starts. c must be an Activity, or the casts throw
	 * ClassCastException.
	 */
	public void ShowListaClientes(Context c, ArrayList<Cliente> listaClientes, final CustomHandlerListener listener){
		Intent myIntent = new Intent(c, MenuClientes.class);
		myIntent.putExtra("Lista", listaClientes);
		MenuClientes.setClienteAdapter(new ClienteAdapter((Activity) c, listaClientes));
		// Success is true only when the RESULT extra equals RESULT_OK, and a missing extra counts
		// as RESULT_CANCELAR. The client comes from MenuClientes' static getter, not from the
		// intent.
		Global.NotificadorAcoes.registerReceiver(new NotifyReceiver() {
			@Override
			public void onReceive(Intent intent) {
				CustomMessageHandler message = new CustomMessageHandler();
				message.Success = intent.getIntExtra(MenuClientes.RESULT, MenuClientes.RESULT_CANCELAR) == MenuClientes.RESULT_OK;
				message.Data = MenuClientes.getClienteSelecionado();
				listener.onReceiveMessage(message);
			}
		}, MenuClientes.ACTION_RESULT_NOTIFIER);
		((Activity) c).startActivityForResult(myIntent,R.layout.menucliente);
	}
	
	public Handler handler = null;
	
	/**
	 * Holds the listener between pesquisarCliente and onReceive. It is null until the first
	 * search, and each new search replaces it.
	 */
	private GenericListener<EnumOkCancelado, Cliente> listenerPesquisaCliente = null;
	
	/**
	 * Abre a tela de pesquisa de cliente e notifica o listener com o resultado.
	 * @param activity Activity a partir da qual a pesquisa é aberta.
	 * @param listener Evento de retorno com o cliente localizado.
	 * */
	public void pesquisarCliente(Activity activity ,GenericListener<EnumOkCancelado, Cliente> listener) {
		Logger.Write("[ PESQUISAR CLIENTE ]");
		
		// Registrando notificador.
		Global.NotificadorAcoes.registerReceiver(this, PesquisaCliente.ACTION_RESULT_NOTIFIER);
		
		// Alterando listener.
		this.listenerPesquisaCliente = listener;
		
		// Forçando a abertura da tela de pesquisa do cliente.
		Intent intent = new Intent(activity, PesquisaCliente.class);
		// Started without a request code, so the result arrives only through the broadcast handled
		// in onReceive.
		activity.startActivity(intent); 
	}
	
	/**
	 * On Ok, any exception thrown by listener.onResult is passed to listener.onError. On Cancel,
	 * the listener gets Cancelado with a null value and no such guard.
	 */
	public void informarNomeCliente(final Activity activity, String textoSugestao, final GenericListener<EnumOkCancelado, String> listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		Logger.Write("[INPUT BOX - NOME DO CLIENTE]");
		alert.setTitle("Comanda");
		alert.setMessage("Informe o Nome do Cliente");
		// Set an EditText view to get user input 
		final EditText input = new EditText(activity);
		// Blank or null suggestions leave the field empty. For example, "  abc " becomes "abc"
		// with the cursor at position 3, the end of the text.
		if(textoSugestao!=null && textoSugestao.trim().length()>0){
			input.setText(textoSugestao.trim());
			input.setSelection(textoSugestao.trim().length());
		}
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The typed text is passed as is, not trimmed, and may be empty.
					String value = input.getText().toString();
					try {
						listener.onResult(EnumOkCancelado.Ok, value);
					} catch (Exception e) {
						listener.onError(e);
					}
				}
		});
		alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					listener.onResult(EnumOkCancelado.Cancelado, null);
				}
		});
		alert.show();
	}
	
	@Override
	public void onReceive(Intent intent) {
		// Acts only on the search action and only after pesquisarCliente has stored a listener;
		// any other broadcast is ignored.
		if(intent.getAction() == PesquisaCliente.ACTION_RESULT_NOTIFIER
				&& this.listenerPesquisaCliente != null){
			// 0 = ok, 1 = cancelado
			int result = intent.getIntExtra(PesquisaCliente.RESULT,PesquisaCliente.RESULT_CANCELAR);
			// Any code other than RESULT_OK, including an unknown value, is reported as Cancelado.
			EnumOkCancelado r = EnumOkCancelado.Cancelado;
			if(result == PesquisaCliente.RESULT_OK){
				r = EnumOkCancelado.Ok;
				
			} else if (result == PesquisaCliente.RESULT_CANCELAR){
				r = EnumOkCancelado.Cancelado;
			}
			// The located client comes from PesquisaCliente's static getter and is passed even
			// when the result is Cancelado.
			this.listenerPesquisaCliente.onResult(r, PesquisaCliente.getClienteLocalizado());
		}		
	}
	
	/**
	 * Writes the ticket number as the client's card number only when all four conditions hold.
	 * Otherwise it does nothing. The short-circuit order keeps getCliente from being called on a
	 * ticket without a client.
	 */
	public static void setNumeroCartao(Comanda comanda){
		
		if(comanda != null 
				&& Global.Configuracoes.getCadastroCliente().getNumeroComandaPorCliente() == EnumNaoSim.Sim
				&& comanda.hasCliente()
				&& comanda.getCliente().getId() > 0){
			ClienteDB cDB = new ClienteDB();
			cDB.gravaNumeroCartao(comanda.getCliente().getId(), comanda.getNumero());
		}
	}
	
	public void exibirObservacao(Activity activity, Comanda c, NotifyReceiver receiver){
		
		// With a null receiver the note screen still opens, but no result receiver is registered
		// here.
		if(receiver != null){
			Global.NotificadorAcoes.registerReceiver(receiver, ObservacaoCliente.ACTION_RESULT_NOTIFIER);	
		}
		Intent intent = new Intent(activity, ObservacaoCliente.class);
		// c must have a client, because its note is read directly to fill the extra.
		intent.putExtra(ObservacaoCliente.TEXTO_OBSERVACAO, c.getCliente().getObservacao());
		activity.startActivity(intent);
	}
}
