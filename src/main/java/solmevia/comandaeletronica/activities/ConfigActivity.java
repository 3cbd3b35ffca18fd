/*
 * Edits connection, device and server settings. onCreate takes the shared ConfigData from Global,
 * builds a ViewHolder that binds fields and buttons, and copies the config values into the fields.
 * Save and Update both ask for a key in an input box, convert it with Global.getInt and check it
 * with Criptografia.checkSenhaDiaria. A passing key either writes the fields into
 * Global.getConfig() and calls Global.ConfigSave, or opens UpdateApp; a failing key only shows an
 * error. Cancel closes the screen without writing anything.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.ConfigData;
import solmevia.comandaeletronica.common.Criptografia;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;

public class ConfigActivity extends BaseActivity {

    /**
     * Static, and reassigned on every onCreate.
     */
    private static ConfigData config;

    private static ViewHolder viewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);

        config = Global.getConfig();

        // Must come after setContentView, because the ViewHolder constructor looks up its views
        // with findViewById.
        viewHolder = new ViewHolder();

        LoadConfig();
    }

    /**
     * IdPDA goes through Global.getString because it is stored as a number, which SaveConfig
     * converts back with Global.getInt.
     */
    private void LoadConfig() {

        viewHolder.txtDBServidor.setText(config.StringConexaoSqlServerServer);
        viewHolder.txtDBInstancia.setText(config.InstanceName);
        viewHolder.txtDBPorta.setText(config.PortNumber);
        viewHolder.txtDBName.setText(config.StringConexaoSqlServerDatabase);
        viewHolder.txtDBUsuario.setText(config.StringConexaoSqlServerUsername);
        viewHolder.txtDBSenha.setText(config.StringConexaoSqlServerPassword);
        viewHolder.txtConfigIdPda.setText(Global.getString(config.IdPDA));
        viewHolder.txtServidorLicencas.setText(config.ServidorLicencas);
        viewHolder.txtServidorAPI.setText(config.ServidorAPI);
    }

    private void SaveConfig() {

        Dialogs.InputBox(this, "Informe a CHAVE:", new OnClickListenerPlus() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId, String inputText) {
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    // A null input ends the dialog with no message and no change.
                    if (inputText == null) return;

                    Criptografia crp = new Criptografia();

                    // The config fields are written only when the key passes; otherwise the screen
                    // stays open with the edits intact.
                    if (crp.checkSenhaDiaria(Global.getInt(inputText))) {
                        Global.getConfig().StringConexaoSqlServerServer = viewHolder.txtDBServidor.getText().toString();
                        Global.getConfig().InstanceName = viewHolder.txtDBInstancia.getText().toString();
                        Global.getConfig().PortNumber = viewHolder.txtDBPorta.getText().toString();
                        Global.getConfig().StringConexaoSqlServerDatabase = viewHolder.txtDBName.getText().toString();
                        Global.getConfig().StringConexaoSqlServerUsername = viewHolder.txtDBUsuario.getText().toString();
                        Global.getConfig().StringConexaoSqlServerPassword = viewHolder.txtDBSenha.getText().toString();
                        // The device id is converted back from text with Global.getInt before
                        // storing.
                        Global.getConfig().IdPDA = Global.getInt(viewHolder.txtConfigIdPda.getText().toString());
                        Global.getConfig().ServidorLicencas = viewHolder.txtServidorLicencas.getText().toString();
                        // Set to "1" on every successful save, whether or not the license server
                        // text changed.
                        Global.getConfig().ServidorLicencasConfigurado = "1";
                        Global.getConfig().ServidorAPI = viewHolder.txtServidorAPI.getText().toString();

                        // Persists only after every field has been assigned, and the screen closes
                        // afterwards.
                        Global.ConfigSave();

                        Global.VibraOK();

                        finish();

                    } else {
                        Global.VibraError();
                        Dialogs.MostraMensagem(ConfigActivity.this, "Chave INVÁLIDA");
                    }
                }
            }
        });
    }

    private void AbrirTelaAtualizacao() {

        Dialogs.InputBox(this, "Informe a CHAVE:", new OnClickListenerPlus() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId, String inputText) {
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    if (inputText == null) return;

                    Criptografia crp = new Criptografia();

                    // Uses the same key check as SaveConfig. On success it opens UpdateApp and
                    // closes this screen without saving the edited fields.
                    if (crp.checkSenhaDiaria(Global.getInt(inputText))) {
                        Intent myIntent = new Intent(ConfigActivity.this, UpdateApp.class);
                        startActivity(myIntent);
                        Global.VibraOK();
                        finish();
                    } else {
                        Global.VibraError();
                        Dialogs.MostraMensagem(ConfigActivity.this, "Chave INVÁLIDA");
                    }
                }
            }
        });
    }

    /**
     * An inner class, so its constructor can call the activity's findViewById and the listeners
     * can call SaveConfig, finish and AbrirTelaAtualizacao.
     */
    private class ViewHolder {
        EditText txtDBServidor;
        EditText txtDBInstancia;
        EditText txtDBPorta;
        EditText txtDBName;
        EditText txtDBUsuario;
        EditText txtDBSenha;

        EditText txtConfigIdPda;

        EditText txtServidorLicencas;
        EditText txtServidorAPI;

        Button btnConfigSalvar;
        Button btnConfigCancelar;
        Button btnConfigAtu;

        ViewHolder() {
            txtDBServidor = (EditText) findViewById(R.id.txtConfigDBServer);
            txtDBInstancia = (EditText) findViewById(R.id.txtConfigInstance);
            txtDBPorta = (EditText) findViewById(R.id.txtConfigPort);
            txtDBName = (EditText) findViewById(R.id.txtConfigDBName);
            txtDBUsuario = (EditText) findViewById(R.id.txtConfigDBUser);
            txtDBSenha = (EditText) findViewById(R.id.txtConfigDBPassword);
            txtConfigIdPda = (EditText) findViewById(R.id.txtConfigNoPda);
            txtServidorLicencas = (EditText) findViewById(R.id.txtServidorLicencas);
            txtServidorAPI = (EditText) findViewById(R.id.txtServidorAPI);

            btnConfigSalvar = (Button) findViewById(R.id.btnConfigSalvar);
            btnConfigCancelar = (Button) findViewById(R.id.btnConfigCancelar);
            btnConfigAtu = (Button) findViewById(R.id.btnConfigAtu);

            btnConfigSalvar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SaveConfig();
                }
            });

            btnConfigCancelar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes without saving, so any edits in the fields are lost.
                    finish();
                }
            });

            btnConfigAtu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AbrirTelaAtualizacao();
                }
            });
        }
    }
}
