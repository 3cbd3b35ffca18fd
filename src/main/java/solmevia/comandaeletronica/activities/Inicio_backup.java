/*
 * Alternative start-up screen that loads local configuration, connects to the database and reads
 * settings on a plain Thread while a waiting dialog is shown. The thread reports back to a
 * Handler: a Message carrying an Exception in obj means failure, a message with what 2 and a
 * String updates the waiting text, and any other message means success. On success the handler
 * records tablet info and opens the login screen. On failure it offers the configuration screen or
 * exits.
 */
package solmevia.comandaeletronica.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.CoreDB;

public class Inicio_backup extends BaseActivity {
	protected Context _context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inicio);
		_context = this;
		Global.GravarLog = true;
		Logger.Write("***** Iniciando aplicativo *****");
		Global.LayoutScreen = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Logger.Write("\tLayoutScreen: " + Global.LayoutScreen);
		Dialogs.MostraAguarde(Inicio_backup.this, "Conectando com o Banco de Dados...");
		// Final local copy of the handler field so the thread can use it; field initializers run
		// during construction, so it is already set when onCreate runs.
		final Handler h = handler;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.Write("Carregando configurações...");
					Global.getConfig();
					Global.InicializaSerialDispositivo();

					Logger.Write("Conectando a banco de dados...");
					Global.getDB().Conecta(true);
					Logger.Write("Conectado!");

					Logger.Write("Carregando configurações do banco de dados...");
					try {
						Global.Inicializa();
					} catch (Excecao ex) {
						throw new Exception("Não foi possível conectar com o servidor: " + ex.getMessage());
					}

					Logger.Write("Carregou configurações. Inicializando...");
					Logger.Write("\tEmpresa..............: " + Global.Empresa);
					Logger.Write("\tID PDA...............: " + Global.IdPDA);
					Logger.Write("\tTipo Controle Comanda: " + Global.TipoComanda);
					Logger.Write("\tPede Mesa............: " + Global.PedeMesa);
					Logger.Write("\tPedir Pessoas........: " + Global.PedirPessoas);

					// Success is signalled by an empty message, with what 0 and obj null, which
					// falls into the handler's final branch.
					h.sendEmptyMessage(0);
					Dialogs.FechaAguarde();
				} catch(Exception err) {
					Message msg = new Message();
					// The exception travels in obj; the handler tests instanceof Exception before
					// any other branch.
					msg.obj = err;
					h.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds the
	 * activity, and handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The branches are checked in order: an Exception is a failure, what 2 with a String
			// is a progress text, and everything else is treated as success.
			if (msg != null && (msg.obj instanceof Exception)) {
				Dialogs.FechaAguarde();
				String error = ((Exception) msg.obj).getMessage();
				Logger.Error(error);
				Toast.makeText(Inicio_backup.this, error, Toast.LENGTH_SHORT).show();
				Dialogs.MostraPergunta(Inicio_backup.this, error + "\nAbrir a tela de configuração?",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int clickId) {
								if (clickId == DialogInterface.BUTTON_POSITIVE) {
									Global.VibraTecla();
									Intent myIntent = new Intent(Inicio_backup.this, ConfigActivity.class);
									Inicio_backup.this.startActivityForResult(myIntent, 0);
									finish();
								} else {
									finish();
									System.exit(0);
								}
							}
						});
			} else if (msg != null && msg.what == 2 && msg.obj instanceof String) {
				// Mensagem de aguarde
				Logger.Write(msg.obj.toString());
				Dialogs.MostraAguarde(_context, msg.obj.toString());
			} else {
				// Tablet info is recorded here, on the handler's thread, only after the worker
				// thread has connected and loaded its settings.
				CoreDB cDB = new CoreDB();
				cDB.SetInfoTablet();
				Logger.Write("Apresentando login...");
				Intent myIntent = new Intent(Inicio_backup.this, LoginActivity.class);
				Inicio_backup.this.startActivityForResult(myIntent, 0);
				Dialogs.FechaAguarde();
				Logger.Write("Finalizando APP...");
				finish();
			}
		}
	};

	private class loadKernel extends AsyncTask<Void, String, Void> {

		private Exception error = null;

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Copies the contexts into Global and takes the Wi-Fi lock; any exception from these steps
		 * is caught and ignored.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				Global.AppContext = Inicio_backup.this.getApplicationContext();
				Global.PrincipalContext = Inicio_backup.this._context;
				Global.WifiLock();
			}catch (Exception ex){

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

		}
	}

}
