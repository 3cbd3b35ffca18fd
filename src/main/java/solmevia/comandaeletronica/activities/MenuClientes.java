/*
 * Client picker whose list comes from a static adapter that the caller installs with
 * setClienteAdapter before starting the screen. The chosen client is kept in a static field that
 * the caller reads with getClienteSelecionado after a RESULT_OK broadcast on
 * ACTION_RESULT_NOTIFIER. When age validation is enabled and a natural-person client has no birth
 * date, the screen opens CadastrarCliente with that client as a suggestion and registers itself
 * for that screen's notifier. A RESULT_OK from there returns the newly registered client. The
 * hardware back key is ignored, so leaving always sends a broadcast.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ClienteAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.models.EnumTipoPessoa;
import solmevia.comandaeletronica.models.EnumValidacaoMenorIdade;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

public class MenuClientes extends BaseActivity implements NotifyReceiver {

    public static final String RESULT = "com.solmevia.comandaeletronica.menuclientes_activity.result_choice";
    public static final String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.menuclientes_activity.notifier";

    // Valores de retorno possiveis
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELAR = 1;

    /**
     * Static so the caller can hand the adapter over before the activity exists; it stays set
     * until setClienteAdapter is called again.
     */
    private static ClienteAdapter clienteAdapter;
    /**
     * Static so the caller can read it after this activity finishes; onCreate resets it so a
     * choice from an earlier visit is never returned.
     */
    private static Cliente  clienteSelecionado;
    private Button  btnVoltar;
    private TextView txtNotFound;
    private ListView lvwClientes;
    private ViewCaptionBar captionBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menucliente);

        // Liga objetos com variáveis locais
        captionBar  = (ViewCaptionBar)findViewById(R.id.menucliente_caption_bar);
        captionBar.setOnClickListener(new clickVoltar());

        txtNotFound  = (TextView)findViewById(R.id.menucliente_not_found);

        lvwClientes = (ListView)findViewById(R.id.menucliente_listview);

        // Tapping a row selects that client, or sends it to registration first when a birth date
        // is needed.
        lvwClientes.setOnItemClickListener(new clickOk());

        btnVoltar    = (Button)findViewById(R.id.menucliente_back);
        btnVoltar.setOnClickListener(new clickVoltar());

        // Mostra mensagem de não encontrados de
        // não houver clientes na listview
        // e esconde o listview
        if (clienteAdapter == null || clienteAdapter.getCount() == 0)
        {
            // An empty or missing adapter hides the list, so taps can only come from the cancel
            // paths.
            lvwClientes.setVisibility(View.GONE);
            txtNotFound.setVisibility(View.VISIBLE);
        }
        else
        {
            // The adapter is attached only when it has at least one client.
            txtNotFound.setVisibility(View.GONE);

            // Seta adapter (vem como parametro do activity anterior)
            lvwClientes.setAdapter(clienteAdapter);
        }

        // Reset on every creation, so the value is null until a selection or a registration
        // succeeds.
        clienteSelecionado = null;

    }

    /**
     * Overridden with an empty body, so the hardware back key does nothing and only the caption
     * bar, the back button or a selection can close the screen.
     */
    @Override
    public void onBackPressed() {}


    /**
     * Must be called before the activity starts, because onCreate reads the adapter only once.
     */
    public static void setClienteAdapter(ClienteAdapter clienteAdapter) {
        MenuClientes.clienteAdapter = clienteAdapter;
    }

    /**
     * Returns null after a cancel, so callers should check the broadcast result before using it.
     */
    public static Cliente getClienteSelecionado() {
        return clienteSelecionado;
    }

    private class clickVoltar implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            sair(true);

        }
    }

    private class clickOk implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            Global.VibraTecla();

            // The client is looked up by the tapped position in the same static adapter that fills
            // the list.
            Cliente clienteTmp = clienteAdapter.getCliente(position);

            // Somente pedir data de nascimento (caso não possua)
            // Se validação de menor idade for diferente de Não
            // E o tipo de pessoa não for juridica
            if (Global.Configuracoes.getControleMesaComanda().getValidacaoMenorIdade() != EnumValidacaoMenorIdade.Nao &&
                    clienteTmp.getDataNascimento() == null &&
                    clienteTmp.getTipoPessoa().equals(EnumTipoPessoa.Fisica))
            {
                // Este cliente nao possui data de nascimento
                // Então, devo pedir data de nascimento para cadastrar
                cadastrarCliente(clienteTmp);
                // The screen stays open while CadastrarCliente runs, and its result arrives later
                // in onReceive.
                return;
            }


            // Set before sair, so a listener that reacts to RESULT_OK already sees the chosen
            // client.
            clienteSelecionado = clienteTmp;

            // retorna com valor selecionado
            sair(false);

        }
    }

    /**
     * cancelar picks which result is broadcast, and the screen always finishes afterwards.
     */
    private void sair(boolean cancelar)
    {
        // em qualquer caso devemos notificar
        if (cancelar)
            sendNotify(RESULT_CANCELAR);
        else
            sendNotify(RESULT_OK);

        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes every receiver that NotificadorAcoes holds for this screen's own notifier action
        // before the base teardown.
        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
        super.onDestroy();
    }

    private void sendNotify(int result)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT_NOTIFIER);
        intent.putExtra(RESULT, result);
        Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER, intent);
    }

    private void cadastrarCliente(Cliente clienteSelec)
    {
        final Intent myIntent = new Intent(MenuClientes.this, CadastrarCliente.class);

        // The suggested client is passed through a static setter, not through Intent extras, so it
        // has to be set before startActivity.
        CadastrarCliente.setClienteSugerido(clienteSelec);

        // Registering before the launch ensures the registration screen's result broadcast is not
        // missed.
        Global.NotificadorAcoes.registerReceiver(this, CadastrarCliente.ACTION_RESULT_NOTIFIER);

        startActivity(myIntent);
    }

    @Override
    public void onReceive(Intent intent)
    {
        if (intent.getAction() == CadastrarCliente.ACTION_RESULT_NOTIFIER)
        {
            // A missing extra defaults to RESULT_CANCELAR, so an intent without a result counts as
            // a cancel.
            int result = intent.getIntExtra(CadastrarCliente.RESULT, CadastrarCliente.RESULT_CANCELAR);

            // Any result other than RESULT_OK leaves this list open so the user can choose again
            // or cancel.
            if (result == CadastrarCliente.RESULT_OK)
            {
                // Se cliente cadastrado, volta com ele
                clienteSelecionado = CadastrarCliente.getClienteCadastrado();

                // Returns the registered client as a normal selection, with the same broadcast as
                // a direct tap.
                sair(false);
            }
        }
    }
}
