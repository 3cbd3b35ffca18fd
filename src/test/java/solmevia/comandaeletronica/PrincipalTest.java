/*
 * Exercises the main sales screen, Principal. Tests open it through Cenario.principal and answer
 * its keypad and yes/no dialogs through Teclado. Results are checked on the order returned by
 * VendaFacade.getPedido() and on the static Principal.mPedidoAberto. These live outside the
 * activity, which is why a second Principal in bloqueiaELiberaAMesa still sees the table lock.
 * somenteComanda switches the device to comanda-only and is always called before the screen opens.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import solmevia.comandaeletronica.activities.ListaComandasActivity;
import solmevia.comandaeletronica.activities.PedidoCanceled;
import solmevia.comandaeletronica.activities.PedidoSuccess;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.uibl.VendaFacade;

/** The main sales screen: table, lock, comanda, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    /**
     * Every test gets a device of profile 0 and four extra tables, each set up to fail one rule.
     */
    @Before
    public void prepara() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        // Table numbers 5–8 map to ids 3–6: status 9 (inactive), delivery, microterminal and
        // orders. Mesa 1, id 2, is the open-able table used elsewhere.
        Cenario.sql("INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesTele, mesMT, mesOrcamento, mesEmpresa) VALUES "
                + "(3, 'Inativa', 5, 9, 0, 0, 0, 1), (4, 'Tele', 6, 0, 1, 0, 0, 1), (5, 'MT', 7, 0, 0, 1, 0, 1), (6, 'Orçamento', 8, 0, 0, 0, 1, 1)");
    }

    private static String texto(Principal principal, int id) {
        return ((TextView) principal.findViewById(id)).getText().toString();
    }

    /** Controle de comanda sem mesa: the comanda is typed on the main screen. */
    private static void somenteComanda() throws Exception {
        // pdvTipoComanda = 2 is the comanda-without-table mode named above.
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2");
    }

    /**
     * Returns the dialog message left after typing, such as "Mesa 99 não encontrada!".
     */
    private static String informaMesa(Principal principal, String numero) {
        principal.findViewById(R.id.principal_mesa).performClick();
        Teclado.digita(numero);
        return Teclado.mensagem();
    }

    @Test
    public void abreATelaPrincipal() throws Exception {
        Principal principal = Cenario.principal();

        assertSame(principal, Global.PrincipalContext);
        // The environment name is the second child of the top bar's first group.
        android.view.ViewGroup topo = (android.view.ViewGroup) ((android.view.ViewGroup) principal.findViewById(R.id.principal_top_bar)).getChildAt(0);
        assertEquals("Salão", ((TextView) topo.getChildAt(1)).getText().toString());
        assertEquals("Mesa", texto(principal, R.id.principal_mesa));
        assertEquals("Comanda", texto(principal, R.id.principal_comanda));
        assertEquals("Pedido: 0 itens\nR$ 0,00", texto(principal, R.id.principal_venda));
        assertFalse(Principal.mPedidoAberto);
    }

    @Test
    public void abreAMesaFechada() throws Exception {
        Principal principal = Cenario.principal();

        // Table 1 is closed, so the screen asks before opening it.
        assertEquals("Mesa 1 está fechada, abrir?", informaMesa(principal, "1"));
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        // Answering yes sets mesStatus to 1 on row id 2, and the order now holds table number 1.
        assertEquals(1, ((Number) Cenario.valor("SELECT mesStatus FROM Mesas WHERE idMesa = 2")).intValue());
        assertEquals(1, VendaFacade.getPedido().getMesa().getNumero());
        assertEquals("Mesa 1", texto(principal, R.id.principal_mesa));
    }

    @Test
    public void recusaMesas() throws Exception {
        Principal principal = Cenario.principal();

        // Each number hits a different refusal in turn. The order never takes a table, as the last
        // check shows.
        assertEquals("Mesa 99 não encontrada!", informaMesa(principal, "99"));
        assertEquals("Mesa 5 está inativa.", informaMesa(principal, "5"));
        assertEquals("Mesa 6 configurada para Tele-entrega!", informaMesa(principal, "6"));
        assertEquals("Mesa 7 configurada para Microterminal!", informaMesa(principal, "7"));
        assertEquals("Mesa 8 configurada para Encomendas!", informaMesa(principal, "8"));
        assertNull(VendaFacade.getPedido().getMesa());
    }

    @Test
    public void bloqueiaELiberaAMesa() throws Exception {
        // Table 1 is already open (status 1), so locking it does not ask to open it. Service 1 is
        // marked and joins each order.
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (163, 1, '1')",
                "UPDATE Mesas SET mesStatus = 1 WHERE idMesa = 2",
                "INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES (1, 'Couvert', 15, 0, 2, 1, 0, 1)");
        Principal principal = Cenario.principal();

        principal.findViewById(R.id.principal_bloqueio).performClick();
        Teclado.digita("1");
        // The lock completes in the background, so the test waits for isMesaBloqueada.
        Cenario.espera(() -> VendaFacade.getPedido().isMesaBloqueada());
        assertEquals("Mesa 1", texto(principal, R.id.principal_mesa));

        // Two orders on the locked table, each on a new comanda
        for (String comanda : new String[] {"30", "31"}) {
            principal.findViewById(R.id.principal_comanda).performClick();
            ListaComandasActivity lista = Cenario.proxima(principal, ListaComandasActivity.class);
            lista.findViewById(R.id.listacomandas_nova_comanda).performClick();
            // Idling the main looper lets the keypad posted by the new-comanda button show before
            // digits are typed.
            ShadowLooper.idleMainLooper();
            Teclado.digita(comanda);
            Teclado.responde(DialogInterface.BUTTON_POSITIVE);
            principal.findViewById(R.id.principal_fechar_pedido).performClick();
            // The test waits until the order is closed, then takes the success screen so the next
            // pass starts clean.
            Cenario.espera(() -> !Principal.mPedidoAberto);
            Cenario.proxima(principal, PedidoSuccess.class);
            // A locked table stays selected after each order closes, which is what lets the loop
            // reuse it.
            assertEquals("Mesa 1", texto(principal, R.id.principal_mesa));
        }
        // Each new comanda adds one ComandaTablet row for tablet 1 on table 1, so the count is 2.
        assertEquals(2, ((Number) Cenario.valor("SELECT COUNT(*) FROM ComandaTablet JOIN Comanda ON idComanda = cotComanda "
                + "WHERE cotTablet = 1 AND cotMesa = 1 AND comNumero IN (30, 31)")).intValue());

        // A second start of the main screen keeps the lock
        Principal outra = Robolectric.buildActivity(Principal.class).setup().get();
        assertTrue(VendaFacade.getPedido().isMesaBloqueada());
        assertEquals("Mesa 1", texto(outra, R.id.principal_mesa));

        outra.findViewById(R.id.principal_bloqueio).performClick();
        assertEquals("Liberar a mesa '1'?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        Cenario.espera(() -> !VendaFacade.getPedido().isMesaBloqueada());
        // Releasing the lock removes every ComandaTablet row and clears the table. The comanda
        // button then refuses with no table selected.
        assertEquals(0, ((Number) Cenario.valor("SELECT COUNT(*) FROM ComandaTablet")).intValue());
        outra.findViewById(R.id.principal_comanda).performClick();
        assertEquals("Nenhuma mesa selecionada!", Teclado.mensagem());
    }

    @Test
    public void abreAComandaDigitada() throws Exception {
        somenteComanda();
        Principal principal = Cenario.principal();

        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("15");
        // Comanda 15 is not open, so the screen asks before opening it.
        assertEquals("Comanda [15] não está aberta, abrir?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        assertEquals(15, VendaFacade.getPedido().getComanda().getNumero());
        // The new comanda is held in the order only and is not yet saved.
        assertFalse(VendaFacade.getPedido().getComanda().isGravado());
        assertEquals("Comanda 15", texto(principal, R.id.principal_comanda));
    }

    @Test
    public void tomaAComandaAberta() throws Exception {
        somenteComanda();
        // Comanda 20 is already open (id 40, 3 people), so typing it asks nothing and takes it as
        // is.
        Cenario.sql("INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comPessoas, comAbertura) VALUES (40, 20, 0, 1, 3, CURRENT_TIMESTAMP)");
        Principal principal = Cenario.principal();

        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("20");

        assertEquals(40, VendaFacade.getPedido().getComanda().getId());
        // The people count is copied from the comanda row into the order.
        assertEquals(3, VendaFacade.getPedido().getNumeroPessoas());
        assertEquals("Comanda 20", texto(principal, R.id.principal_comanda));
    }

    @Test
    public void recusaNumerosDeComanda() throws Exception {
        somenteComanda();
        // The range is 100–200, and 150 is blocked. 250 fails on the range, and 150 fails on the
        // block with its reason.
        Cenario.sql("UPDATE Parametro SET parMinCartao = 100, parMaxCartao = 200",
                "INSERT INTO ComandaBloqueio (idComandaBloqueio, cblNumero, cblMotivo) VALUES (1, 150, 'Perdida')");
        Principal principal = Cenario.principal();

        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("250");
        assertEquals("Código da comanda inválido! Fora do intervalo [100 - 200]", Teclado.mensagem());

        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("150");
        assertEquals("Comanda [150] bloqueada: Perdida", Teclado.mensagem());
        assertNull(VendaFacade.getPedido().getComanda());
    }

    @Test
    public void cancelaOPedido() throws Exception {
        somenteComanda();
        // A marked service exists, so opening comanda 15 also opens an order.
        Cenario.sql("INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES (1, 'Couvert', 15, 0, 2, 1, 0, 1)");
        Principal principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("15");
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Principal.mPedidoAberto);

        principal.findViewById(R.id.principal_cancelar_pedido).performClick();
        assertEquals("Deseja cancelar o pedido?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        // Cancelling closes the order, clears the comanda, resets the summary to zero and shows
        // PedidoCanceled.
        assertFalse(VendaFacade.getPedido().isAberto());
        assertNull(VendaFacade.getPedido().getComanda());
        assertEquals("Pedido: 0 itens\nR$ 0,00", texto(principal, R.id.principal_venda));
        Cenario.proxima(principal, PedidoCanceled.class);
    }
}
