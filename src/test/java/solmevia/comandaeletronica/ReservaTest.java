/*
 * Covers the CheckIn profile. Every test starts the app on a CheckIn device whose day window spans
 * an hour either side of now. It holds three products tied to tablet 1 through a consumption
 * profile, three customers and two reservations set for now: 100 (Ana Souza, table 5, guide Rui, 2
 * adults and 1 child) and 200 (Bruno Lima, no table, 3 adults). abreOQuadro follows the login's
 * route and keeps the controller so paraORelogio can stop the board's clock. Screens started for a
 * result are built by abre, which saves the asking intent. Their answer goes back through responde
 * once they finish.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import solmevia.comandaeletronica.activities.CheckIn;
import solmevia.comandaeletronica.activities.LoginActivity;
import solmevia.comandaeletronica.activities.MenuAmbiente;
import solmevia.comandaeletronica.activities.PesquisaProdutosReserva;
import solmevia.comandaeletronica.activities.ReservaDividirComandas;
import solmevia.comandaeletronica.activities.ReservaEdit;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.LoadedData;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.services.IntentActions;
import solmevia.comandaeletronica.services.LicenseMonitorService;

/**
 * The CheckIn profile: the reservation board, the reservation editor and the division across
 * comandas, opened by the login's route behind the licence check (the stand-in refuses it).
 */
@RunWith(RobolectricTestRunner.class)
public class ReservaTest {

    /**
     * Formats reservation times into the literal timestamps used in the INSERTs.
     */
    private static final SimpleDateFormat SQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Taken once, so every "now" reservation in the class shares the same instant.
     */
    private static final Date AGORA = new Date();

    private LoginActivity login;
    /**
     * Stays null until abreOQuadro runs; paraORelogio skips it then.
     */
    private ActivityController<CheckIn> quadro;

    /** Inicio's load and the operator's login (LoginTask) on a CheckIn device; the day's hours are an hour around now. */
    @Before
    public void entraNoCheckIn() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(Global.AndroidPerfil.CheckIn.ordinal());
        Calendar c = Calendar.getInstance();
        // Minutes since midnight, clamped to the same day. At 14:20 (860) the window is
        // 13:20–15:20; at 00:30 (30) it is 00:00–01:30.
        int agora = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        Cenario.sql(String.format("UPDATE Empresa SET empHoraInicioDia = '%02d:%02d', empHoraFimDia = '%02d:%02d'",
                Math.max(agora - 60, 0) / 60, Math.max(agora - 60, 0) % 60, Math.min(agora + 60, 1439) / 60, Math.min(agora + 60, 1439) % 60),
            "INSERT INTO Produto (idProduto, proDescricao, proPrecoVenda, proPedeValor, proQtMaxPermitida, proPr_Status, proVende) VALUES "
                + "(10, 'Adulto', 50, 0, 4, 1, 1), (11, 'Criança', 25, 0, 0, 1, 1), (12, 'Cadeirinha', 5, 0, 0, 1, 1)",
            "INSERT INTO PerfilConsumo (idPerfilConsumo) VALUES (1)",
            "INSERT INTO PerfilConsumoProduto (pcpPerfilConsumo, pcpProduto) VALUES (1, 10), (1, 11), (1, 12)",
            "INSERT INTO PerfilConsumoTablet (tapTablet, tapPerfilConsumo) VALUES (1, 1)",
            "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (10, 1), (11, 1), (12, 1)",
            "INSERT INTO Cliente (idCliente, cliNome) VALUES (1, 'Ana Souza'), (2, 'Bruno Lima'), (3, 'Carla Dias')");
        // Situation 2 is the state the board lists; reservation 400 in quadroDeReservas uses 1 and
        // is left out.
        reserva(100, 1, AGORA, "5", "Guia Rui", 2);
        item(1000, 100, 10, 2);
        item(1001, 100, 11, 1);
        reserva(200, 2, AGORA, null, null, 2);
        item(2000, 200, 10, 3);

        login = Cenario.proxima(Cenario.inicia(), LoginActivity.class);
        assertEquals("ok", Cenario.login("1", "1234"));
    }

    /**
     * CheckIn's clock runs until onStop; onDestroy would end the process (System.exit), so it is
     * never destroyed here.
     */
    @After
    public void paraORelogio() {
        if (quadro != null)
            quadro.pause().stop();
    }

    private static void reserva(int id, int cliente, Date quando, String mesa, String guia, int situacao) throws Exception {
        // A null table or guide becomes SQL NULL; other values are quoted as text.
        Cenario.sql("INSERT INTO OcorrenciaReserva (idOcorrenciaReserva, oreCliente, oreDataHoraReserva, oreMesa, oreGuia, oreSituacao) VALUES ("
                + id + ", " + cliente + ", '" + SQL.format(quando) + "', " + (mesa == null ? "NULL" : "'" + mesa + "'")
                + ", " + (guia == null ? "NULL" : "'" + guia + "'") + ", " + situacao + ")");
    }

    private static void item(int id, int reserva, int produto, double quantidade) throws Exception {
        Cenario.sql("INSERT INTO OcorrenciaReservaItem (idOcorrenciaReservaItem, oriOcorrenciaReserva, oriProduto, oriQuantidade, oriValorUnitario, oriStatus) "
                + "VALUES (" + id + ", " + reserva + ", " + produto + ", " + quantidade + ", 50, 0)");
    }

    /** The login's route to the profile's screen, as LoginActivity takes it once the licence and LoginTask pass. */
    private CheckIn abreOQuadro() throws Exception {
        Cenario.rota(login);
        // The intent the route started is built by hand so the controller can be kept for
        // stopping.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(CheckIn.class.getName(), intent.getComponent().getClassName());
        quadro = Robolectric.buildActivity(CheckIn.class, intent).setup();
        return quadro.get();
    }

    /** The screen an activity started for a result, with the intent that asked for it. */
    private static <T extends Activity> T abre(Activity origem, Class<T> tela, Intent[] pedido) {
        // The asking intent goes back to the caller through the one-slot array, so responde can
        // name the request later.
        pedido[0] = shadowOf(origem).getNextStartedActivityForResult().intent;
        assertEquals(tela.getName(), pedido[0].getComponent().getClassName());
        return Robolectric.buildActivity(tela, pedido[0]).setup().get();
    }

    /** Hands a finished screen's answer back to the screen that asked for it. */
    private static void responde(Activity origem, Intent pedido, Activity tela) {
        assertTrue(tela.isFinishing());
        // receiveResult delivers the finished screen's result code and data to the asker, as
        // onActivityResult.
        shadowOf(origem).receiveResult(pedido, shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The reservation ids listed, in order. */
    private static String lista(ListView lista) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            sb.append(sb.length() > 0 ? "," : "").append(lista.getAdapter().getItemId(i));
        return sb.toString();
    }

    @Test
    public void quadroDeReservas() throws Exception {
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        Calendar foraDoHorario = Calendar.getInstance();
        // At or after 03:00 the time becomes 00:30 today; before 03:00 it becomes 23:30. Either
        // way it is at least an hour outside the window, e.g. at 03:00 the window is 02:00–04:00.
        foraDoHorario.set(Calendar.HOUR_OF_DAY, foraDoHorario.get(Calendar.HOUR_OF_DAY) >= 3 ? 0 : 23);
        foraDoHorario.set(Calendar.MINUTE, 30);
        reserva(300, 3, ontem.getTime(), "1", null, 2);
        item(3000, 300, 10, 1);
        reserva(400, 3, AGORA, "2", null, 1);
        item(4000, 400, 10, 1);
        reserva(500, 3, foraDoHorario.getTime(), "3", null, 2);
        item(5000, 500, 10, 1);
        reserva(600, 3, AGORA, "4", null, 2);
        item(6000, 600, 10, 4);
        // Comanda 77 is linked to reservation 600 with its whole item (4 adults). Reservation 100
        // has one payment.
        Cenario.sql("INSERT INTO Comanda (idComanda, comNumero, comStatus, comOcorrenciaReserva) VALUES (1, 77, 0, 600)",
            "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copTipo, copProduto, copQuantidade, copStatus, copOcorrenciaReservaItem) VALUES (1, 1, 0, 10, 4, 0, 6000)",
            "INSERT INTO OcorrenciaReservaPagamento (idOcorrenciaReservaPagamento, orpOcorrenciaReserva, orpStatus) VALUES (1, 100, 0)");

        CheckIn checkIn = abreOQuadro();
        ListView reservas = (ListView) checkIn.findViewById(R.id.lvwListaReservas);
        // Only 100 and 200 remain: 300 is from yesterday, 400 is in situation 1, 500 is out of
        // hours and 600 is linked to a comanda.
        assertEquals("100,200", lista(reservas));
        View linha = reservas.getAdapter().getView(0, null, reservas);
        assertEquals("Ana Souza", ((TextView) linha.findViewById(R.id.lblClienteReserva)).getText().toString());
        assertEquals("Guia Rui", ((TextView) linha.findViewById(R.id.lblResponsavelReserva)).getText().toString());
        // People for reservation 100 are its item quantities, 2 + 1 = 3.00.
        assertEquals("3.00", ((TextView) linha.findViewById(R.id.lblNumeroPessoas)).getText().toString());
        assertEquals(View.VISIBLE, linha.findViewById(R.id.lblNumeroPagamentos).getVisibility());
        // Only reservation 200 has no table.
        assertEquals("[ 1 ]", texto(checkIn, R.id.lblReservasSemMesa));

        // the clock and the people count (unlinked items 3 + 3, the linked comanda's 4)
        Cenario.espera(() -> texto(checkIn, R.id.txtDataHoraAtual).length() > 0);
        assertTrue(texto(checkIn, R.id.txtDataHoraAtual).startsWith(new SimpleDateFormat("dd/MM ").format(new Date())));
        assertEquals("Total pessoas: 10.00", texto(checkIn, R.id.txtTotalLugares));

        ((TextView) checkIn.findViewById(R.id.txtPesquisaReserva)).setText("bruno");
        // The search matches a customer name regardless of case, and also a reservation id.
        checkIn.findViewById(R.id.btnPesquisarReserva).performClick();
        assertEquals("200", lista(reservas));
        ((TextView) checkIn.findViewById(R.id.txtPesquisaReserva)).setText("100");
        checkIn.findViewById(R.id.btnPesquisarReserva).performClick();
        assertEquals("100", lista(reservas));

        // The consumed toggle lists only the linked reservation 600 with its comanda number; a
        // second click restores the open list.
        checkIn.findViewById(R.id.btnConsumidas).performClick();
        assertEquals("600", lista(reservas));
        assertEquals("77", ((Reserva) reservas.getAdapter().getItem(0)).getNumeroComandasTexto());
        checkIn.findViewById(R.id.btnConsumidas).performClick();
        assertEquals("100,200", lista(reservas));

        reserva(700, 3, AGORA, "7", null, 2);
        item(7000, 700, 10, 2);
        // Refresh reloads from the database, picking up reservation 700 inserted after the board
        // opened.
        checkIn.findViewById(R.id.btnRefresh).performClick();
        assertEquals("100,200,700", lista(reservas));

        // ContadorLugaresTask keeps running; a later AsyncTask does not wait behind it
        assertEquals("ok", Cenario.login("1", "1234"));
    }

    @Test
    public void editaAReserva() throws Exception {
        // the ambiente chosen at the login reloads the caches, the reservation products among them
        login.findViewById(R.id.loginButtonAmbiente).performClick();
        shadowOf((ListView) Cenario.proxima(login, MenuAmbiente.class).findViewById(R.id.menuambiente_lista)).performItemClick(1);
        CheckIn checkIn = abreOQuadro();
        ListView reservas = (ListView) checkIn.findViewById(R.id.lvwListaReservas);
        // Row 0 is reservation 100, the one with a table and a guide.
        shadowOf(reservas).performItemClick(0);
        Intent[] pedido = new Intent[1];
        ReservaEdit edit = abre(checkIn, ReservaEdit.class, pedido);
        assertEquals("100", texto(edit, R.id.lblCodReserva));
        assertEquals("Ana Souza / Responsável: Guia Rui", texto(edit, R.id.lblHorizontalResponsavel));
        assertEquals("Mesa: 5", texto(edit, R.id.btnDescricaoMesa));
        ListView itens = (ListView) edit.findViewById(R.id.lvwEditListaReservasProdutos);
        assertEquals(2, itens.getAdapter().getCount());

        // quantity, within the product's maximum (4); a row drawn at zero, reused, shows the next item in white
        shadowOf(itens).performItemClick(0);
        Teclado.digita("0");
        // Row 0 is drawn at quantity zero and then passed as the reused view for row 1. Row 1 must
        // come out in opaque white, 0xFFFFFFFF in ARGB.
        View zerada = itens.getAdapter().getView(0, null, itens);
        assertEquals(0xFFFFFFFF, ((TextView) itens.getAdapter().getView(1, zerada, itens).findViewById(R.id.lblDescricao)).getCurrentTextColor());
        shadowOf(itens).performItemClick(0);
        // 5 is above proQtMaxPermitida of 4 for Adulto, so it is refused.
        Teclado.digita("5");
        assertEquals("Quantidade máxima para venda foi excedida!", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        shadowOf(itens).performItemClick(0);
        Teclado.digita("4");
        // The tablet's adjusted quantity is 4, and the previous value 2 is kept.
        assertEquals(4, ((Number) Cenario.valor("SELECT oriQuantidadeAjustadaTablet FROM OcorrenciaReservaItem WHERE idOcorrenciaReservaItem = 1000")).intValue());
        assertEquals(2, ((Number) Cenario.valor("SELECT oriQuantidadeAnterior FROM OcorrenciaReservaItem WHERE idOcorrenciaReservaItem = 1000")).intValue());

        // the table
        edit.findViewById(R.id.btnDescricaoMesa).performClick();
        Teclado.digita("12");
        assertEquals("Mesa: 12", texto(edit, R.id.btnDescricaoMesa));
        // The new table is written to the reservation at once, before the edit screen closes.
        assertEquals("12", Cenario.valor("SELECT oreMesa FROM OcorrenciaReserva WHERE idOcorrenciaReserva = 100"));

        // a product from the reservation products
        edit.findViewById(R.id.btnNovoProduto).performClick();
        Intent[] pedidoProduto = new Intent[1];
        PesquisaProdutosReserva pesquisa = abre(edit, PesquisaProdutosReserva.class, pedidoProduto);
        ListView produtos = (ListView) pesquisa.findViewById(R.id.lvwProdutosReserva);
        int cadeirinha = 0;
        // The product list's order is not fixed, so Cadeirinha is found by name.
        while (!"Cadeirinha".equals(((Produto) produtos.getAdapter().getItem(cadeirinha)).Nome))
            cadeirinha++;
        shadowOf(produtos).performItemClick(cadeirinha);
        Teclado.digita("1");
        responde(edit, pedidoProduto[0], pesquisa);
        // Adding Cadeirinha with quantity 1 gives three items, and the new item is saved for
        // reservation 100.
        assertEquals(3, itens.getAdapter().getCount());
        assertEquals(1, ((Number) Cenario.valor("SELECT COUNT(*) FROM OcorrenciaReservaItem WHERE oriOcorrenciaReserva = 100 AND oriProduto = 12 AND oriQuantidadeAjustadaTablet = 1")).intValue());

        // one comanda takes every item; the board, reloaded, lists the reservation as linked
        edit.findViewById(R.id.btnVincularComanda).performClick();
        Teclado.digita("45");
        // Linking comanda 45 finishes the editor, and its result reloads the board.
        responde(checkIn, pedido[0], edit);
        assertEquals("100", String.valueOf(Cenario.valor("SELECT comOcorrenciaReserva FROM Comanda WHERE comNumero = 45")));
        // Comanda 45 holds one line per reservation item in item order, with Adulto at the
        // adjusted 4.
        assertEquals("Adulto 4.000,Criança 1.000,Cadeirinha 1.000", String.valueOf(Cenario.valor(
                "SELECT LISTAGG(proDescricao || ' ' || copQuantidade, ',') WITHIN GROUP (ORDER BY copOcorrenciaReservaItem) FROM ComandaProduto "
                        + "JOIN Comanda ON idComanda = copComanda JOIN Produto ON idProduto = copProduto WHERE comNumero = 45")));
        assertEquals("200", lista(reservas));
    }

    /** Android brings the product search back in a new process, with no products loaded: the error shows, and typing crashes nothing. */
    @Test
    public void pesquisaDeProdutosSemCache() throws Exception {
        // An empty LoadedData leaves the product search with nothing loaded.
        Global.DBLoadedData = new LoadedData();
        PesquisaProdutosReserva pesquisa = Robolectric.buildActivity(PesquisaProdutosReserva.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Throwable[] falha = new Throwable[1];
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // Failures are caught from any thread, including background filtering. The earlier handler
        // is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> falha[0] = e);
        try {
            ((TextView) pesquisa.findViewById(R.id.txtProdutoReservaPesquisa)).setText("adu");
            // The wait lets background filtering finish; idling the main looper then runs whatever
            // it posted.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(anterior);
        }
        assertNull(falha[0]);
    }

    @Test
    public void divideAReservaEntreComandas() throws Exception {
        // Comanda 21 (id 50) is open and not linked to any reservation.
        Cenario.sql("INSERT INTO Comanda (idComanda, comNumero, comStatus) VALUES (50, 21, 0)");
        CheckIn checkIn = abreOQuadro();
        shadowOf((ListView) checkIn.findViewById(R.id.lvwListaReservas)).performItemClick(0);
        Intent[] pedido = new Intent[1];
        ReservaEdit edit = abre(checkIn, ReservaEdit.class, pedido);
        edit.findViewById(R.id.btnVincularVariasComanda).performClick();
        Intent[] pedidoDivisao = new Intent[1];
        ReservaDividirComandas divisao = abre(edit, ReservaDividirComandas.class, pedidoDivisao);
        // 3.0 is reservation 100's 2 adults plus 1 child.
        assertEquals("Reserva Paxs: 3.0", texto(divisao, R.id.txtContadorGeralPaxs));

        // comanda 21 is open already, 22 and 23 are new; 23 is taken out again
        for (String numero : new String[]{"21", "22", "23"}) {
            divisao.findViewById(R.id.btnAddComanda).performClick();
            Teclado.digita(numero);
        }
        ListView comandas = (ListView) divisao.findViewById(R.id.lvwListaComandasDivididas);
        // The newest comanda is listed first, so row 0 is 23 and removing it leaves 22,21.
        assertEquals("23,22,21", lista(comandas));
        shadowOf(comandas).performItemClick(0);
        divisao.findViewById(R.id.btnDelComanda).performClick();
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("22,21", lista(comandas));

        // people per item: comanda 22 gets 2 adults, comanda 21 one child
        ListView produtos = (ListView) divisao.findViewById(R.id.lvwListaProdutoComandasDivididas);
        // Row 0 is now 22, which takes product row 0 (adults) at 2; row 1, comanda 21, takes
        // product row 1 (child) at 1. Together they match the reservation's 3.0.
        shadowOf(comandas).performItemClick(0);
        shadowOf(produtos).performItemClick(0);
        Teclado.digita("2");
        shadowOf(comandas).performItemClick(1);
        shadowOf(produtos).performItemClick(1);
        Teclado.digita("1");
        assertEquals("Comandas Paxs: 3.0", texto(divisao, R.id.txtContadorGeralPaxsComandas));

        divisao.findViewById(R.id.btnVincularComandaDivisao).performClick();
        responde(edit, pedidoDivisao[0], divisao);
        responde(checkIn, pedido[0], edit);
        // Comanda 21 is reused, not duplicated.
        assertEquals(1, ((Number) Cenario.valor("SELECT COUNT(*) FROM Comanda WHERE comNumero = 21")).intValue());
        // The existing comanda 50 gets child item 1001 ×1, and the newly created comanda 51 for
        // number 22 gets adult item 1000 ×2.
        assertEquals("50:1001:1.000,51:1000:2.000", String.valueOf(Cenario.valor(
                "SELECT LISTAGG(copComanda || ':' || copOcorrenciaReservaItem || ':' || copQuantidade, ',') WITHIN GROUP (ORDER BY copComanda) FROM ComandaProduto")));
        assertEquals("100", String.valueOf(Cenario.valor("SELECT comOcorrenciaReserva FROM Comanda WHERE comNumero = 22")));
        assertEquals("200", lista((ListView) checkIn.findViewById(R.id.lvwListaReservas)));
    }

    @Test
    public void divisaoRecusadaNaoGravaNada() throws Exception {
        // Comanda 21 already belongs to reservation 999, which the division must refuse.
        Cenario.sql("INSERT INTO Comanda (idComanda, comNumero, comStatus, comOcorrenciaReserva) VALUES (50, 21, 0, 999)");
        CheckIn checkIn = abreOQuadro();
        shadowOf((ListView) checkIn.findViewById(R.id.lvwListaReservas)).performItemClick(0);
        ReservaEdit edit = abre(checkIn, ReservaEdit.class, new Intent[1]);
        edit.findViewById(R.id.btnVincularVariasComanda).performClick();
        ReservaDividirComandas divisao = abre(edit, ReservaDividirComandas.class, new Intent[1]);
        ListView comandas = (ListView) divisao.findViewById(R.id.lvwListaComandasDivididas);
        ListView produtos = (ListView) divisao.findViewById(R.id.lvwListaProdutoComandasDivididas);

        divisao.findViewById(R.id.btnAddComanda).performClick();
        // Zero is refused as a comanda number before it reaches the list.
        Teclado.digita("0");
        assertEquals("Número de comanda inválido!", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        for (String numero : new String[]{"22", "21"}) {
            divisao.findViewById(R.id.btnAddComanda).performClick();
            Teclado.digita(numero);
        }
        // a comanda with no people
        divisao.findViewById(R.id.btnVincularComandaDivisao).performClick();
        assertEquals("A comanda 21 nao possui nenhum produto com quantidade maior que ZERO definida!", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        // comanda 21 belongs to another reservation: the batch is rolled back
        for (int i = 0; i < 2; i++) {
            shadowOf(comandas).performItemClick(i);
            shadowOf(produtos).performItemClick(i);
            Teclado.digita("1");
        }
        divisao.findViewById(R.id.btnVincularComandaDivisao).performClick();
        assertEquals("A comanda 21 já está vinculada à reserva 999.", Teclado.mensagem());
        // The refusal keeps the division open. Nothing is written: no comanda lines, no link for
        // 22 and no adjusted quantity on item 1000.
        assertTrue(!divisao.isFinishing());
        assertEquals(0, ((Number) Cenario.valor("SELECT COUNT(*) FROM ComandaProduto")).intValue());
        assertNull(Cenario.valor("SELECT comOcorrenciaReserva FROM Comanda WHERE comNumero = 22"));
        assertNull(Cenario.valor("SELECT oriQuantidadeAjustadaTablet FROM OcorrenciaReservaItem WHERE idOcorrenciaReservaItem = 1000"));
    }

    @Test
    public void licencaRecusadaFechaOQuadro() throws Exception {
        CheckIn checkIn = abreOQuadro();
        // Opening the board starts the keep-alive service; it is built here from that same intent.
        Intent servico = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IntentActions.KEEP_ALIVE_SERVICE_START.getAction(), servico.getAction());
        ServiceController<LicenseMonitorService> monitor = Robolectric.buildService(LicenseMonitorService.class, servico).create().startCommand(0, 1);
        try {
            Cenario.espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Licença de uso não concedida a este dispositivo.", Teclado.mensagem());
            // The board stays open until the licence message is answered, and closes on yes.
            assertTrue(!checkIn.isFinishing());
            Teclado.responde(DialogInterface.BUTTON_POSITIVE);
            assertTrue(checkIn.isFinishing());
        } finally {
            // The service is destroyed even if a check fails, so it does not run into the next
            // test.
            monitor.destroy();
        }
    }
}
