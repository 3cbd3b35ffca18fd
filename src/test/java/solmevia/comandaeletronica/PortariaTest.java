/*
 * Drives the gate's Lobby screen end to end. Each test seeds rows with Cenario.sql, logs in, and
 * follows the login's route to Lobby. It then feeds a comanda number by keypad, NFC tag or
 * magnetic swipe, and checks both the message screen and the Comanda rows written. limpa replaces
 * the static Global managers before every test, so notifier, NFC and magnetic state never carry
 * over from an earlier test. abreLobby must run first, because digitaComanda and resultado both
 * read the lobby field it sets.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import IDTech.MSR.uniMag.uniMagReader;
import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.activities.LoginActivity;
import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.ObservacaoCliente;
import solmevia.comandaeletronica.activities.PesquisaCliente;
import solmevia.comandaeletronica.activities.Portaria;
import solmevia.comandaeletronica.activities.portaria.Lobby;
import solmevia.comandaeletronica.activities.portaria.LobbyMessage;
import solmevia.comandaeletronica.activities.portaria.LobbyMessageError;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.MagneticReaderManager;
import solmevia.comandaeletronica.common.NFCManager;
import solmevia.comandaeletronica.data.UniMagProfileDatabase;
import solmevia.comandaeletronica.uibl.NotifyActions;

/**
 * The entrance gate: the login's route to Lobby, check-in and check-out of a comanda typed, by
 * NFC or by a swipe, and the customer lookup; the order API stand-in records the check-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PortariaTest {

    /**
     * The gate activity reached by abreLobby; it stays null until that helper runs.
     */
    private Lobby lobby;

    @Before
    public void limpa() throws Exception {
        // Global fields are static and outlive a single test, so each test starts with new
        // notifier, NFC and magnetic managers.
        Global.NotificadorAcoes = new NotifyActions();
        Global.NFCDeviceManager = new NFCManager();
        Global.MagneticDeviceManager = new MagneticReaderManager();
        // nfcAdapter is static (it is set with a null target), so it is cleared here. The next
        // Lobby then looks the adapter up again, and only the NFC test, which enables one, sees an
        // adapter.
        Field adaptador = NFCManager.class.getDeclaredField("nfcAdapter");
        adaptador.setAccessible(true);
        adaptador.set(null, null);
    }

    /** A Portaria device (comanda-only) with the test's rows, started and logged in as the app does, on the login's route. */
    private void abreLobby(String... linhas) throws Exception {
        // The device settings are applied before the test's own rows, so a test's UPDATE of the
        // same parameters wins. For example, entradaRecusada raises parMinCartao from 0 to 1000.
        Cenario.prepara();
        Cenario.dispositivo(1);
        Cenario.sql("UPDATE PDA SET pdaTipoComanda = 2", "UPDATE Parametro SET parMinCartao = 0");
        Cenario.sql(linhas);
        // The app's first screen leads to LoginActivity, which is the one this test drives.
        LoginActivity login = Cenario.proxima(Cenario.inicia(), LoginActivity.class);
        // The licence stand-in refuses: LoginTask runs as the login runs it after the licence.
        assertEquals("ok", Cenario.login("1", "1234"));
        // Lobby is opened by the login's own route rather than built directly, so it starts with
        // the intent the app gives it.
        Cenario.rota(login);
        lobby = Cenario.proxima(login, Lobby.class);
    }

    private void digitaComanda(String numero) {
        lobby.findViewById(R.id.lobby_input_comanda).performClick();
        // The keypad title is checked so the digits go to the comanda prompt and not to some other
        // open dialog.
        assertEquals("Informe o número da comanda:", Teclado.titulo());
        Teclado.digita(numero);
    }

    /** The message screen the gate opens when the read ends (the API's answer comes in the background). */
    private String resultado() {
        // The gate answers in the background, so the helper waits until a screen has been started
        // before reading which one it is.
        Cenario.espera(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        String tela = shadowOf(lobby).peekNextStartedActivity().getComponent().getClassName();
        // A success shows a single label. An error joins its message and detail with one space, as
        // in "ACESSO NÃO LIBERADO!" + " " + "Esta comanda está bloqueada!…".
        if (tela.equals(LobbyMessage.class.getName()))
            return texto(Cenario.proxima(lobby, LobbyMessage.class), R.id.lblLobbyMessageOK);
        LobbyMessageError erro = Cenario.proxima(lobby, LobbyMessageError.class);
        return texto(erro, R.id.lblLobbyMessageError) + " " + texto(erro, R.id.lblLobbyMessageErrorDetail);
    }

    /** The gate screen's clock threads running. */
    private static long relogios() {
        // Counts the live threads named "Tempo" across the whole JVM. Callers compare against a
        // count taken earlier rather than against a fixed number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Tempo")).count();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void entradaPelaComandaDigitada() throws Exception {
        // Together these rows make the check-in ask for a customer, show that customer's note,
        // list the marked service 7 and ask for the number of people, in the order the steps below
        // follow.
        abreLobby("UPDATE PDA SET pdaComandaVincCliente = 2",
            "INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (82, 1, '1')",
            "INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (109, 1, '1')",
            "UPDATE Parametro SET parPedirPessoas = 1",
            "INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES (7, 'Ingresso', 30, NULL, 2, 1, 0, 1)",
            "INSERT INTO Cliente (idCliente, cliNome, cliCpfCnpj, cliStatus, cliTipoObs, cliObservacao) VALUES (5, 'Maria Souza', '52998224725', 1, 1, 'Sócia desde 2010')");
        // After the login's route, the lobby is the screen registered as Global.PrincipalContext.
        assertEquals(lobby, Global.PrincipalContext);

        digitaComanda("42");
        PesquisaCliente pesquisa = Cenario.proxima(lobby, PesquisaCliente.class);
        ((TextView) pesquisa.findViewById(R.id.pesquisacliente_nome)).setText("Maria");
        pesquisa.findViewById(R.id.pesquisacliente_search).performClick();
        Cenario.espera(() -> shadowOf(pesquisa).peekNextStartedActivity() != null);
        MenuClientes menu = Cenario.proxima(pesquisa, MenuClientes.class);
        shadowOf((ListView) menu.findViewById(R.id.menucliente_listview)).performItemClick(0);

        // The observation screen is started from the lobby, not from the customer menu that picked
        // Maria.
        ObservacaoCliente observacao = Cenario.proxima(lobby, ObservacaoCliente.class);
        assertEquals("Sócia desde 2010", texto(observacao, R.id.observacoes_cliente_extra_obs));
        observacao.findViewById(R.id.observacoes_cliente_button_ok).performClick();
        ListaServicos servicos = Cenario.proxima(lobby, ListaServicos.class);
        // Only service 7 exists and it is marked (srvMarcado = 1), so exactly one service is
        // pre-sold.
        assertEquals(1, ((ListView) servicos.findViewById(R.id.servicos_listview_vendidos)).getAdapter().getCount());
        servicos.findViewById(R.id.servicos_button_confirm).performClick();
        assertEquals("Número de Pessoas", Teclado.titulo());
        Teclado.digita("3");

        assertEquals("ENTRADA LIBERADA!", resultado());
        // Fields in order: number 42, table 1, customer 5, name, 3 people from the keypad, status
        // 0.
        assertEquals("42|1|5|Maria Souza|3|0", Cenario.valor("SELECT CONCAT(comNumero, '|', comMesa, '|', comCliente, '|', comNomeCliente, '|', comPessoas, '|', comStatus) FROM Comanda"));
        // The service line (copTipo = 1) has quantity 1 at unit 30, so its total is 1 × 30 =
        // 30.00.
        assertEquals("7|1.000|30.00", Cenario.valor("SELECT CONCAT(copServico, '|', copQuantidade, '|', copValorTotal) FROM ComandaProduto WHERE copTipo = 1"));
    }

    @Test
    public void entradaRecusada() throws Exception {
        // The range replaces the minimum of 0 set in abreLobby. Number 1042 falls inside the range
        // but is blocked.
        abreLobby("UPDATE Parametro SET parMinCartao = 1000, parMaxCartao = 2000",
            "INSERT INTO ComandaBloqueio (idComandaBloqueio, cblNumero, cblMotivo) VALUES (1, 1042, 'Cartão extraviado')");

        digitaComanda("1042");
        assertEquals("ACESSO NÃO LIBERADO! Esta comanda está bloqueada! Contate a supervisão.", resultado());
        // 2500 is above parMaxCartao (2000), so it fails before any lookup.
        digitaComanda("2500");
        assertEquals("ERRO! Código da comanda inválido! Fora do intervalo [1000 - 2000]", resultado());
        // The API refuses a table it does not know.
        Cenario.sql("DELETE FROM Mesas WHERE idMesa = 1");
        digitaComanda("1500");
        assertEquals("ENTRADA NÃO LIBERADA! Falha ao gravar pedido: Mesa 1 não cadastrada!", resultado());
        // None of the three refusals leaves a Comanda row, not even the last one, which fails only
        // when the order is written.
        assertEquals(0L, ((Number) Cenario.valor("SELECT COUNT(*) FROM Comanda")).longValue());
    }

    @Test
    public void cancelaONumeroDePessoas() throws Exception {
        abreLobby("UPDATE Parametro SET parPedirPessoas = 1");
        digitaComanda("42");
        assertEquals("Número de Pessoas", Teclado.titulo());
        // Cancelling the people keypad stops the opening. The answer is shown on the lobby itself,
        // with no message screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tecladonumerico_cancelar).performClick();

        assertEquals("Abertura de comanda cancelada!", texto(lobby, R.id.lobby_comanda_info_complementar));
        assertEquals(0L, ((Number) Cenario.valor("SELECT COUNT(*) FROM Comanda")).longValue());
    }

    @Test
    public void saidaDaComanda() throws Exception {
        // Both comandas are open (status 0) on table 1. Only 43 (id 11) has an item, a 30.00
        // service line, which counts as consumption.
        abreLobby("INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES (10, 42, 1, 0, CURRENT_TIMESTAMP)",
            "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES (11, 43, 1, 0, CURRENT_TIMESTAMP)",
            "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copTipo, copServico, copQuantidade, copValorUnitario, copValorTotal, copStatus) VALUES (1, 11, 1, 7, 1, 30, 30, 0)");

        digitaComanda("43");
        assertEquals("ACESSO NÃO LIBERADO! Comanda possui consumo! Dirija-se ao caixa.", resultado());
        digitaComanda("42");
        assertEquals("SAÍDA LIBERADA!", resultado());
        // Only the released comanda 42 (id 10) gets a check-out time; the refused 43 keeps none.
        assertNotNull(Cenario.valor("SELECT comCheckOut FROM Comanda WHERE idComanda = 10"));
        assertNull(Cenario.valor("SELECT comCheckOut FROM Comanda WHERE idComanda = 11"));
    }

    @Test
    public void entradaPeloCartaoNfc() throws Exception {
        // The tag 04 A1 3C 22 reads as 574398724, which the RFID table maps to comanda 42.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adaptador = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // The adapter is enabled before abreLobby so that the Lobby, as it opens, shows its NFC
        // area.
        shadowOf(adaptador).setEnabled(true);
        abreLobby("INSERT INTO CartaoRFID (idCartaoRFID, crfCodigo, crfNumeroComanda) VALUES (1, 574398724, 42)");
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.lobby_layout_nfc).getVisibility());

        // A 4-byte UID is the case that yields a comanda number through the CartaoRFID table.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x3C, 0x22}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
        shadowOf(adaptador).dispatchTagDiscovered(tag);
        // The discovered tag is turned into an activity intent. Delivering that intent through
        // onNewIntent hands the tag to the running lobby.
        Intent leitura = shadowOf(lobby).getNextStartedActivity();
        new Instrumentation().callActivityOnNewIntent(lobby, leitura);

        assertEquals("ENTRADA LIBERADA!", resultado());
        // Exactly one Comanda row exists, the one opened by the tag.
        assertEquals(42L, ((Number) Cenario.valor("SELECT comNumero FROM Comanda")).longValue());

        // A 10-byte UID has no number: the comanda is asked for on the keypad.
        tag = Tag.createMockTag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
        shadowOf(adaptador).dispatchTagDiscovered(tag);
        new Instrumentation().callActivityOnNewIntent(lobby, shadowOf(lobby).getNextStartedActivity());
        assertEquals("Informe o número da comanda:", Teclado.titulo());
    }

    @Test
    public void entradaPeloLeitorMagnetico() throws Exception {
        // pdaLeitorMag = 1 makes the lobby set up the magnetic reader as it opens.
        abreLobby("UPDATE PDA SET pdaLeitorMag = 1");
        TextView leitor = (TextView) lobby.findViewById(R.id.tvwMagnetico_info);
        assertEquals("Nenhuma pré-configuração de leitor magnético encontrada!", texto(lobby, R.id.tvwMagnetico_info_complementar));

        // No profile stored: the reader's menu is offered, and auto-configuration stores the one found and connects.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // Connection completes in the background, so the test waits for the ready text.
        Cenario.espera(() -> leitor.getText().toString().equals("Leitor magnético pronto"));
        // The profile found by auto-configuration is now stored, and can be read back through
        // UniMagProfileDatabase.
        assertEquals("*", new UniMagProfileDatabase(lobby).loadProfileFromDB().getModel());
        // Connecting again from the menu.
        lobby.findViewById(R.id.lobby_layout_magnetico).performClick();
        // Menu item 0 connects with the stored profile, without configuring again.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Cenario.espera(() -> leitor.getText().toString().equals("Leitor magnético pronto"));

        // A single track's leading zeros are dropped: 0042 opens comanda 42. simulateSwipe returns
        // true once the swipe is accepted.
        assertTrue(uniMagReader.simulateSwipe(";0042?".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("ENTRADA LIBERADA!", resultado());
        assertEquals(42L, ((Number) Cenario.valor("SELECT comNumero FROM Comanda")).longValue());
        // Two tracks: the number is track one's, up to the end marker.
        assertTrue(uniMagReader.simulateSwipe("%B0000777^VISITANTE^?;0000777?".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("ENTRADA LIBERADA!", resultado());
        // Excluding 42 picks the row opened by the second swipe.
        assertEquals(777L, ((Number) Cenario.valor("SELECT comNumero FROM Comanda WHERE comNumero <> 42")).longValue());
    }

    @Test
    public void vinculaClienteAComandaDaPortaria() throws Exception {
        // Two customers match "Maria", so the choice in the menu decides which one is linked.
        abreLobby("INSERT INTO Cliente (idCliente, cliNome, cliCpfCnpj, cliTelefone, cliStatus) VALUES (5, 'Maria Souza', '52998224725', '11988887777', 1)",
            "INSERT INTO Cliente (idCliente, cliNome, cliCpfCnpj, cliTelefone, cliStatus) VALUES (6, 'Maria Lima', '11144477735', '11955554444', 1)");
        digitaComanda("42");
        assertEquals("ENTRADA LIBERADA!", resultado());

        // Menu item 1 starts the Portaria screen from the lobby.
        shadowOf(lobby).clickMenuItem(1);
        long antes = relogios();
        // The screen is built from its intent by hand so its lifecycle can be stepped: pause,
        // stop, restart, resume.
        ActivityController<Portaria> tela = Robolectric.buildActivity(Portaria.class, shadowOf(lobby).getNextStartedActivity()).setup();
        // leaving the screen stops its clock; coming back starts one again
        tela.pause().stop();
        // A stopped clock thread ends asynchronously, so the test waits. After resume the new
        // thread already counts, with no wait needed.
        Cenario.espera(() -> relogios() == antes);
        tela.restart().resume();
        assertEquals(antes + 1, relogios());
        Portaria portaria = tela.get();
        ((TextView) portaria.findViewById(R.id.txtCheckInNome)).setText("Maria");
        portaria.findViewById(R.id.btnCheckInComanda).performClick();
        MenuClientes menu = Cenario.proxima(portaria, MenuClientes.class);
        // Row 0 is Maria Lima (id 6), as the final query shows, even though Maria Souza was
        // inserted first.
        shadowOf((ListView) menu.findViewById(R.id.menucliente_listview)).performItemClick(0);

        // Picking a customer links them to comanda 42 and closes Portaria with RESULT_OK.
        assertTrue(portaria.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(portaria).getResultCode());
        assertEquals("6|Maria Lima", Cenario.valor("SELECT CONCAT(comCliente, '|', comNomeCliente) FROM Comanda WHERE comNumero = 42"));
    }

    @Test
    public void clienteNaoEncontradoECadastradoNaComanda() throws Exception {
        // No customers exist, so the name typed later finds nothing.
        abreLobby();
        digitaComanda("42");
        assertEquals("ENTRADA LIBERADA!", resultado());

        shadowOf(lobby).clickMenuItem(1);
        Portaria portaria = Cenario.proxima(lobby, Portaria.class);
        ((TextView) portaria.findViewById(R.id.txtCheckInNome)).setText("Ana Costa");
        portaria.findViewById(R.id.btnCheckInComanda).performClick();
        assertEquals("Cliente não encontrado! Informe o CPF para cadastrá-lo.", Teclado.mensagem());
        ((TextView) portaria.findViewById(R.id.txtCheckInCPF)).setText("39053344705");
        portaria.findViewById(R.id.btnCheckInComanda).performClick();

        assertTrue(portaria.isFinishing());
        assertEquals("Ana Costa|39053344705", Cenario.valor("SELECT CONCAT(cliNome, '|', cliCpfCnpj) FROM Cliente JOIN Comanda ON comCliente = idCliente WHERE comNumero = 42"));
    }
}
