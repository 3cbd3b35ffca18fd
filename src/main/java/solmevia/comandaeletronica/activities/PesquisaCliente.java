/*
 * Lets the user search for a customer by name, phone, document or RG/IE, and reports the outcome
 * through Global.NotificadorAcoes under ACTION_RESULT_NOTIFIER with RESULT_OK or RESULT_CANCELAR.
 * A search runs ClienteDB.pesquisarSync on a background task. Matches go to MenuClientes through
 * its static adapter setter, and an empty result offers to open CadastrarCliente with the typed
 * fields as a suggested customer. Before starting either screen, this activity registers itself as
 * receiver for that screen's notifier, so onReceive can copy the chosen or registered customer
 * into the static clienteLocalizado and finish. Callers read that customer with
 * getClienteLocalizado after a RESULT_OK.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ClienteAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteDB;
import solmevia.comandaeletronica.models.ClientePesquisa;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

import java.util.ArrayList;

public class PesquisaCliente extends BaseActivity implements NotifyReceiver {

    /**
     * Result codes sent as the RESULT extra of the ACTION_RESULT_NOTIFIER broadcast by sendNotify;
     * RESULT_OK means clienteLocalizado holds the customer that was found.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELAR = 1;
    /**
     * Key under which Global.NotificadorAcoes delivers this screen's result; it is both the Intent
     * action and the dispatch key in sendNotify.
     */
    public static final String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.pesquisacliente_activity.notifier";
    public static final String RESULT = "com.solmevia.comandaeletronica.pesquisacliente_activity.result_choice";

    //region ATTRIBUTES
    private ViewCaptionBar captionBar;
    private FrameLayout btnPesquisar;
    private Button btnCancelar;
    private EditText txtPesqNome;
    private EditText txtPesqFone;
    private EditText txtPesqDoc;
    private EditText txtPesqRgIE;
    //endregion

    private static Cliente clienteLocalizado = null; // Cliente encontrado (se houver)
    /**
     * Static so a caller can read the customer after this activity has finished; onCreate resets
     * it to null, so the value belongs to the most recent search screen.
     */
    public static Cliente getClienteLocalizado() { return clienteLocalizado;}

    //region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesquisacliente);

        // CAPTION BAR
        captionBar = (ViewCaptionBar) findViewById(R.id.pesquisacliente_caption_bar);
        // Tapping the caption bar cancels, the same as the Cancel button, because onBackPressed is
        // overridden to do nothing.
        captionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sair(true); }
        });

        // Botoes do Menu
        btnPesquisar = (FrameLayout) findViewById(R.id.pesquisacliente_search);
        btnPesquisar.setOnClickListener(new PesquisarClick());

        btnCancelar = (Button)findViewById(R.id.pesquisacliente_cancel);
        btnCancelar.setOnClickListener(new CancelarClick());

        // Campos de Pesquisa
        txtPesqNome = (EditText)findViewById(R.id.pesquisacliente_nome);
        // All four fields get the same listener type, so the keyboard's Search action in any field
        // runs the search.
        txtPesqNome.setOnEditorActionListener(new editorAction());
        txtPesqFone = (EditText)findViewById(R.id.pesquisacliente_telefone);
        txtPesqFone.setOnEditorActionListener(new editorAction());
        txtPesqDoc = (EditText)findViewById(R.id.pesquisacliente_cnpf_cnpj);
        txtPesqDoc.setOnEditorActionListener(new editorAction());
        txtPesqRgIE = (EditText)findViewById(R.id.pesquisacliente_rg_ie);
        txtPesqRgIE.setOnEditorActionListener(new editorAction());

        // Clears a customer left by an earlier instance, since the static field outlives
        // activities.
        clienteLocalizado = null;
    }
    //endregion

    //region DECLARAÇÕES DE CLASSES INTERNAS
    private class PesquisarClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Global.VibraTecla();
            // Search errors, including the empty-criteria exception from pesquisaCliente, are
            // shown in an error dialog instead of propagating out of the click.
            try{ pesquisaCliente(); }
            catch(Exception e) { Dialogs.MostraMensagemErro(PesquisaCliente.this,e); }
        }
    }
    private class CancelarClick implements View.OnClickListener { @Override public void onClick(View v) { sair(true); } }
    private class editorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean retorno = false;
            // Only IME_ACTION_SEARCH is consumed; other actions return false and keep their
            // default handling, and a failed search also returns false.
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                try{
                    pesquisaCliente();
                    retorno = true;
                }catch(Exception e) { Dialogs.MostraMensagemErro(PesquisaCliente.this, e); }
            }
            return retorno;
        }
    }
    //endregion

    @Override protected void onDestroy() {
        // unregister receiver
        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
        super.onDestroy();
    }

    // DESABILITA A SAIDA DA ACTIVITY ATRAVÉS DO BOTÃO BACK
    @Override public void onBackPressed() { }

    /**
     * Called by NotificadorAcoes for the actions registered in cadastrarCliente and
     * selecionarCliente. A RESULT_OK from either screen copies that screen's static customer into
     * clienteLocalizado and finishes with RESULT_OK; any other result keeps this screen open for a
     * new search.
     */
    @Override
    public void onReceive(Intent intent) {

        String action = intent.getAction();
        int result;

        if(action == MenuClientes.ACTION_RESULT_NOTIFIER) {

            // Defaults to the sender's cancel code when the extra is absent, so a broadcast
            // without it never selects a customer.
            result = intent.getIntExtra(MenuClientes.RESULT, MenuClientes.RESULT_CANCELAR);
            if(result == MenuClientes.RESULT_OK) {
                clienteLocalizado = MenuClientes.getClienteSelecionado();
                sair(false);
            }
        }
        else if(action == CadastrarCliente.ACTION_RESULT_NOTIFIER) {

            result = intent.getIntExtra(CadastrarCliente.RESULT, CadastrarCliente.RESULT_CANCELAR);
            if(result == CadastrarCliente.RESULT_OK) {
                clienteLocalizado = CadastrarCliente.getClienteCadastrado();
                sair(false);
            }
        }
    }

    //region MÉTODOS PRIVADOS
    private void sair(boolean cancelar) {

        // The notification goes out before finish. On a cancel, clienteLocalizado stays null
        // because it is only set right before sair(false).
        if(cancelar) sendNotify(RESULT_CANCELAR);
        else sendNotify(RESULT_OK);

        finish();
    }

    /**
     * Opens CadastrarCliente pre-filled with whatever was typed in the four search fields, handed
     * over through the static setClienteSugerido instead of Intent extras.
     */
    private void cadastrarCliente() {

        Intent myIntent = new Intent(this, CadastrarCliente.class);
        Cliente c = new Cliente();
        c.setNome(txtPesqNome.getText().toString());
        c.Documento = txtPesqDoc.getText().toString();
        c.setRgIe(txtPesqRgIE.getText().toString());
        c.Fone = txtPesqFone.getText().toString();
        // The receiver is registered before the activity starts, so the registration result
        // arrives in onReceive, which closes this screen on RESULT_OK.
        CadastrarCliente.setClienteSugerido(c);

        // Registra o receiver para obter o resultado do cadastro de clientes
        Global.NotificadorAcoes.registerReceiver(this, CadastrarCliente.ACTION_RESULT_NOTIFIER);

        // Start activity
        startActivity(myIntent);
    }

    /**
     * Hands the result list to MenuClientes through its static setter and starts it; the choice
     * comes back through onReceive under MenuClientes.ACTION_RESULT_NOTIFIER.
     */
    private void selecionarCliente(ClienteAdapter clienteAdapter)
    {
        Intent intent = new Intent(this, MenuClientes.class);

        // Registra o receiver para obter o resultado da seleção de clientes
        Global.NotificadorAcoes.registerReceiver(this, MenuClientes.ACTION_RESULT_NOTIFIER);

        // Seta o apadter a ser utilizado na activity MenuClientes
        MenuClientes.setClienteAdapter(clienteAdapter);

        // Start activity
        startActivity(intent);
    }

    /**
     * Builds a ClientePesquisa from the four fields and runs it on a new PesquisaClienteTask. It
     * throws before the task starts when the joined values trim to empty: a name of "  " with the
     * other fields blank gives "" and fails, while a phone of "9" alone is enough.
     */
    private void pesquisaCliente() throws Exception {

        PesquisaClienteTask pct = new PesquisaClienteTask(this);
        ClientePesquisa cp = new ClientePesquisa();
        cp.setNome(txtPesqNome.getText().toString());
        cp.setCpfCnpj(txtPesqDoc.getText().toString());
        cp.setRgIe(txtPesqRgIE.getText().toString());
        cp.setTelefone(txtPesqFone.getText().toString());
        String dadosPesquisa = String.format("%s%s%s%s", cp.getNome(), cp.getCpfCnpj(), cp.getRgIe(), cp.getTelefone());
        if(dadosPesquisa.trim().equals(""))
            throw new Exception("Nenhum dado informado para pesquisa!");
        // An AsyncTask instance can run only once and execute is called from the UI thread here,
        // so each search creates its own task.
        pct.execute(cp);
    }

    private void sendNotify(int result)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT_NOTIFIER);
        intent.putExtra(RESULT, result);
        Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER, intent);
    }
    //endregion

    //region DECLARAÇÕES DE TAREFAS ASSÍNCRONAS
    private class PesquisaClienteTask extends AsyncTask<ClientePesquisa, Void, ClienteAdapter>
    {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these two in order, so
         * the flags need no extra synchronization.
         */
        private Exception error;
        /**
         * True when the query returned null or an empty list, which onPostExecute turns into the
         * offer to register.
         */
        private boolean naoEncontrou = false;
        private Activity activity;

        public PesquisaClienteTask(Activity a)
        {
            activity = a;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wait dialog stays up until onPostExecute closes it, whatever the outcome.
            Dialogs.MostraAguarde(activity, "Pesquisando...");
        }

        @Override
        protected ClienteAdapter doInBackground(ClientePesquisa... clientePesquisas) {

            // Stays null on an error or no match; because onPostExecute checks error and
            // naoEncontrou first, selecionarCliente only receives a non-null adapter.
            ClienteAdapter ca = null;

            try{

                // Only the first parameter is used; pesquisaCliente passes exactly one.
                ClientePesquisa cp = clientePesquisas[0];
                ClienteDB cDB = new ClienteDB();
                ArrayList<Cliente> lstCliente = cDB.pesquisarSync(cp);

                if(lstCliente == null || lstCliente.size() == 0){
                    naoEncontrou = true;
                }
                else{
                    // The adapter is built here on the worker thread, before control returns to
                    // the UI thread.
                    ca = new ClienteAdapter(PesquisaCliente.this, lstCliente);
                }
            }catch (Exception e){
                error = e;
            }
            return ca;
        }

        @Override
        protected void onPostExecute(ClienteAdapter clienteAdapter) {

            super.onPostExecute(clienteAdapter);

            // An error takes priority over no match, and only a successful, non-empty search opens
            // MenuClientes.
            Dialogs.FechaAguarde();

            if(error != null) Dialogs.MostraMensagemErro(activity, error);
            else if(naoEncontrou){

                Dialogs.MostraPergunta(activity, "Cliente não encontrado! Deseja cadastrar?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface click, int clickType) {

                                // Only the positive button opens registration; any other answer
                                // just logs and keeps this screen for another search.
                                if(clickType == DialogInterface.BUTTON_POSITIVE)
                                {
                                    Logger.Write("\t[ CLICK SIM ]");
                                    cadastrarCliente();
                                }
                                else{
                                    Logger.Write("\t[ CLICK NÃO ]");
                                }
                            }
                        });
            }
            else selecionarCliente(clienteAdapter);
        }
    }
    //endregion
}
