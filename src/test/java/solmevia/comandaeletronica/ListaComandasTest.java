/*
 * Exercises the list of a table's comandas reached from the main screen: picking a listed comanda,
 * opening a new one, and the refusals and prompts on the way. The setup marks table id 2 occupied
 * and gives it comandas 20 and 21 open plus 22 closed. It then picks table number 1 and taps the
 * comanda button, which opens ListaComandasActivity. Tests that change the table's row afterwards
 * repeat the table and comanda steps, so the list is opened again after the update.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import solmevia.comandaeletronica.activities.ListaComandasActivity;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.uibl.VendaFacade;

/** A table's comandas (ControleMesaNumeracaoManual): pick one, or open a new one. */
@RunWith(RobolectricTestRunner.class)
public class ListaComandasTest {

    private Principal principal;
    private ListaComandasActivity lista;

    @Before
    public void abreALista() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        Cenario.sql("UPDATE Mesas SET mesStatus = 1 WHERE idMesa = 2",
                "INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comAbertura) VALUES "
                        + "(40, 20, 0, 2, DATEADD(MINUTE, -10, CURRENT_TIMESTAMP)), (41, 21, 0, 2, CURRENT_TIMESTAMP), (42, 22, 1, 2, CURRENT_TIMESTAMP)");
        // Table number 1 selects the table with id 2, whose comandas the list then shows.
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_mesa).performClick();
        Teclado.digita("1");
        principal.findViewById(R.id.principal_comanda).performClick();
        lista = Cenario.proxima(principal, ListaComandasActivity.class);
    }

    @Test
    public void escolheUmaComandaDaMesa() {
        ListView comandas = (ListView) lista.findViewById(R.id.listacomandas_listview);
        // Comanda 22 has status 1, so only the two open comandas are listed.
        assertEquals(2, comandas.getAdapter().getCount());

        // The ListView has no child rows until Robolectric populates them, so getChildAt would
        // otherwise return null.
        shadowOf(comandas).populateItems();
        // Row 1 holds comanda 21; choosing it sets it on the order and closes the list.
        comandas.getChildAt(1).performClick();

        assertTrue(lista.isFinishing());
        assertEquals(21, VendaFacade.getPedido().getComanda().getNumero());
        assertEquals(1, VendaFacade.getPedido().getMesa().getNumero());
    }

    @Test
    public void abreUmaNovaComanda() {
        lista.findViewById(R.id.listacomandas_nova_comanda).performClick();
        Cenario.espera(() -> Teclado.titulo().equals("Informe o número da comanda:"));
        Teclado.digita("30");
        // Number 30 is not open anywhere, so confirming opens it and sets it on the order.
        assertEquals("Comanda [30] não está aberta, abrir?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        assertTrue(lista.isFinishing());
        assertEquals(30, VendaFacade.getPedido().getComanda().getNumero());
    }

    @Test
    public void comandaAbertaEmOutraMesa() throws Exception {
        // Comanda 31 is open on table id 1, not the listed table id 2, so typing it is refused
        // with a toast and the order keeps no comanda.
        Cenario.sql("INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comAbertura) VALUES (43, 31, 0, 1, CURRENT_TIMESTAMP)");
        lista.findViewById(R.id.listacomandas_nova_comanda).performClick();
        Cenario.espera(() -> Teclado.titulo().equals("Informe o número da comanda:"));
        Teclado.digita("31");

        assertEquals("Comanda [31] já está aberta em outra mesa!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, VendaFacade.getPedido().getComanda());
    }

    @Test
    public void mesaEmFilaDeEsperaGravaANovaComanda() throws Exception {
        Cenario.sql("UPDATE Mesas SET mesFilaEspera = 1 WHERE idMesa = 2");
        principal.findViewById(R.id.principal_mesa).performClick();
        Teclado.digita("1");
        principal.findViewById(R.id.principal_comanda).performClick();
        lista = Cenario.proxima(principal, ListaComandasActivity.class);

        lista.findViewById(R.id.listacomandas_nova_comanda).performClick();
        final ListView comandas = (ListView) lista.findViewById(R.id.listacomandas_listview);
        // With a waiting queue the new comanda is written straight to the table, bringing the list
        // to 3, with no number prompt. The list stays open and nothing is set on the order.
        Cenario.espera(() -> comandas.getAdapter().getCount() == 3);

        assertEquals(3, ((Number) Cenario.valor("SELECT COUNT(*) FROM Comanda WHERE comStatus = 0 AND comMesa = 2")).intValue());
        assertTrue(!lista.isFinishing());
        assertEquals(null, VendaFacade.getPedido().getComanda());
    }

    @Test
    public void mesaEmPagamentoComPrivilegio() throws Exception {
        // Operation 2 puts the table in payment, and the seeded operation 52 asks for privilege 5.
        Cenario.sql("UPDATE Mesas SET mesOperacao = 2 WHERE idMesa = 2",
                "INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (52, 'Vender em pagamento', 5)");
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_mesa).performClick();
        Teclado.digita("1");
        principal.findViewById(R.id.principal_comanda).performClick();
        lista = Cenario.proxima(principal, ListaComandasActivity.class);

        lista.findViewById(R.id.listacomandas_nova_comanda).performClick();
        // Answering yes lets the new comanda go on to the number prompt.
        assertEquals("Mesa [1] em pagamento, prosseguir?", Teclado.mensagem());
        Teclado.responde(android.content.DialogInterface.BUTTON_POSITIVE);
        Cenario.espera(() -> Teclado.titulo().equals("Informe o número da comanda:"));
    }
}
