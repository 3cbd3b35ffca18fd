/*
 * Lets the user pick an ambiente from the list that AmbienteAdapter supplies, then closes the
 * screen. Picking one that differs from the current ambiente saves it through AmbienteDB and makes
 * it current in Global.Configuracoes. Picking the same one, tapping the caption bar or pressing
 * the back button closes as a cancel. Every exit goes through sair, which broadcasts
 * ACTION_RESULT_NOTIFIER on Global.NotificadorAcoes with RESULT set to RESULT_OK or
 * RESULT_CANCELAR, so whoever registered for that action learns the outcome. Errors during setup
 * or selection are shown with Dialogs.MostraMensagemErro and are not rethrown.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.AmbienteAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.data.AmbienteDB;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;

// Activity utilizada para abrir uma tela modal para menu de ambientes
public class MenuAmbiente extends BaseActivity {

    /**
     * Extra key under which sendNotify stores the int outcome, either RESULT_OK or
     * RESULT_CANCELAR.
     */
    public static final String RESULT = "com.solmevia.comandaeletronica.menuambientes_activity.result_choice";
    /**
     * Used both as the Intent action and as the key passed to
     * Global.NotificadorAcoes.sendBroadcast, so listeners must register for exactly this string.
     */
    public static final String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.menuambientes_activity.notifier";

    // Valores de retorno possiveis
    public static final int RESULT_OK = 0;
    /**
     * These values only travel in the broadcast extra; this screen never passes them to setResult.
     */
    public static final int RESULT_CANCELAR = 1;


    private AmbienteAdapter ambAdapt;

    private ViewCaptionBar captionBar;
    private Button back;
    private ListView lvw;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // The whole setup, including super.onCreate, is guarded, so a failed lookup shows an error
        // dialog and the screen stays open with whatever was wired before the failure.
        try
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.menuambiente);

            captionBar  = (ViewCaptionBar)findViewById(R.id.menuambiente_caption_bar);
            // The caption bar and the back button share the same cancel behaviour.
            captionBar.setOnClickListener(new clickVoltar());

            back         = (Button)findViewById(R.id.menuambiente_back);

            back.setOnClickListener(new clickVoltar());

            getIntent().getExtras();

            // The list content comes entirely from AmbienteAdapter, which is built with this
            // activity as context.
            ambAdapt = new AmbienteAdapter(this);

            lvw = (ListView)findViewById(R.id.menuambiente_lista);
            lvw.setAdapter(ambAdapt);
            lvw.setOnItemClickListener(ambienteItem_Click);

        }

        catch(Exception e)
        {
            Dialogs.MostraMensagemErro(MenuAmbiente.this,e );
        }

    }

    private AdapterView.OnItemClickListener ambienteItem_Click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                // The adapter item at the tapped position is cast to Ambiente, so the adapter is
                // expected to hold Ambiente objects.
                Ambiente ambSelecionado = (Ambiente) ambAdapt.getItem(position);
                Ambiente ambAtual = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();

                // With no current ambiente, any tap counts as a change and is saved.
                if (ambAtual != null) {
                    // The match is by id, not by reference. For example, if the current id is 3,
                    // tapping id 3 cancels and tapping id 5 saves id 5.
                    if (ambAtual.getId() == ambSelecionado.getId())
                    {
                        // Mesmo ambiente: apenas cancela
                        sair(true);
                        return;
                    }
                }

                // Atualiza ambiente atual
                // Atualiza no banco
                AmbienteDB ambienteDB = new AmbienteDB();
                // The ambiente is saved before the in-memory update, so if salvaCambiente throws,
                // the current ambiente is left unchanged, the error dialog appears and the screen
                // stays open.
                ambienteDB.salvaAmbiente(ambSelecionado);

                Global.Configuracoes.getControleAmbiente().setAmbienteAtual(ambSelecionado);

                sair(false);

            } catch (Exception e) {
                Dialogs.MostraMensagemErro(MenuAmbiente.this, e);
            }
        }
    };

    private class clickVoltar implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            sair(true);

        }
    }

    /**
     * cancelar picks which result is broadcast, and the screen always finishes afterwards.
     */
    private void sair(boolean cancelar)
    {
        // em qualquer caso devemos notificar
        // mudou ambiente do vendedor
        if (cancelar)
            sendNotify(RESULT_CANCELAR);
        else
            sendNotify(RESULT_OK);

        // Finishing comes after the broadcast, so listeners are told before the screen goes away.
        finish();
    }

    private void sendNotify(int result)
    {
        // The intent carries its action and the result, and it is delivered through
        // NotificadorAcoes rather than the system broadcast mechanism.
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT_NOTIFIER);
        intent.putExtra(RESULT, result);
        Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER, intent);
    }
}
