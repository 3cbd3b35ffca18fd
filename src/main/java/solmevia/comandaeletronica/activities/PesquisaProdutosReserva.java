package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.PesquisaProdutoReservaAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;

import java.util.ArrayList;

public class PesquisaProdutosReserva extends BaseActivity {

    ListView lvw;
    EditText txtPesqProduto;
    PesquisaProdutoReservaAdapter ppa;
    /**
     * Search counter, incremented on the main thread for each text change. For example, typing
     * "ab" quickly starts searches 1 and 2; if search 1 finishes last, its arg1 of 1 no longer
     * equals 2 and its list is dropped.
     */
    int pesquisas = 0;

    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesquisaprodutosreserva);

        lvw = (ListView)findViewById(R.id.lvwProdutosReserva);
        txtPesqProduto = (EditText)findViewById(R.id.txtProdutoReservaPesquisa);

        // If building the adapter fails, an error is shown and the screen stays open with no list
        // and no search listener.
        try{
            ppa = new PesquisaProdutoReservaAdapter(this);
            lvw.setAdapter(ppa);
            lvw.setOnItemClickListener(ProdutoItem_Click);
            txtPesqProduto.addTextChangedListener(TextWatcherListener);
        }catch(Exception e){ Dialogs.MostraMensagemErro(this,e); }
    }

    /**
     * The caller reads the result under these exact extra keys; Quantidade has already been
     * rounded to three decimals.
     */
    private void Fecha(long IdProduto, double quantidade, double valor)
    {
        Intent ret = new Intent();
        ret.putExtra("IdProduto", IdProduto);
        ret.putExtra("Quantidade", quantidade);
        ret.putExtra("Valor", valor);
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    /******************************************************************
     Atributo para realizar a pesquisa conforme a digitação
     *******************************************************************/
    private TextWatcher TextWatcherListener = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void afterTextChanged(Editable s) {
            // Filtering runs on a plain thread. The list is posted to the handler so the adapter
            // is only touched on the main thread; only the latest search's list is shown.
            final int pesquisa = ++pesquisas;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String texto = s.toString();
                    if(texto == null) return;

                    ArrayList<Produto> listProduto = new ArrayList<Produto>();

                    // Products with a null name are skipped, and empty text matches every named
                    // product.
                    for(Produto p : Global.DBLoadedData.todosProdutosReserva.values())
                        if (p.Nome != null && p.Nome.toLowerCase().contains(texto.toLowerCase()))
                            listProduto.add(p);

                    // handleMessage ignores the what code 1; arg1 numbers the search.
                    handler.sendMessage(handler.obtainMessage(1, pesquisa, 0, listProduto));
                }
            }).start();
        }
    };

    /**
     * A Handler created with no Looper argument binds to the thread that creates the activity,
     * which is the main thread, so adapter updates happen there.
     */
    private final Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != pesquisas) return;
            ppa.UpdateSearchAdapterItems((ArrayList<Produto>)msg.obj);
            ppa.notifyDataSetChanged();
        }
    };

    /**
     * Selection state shared between the quantity and price dialogs, since the price listener is a
     * separate field that only receives the typed text.
     */
    Produto produtoSelecionado;
    /**
     * The quantity is stored before the price dialog opens, so InformaValorInputBoxListener closes
     * with the value that was already checked.
     */
    Double quantidadeInformada = 0.0;
    Double valorInformado = 0.0;

    /******************************************************************
     Atributo de ação para a lista de produtos
     *******************************************************************/
    private AdapterView.OnItemClickListener ProdutoItem_Click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Global.VibraTecla();

            // The product is also kept in the local o; during this click both refer to the same
            // product.
            final Produto o = (Produto)ppa.getItem(position);
            produtoSelecionado = o;
            Dialogs.InputBox(PesquisaProdutosReserva.this, "Informe a quantidade", KeyboardInputType.Decimal, new OnClickListenerPlus()
            {
                @Override
                public void onClick(DialogInterface dialog, int buttonId, String inputText) {

                    if(buttonId == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Accepts a comma as decimal separator: "1,5" becomes "1.5" and parses as
                        // 1.5.
                        double ret = Global.getDouble(inputText.replace(",","."));
                        // Zero or negative quantities are rejected first, then the product checks
                        // fractional sale and maximum quantity; each failure only shows a toast,
                        // so the user must tap the product again.
                        if(ret <= 0)
                            Toast.makeText(PesquisaProdutosReserva.this,"Quantidade inválida.",Toast.LENGTH_LONG).show();
                        else if(!produtoSelecionado.ValidarProdutoFracionado(ret))
                            Toast.makeText(PesquisaProdutosReserva.this,"Produto não pode ser vendido com quantidade fracionada!",Toast.LENGTH_LONG).show();
                        else if(!produtoSelecionado.ValidarQuantidadeMaxima(ret))
                            Toast.makeText(PesquisaProdutosReserva.this,"Quantidade máxima para venda foi excedida!",Toast.LENGTH_LONG).show();
                        else {
                            // Rounded to three decimals before it is stored or returned.
                            quantidadeInformada = Global.Round(ret, 3);
                            // A product with proPedeValor above zero needs a price from the user;
                            // otherwise its PrecoVenda is returned.
                            if (o.proPedeValor > 0) {
                                Dialogs.InputBox(PesquisaProdutosReserva.this, "Informe o valor da venda",
                                        KeyboardInputType.Decimal,
                                        PesquisaProdutosReserva.this.InformaValorInputBoxListener);
                            } else PesquisaProdutosReserva.this.Fecha(o.IdProduto, quantidadeInformada, o.PrecoVenda);
                        }
                    }
                }
            });
        }
    };

    private OnClickListenerPlus InformaValorInputBoxListener = new OnClickListenerPlus()
    {
        @Override
        public void onClick(DialogInterface dialog, int buttonId, String inputText) {

            // Cancel or empty input does nothing, leaving the screen open with the quantity
            // already stored.
            if(buttonId == DialogInterface.BUTTON_POSITIVE && !inputText.equals(""))
            {
                double ValorInformado = Global.getDouble(inputText.replace(",", "."));

                // A non-positive price shows a message and reopens the same input box with this
                // listener, repeating until the user enters a positive value or cancels.
                if (ValorInformado <= 0) {
                    Dialogs.MostraMensagem(PesquisaProdutosReserva.this, "Valor informado inválido");
                    Dialogs.InputBox(PesquisaProdutosReserva.this, "Informe o valor da venda",
                            KeyboardInputType.Decimal,
                            PesquisaProdutosReserva.this.InformaValorInputBoxListener);
                } else {
                    valorInformado = ValorInformado;
                    // Uses the quantity stored by the quantity dialog, because this listener
                    // receives only the typed price.
                    Fecha(produtoSelecionado.IdProduto, quantidadeInformada, valorInformado);
                }
            }
        }
    };
}
