/*
 * The login button chains two asynchronous tasks. LicenseTask runs first, and only its success
 * starts LoginTask; only LoginTask's success opens the main screen for the device's profile. An
 * error in either step is shown by EtapaLogin and ends the chain. The ambiente button registers
 * this activity as a receiver of MenuAmbiente's result broadcast just before opening it, and
 * onReceive unregisters it again. mostraAmbiente reads the current ambiente from
 * Global.Configuracoes, both at start and after a change.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.portaria.Lobby;
import solmevia.comandaeletronica.asynctasks.LicenseTask;
import solmevia.comandaeletronica.asynctasks.LoginTask;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.listeners.HandlerListener;
import solmevia.comandaeletronica.listeners.HandlerProgress;
import solmevia.comandaeletronica.services.ConfigLicenseMonitor;
import solmevia.comandaeletronica.services.LicenseMonitorService;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

/**
 * Operator login. The licence is checked first (LicenseTask), then the operator (LoginTask); on
 * success the main screen of the device's profile opens. The ambiente can be changed here.
 */
public class LoginActivity extends BaseActivity implements NotifyReceiver {

    private EditText txtLogin;
    private EditText txtSenha;
    private TextView txtStatus;
    private Button btnAmbiente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        txtLogin = (EditText) findViewById(R.id.loginLoginText);
        txtSenha = (EditText) findViewById(R.id.loginPasswordText);
        txtStatus = (TextView) findViewById(R.id.loginStatusText);
        btnAmbiente = (Button) findViewById(R.id.loginButtonAmbiente);

        // The last user's login is prefilled, so only the password has to be typed.
        if (Global.getConfig().UltimoUsuario != null)
            txtLogin.setText(Global.getConfig().UltimoUsuario);
        ((TextView) findViewById(R.id.login_version)).setText(String.format("Vr. %s", Global.Configuracoes.getCore().getVersionName(this)));
        mostraAmbiente();

        findViewById(R.id.loginButtonLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.VibraTecla();
                // The inner step is created only in the outer onSuccess, so the operator is
                // checked only after the licence check succeeds. Login and password are read at
                // that moment, not at click time.
                new LicenseTask(new EtapaLogin() {
                    @Override
                    public void onSuccess() {
                        new LoginTask(new EtapaLogin() {
                            @Override
                            public void onSuccess() {
                                abreTelaPrincipal();
                            }
                        }, txtLogin.getText().toString(), txtSenha.getText().toString()).execute();
                    }
                }, LoginActivity.this).execute();
            }
        });

        btnAmbiente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The activity is registered just before MenuAmbiente opens, so its result
                // broadcast reaches onReceive, which unregisters right away; each registration
                // therefore lasts for one result.
                Global.NotificadorAcoes.registerReceiver(LoginActivity.this, MenuAmbiente.ACTION_RESULT_NOTIFIER);
                startActivity(new Intent(LoginActivity.this, MenuAmbiente.class));
            }
        });

        findViewById(R.id.loginConfig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ConfigActivity.class));
            }
        });

        findViewById(R.id.loginInfo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialogs.MostraInfoApp(LoginActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This covers the case where the screen closes while MenuAmbiente never answered, leaving
        // the registration in place.
        Global.NotificadorAcoes.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * MenuAmbiente's result: a new ambiente reloads the default table and the caches.
     */
    @Override
    public void onReceive(Intent intent) {
        // The receiver is unregistered before the result is read, so a cancel also ends the
        // registration. A missing result extra counts as cancel.
        Global.NotificadorAcoes.unregisterReceiver(this);
        if (intent.getIntExtra(MenuAmbiente.RESULT, MenuAmbiente.RESULT_CANCELAR) != MenuAmbiente.RESULT_OK)
            return;
        try {
            Global.reloadAmbiente(this, Global.Configuracoes.getControleAmbiente().getAmbienteAtual());
        } catch (Exception e) {
            Dialogs.MostraMensagemErro(this, e);
        }
        // The ambiente is redrawn even when the reload failed, so the button shows whichever
        // ambiente is now current.
        mostraAmbiente();
    }

    private void mostraAmbiente() {
        Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
        // The button is hidden when the configuration does not allow picking an ambiente. With no
        // current ambiente it shows the bare label.
        btnAmbiente.setVisibility(Global.Configuracoes.getControleAmbiente().isPermiteSelecionarAmbiente() ? View.VISIBLE : View.GONE);
        btnAmbiente.setText(ambiente == null ? "Ambiente" : String.format("Ambiente: %s", ambiente.getDescricao()));
    }

    /**
     * The main screen of the device's profile.
     */
    private void abreTelaPrincipal() {
        Logger.Write(String.format("Login do operador %d (%s)", Global.OperadorAtual, Global.Perfil));
        // The password is cleared so it is no longer filled in when the operator comes back to
        // this screen.
        txtSenha.setText("");
        Class<?> tela = null;
        if (Global.Perfil == Global.AndroidPerfil.ComandaEletronica)
            tela = Principal.class;
        else if (Global.Perfil == Global.AndroidPerfil.Portaria)
            tela = Lobby.class;
        else if (Global.Perfil == Global.AndroidPerfil.CheckIn) {
            // Only the CheckIn profile starts LicenseMonitorService before its screen. It passes
            // the licence server from the config, the device's CNPJ and IdPDA, and the fixed
            // numbers written here.
            LicenseMonitorService.actionStart(getApplicationContext(), new ConfigLicenseMonitor(Global.getConfig().ServidorLicencas, 20333, 10 * 1000, Global.CNPJ, Global.IdPDA));
            tela = CheckIn.class;
        }
        // A profile other than these three leaves tela null, so the login completes without
        // opening any screen.
        if (tela != null)
            startActivity(new Intent(this, tela));
    }

    /**
     * One step of the login: progress goes to the status line, an error is shown and stops there.
     */
    private abstract class EtapaLogin implements HandlerListener {
        @Override
        public void onProgress(String message) {
            txtStatus.setText(message);
        }

        /**
         * Structured progress is ignored; only text progress reaches the status line.
         */
        @Override
        public void onProgress(HandlerProgress handlerProgress) {
        }

        /**
         * The tasks' typed results are discarded, because every step only needs the no-argument
         * onSuccess that each anonymous subclass supplies.
         */
        @Override
        public <T> void onSuccess(T coisas) {
            onSuccess();
        }

        @Override
        public void onError(Exception e) {
            // The message appears both on the status line and in a dialog. Since only onSuccess
            // starts the next step, an error ends the chain here.
            Global.VibraError();
            txtStatus.setText(e.getMessage());
            Dialogs.MostraMensagemErro(LoginActivity.this, e);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute() {
        }
    }
}
