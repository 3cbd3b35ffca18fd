/*
 * Edits the observations of one order item, or of one assembly item when montagemItem is set,
 * offering a checklist of predefined observations plus free text. Callers supply the item through
 * the static setters before starting the activity; when no pedidoItem is set it falls back to
 * VendaFacade.getPedidoItem(). On confirm the selections and text are written back into that same
 * item object. Both confirm and cancel are reported through setResult and a broadcast on
 * ACTION_RESULT_NOTIFIER. The static fields are shared by all instances, and onDestroy resets
 * pedidoItem and the confirmation flag for the next use.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaObsAdapter;
import solmevia.comandaeletronica.adapter.ListaObsMontagemAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.models.IObservacao;
import solmevia.comandaeletronica.models.MontagemItem;
import solmevia.comandaeletronica.models.MontagemItemObservacao;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.ProdutoObs;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;

 public class ListaObs extends BaseActivity {

    /**
     * Result codes used both as setResult codes and as RESULT_CHOICE values.
     */
    public static final int CONFIRMADO = 0;
    public static final int CANCELAR = 1;

    public final static String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.observacoes_activity.notifier";
    public final static String RESULT_CHOICE = "com.solmevia.comandaeletronica.observacoes_activity.result_choice";
    public final static String IS_UPDATE = "com.solmevia.comandaeletronica.observacoes_activity.is_update";

    /**
     * Static so callers can set them before starting the activity; montagemItem, when non-null,
     * takes precedence over pedidoItem everywhere below.
     */
    private static PedidoItem pedidoItem;
    private static MontagemItem montagemItem;
    /**
     * When false, cancelling skips the confirmation dialog; onDestroy restores true.
     */
    private static boolean confirmaCancelamento = true;

    private ListView lvwObs;
    private EditText txtObsExtra;
    private ListaObsAdapter obsAdapter;
    private ListaObsMontagemAdapter obsMontagemAdapter;
    private ViewCaptionBar captionBar;
    private Button btnObsOk;
    private Button btnObsCancelar;
    /**
     * Copied from the launching intent and echoed in every result intent.
     */
    private boolean isUpdate = false;

     public static void setPedidoItem(PedidoItem pedItem) {
         pedidoItem = pedItem;
     }

     public static void setMontagemItem(MontagemItem montItem) {
         montagemItem = montItem;
     }

     public static void setConfirmaCancelamento(boolean confirmar) {
         confirmaCancelamento = confirmar;
     }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.observacoes);

        isUpdate = getIntent().getBooleanExtra(IS_UPDATE, false);

        // bindLocalVariables reads pedidoItem whenever montagemItem is null, so one of the two
        // must be non-null by this point.
        if (ListaObs.pedidoItem == null) {
            ListaObs.pedidoItem = VendaFacade.getPedidoItem();
        }

        this.bindLocalVariables();
    }

    private void bindLocalVariables() {

        txtObsExtra = (EditText) findViewById(R.id.observacoes_extra_obs);
        btnObsOk = (Button) findViewById(R.id.observacoes_button_ok);
        btnObsOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Sair(false);
            }
        });

        btnObsCancelar = (Button) findViewById(R.id.observacoes_button_cancel);
        btnObsCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Sair(true);
            }
        });

        lvwObs = (ListView) findViewById(R.id.observacoes_list);
        lvwObs.setClickable(true);
        lvwObs.setItemsCanFocus(true);

        // Free text is prefilled from the same item that the checklist edits.
        if (montagemItem != null) {
            txtObsExtra.setText(montagemItem.getObservacaoExtra());
        } else {
            txtObsExtra.setText(pedidoItem.getObservacaoExtra());
        }

        captionBar = (ViewCaptionBar) findViewById(R.id.observacoes_caption_bar);
        captionBar.setOnClickListener(Click_Back);

        if (montagemItem != null) {

            ArrayList<MontagemItemObservacao> arrObsMontagem = montagemItem.getObservacoes();
            ArrayList<MontagemItemObservacao> arrObsMontagemSelecionadas = montagemItem.getObservacoesSelecionadas();

            // With no predefined observations the list is hidden, the text field takes the whole
            // area and the soft keyboard is forced open for typing.
            if (arrObsMontagem == null || arrObsMontagem.size() == 0) {
                lvwObs.setVisibility(View.GONE);
                LinearLayout.LayoutParams lpTextObs = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                txtObsExtra.setLayoutParams(lpTextObs);

                // SOLICITA O TECLADO...
                this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            }

            // Each previously selected observation replaces the catalogue entry with the same id
            // by the result of Util.Clone, so the adapter starts with the earlier choice; if
            // cloning throws, the catalogue entry stays as it was.
            if (arrObsMontagemSelecionadas != null) {
                for (IObservacao o : arrObsMontagemSelecionadas) {
                    MontagemItemObservacao mioSelecionada = (MontagemItemObservacao) o;

                    for (int i = 0; i < arrObsMontagem.size(); i++) {
                        MontagemItemObservacao mio = arrObsMontagem.get(i);
                        if (mio.getId() == mioSelecionada.getId()) {
                            try {
                                arrObsMontagem.set(i, Util.Clone(mioSelecionada));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            obsMontagemAdapter = new ListaObsMontagemAdapter(this, arrObsMontagem);
            lvwObs.setAdapter(obsMontagemAdapter);

        } else {

            ArrayList<ProdutoObs> arr = pedidoItem.getProduto().getObservacoes();
            ArrayList<ProdutoObs> arrSelecionados = pedidoItem.getObservacoesSelecionadas();

            if (arr == null || arr.size() == 0) {
                lvwObs.setVisibility(View.GONE);
                LinearLayout.LayoutParams lpTextObs = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                txtObsExtra.setLayoutParams(lpTextObs);

                // SOLICITA O TECLADO...
                this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            }

            if (arrSelecionados != null) {
                for (IObservacao o : arrSelecionados) {
                    ProdutoObs pObsSelecionada = (ProdutoObs) o;

                    for (int i = 0; i < arr.size(); i++) {
                        ProdutoObs pObs = arr.get(i);
                        // The matching key depends on the selection: one with idProdutoComposicao
                        // above 0 is matched only by that id, otherwise by idObservacao; e.g. a
                        // selection with composition id 12 replaces the entry with composition id
                        // 12 even if their observation ids differ.
                        if (pObsSelecionada.getIdProdutoComposicao() > 0) {
                            if (pObs.getIdProdutoComposicao() == pObsSelecionada.getIdProdutoComposicao()) {
                                try {
                                    arr.set(i, Util.Clone(pObsSelecionada));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (pObs.getIdObservacao() == pObsSelecionada.getIdObservacao()) {
                            try {
                                arr.set(i, Util.Clone(pObsSelecionada));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // This adapter's checked items and extra value are read back in sendNotify on confirm.
            obsAdapter = new ListaObsAdapter(this, arr);
            lvwObs.setAdapter(obsAdapter);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resetting makes the next opening fall back to VendaFacade's item and ask for cancel
        // confirmation again unless a caller changes it; receivers on ACTION_RESULT_NOTIFIER are
        // unregistered here, after the result broadcast has gone out.
        pedidoItem = null;
        ListaObs.confirmaCancelamento = true;

        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
    }

    private View.OnClickListener Click_Back = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Sair(true);
        }
    };

    @Override
    public void onBackPressed() {
        Sair(true);
    }

    /**
     * Confirm always closes at once; cancel closes at once only when confirmation is off,
     * otherwise only the positive dialog button closes the screen and dismissing keeps it open.
     */
    private void Sair(boolean cancelando) {
        Global.VibraTecla();
        if (cancelando) {
            if (!confirmaCancelamento) {
                sendNotify(true);
                finish();
            } else {
                Dialogs.MostraPergunta(ListaObs.this, "Deseja cancelar este item?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    sendNotify(true);
                                    finish();
                                }
                            }
                        });
            }

        } else {
            sendNotify(false);
            finish();
        }

    }

    /**
     * On confirm the edits are written into the shared item before notifying, so receivers see the
     * updated values; the montagem branch reads obsMontagemAdapter and the pedido branch
     * obsAdapter, matching whichever one bindLocalVariables created.
     */
    private void sendNotify(boolean cancelamento) {
        Intent retResult = new Intent();
        retResult.putExtra(ListaObs.IS_UPDATE, isUpdate);

        if (cancelamento) {
            retResult.putExtra(ListaObs.RESULT_CHOICE, ListaObs.CANCELAR);
        } else {
            if (montagemItem != null) {
                montagemItem.setObservacaoExtra(txtObsExtra.getText().toString());
                montagemItem.setObservacoesSelecionadas(obsMontagemAdapter.getCheckedItems());
            } else if (pedidoItem != null) {
                pedidoItem.setObservacaoExtra(txtObsExtra.getText().toString());
                pedidoItem.setObservacoesSelecionadas(obsAdapter.getCheckedItems());
                pedidoItem.setValorAdicionalComposicao(obsAdapter.getValorExtra());
            }

            retResult.putExtra(ListaObs.RESULT_CHOICE, ListaObs.CONFIRMADO);
        }

        // The result is set before Sair calls finish(), because Android hands an activity's result
        // to its caller only when it finishes; the same intent then goes out as a broadcast.
        setResult(cancelamento ? ListaObs.CANCELAR : ListaObs.CONFIRMADO, retResult);

        Global.NotificadorAcoes.sendBroadcast(ListaObs.ACTION_RESULT_NOTIFIER,
                retResult);
    }

}
