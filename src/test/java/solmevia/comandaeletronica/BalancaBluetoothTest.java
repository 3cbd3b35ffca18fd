package solmevia.comandaeletronica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.UUID;

import dispositivos.BalancaUrano;
import solmevia.comandaeletronica.activities.ListaBluetoothDevices;
import solmevia.comandaeletronica.asynctasks.LoginTask;
import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.listeners.HandlerListener;
import solmevia.comandaeletronica.listeners.HandlerProgress;
import solmevia.comandaeletronica.uibl.NotifyActions;

@RunWith(RobolectricTestRunner.class)
public class BalancaBluetoothTest {

    private static final String ENDERECO = "00:11:22:33:44:55";

    private BluetoothDevice dispositivo;
    private BalancaUrano balanca;

    /** The device's scale (pdaBalanca), paired with the phone, with the scale on its socket; then the app's start. */
    @Before
    public void pareiaABalanca() throws Exception {
        Global.BTManager = new BluetoothManager();
        Global.NotificadorAcoes = new NotifyActions();
        Cenario.prepara();
        Cenario.dispositivo(0);
        Cenario.sql("INSERT INTO Balanca (idBalanca, balDescricao, balTipo, balEnderecoBluetooth) VALUES (1, 'Balança do caixa', 4, '" + ENDERECO + "')",
            "UPDATE PDA SET pdaBalanca = 1");

        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        dispositivo = adaptador.getRemoteDevice(ENDERECO);
        shadowOf(dispositivo).setName("Urano POP-S");
        shadowOf(adaptador).setBondedDevices(Collections.singleton(dispositivo));
        ShadowBluetoothSocket socket = shadowOf(dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        balanca = new BalancaUrano(socket.getOutputStreamSink(), socket.getInputStreamFeeder());

        Cenario.inicia();
    }

    /** Ends the connection the test left open, and with it the manager's read thread. */
    @After
    public void desconecta() {
        if (Global.BTManager.getIsConnected())
            Global.BTManager.DisconnectDevice(dispositivo);
        Cenario.espera(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("Read data from Bluetooth")));
    }

    private static void entra() {
        final String[] resultado = new String[1];
        new LoginTask(new HandlerListener() {
            public void onProgress(String message) { }
            public void onProgress(HandlerProgress handlerProgress) { }
            public void onSuccess() { resultado[0] = "ok"; }
            public <T> void onSuccess(T coisas) { }
            public void onError(Exception e) { resultado[0] = e.getMessage(); }
            public void onPreExecute() { }
            public void onPostExecute() { }
        }, "1", "1234").execute();
        Cenario.espera(() -> resultado[0] != null);
        assertEquals("ok", resultado[0]);
    }

    private static String mensagemAberta() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? Teclado.mensagem() : "";
    }

    @Test
    public void listaConectaPesaEnviaPrecoEDesconecta() throws Exception {
        entra();
        // the main sales screen starts Bluetooth and opens the list; until it lands, a plain activity
        Global.BTManager.Start();
        Activity principal = Robolectric.buildActivity(Activity.class).setup().get();
        Global.BTManager.ListDevices(principal);
        ListaBluetoothDevices lista = Cenario.proxima(principal, ListaBluetoothDevices.class);

        ListView dispositivos = (ListView) lista.findViewById(R.id.lvwListaBluetooth);
        Cenario.espera(() -> dispositivos.getAdapter().getCount() == 1);
        View linha = dispositivos.getAdapter().getView(0, null, dispositivos);
        assertEquals("Urano POP-S\n   " + ENDERECO, ((TextView) linha.findViewById(R.id.lstContent)).getText().toString());
        assertEquals(View.GONE, linha.findViewById(R.id.wifi_icon).getVisibility());

        shadowOf(dispositivos).performItemClick(0);
        Button conectar = (Button) lista.findViewById(R.id.btnConectarBTDevice);
        conectar.performClick();
        Cenario.espera(() -> conectar.getText().toString().equals("Desconectar"));
        linha = dispositivos.getAdapter().getView(0, null, dispositivos);
        assertEquals(View.VISIBLE, linha.findViewById(R.id.wifi_icon).getVisibility());

        lista.findViewById(R.id.btnEnviaPreco).performClick();
        Teclado.digita("12,5");
        Cenario.espera(() -> balanca.precos().size() == 1);

        balanca.pesa(1.25);
        lista.findViewById(R.id.btnCapturaPeso).performClick();
        Cenario.espera(() -> mensagemAberta().startsWith("Peso/kg"));
        assertEquals("Peso/kg: 1.250\nVl. Unit. R$: 12.50\nVl. Total R$: 15.63\nTara/kg: 0.000\nData: \nData Validade: ", Teclado.mensagem());

        conectar.performClick();
        Cenario.espera(() -> conectar.getText().toString().equals("Conectar"));
        linha = dispositivos.getAdapter().getView(0, null, dispositivos);
        assertEquals(View.GONE, linha.findViewById(R.id.wifi_icon).getVisibility());
    }

    /** The price frame: 7, six ASCII digits of the value in cents, the digits' sum in two bytes, CR LF. */
    @Test
    public void quadroDoPreco() throws Exception {
        Global.Balanca.Conectar();
        Cenario.espera(() -> Global.Balanca.getIsConnected());

        Global.Balanca.EnviaPreco(1234.5f);
        Cenario.espera(() -> balanca.precos().size() == 1);
        // '1'+'2'+'3'+'4'+'5'+'0' = 303 = 0x012F
        assertArrayEquals(new byte[]{7, '1', '2', '3', '4', '5', '0', 0x01, 0x2F, 0x0D, 0x0A}, balanca.precos().get(0));
    }
}
