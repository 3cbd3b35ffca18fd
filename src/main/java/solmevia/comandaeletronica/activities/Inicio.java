/*
 * Start-up screen that shows the app version, then runs a background task that sets up global
 * state in a fixed order: contexts and Wi-Fi lock, local configuration and device serial, database
 * connection, dynamic configuration, parameters and privileges, the full data cache, and tablet
 * info. Each step's label reaches the status text through AppStartHandler, which posts it to the
 * UI thread. When loading succeeds, the profile rule in validarParametros is checked and the login
 * screen opens. Any failure ends in a dialog that offers either the configuration screen or
 * quitting the app.
 */
package solmevia.comandaeletronica.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.ConfigDB;
import solmevia.comandaeletronica.data.CoreDB;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.listeners.ProgressListener;

public class Inicio extends BaseActivity {
    /**
     * Holds this activity; the background task copies it into Global.PrincipalContext, and onError
     * uses it as the owner of the error dialog.
     */
    protected Context context;
    private TextView textStatus;
    private View btnInfo;
    private TextView textVersion;
    private volatile AppStartHandler handler;
    /**
     * Set by a back press or by declining the configuration screen in the error dialog; onDestroy
     * reads it to choose between a plain finish and killing the process.
     */
    private boolean isExitButtonPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inicio);
        context = this;
        textStatus = (TextView) findViewById(R.id.inicioTextStatus);
        textVersion = (TextView) findViewById(R.id.inicio_version);
        btnInfo = findViewById(R.id.inicioInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.MostraInfoApp(Inicio.this);
            }
        });
        textVersion.setText(String.format("Vr. %s", Global.Configuracoes.getCore().getVersionName(this)));
        // Set before the first Logger.Write, so the start-up banner below is written with this
        // flag already on.
        Global.GravarLog = true;
        Logger.Write("***** Iniciando aplicativo *****");
        Logger.Write(String.format("      [      Vr. %s      ]", Global.Configuracoes.getCore().getVersionName(this)));
        // The listener exists before the task starts, because the task's progress callbacks reach
        // textStatus only through it.
        handler = new AppStartHandler();
        new LoadKernel(handler).execute();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed(), because that call finishes the activity and leads to
        // onDestroy, which checks this flag.
        isExitButtonPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isExitButtonPressed) {
            // Ends the whole process, so static Global state from this run does not survive into a
            // later launch.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void validarParametros() throws Exception {
        // A device with the Portaria profile must use SomenteControleComanda, and any other type
        // throws; devices with other profiles always pass this check.
        if(Global.Perfil.equals(Global.AndroidPerfil.Portaria) && Global.TipoComanda != TipoControleComanda.SomenteControleComanda)
            throw new Exception("Dispositivo configurado para controle de portaria deve utilizar [Somente Controle de Comanda]!");
    }

    private void goToLoginPage() {
        Intent myIntent = new Intent(this, LoginActivity.class);
        this.startActivity(myIntent);
        // Finishing removes the start screen, so going back from the next screen does not return
        // here.
        finish();
    }

    private void goToConfigPage() {
        Intent myIntent = new Intent(this, ConfigActivity.class);
        this.startActivity(myIntent);
        finish();
    }

    /**
     * Only onProgressUpdate does work; it ignores the numeric progress p and posts the label
     * through runOnUiThread, so it can be called from the background thread.
     */
    private class AppStartHandler implements ProgressListener {

        @Override
        public void onPreExecute(String methodName) {

        }

        @Override
        public void onProgressUpdate(final String methodName, long p) {
            Inicio.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textStatus.setText(methodName);
                }
            });
        }

        @Override
        public void onFinished(String methodName) {

        }
    }

    /**
     * Runs the start-up steps off the UI thread. Any exception is stored in error instead of being
     * thrown, and onPostExecute, on the UI thread, decides what to show.
     */
    private class LoadKernel extends AsyncTask<Void, String, Void> {

        private Exception error = null;
        private ProgressListener handler;

        public LoadKernel(ProgressListener handler) {
            this.handler = handler;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first published string is forwarded, and the progress value is always
            // passed as 0.
            handler.onProgressUpdate(values[0], 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                publishProgress("Iniciando...");
                Global.AppContext = Inicio.this.getApplicationContext();
                Global.PrincipalContext = Inicio.this.context;
                Global.WifiLock();
                // Masking with SCREENLAYOUT_SIZE_MASK keeps only the screen-size bits of
                // screenLayout and drops the other layout flags.
                Global.LayoutScreen = Inicio.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                publishProgress("Carregando configurações locais...");
                Global.getConfig();
                Global.InicializaSerialDispositivo();

                publishProgress("Conectando ao banco de dados...");

                try {
                    // The connect error is rethrown with only its message behind a prefix, so the
                    // dialog names the failing step; the original exception type and stack trace
                    // are lost.
                    Global.getDB().Conecta(true);
                } catch(Exception ex) {
                    throw new Exception("Erro conectando ao banco de dados: " + ex.getMessage());
                }

                publishProgress("Carregando configurações dinâmicas...");

                try {
                    // Only Excecao gets the "Erro lendo configurações" prefix; other exceptions
                    // reach the outer catch with their own message.
                    Global.Inicializa();
                } catch(Excecao ex) {
                    throw new Exception("Erro lendo configurações: " + ex.getMessage());
                }

                publishProgress("Carregando parâmetros...");
                ConfigDB configDB = new ConfigDB();
                configDB.loadParametros();
                configDB.loadOperacoesPrivilegios();

                // Each cache step name is sent back through publishProgress, so the status line
                // follows the cache load step by step.
                Global.DBLoadedData.fullCacheLoad(new ProgressListener() {
                    @Override
                    public void onPreExecute(String methodName) {

                    }

                    @Override
                    public void onProgressUpdate(String methodName, long p) {
                        LoadKernel.this.publishProgress(methodName);
                    }

                    @Override
                    public void onFinished(String methodName) {

                    }
                });

                publishProgress("Sincronizando informações...");
                CoreDB cDB = new CoreDB();
                cDB.SetInfoTablet();

                Logger.Write("Carregou configurações. Inicializando...");
                Logger.Write("\tEmpresa..............: " + Global.Empresa);
                Logger.Write("\tID PDA...............: " + Global.IdPDA);
                Logger.Write("\tTipo Controle Comanda: " + Global.TipoComanda);
                Logger.Write("\tPede Mesa............: " + Global.PedeMesa);
                Logger.Write("\tPedir Pessoas........: " + Global.PedirPessoas.getValue());
            }catch(Exception ex){
                // One catch covers every step: a failure skips all the later steps and is reported
                // once by onPostExecute.
                this.error = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Dialogs.FechaAguarde();
            if(this.error != null) {
                onError(this.error);
            } else {
                try {
                    // Validation runs only when loading raised nothing, and a rule failure goes
                    // through the same onError path as a loading failure.
                    validarParametros();
                    goToLoginPage();
                } catch(Exception ex) {
                    onError(ex);
                }
            }
        }

        private void onError(final Exception ex) {
            final String errorMessage = ex.getMessage();
            Logger.Error(errorMessage);
            // The question is appended to the error text. The positive button opens
            // ConfigActivity; any other button sets the exit flag, finishes the activity and calls
            // System.exit(0).
            Dialogs.MostraPergunta(context, errorMessage
                    + "\nAbrir a tela de configuração?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int clickId) {
                            if (clickId == DialogInterface.BUTTON_POSITIVE) {
                                Global.VibraTecla();
                                goToConfigPage();
                            } else {
                                isExitButtonPressed = true;
                                finish();
                                System.exit(0);
                            }
                        }
                    });
        }
    }
}
