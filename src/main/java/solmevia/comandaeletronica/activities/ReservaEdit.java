/*
 * The Reserva from the intent is the screen's working copy. Each edit changes it, is written at
 * once through ReservaDB, and MostraReserva then rebuilds the header colour, table label and item
 * list from it. Child screens answer through onActivityResult, told apart by layout ids used as
 * request codes. A single link goes through ReservaFacade, which reports to onReceiveMessage. Both
 * linking paths end with RESULT_OK and no data, so the caller learns only that a link happened.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservasProdutosAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.data.ReservaItem;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;
import solmevia.comandaeletronica.uibl.ReservaFacade;

/**
 * Edits one reservation of the board (CheckIn): the items' quantities, the table, new products
 * (PesquisaProdutosReserva), and links it to one comanda or splits it across several
 * (ReservaDividirComandas). It reads the Reserva from the "RESERVA" extra and closes with RESULT_OK
 * once linked.
 */
public class ReservaEdit extends BaseActivity implements CustomHandlerListener {

    private Reserva reserva;
    private ListView lvwProdutos;
    private ListaReservasProdutosAdapter adpt;
    private Button btnDescricaoMesa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservaedit);

        // The reservation comes in as a Parcelable under "RESERVA", the same key used to pass it
        // on to ReservaDividirComandas.
        reserva = getIntent().getExtras().getParcelable("RESERVA");

        ((TextView) findViewById(R.id.lblCodReserva)).setText(String.valueOf(reserva.getIdReserva()));
        ((TextView) findViewById(R.id.lblCaptionDataHoraReserva)).setText(Global.FormatDateTime(reserva.getDataHoraReserva(), "dd/MM HH:mm"));
        ((TextView) findViewById(R.id.lblHorizontalResponsavel)).setText(reserva.getNomeClienteView()
                + (reserva.getResponsavelVisibility() == View.VISIBLE ? " / Responsável: " + reserva.getResponsavelNome() : ""));

        btnDescricaoMesa = (Button) findViewById(R.id.btnDescricaoMesa);
        btnDescricaoMesa.setOnClickListener(btnDescricaoMesa_Click);
        findViewById(R.id.btnNovoProduto).setOnClickListener(btnNovoProduto_Click);
        findViewById(R.id.btnVincularComanda).setOnClickListener(btnVincularComanda_Click);
        findViewById(R.id.btnVincularVariasComanda).setOnClickListener(btnVincularVariasComanda_Click);

        lvwProdutos = (ListView) findViewById(R.id.lvwEditListaReservasProdutos);
        lvwProdutos.setOnItemClickListener(produto_Click);

        MostraReserva();
    }

    /**
     * The header takes the reservation's colour on the board (linked, without table), and the
     * list shows the reservation's items.
     */
    private void MostraReserva() {
        findViewById(R.id.layoutHeaderDetailReserva).setBackgroundResource(reserva.getListColorPar());
        // Without a table description the button reads just "Mesa".
        btnDescricaoMesa.setText(Global.isEmpty(reserva.getDescricaoMesa()) ? "Mesa" : "Mesa: " + reserva.getDescricaoMesa());
        // A new adapter is built on every redraw, so the list follows the reserva's current items
        // even after they are reloaded.
        adpt = new ListaReservasProdutosAdapter(this, reserva);
        lvwProdutos.setAdapter(adpt);
    }

    private AdapterView.OnItemClickListener produto_Click = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Global.VibraTecla();
            final ReservaItem item = adpt.getReservaProduto(position);
            Dialogs.InputBox(ReservaEdit.this, "Informe a quantidade", KeyboardInputType.Decimal, new OnClickListenerPlus() {
                public void onClick(DialogInterface dialog, int btCod, String normalText) {
                    if (btCod != DialogInterface.BUTTON_POSITIVE)
                        return;
                    // A comma is accepted as the decimal separator, so "2,0" is read as 2.0.
                    double ret = Global.getDouble(normalText.replace(",", "."));
                    // As in the division: whole quantities from zero, within the item's maximum
                    if ((ret < 0) || (Math.floor(ret) != ret)) {
                        Toast.makeText(ReservaEdit.this, "Quantidade inválida.", Toast.LENGTH_LONG).show();
                    } else if (!item.ValidarQuantidadeMaxima(ret)) {
                        Global.VibraError();
                        Dialogs.MostraMensagem(ReservaEdit.this, "Quantidade máxima para venda foi excedida!");
                    } else {
                        try {
                            // The quantity is rounded to three decimals, which leaves whole
                            // numbers unchanged. It is stored on the item, written through
                            // ReservaDB, and then only the list is notified.
                            item.setQuantidade(Global.Round(ret, 3));
                            new ReservaDB().SetQuantidade(item);
                            adpt.notifyDataSetChanged();
                        } catch (Exception e) {
                            Dialogs.MostraMensagemErro(ReservaEdit.this, e);
                        }
                    }
                }
            });
        }
    };

    private View.OnClickListener btnDescricaoMesa_Click = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            Dialogs.InputBox(ReservaEdit.this, "Informe a mesa", new OnClickListenerPlus() {
                public void onClick(DialogInterface dialog, int btCod, String normalText) {
                    // Cancel or blank input leaves the table unchanged, and the text is trimmed
                    // before it is stored.
                    if (btCod != DialogInterface.BUTTON_POSITIVE || normalText.trim().length() == 0)
                        return;
                    try {
                        reserva.setDescricaoMesa(normalText.trim());
                        new ReservaDB().SetMesa(reserva);
                        MostraReserva();
                    } catch (Exception e) {
                        Dialogs.MostraMensagemErro(ReservaEdit.this, e);
                    }
                }
            });
        }
    };

    private View.OnClickListener btnNovoProduto_Click = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            startActivityForResult(new Intent(ReservaEdit.this, PesquisaProdutosReserva.class), R.layout.pesquisaprodutosreserva);
        }
    };

    private View.OnClickListener btnVincularComanda_Click = new View.OnClickListener() {
        public void onClick(View v) {
            // Each click creates a new facade; its link result comes back through
            // onReceiveMessage, which closes the editor on success.
            ReservaFacade resFacade = new ReservaFacade(ReservaEdit.this);
            // The link result comes back through this activity's onReceiveMessage.
            resFacade.AddHandllerListener(ReservaEdit.this);
            resFacade.VinculaReservaComanda(reserva);
        }
    };

    private View.OnClickListener btnVincularVariasComanda_Click = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            Intent intent = new Intent(ReservaEdit.this, ReservaDividirComandas.class);
            // The division receives the reservation as it is now, including the quantities and
            // table changed on this screen.
            intent.putExtra("RESERVA", reserva);
            startActivityForResult(intent, R.layout.reservadividircomandas);
        }
    };

    /**
     * A product chosen in PesquisaProdutosReserva is added to the reservation; a division that was
     * linked closes the editor as linked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, from either child, is ignored.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == R.layout.reservadividircomandas) {
            // A linked division also ends the editing: RESULT_OK is passed on and the editor
            // closes.
            setResult(RESULT_OK);
            finish();
            return;
        }
        try {
            // The product id arrives as a long extra and is passed on as an int; missing extras
            // default to 0.
            new ReservaDB().InsereProduto(reserva.getIdReserva(), (int) data.getLongExtra("IdProduto", 0),
                    data.getDoubleExtra("Quantidade", 0), data.getDoubleExtra("Valor", 0));
            // After the insert the items are reloaded from ReservaDB, so the list shows the stored
            // rows.
            reserva.setItensReserva(new ReservaDB().GetProdutosReserva(reserva.getIdReserva()));
            MostraReserva();
        } catch (Exception e) {
            Dialogs.MostraMensagemErro(this, e);
        }
    }

    @Override
    public void onReceiveMessage(CustomMessageHandler message) {
        // An error shows its message and editing continues. Success shows a toast, sets RESULT_OK
        // and closes. A message with neither does nothing.
        if (message.HasError()) {
            Global.VibraError();
            Dialogs.MostraMensagem(this, message.Error.Mensagem);
        } else if (message.Success) {
            Toast.makeText(this, message.Message, Toast.LENGTH_SHORT).show();
            Global.VibraOK();
            setResult(RESULT_OK);
            finish();
        }
    }
}
