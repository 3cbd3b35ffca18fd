/*
 * Shows the customer's observation text and closes when OK, the caption bar or the back key is
 * used. The text starts from the TEXTO_OBSERVACAO extra, but the current order's client
 * observation replaces it whenever VendaFacade has an order with a client. Every exit goes through
 * sair, which finishes the screen, broadcasts ACTION_RESULT_NOTIFIER with no intent and then
 * removes the receivers for that action.
 */
package solmevia.comandaeletronica.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.VendaFacade;

public class ObservacaoCliente extends BaseActivity {

    public final static String TEXTO_OBSERVACAO             = "com.solmevia.comandaeletronica.observacoes_cliente_activity.texto_observacao";
    public final static String ACTION_RESULT_NOTIFIER       = "com.solmevia.comandaeletronica.observacoes_cliente_activity.notifier";

    private TextView txtObs;
    private Button   btnObsOk;
    private ViewCaptionBar captionBar;


    private String textoObservacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.observacoescliente);

        // The launching intent is expected to carry an extras bundle, because getString is called
        // on it directly.
        Bundle bundle = getIntent().getExtras();

        textoObservacao = bundle.getString(TEXTO_OBSERVACAO);

        bindLocalVariables();

    }

    private void bindLocalVariables(){

        txtObs = (TextView) findViewById(R.id.observacoes_cliente_extra_obs);
        // This is only the initial text and can be overwritten below by the order's client
        // observation.
        txtObs.setText(textoObservacao);

        btnObsOk = (Button) findViewById(R.id.observacoes_cliente_button_ok);
        btnObsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sair();
            }
        });

        // Volta para tela principal
        captionBar = (ViewCaptionBar) findViewById(R.id.observacoes_cliente_caption_bar);
        captionBar.setOnClickListener(Click_Back);

        // The order's client takes precedence over the passed extra, but only when both the order
        // and its client exist.
        if (VendaFacade.getPedido() != null &&
                VendaFacade.getPedido().getCliente() != null) {
            txtObs.setText(VendaFacade.getPedido().getCliente().getObservacao());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
    }

    /**
     * The back key uses the same exit as the OK button, so the broadcast is always sent.
     */
    @Override
    public void onBackPressed() {
        sair();
    }

    /**
     * Listeners learn only that the screen closed. Receivers for this action are removed right
     * after they are notified, so each registration serves one close.
     */
    private void sair()
    {
        finish();

        sendNotify();

        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
    }


    private void sendNotify()
    {
        // The intent is null, so listeners must not read extras or an action from it.
        Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER, null);
    }


    private View.OnClickListener Click_Back = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {

            sair();
        }
    };

}
