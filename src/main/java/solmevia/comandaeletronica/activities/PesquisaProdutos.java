/*
 * Shows the product list and filters it as the user types, then hands the tapped product back
 * through the static produtoSelecionado. LoadProdutosTask builds PesquisaProdutoAdapter in the
 * background and then attaches it and the item-click listener. Every text change starts a
 * SearchStringTask that filters Global.DBLoadedData's products by name according to
 * Global.CriterioBuscaProduto, and also by current environment and sale permission unless the
 * tablet consumption profile is active. sair finishes the screen and, unless the exit was a
 * cancel, sets a result Intent carrying ACTION_PRODUTO_SELECIONADO and a RESULT_CHOICE code.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.PesquisaProdutoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PesquisaProdutos extends BaseActivity {

    /**
     * Action set on the result Intent; RESULT_CHOICE carries SUCCESS or ERROR, and on ERROR
     * RESULT_MESSAGE holds the exception message.
     */
    public static final String ACTION_PRODUTO_SELECIONADO = "com.solmevia.comandaeletronica.pesquisaproduto.produtoselecionado";
    //region CODES
    public static final String RESULT_MESSAGE = "com.solmevia.comandaeletronica.pesquisaproduto.result_message";
    public static final String RESULT_CHOICE = "com.solmevia.comandaeletronica.pesquisaproduto.result_choice";
    public static final int SUCCESS = 0;
    public static final int CANCEL = 1;
    public static final int ERROR = 2;
    //endregion

    //region ATTRIBUTES
    Button btnCancelar;
    ListView lvwProdutos;
    EditText txtPesqProduto;
    /**
     * Adapter created by LoadProdutosTask and then fed each filtered list by SearchStringTask.
     */
    PesquisaProdutoAdapter ppa;
    ViewCaptionBar captionBar;
    //endregion

    private static Produto produtoSelecionado = null;
    /**
     * Static so the caller can read the choice after finish; onCreate resets it to null, so a
     * cancel leaves it null.
     */
    public static Produto getProdutoSelecionado(){ return produtoSelecionado;}

    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesquisaprodutos);

        produtoSelecionado = null;

        // ListView
        lvwProdutos = (ListView)findViewById(R.id.pesquisaprodutos_listview);

        // PESQUISA
        txtPesqProduto = (EditText)findViewById(R.id.pesquisaprodutos_texto);
        txtPesqProduto.addTextChangedListener(TextWatcherListener);

        // CANCELAR
        btnCancelar = (Button)findViewById(R.id.pesquisaprodutos_cancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sair(true); }
        });

        // CAPTION BAR
        captionBar = (ViewCaptionBar) findViewById(R.id.pesquisaprodutos_caption_bar);
        captionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sair(true); }
        });

        // Carrega os produtos da base de dados e popula o adapter
        // para exibi-los ao usuário.
        new LoadProdutosTask().execute();
    }

    //region DECLARAÇÕES DE CLASSES INTERNAS
    private class LoadProdutosTask extends AsyncTask<Void, Void, Void> {

        /**
         * Any failure while building the adapter ends the screen through sair with the ERROR code.
         */
        private Exception error = null;

        @Override
        protected Void doInBackground(Void... voids) {

            // The adapter constructor runs on the worker thread, so whatever loading it does stays
            // off the UI thread.
            try{ ppa = new PesquisaProdutoAdapter(PesquisaProdutos.this); }
            catch (Exception e){ error = e; }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // An error exits with cancelar false so that the ERROR code and message reach the
            // caller.
            if(error != null) PesquisaProdutos.this.sair(false, error);
            else{

                // Carrega o adapter na listview e
                // seta um listener para o click nos itens.
                lvwProdutos.setAdapter(ppa);
                // Item clicks are handled only once the adapter is attached.
                lvwProdutos.setOnItemClickListener(selecionarProduto);
            }
        }
    }

    /**
     * A new task starts for every text change, and each task hands its own filtered list to the
     * adapter when it finishes.
     */
    private class SearchStringTask extends AsyncTask<String, Void, Void> {

        private Exception error = null;
        private ArrayList<Produto> listProduto = new ArrayList<>();

        @Override
        protected Void doInBackground(String... strings) {

            try{

                String texto = strings[0];
                if(texto == null) return null;

                // Aplica a condição conforme opção selecionada.
                for (Produto p : Global.DBLoadedData.getTodosProdutos().values()) {

                    // Starts true so a product is kept only when a criterion matches; with a
                    // CriterioBuscaProduto other than 0 or 1, nothing matches and the list comes
                    // out empty.
                    boolean ignorar = true;

                    if (Global.CriterioBuscaProduto == 0 /*Contém*/) {
                        // Matching ignores case: searching "cafe" finds both "Cafe Expresso" and
                        // "Pao de Cafe" under 0 (contains), but only the first under 1 (starts
                        // with).
                        if (p.Nome.toLowerCase().contains(texto.toLowerCase()))
                            ignorar = false;
                    } else if (Global.CriterioBuscaProduto == 1 /*Inicia com*/) {
                        if (p.Nome.toLowerCase().startsWith(texto.toLowerCase()))
                            ignorar = false;
                    }

                    // Com perfil de consumo Tablet, os produtos não são filtrados por ambientes
                    // nem pela permissão de venda.
                    if(!ignorar && !Global.PossuiPerfilConsumoTablet) {

                        // Verifica se não está configurado para o ambiente atual
                        Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();

                        // Products with no AmbientesGrupo, or any product when there is no current
                        // environment, pass the environment check.
                        if (ambiente != null && p.AmbientesGrupo != null && !p.AmbientesGrupo.trim().equals("")) {

                            // AmbientesGrupo is a comma-separated id list compared as exact
                            // strings: with "3,7", environment 7 passes, while "3, 7" keeps the
                            // space and does not match 7.
                            String[] vet = p.AmbientesGrupo.split(",");
                            List<String> l = Arrays.asList(vet);
                            if (!l.contains(String.valueOf(ambiente.getId())))
                                ignorar = true;
                        }

                        // Se o produto não tem permissão de venda, é ignorado
                        if (!p.Vende || !p.GrupoVende)
                            ignorar = true;
                    }

                    // A product reaches the list only if its name matched and, without the tablet
                    // profile, the environment check passed and both its own Vende flag and its
                    // group's GrupoVende flag are set.
                    if(!ignorar) listProduto.add(p);
                }
            } catch(Exception err){ error = err; }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // An error ends the screen before the adapter is touched.
            if(error != null) { PesquisaProdutos.this.sair(false, error); return; }
            // Runs on the UI thread, so the adapter gets the new list and refreshes the view
            // there.
            ppa.updateSearchAdapterItems(listProduto);
            ppa.notifyDataSetChanged();
        }
    }
    //endregion

    //region LISTENERS
    private TextWatcher TextWatcherListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        // Every edit, including clearing the field, runs a new search; empty text matches every
        // name under both criteria, since contains("") and startsWith("") are true.
        public void afterTextChanged(Editable s) { new SearchStringTask().execute(s.toString()); }
    };

    // Listener de ação para a seleção de um produto
    private AdapterView.OnItemClickListener selecionarProduto = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Global.VibraTecla();
            // The item comes from the adapter's current filtered contents at the clicked position.
            produtoSelecionado = (Produto) ppa.getItem(position);
            PesquisaProdutos.this.sair(false);
        }
    };
    //endregion

    //region MÉTODOS PRIVADOS
    private void sair(boolean cancelar) { sair(cancelar, null); }

    /**
     * Only non-cancel exits set a result: an exception gives ERROR plus its message, otherwise
     * SUCCESS; a cancel finishes without calling setResult.
     */
    private void sair(boolean cancelar, Exception e) {

        if (!cancelar) {

            Intent ret = new Intent();
            ret.setAction(ACTION_PRODUTO_SELECIONADO);

            if (e != null) {
                ret.putExtra(RESULT_CHOICE, ERROR);
                ret.putExtra(RESULT_MESSAGE, e.getMessage());
            } else if (cancelar) ret.putExtra(RESULT_CHOICE, CANCEL);
            else ret.putExtra(RESULT_CHOICE, SUCCESS);

            setResult(R.layout.pesquisacliente, ret);
        }

        finish();
    }
    //endregion
}
