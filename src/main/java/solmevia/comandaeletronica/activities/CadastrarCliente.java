/*
 * Runs a customer registration screen that collects name, CPF/CNPJ, RG or state registration,
 * phone and, for individuals, a birth date. Callers can prefill it through a static suggested
 * customer, which onCreate copies into the fields and then uses to decide which fields stay
 * editable under the configured requirement levels. On save, the fields are checked in a fixed
 * order, and the first failure focuses its field and shows its message. The record is then written
 * by ClienteDB on a background task. Save or cancel is reported by a broadcast on
 * ACTION_RESULT_NOTIFIER, and after a successful save the stored customer can be read through
 * getClienteCadastrado.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.ValidarDocumento;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteDB;
import solmevia.comandaeletronica.models.Config.EnumObrigatoriedade;
import solmevia.comandaeletronica.models.EnumTipoPessoa;
import solmevia.comandaeletronica.models.EnumValidacaoMenorIdade;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CadastrarCliente extends BaseActivity {
    private ViewCaptionBar captionBar;
    private Button btnSalvar, btnCancelar;
    private EditText txtNomeCliente;
    private EditText txtDocumento;
    private EditText txtRGIE;
    private EditText txtTelefone;
    private EditText txtDataNascimento;
    private CheckBox chkFisica, chkJuridica;
    private TextView tvwDocumento;
    private TextView tvwDocumentoId, tvwDataNascimentoLabel;
    /**
     * Shared between the caller and the screen. It is set before launch, read in onCreate and
     * clickSalvar, and cleared in onDestroy so a later opening is not prefilled with a stale
     * customer.
     */
    private static Cliente clienteSugerido;

    /**
     * Reset to null in onCreate and filled only by a successful background save, so after a cancel
     * it reads null.
     */
    private static Cliente clienteCadastrado;
    public static Cliente getClienteCadastrado() {
        return clienteCadastrado;
    }


    /**
     * These values travel only as the RESULT extra of the broadcast; inside this class the name
     * hides Activity.RESULT_OK.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELAR = 1;
    /**
     * The same action string is used to send the result and, in onDestroy, to unregister every
     * receiver listening for it.
     */
    public static final String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.cadastrarcliente_activity.notifier";
    public static final String RESULT = "com.solmevia.comandaeletronica.cadastrarclientecliente_activity.result_choice";


    /**
     * Has effect only if called before the screen is created, because onCreate is the only place
     * the fields are filled from it.
     */
    public static void setClienteSugerido(Cliente cliente) {
        clienteSugerido = cliente;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cadastrarcliente);

        this.captionBar = (ViewCaptionBar) findViewById(R.id.cadastrocliente_caption_bar);
        this.captionBar.setOnClickListener(new clickCancelar());

        tvwDocumento = (TextView) findViewById(R.id.cadastrocliente_label_documento);
        tvwDocumentoId = (TextView) findViewById(R.id.cadastrocliente_label_documento_id);

        btnSalvar = (Button) findViewById(R.id.cadastrocliente_salvar);
        btnSalvar.setOnClickListener(new clickSalvar());
        btnCancelar = (Button) findViewById(R.id.cadastrocliente_cancelar);
        btnCancelar.setOnClickListener(new clickCancelar());

        txtNomeCliente = (EditText) findViewById(R.id.cadastrocliente_nome);
        txtDocumento = (EditText) findViewById(R.id.cadastrocliente_documento);
        txtRGIE = (EditText) findViewById(R.id.cadastrocliente_documento_id);
        txtTelefone = (EditText) findViewById(R.id.cadastrocliente_telefone);
        txtDataNascimento = (EditText) findViewById(R.id.cadastrocliente_datanascimento);
        // The watcher writes into txtDataNascimento directly, so this mask is tied to the birth
        // date field.
        txtDataNascimento.addTextChangedListener(this.getTextWatcher("##/##/####"));
        tvwDataNascimentoLabel = (TextView) findViewById(R.id.cadastrocliente_datanascimento_label);

        chkFisica = (CheckBox) findViewById(R.id.cadastrocliente_fisica);
        chkJuridica = (CheckBox) findViewById(R.id.cadastrocliente_juridica);

        // The two boxes behave as a radio pair: clicking one sets the other to its opposite, so
        // unchecking Fisica checks Juridica.
        chkFisica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkJuridica.setChecked(!chkFisica.isChecked());
                refreshScreen();
            }
        });

        chkJuridica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkFisica.setChecked(!chkJuridica.isChecked());
                refreshScreen();
            }
        });

        // Preenche o formulário com os valores do cliente sugerido.
        if (clienteSugerido != null) {
            this.txtNomeCliente.setText(clienteSugerido.getNome());
            this.txtDocumento.setText(clienteSugerido.Documento);
            this.txtRGIE.setText(clienteSugerido.getRgIe());
            this.txtTelefone.setText(clienteSugerido.Fone);
        }
        // Runs after the prefill above because locking depends on whether the field already holds
        // text.
        enableFields(this.txtNomeCliente, Global.Configuracoes.getCadastroCliente().getInformarNome(), clienteSugerido);
        enableFields(this.txtDocumento, Global.Configuracoes.getCadastroCliente().getInformarCpfCnpj(), clienteSugerido);
        enableFields(this.txtRGIE, Global.Configuracoes.getCadastroCliente().getInformarRgIe(), clienteSugerido);
        enableFields(this.txtTelefone, Global.Configuracoes.getCadastroCliente().getInformarTelefone(), clienteSugerido);
        // When under-age validation is on, birth date counts as mandatory whatever its own setting
        // says; clickSalvar applies the same rule.
        if (Global.Configuracoes.getControleMesaComanda().getValidacaoMenorIdade() != EnumValidacaoMenorIdade.Nao)
            enableFields(this.txtDataNascimento, EnumObrigatoriedade.Obrigatorio, clienteSugerido);
        else
            enableFields(this.txtDataNascimento, Global.Configuracoes.getCadastroCliente().getInformarDataNascimento(), clienteSugerido);

        // Aligns labels and birth date visibility with the checkbox state before the first
        // display.
        refreshScreen();

        // Zera a variável global com o cliente cadastrado para janela de
        // cadastro de cliente
        clienteCadastrado = null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        clienteSugerido = null;
        Global.NotificadorAcoes.unregisterReceivers(ACTION_RESULT_NOTIFIER);
    }


    /**
     * Back behaves like Cancel and reports RESULT_CANCELAR.
     */
    @Override
    public void onBackPressed() {
        sair();
    }


    private class clickCancelar implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.Write("\t[ Cadastrar Cliente >> CLICK CANCELAR ]");

            sair();
        }
    }


    private class clickSalvar implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            try {
                Logger.Write("\t[ Cadastrar Cliente >> CLICK SALVAR ]");

                // With a suggested customer the same object is modified in place, so the caller's
                // reference sees the typed values even when validation later throws.
                Cliente clienteTmp;
                if (clienteSugerido == null)
                    clienteTmp = new Cliente();
                else
                    clienteTmp = clienteSugerido;

                if (chkFisica.isChecked())
                    clienteTmp.setTipoPessoa(EnumTipoPessoa.Fisica);
                else if (chkJuridica.isChecked())
                    clienteTmp.setTipoPessoa(EnumTipoPessoa.Juridica);

                clienteTmp.setNome(txtNomeCliente.getText().toString());
                clienteTmp.Fone = txtTelefone.getText().toString();
                clienteTmp.Documento = txtDocumento.getText().toString();
                clienteTmp.setRgIe(txtRGIE.getText().toString());


                // Verifica as informações preenchidas conforme configuração do sistema
                // ao cadastrar um novo cliente.
                validaInfoCampo(txtNomeCliente, clienteTmp.getNome(), Global.Configuracoes.getCadastroCliente().getInformarNome(), "O nome do cliente é obrigatório!");
                // Each check throws on failure, so later fields are not checked until the earlier
                // one is corrected; the outer catch shows the message.
                validaInfoCampo(txtDocumento, clienteTmp.Documento, Global.Configuracoes.getCadastroCliente().getInformarCpfCnpj(), "O documento (CPF/CNPJ) do cliente é obrigatório!");

                // Valida formato do CPF ou CNPJ
                if (!clienteTmp.Documento.trim().equals("") && !ValidarDocumento.check(clienteTmp.Documento.trim())) {
                    // An empty document skips the format check entirely; the error message is
                    // chosen by person type.
                    if (clienteTmp.getTipoPessoa() == EnumTipoPessoa.Fisica) {
                        txtDocumento.requestFocus();
                        throw new Exception("CPF inválido!");
                    } else if (clienteTmp.getTipoPessoa() == EnumTipoPessoa.Juridica) {
                        txtDocumento.requestFocus();
                        throw new Exception("CNPJ inválido!");
                    }
                }

                // RG and state registration share one field and one requirement setting; only the
                // message differs.
                if (clienteTmp.getTipoPessoa() == EnumTipoPessoa.Fisica)
                    validaInfoCampo(txtRGIE, clienteTmp.getRgIe(), Global.Configuracoes.getCadastroCliente().getInformarRgIe(), "RG do cliente é obrigatório!");
                else if (clienteTmp.getTipoPessoa() == EnumTipoPessoa.Juridica)
                    validaInfoCampo(txtRGIE, clienteTmp.getRgIe(), Global.Configuracoes.getCadastroCliente().getInformarRgIe(), "Inscrição Estadual do cliente é obrigatório!");

                validaInfoCampo(txtTelefone, clienteTmp.Fone, Global.Configuracoes.getCadastroCliente().getInformarTelefone(), "Telefone é obrigatório!");

                // Birth date is handled only for individuals, matching refreshScreen, which hides
                // it for companies.
                if (clienteTmp.getTipoPessoa().equals(EnumTipoPessoa.Fisica)) {
                    String tmpDataNasc = txtDataNascimento.getText().toString().trim();
                    if (Global.Configuracoes.getControleMesaComanda().getValidacaoMenorIdade() != EnumValidacaoMenorIdade.Nao)
                        validaInfoCampo(txtDataNascimento, tmpDataNasc, EnumObrigatoriedade.Obrigatorio, "Data de nascimento é obrigatória!");
                    else
                        validaInfoCampo(txtDataNascimento, tmpDataNasc, Global.Configuracoes.getCadastroCliente().getInformarDataNascimento(), "Data de nascimento é obrigatória!");

                    // Any parse failure or future date ends here: the date on the object is
                    // cleared and one common message is thrown. For example, "31/04/2015" and
                    // "29/02/2001" are rejected because lenient parsing is off, and an empty value
                    // is skipped.
                    try {
                        if (tmpDataNasc.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            sdf.setLenient(false); // Define que a data será validada com rigor ( não será tolerado 31/04/2015, p.ex.)
                            Date dt = sdf.parse(tmpDataNasc);

                            // The parsed date is midnight, so today's date passes and only
                            // strictly later dates fail.
                            if (dt.after(new Date())) {
                                throw new Exception("Data de nascimento inválida!");
                            }
                            clienteTmp.setDataNascimento(tmpDataNasc);
                        }
                    } catch (Exception ex) {
                        clienteTmp.setDataNascimento(null);

                        throw new Exception("Data de nascimento inválida!");
                    }
                }

                // Grava os dados informados do cliente em segundo plano
                GravarClienteTaks gcTask = new GravarClienteTaks(CadastrarCliente.this);
                // The customer becomes params[0] in doInBackground.
                gcTask.execute(clienteTmp);

            } catch (Exception ex) {
                Dialogs.MostraMensagemErro(CadastrarCliente.this, ex);
            }
        }
    }


    /**
     * Errors from the save are stored in the error field rather than thrown, and are reported on
     * the UI thread in onPostExecute.
     */
    private class GravarClienteTaks extends AsyncTask<Cliente, Void, Void> {
        private Exception error;
        private Activity activity;

        public GravarClienteTaks(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread, which is why doInBackground calls publishProgress to open the
            // wait dialog.
            Dialogs.MostraAguarde(this.activity, "Aguarde. Gravando cliente...");
        }

        @Override
        protected Void doInBackground(Cliente... params) {
            try {
                publishProgress();
                Cliente cliente = params[0];

                ClienteDB cliDB = new ClienteDB();
                // Written from the background thread and read by others only after the OK
                // broadcast.
                clienteCadastrado = cliDB.salvar(cliente);
            } catch (Exception e) {
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The wait dialog closes in both outcomes; on error the screen stays open so the user
            // can correct the data and save again.
            Dialogs.FechaAguarde();
            if (error != null) {
                Dialogs.MostraMensagemErro(this.activity, error);
            } else {
                sendNotify(RESULT_OK);
                finish();
            }
        }
    }


    /**
     * Companies get INVISIBLE rather than GONE, so the birth date row keeps its space in the
     * layout.
     */
    private void refreshScreen() {
        tvwDocumento.setText(chkFisica.isChecked() ? "CPF:" : "CNPJ:");
        tvwDocumentoId.setText(chkFisica.isChecked() ? "RG:" : "Inscr. Estadual:");

        if (chkFisica.isChecked()) {
            tvwDataNascimentoLabel.setVisibility(View.VISIBLE);
            txtDataNascimento.setVisibility(View.VISIBLE);
        } else {
            tvwDataNascimentoLabel.setVisibility(View.INVISIBLE);
            txtDataNascimento.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Each # in the mask takes one typed digit. Other mask characters are inserted only while the
     * unmasked text is growing. Typing "1" then "2" gives "12/". Deleting from "12/3" leaves
     * unmasked "12" against old "123", so no literals are added and the result is "12", dropping
     * the slash too.
     */
    private TextWatcher getTextWatcher(final String mask) {
        return new TextWatcher() {
            // Set just before setText so the change event it triggers only records the new text
            // and returns, instead of reformatting again.
            boolean isUpdating;
            // The unmasked text from the last own update; comparing lengths with it tells typing
            // from deleting.
            String old = "";

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
                String str = unmask(s.toString());
                String mascara = "";
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (m != '#' && str.length() > old.length()) {
                        mascara += m;
                        continue;
                    }
                    try {
                        // When the typed digits run out, charAt throws and the loop stops, so the
                        // result ends at the last filled position or at a trailing literal.
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }
                isUpdating = true;
                txtDataNascimento.setText(mascara);
                // Moves the cursor to the end, since setText would otherwise place it at the
                // start.
                txtDataNascimento.setSelection(mascara.length());
            }

            private String unmask(String s) {
                // Removes only dots, hyphens, slashes and parentheses; any other character stays
                // and fills a # slot.
                return s.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "").replaceAll("[(]", "").replaceAll("[)]", "");
            }
        };
    }


    /**
     * Each field starts enabled. A suggested customer with IdCliente 0 keeps everything editable.
     * Otherwise the two "nao altera" levels lock a field only when it already holds non-blank
     * text.
     */
    private void enableFields(EditText editText, EnumObrigatoriedade obrigatoriedade, Cliente ClienteSugerido) {
				/*
	             * Campos configurados como "não altera" só ficam bloqueados quando
				 * já possuem valor; caso o campo esteja vazio, ele permanece
				 * liberado para que seja informado um valor.
				 */
        String texto = editText.getText().toString();
        boolean campoVazio = (texto == null || texto.trim().length() == 0);

        // Define que por padrão sempre os campos devem estar habilitados, se o campo já possuir algum
        // valor preenchido, ele deve ser desabilitado conforme configuração recebida.
        editText.setEnabled(true);

        if (ClienteSugerido != null && ClienteSugerido.IdCliente == 0) {
            // Cliente sugerido ainda não cadastrado: todos os campos ficam habilitados.
        } else if (obrigatoriedade == EnumObrigatoriedade.Opcional_nao_altera && !campoVazio) {
            editText.setEnabled(false);
        } else if (obrigatoriedade == EnumObrigatoriedade.Obrigatorio_nao_altera && !campoVazio) {
            editText.setEnabled(false);
        }
    }


    /**
     * Valida de acordo com o nível de obrigatoriedade definida para o campo
     */
    private void validaInfoCampo(View campoInput, String valor, EnumObrigatoriedade obrigatoriedade, String mensagem) throws Exception {
        // Only the two mandatory levels reject a value; null or whitespace-only counts as empty,
        // and optional levels always pass.
        boolean ok = true;
        boolean vazio = (valor == null || valor.trim().length() == 0);

        if (obrigatoriedade == EnumObrigatoriedade.Obrigatorio || obrigatoriedade == EnumObrigatoriedade.Obrigatorio_nao_altera) {
            ok = !vazio;
        }

        if (!ok) {
            campoInput.requestFocus();
            throw new Exception(mensagem);
        }
    }


    /**
     * Vibrates, reports cancel and closes; clienteCadastrado stays as reset in onCreate.
     */
    private void sair() {
        Global.VibraTecla();
        sendNotify(RESULT_CANCELAR);
        finish();
    }


    /**
     * Listeners registered with Global.NotificadorAcoes for this action read the choice from the
     * RESULT extra.
     */
    private void sendNotify(int choice) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT_NOTIFIER);
        intent.putExtra(RESULT, choice);
        Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER, intent);
    }
}
