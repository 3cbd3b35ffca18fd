/*
 * Exercises the app's Bluetooth scale. Setup stores a Balanca row with a fixed address as this
 * PDA's scale and pairs a Robolectric device with that address. A BalancaUrano is attached to that
 * device's socket pipes, where it records each price frame the app writes (precos) and answers
 * with the weight set by pesa. The scenarios cover the device list screen (connect, send price,
 * capture weight, disconnect), a device without Bluetooth, a product sold by weight, and the price
 * frame's bytes. Global.BTManager, Global.Balanca and Global.NotificadorAcoes are static and
 * shared, so setup replaces them and teardown closes the connection and waits for its read thread
 * to end.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import dispositivos.BalancaUrano;
import solmevia.comandaeletronica.activities.ListaBluetoothDevices;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.uibl.VendaFacade;
import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.uibl.NotifyActions;

@RunWith(RobolectricTestRunner.class)
public class BalancaBluetoothTest {

    /**
     * The same address goes into the Balanca row and the paired device, so the two always match.
     */
    private static final String ENDERECO = "00:11:22:33:44:55";

    /**
     * Kept so teardown can disconnect the very device the app connected to.
     */
    private BluetoothDevice dispositivo;
    /**
     * The socket's far end: what the app writes arrives here, and what it reads comes from here.
     */
    private BalancaUrano balanca;

    /** The device's scale (pdaBalanca), paired with the phone, with the scale on its socket; then the app's start. */
    @Before
    public void pareiaABalanca() throws Exception {
        // A new manager each run, so no connection state carries over from the previous scenario.
        Global.BTManager = new BluetoothManager();
        Global.NotificadorAcoes = new NotifyActions();
        Cenario.prepara();
        Cenario.dispositivo(0);
        // pdaBalanca = 1 ties PDA 1, the one Cenario configures, to this scale row.
        Cenario.sql("INSERT INTO Balanca (idBalanca, balDescricao, balTipo, balEnderecoBluetooth) VALUES (1, 'Balança do caixa', 4, '" + ENDERECO + "')",
            "UPDATE PDA SET pdaBalanca = 1");

        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        dispositivo = adaptador.getRemoteDevice(ENDERECO);
        shadowOf(dispositivo).setName("Urano POP-S");
        // With the device in the bonded set, the app can find it without a discovery scan.
        shadowOf(adaptador).setBondedDevices(Collections.singleton(dispositivo));
        ShadowBluetoothSocket socket = shadowOf(dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // The output sink carries what the app writes to the socket and the input feeder supplies
        // what it reads, so BalancaUrano gets both directions.
        balanca = new BalancaUrano(socket.getOutputStreamSink(), socket.getInputStreamFeeder());

    }

    /** Ends the connection the test left open, and with it the manager's read thread. */
    @After
    public void desconecta() {
        // Disconnects only if still connected. listaPesaEnviaPrecoEDesconecta disconnects on its
        // own and skips this.
        if (Global.BTManager.getIsConnected())
            Global.BTManager.DisconnectDevice(dispositivo);
        // Waits, at most Cenario.espera's 20 seconds, until no live thread named "Read data from
        // Bluetooth…" remains, so a reader from this run cannot feed the next one.
        Cenario.espera(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("Read data from Bluetooth")));
    }

    private static String mensagemAberta() {
        // Returns "" while no AlertDialog is showing, so wait conditions can call startsWith or
        // endsWith without reading a missing or closed dialog.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? Teclado.mensagem() : "";
    }

    /** The main sales screen connects the device's scale and shows it; tapping it opens the device list. */
    private Principal principal() {
        Principal principal = Cenario.principal();
        TextView status = (TextView) principal.findViewById(R.id.lblStatusBalanca);
        // The label joins the Balanca row's balDescricao with the state. Waiting for "conectada"
        // ensures the connection is up before any step uses it.
        Cenario.espera(() -> status.getText().toString().equals("Balança do caixa: conectada"));
        return principal;
    }

    /** The first of the scale's data notifications in the given state. */
    private static Intent dado(List<Intent> dados, int estado) {
        // A notification without the state extra counts as 0. Returns null when no notification
        // has that state.
        return dados.stream().filter(i -> i.getIntExtra(Balanca.BALANCA_DATA_STATE, 0) == estado).findFirst().orElse(null);
    }

    @Test
    public void listaPesaEnviaPrecoEDesconecta() throws Exception {
        Principal principal = principal();
        // Notifications may be added from the Bluetooth thread while the test polls the list,
        // hence a copy-on-write list.
        List<Intent> dados = new CopyOnWriteArrayList<>();
        Global.NotificadorAcoes.registerReceiver(dados::add, Balanca.ACTION_DATA_RECEIVED);
        principal.findViewById(R.id.lblStatusBalanca).performClick();
        ListaBluetoothDevices lista = Cenario.proxima(principal, ListaBluetoothDevices.class);

        ListView dispositivos = (ListView) lista.findViewById(R.id.lvwListaBluetooth);
        // The device list fills asynchronously. One entry is expected, the single bonded device.
        Cenario.espera(() -> dispositivos.getAdapter().getCount() == 1);
        // Builds the row straight from the adapter, with no layout pass needed.
        View linha = dispositivos.getAdapter().getView(0, null, dispositivos);
        // The row text is the device name, a newline, three spaces, and the address.
        assertEquals("Urano POP-S\n   " + ENDERECO, ((TextView) linha.findViewById(R.id.lstContent)).getText().toString());

        // principal() has already connected the scale, so the row is marked as connected before
        // anything is tapped.
        assertEquals(View.VISIBLE, linha.findViewById(R.id.wifi_icon).getVisibility());
        shadowOf(dispositivos).performItemClick(0);
        Button conectar = (Button) lista.findViewById(R.id.btnConectarBTDevice);
        // Selecting the connected device turns the button into "Desconectar".
        assertEquals("Desconectar", conectar.getText().toString());

        lista.findViewById(R.id.btnEnviaPreco).performClick();
        // The price is typed with a decimal comma, 12,5 for 12.50.
        Teclado.digita("12,5");
        Cenario.espera(() -> balanca.precos().size() == 1);
        // The scale does not answer a price: the wait for a reply runs out, and the reading asked for next still arrives, as sent.
        Cenario.espera(() -> dado(dados, Balanca.BT_NO_DATA) != null);

        // Sets the weight before the capture, so the reading the app requests returns 1.25.
        balanca.pesa(1.25);
        lista.findViewById(R.id.btnCapturaPeso).performClick();
        Cenario.espera(() -> mensagemAberta().startsWith("Peso/kg"));
        // 1.250 kg × 12.50 = 15.625, shown rounded as 15.63. The empty Data and Data Validade
        // lines are part of the expected text.
        assertEquals("Peso/kg: 1.250\nVl. Unit. R$: 12.50\nVl. Total R$: 15.63\nTara/kg: 0.000\nData: \nData Validade: ", Teclado.mensagem());
        // The raw line from the scale, with decimal commas and CR LF, arrives unchanged in the
        // first BT_DATA_RECEIVED notification.
        assertEquals("PESO L: 1,250kg TARA: 0,000kg PRECO R$/kg: 12,50 TOTAL R$: 15,63\r\n", dado(dados, Balanca.BT_DATA_RECEIVED).getStringExtra(Balanca.EXTRA_MESSAGE));

        conectar.performClick();
        // The disconnect completes asynchronously, so the wait is on the button's text.
        Cenario.espera(() -> conectar.getText().toString().equals("Conectar"));
        // The row is rebuilt to see the icon's new visibility, because the earlier view keeps its
        // old state.
        linha = dispositivos.getAdapter().getView(0, null, dispositivos);
        assertEquals(View.GONE, linha.findViewById(R.id.wifi_icon).getVisibility());
        // The main screen's label follows the disconnect as well.
        Cenario.espera(() -> ((TextView) principal.findViewById(R.id.lblStatusBalanca)).getText().toString().endsWith("desconectada"));
    }

    /** On a device without Bluetooth the device list reports the listing's failure. */
    @Test
    public void listaSemBluetooth() {
        // Set after setup, so the pairing in setup was done while Bluetooth was still reported as
        // supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Uses Cenario.principal rather than principal(), which would wait for a connection that
        // cannot happen here.
        Principal principal = Cenario.principal();
        principal.findViewById(R.id.lblStatusBalanca).performClick();
        Cenario.proxima(principal, ListaBluetoothDevices.class);
        // The failure shows as an AlertDialog titled "Erro". The wait compares only the title.
        Cenario.espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Erro".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
    }

    /** A product sold by weight: the price goes to the scale, the reading becomes the quantity. */
    private void vendePesado(Principal principal) throws Exception {
        // Opens comanda 15 the same way AberturaComandaTest.abreComanda does.
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("15");
        Teclado.responde(android.content.DialogInterface.BUTTON_POSITIVE);
        // Position 0 is the only group inserted, Doces, which is tied to ambiente 1.
        Cenario.grupo(principal, 0);
        android.widget.GridView produtos = (android.widget.GridView) principal.findViewById(R.id.principal_gridview_produtos);
        // Taps the first product tile, built through the adapter.
        produtos.getAdapter().getView(0, null, produtos).performClick();
    }

    @Test
    public void vendaPesadaNaBalanca() throws Exception {
        // proLePeso = 1 and proPermiteFracao = 1 mark Bombom a granel, at 12.50, as sold by weight
        // in fractions.
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2",
                "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade) VALUES (3, 'Doces', 1, 1, 1, 1)",
                "INSERT INTO GrupoProdutoAmbiente (gpaGrupoProduto, gpaAmbiente) VALUES (3, 1)",
                "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor, proObs, proLePeso, proPermiteFracao, proVende, proPr_Status) "
                        + "VALUES (2, 'Bombom a granel', 3, 12.50, 1, 0, 0, 1, 1, 1, 1)",
                "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (2, 1)");
        // The weight is set before the app starts, so the first reading already returns it.
        balanca.pesa(1.25);
        Principal principal = principal();
        vendePesado(principal);

        // The item is added only after the price is sent and the weight is read, so the wait is on
        // the order's unsaved products.
        Cenario.espera(() -> VendaFacade.getPedido().getProdutosNaoGravados().size() == 1);
        // 12.50 is 1250 cents, or "001250" in six digits. The digit sum is 6 × 48 + 8 = 296 =
        // 0x0128, giving bytes 0x01 and 0x28.
        assertArrayEquals(new byte[]{7, '0', '0', '1', '2', '5', '0', 0x01, 0x28, 0x0D, 0x0A}, balanca.precos().get(0));
        assertEquals(1.25, VendaFacade.getPedido().getItens().get(0).getQuantidade(), 0.0001);
        // 1.25 × 12.50 = 15.625. With a 0.001 tolerance, the item's net total must be 15.62, while
        // the capture dialog in the other scenario shows 15.63.
        assertEquals(15.62, VendaFacade.getPedido().getItens().get(0).getValorTotalLiquido(), 0.001);

        // A zero reading on the next tap is refused with a message, and no second item is added.
        balanca.pesa(0);
        produtosDoGrupo(principal);
        Cenario.espera(() -> mensagemAberta().endsWith("ZERO!"));
        assertEquals("Peso capturado é inválido: Peso menor ou igual a ZERO!", Teclado.mensagem());
        assertEquals(1, VendaFacade.getPedido().getItens().size());
    }

    /**
     * Repeats the product tap from vendePesado for a second weighing in the same open group.
     */
    private static void produtosDoGrupo(Principal principal) {
        android.widget.GridView produtos = (android.widget.GridView) principal.findViewById(R.id.principal_gridview_produtos);
        produtos.getAdapter().getView(0, null, produtos).performClick();
    }

    /** The price frame: 7, six ASCII digits of the value in cents, the digits' sum in two bytes, CR LF. */
    @Test
    public void quadroDoPreco() throws Exception {
        // Only the start, with no login. Global.Balanca, nulled by Cenario.prepara, must be set by
        // then, or the next line throws.
        Cenario.inicia();
        Global.Balanca.Conectar();
        Cenario.espera(() -> Global.Balanca.getIsConnected());

        // 1234.5 becomes 123450 cents, exactly six digits. By this frame format, 9999.99 is the
        // largest price that fits.
        Global.Balanca.EnviaPreco(1234.5f);
        Cenario.espera(() -> balanca.precos().size() == 1);
        // '1'+'2'+'3'+'4'+'5'+'0' = 303 = 0x012F
        assertArrayEquals(new byte[]{7, '1', '2', '3', '4', '5', '0', 0x01, 0x2F, 0x0D, 0x0A}, balanca.precos().get(0));
    }
}
