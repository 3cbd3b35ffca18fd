/*
 * Drives the main screen through selling one beer on a comanda and sending the order, then checks
 * the database and the open order after each outcome. The setup seeds comandas 20 to 24, each set
 * up to reach one branch: a plain open one, one in pré-conta, one in payment, one whose client has
 * a 5.00 limit, and one that needs launch privilege 9. vendeNaComanda and envia hold the shared
 * steps. The main screen is kept in a field so that later sales in the same test reuse it.
 * Principal.mPedidoAberto is a static flag, and envia reads it to tell whether the send went
 * through.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.ListaPedido;
import solmevia.comandaeletronica.activities.PedidoSuccess;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.uibl.VendaFacade;

/** Sending the order to the back office from the main screen, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class EnvioPedidoTest {

    /**
     * Built lazily by vendeNaComanda; a test sets it to null to get a fresh main screen on the
     * next sale.
     */
    private Principal principal;

    @Before
    public void prepara() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        // The two operations ask for privileges 5 and 9, and comandas 41 and 42 carry operations 1
        // and 2. Client 7 has a limit of 5.00, below the beer's 9.50, and comanda 44 asks for
        // launch privilege 9.
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2",
                "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade) VALUES (3, 'Bebidas', 1, 1, 1, 1)",
                "INSERT INTO GrupoProdutoAmbiente (gpaGrupoProduto, gpaAmbiente) VALUES (3, 1)",
                "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor, proObs, proVende, proPr_Status) "
                        + "VALUES (2, 'Cerveja', 3, 9.50, 0, 0, 0, 1, 1)",
                "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (2, 1)",
                "INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (51, 'Vender em pré-conta', 5), (52, 'Vender em pagamento', 9)",
                "INSERT INTO Cliente (idCliente, cliNome, cliPr_TipoPessoa, cliLimite, cliStatus) VALUES (7, 'Ana', 1, 5.00, 1)",
                "INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comAbertura, comOperacao, comCliente, comPrivilegioLancamento) VALUES "
                        + "(40, 20, 0, 1, CURRENT_TIMESTAMP, 0, NULL, 0), (41, 21, 0, 1, CURRENT_TIMESTAMP, 1, NULL, 0), "
                        + "(42, 22, 0, 1, CURRENT_TIMESTAMP, 2, NULL, 0), (43, 23, 0, 1, CURRENT_TIMESTAMP, 0, 7, 0), (44, 24, 0, 1, CURRENT_TIMESTAMP, 0, NULL, 9)");
    }

    /** Identifies the comanda (opening it when new) and sells the beer. */
    private void vendeNaComanda(String numero) {
        if (principal == null)
            principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita(numero);
        // An unseeded number such as 15 raises the prompt to open a new comanda. Seeded open ones
        // go straight on.
        if (ShadowDialog.getLatestDialog().isShowing() && Teclado.mensagem().endsWith("não está aberta, abrir?"))
            Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        // Group 0 is the only group seeded here, so the first product in the grid is the beer.
        Cenario.grupo(principal, 0);
        GridView produtos = (GridView) principal.findViewById(R.id.principal_gridview_produtos);
        produtos.getAdapter().getView(0, null, produtos).performClick();
    }

    /** Sends the order, typing table 12 when asked; "enviado" or the message shown. */
    private String envia() {
        principal.findViewById(R.id.principal_fechar_pedido).performClick();
        // The table prompt only appears when the keypad dialog is the one showing; otherwise the
        // send goes straight on.
        if (ShadowDialog.getLatestDialog().findViewById(R.id.tecladonumerico_title) != null)
            Teclado.digita("12");
        // Waits until the order closes or a dialog other than the progress spinner is up. Without
        // the instanceof check, the spinner alone would end the wait before any outcome.
        Cenario.espera(() -> !Principal.mPedidoAberto || ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // A still-open order means the send stopped, so the latest dialog's message is the reason.
        return Principal.mPedidoAberto ? Teclado.mensagem() : "enviado";
    }

    @Test
    public void enviaOPedido() throws Exception {
        vendeNaComanda("15");
        assertEquals("enviado", envia());

        // A successful send moves on to PedidoSuccess; the table typed in envia lands in
        // comDescricaoMesa as "12".
        Cenario.proxima(principal, PedidoSuccess.class);
        Object idComanda = Cenario.valor("SELECT idComanda FROM Comanda WHERE comNumero = 15");
        assertEquals("12", Cenario.valor("SELECT comDescricaoMesa FROM Comanda WHERE comNumero = 15"));
        assertEquals(9.5, ((Number) Cenario.valor("SELECT SUM(copValorTotal) FROM ComandaProduto WHERE copComanda = " + idComanda)).doubleValue(), 0.001);
        assertFalse(VendaFacade.getPedido().isAberto());

        // The order was cleared, so closing it again has nothing to send.
        principal.findViewById(R.id.principal_fechar_pedido).performClick();
        assertEquals("Nenhum pedido efetuado!", Teclado.mensagem());

        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("15");
        principal.findViewById(R.id.principal_venda).performClick();
        // Reopening comanda 15 lists the single beer now saved in ComandaProduto.
        ListaPedido lista = Cenario.proxima(principal, ListaPedido.class);
        final ListView itens = (ListView) lista.findViewById(R.id.listapedido_listview);
        Cenario.espera(() -> itens.getAdapter() != null && itens.getAdapter().getCount() == 1);
    }

    @Test
    public void recusaDoServidorMantemOPedido() throws Exception {
        vendeNaComanda("20");
        // Closes comanda 40 in the database after the sale, so only the send itself meets the
        // closed comanda.
        Cenario.sql("UPDATE Comanda SET comStatus = 1 WHERE idComanda = 40");

        assertEquals("Falha ao gravar pedido: Comanda 20 está fechada!", envia());
        assertTrue(VendaFacade.getPedido().isAberto());
        assertEquals(0, ((Number) Cenario.valor("SELECT COUNT(*) FROM ComandaProduto")).intValue());
    }

    @Test
    public void verificacoesAntesDeEnviar() throws Exception {
        vendeNaComanda("21");
        envia();
        assertEquals("Comanda [21] em pré-conta, prosseguir?", Teclado.mensagem());
        // Answering no cancels the send and leaves the order open, so it has to be cancelled below
        // before the next comanda.
        Teclado.responde(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Processo cancelado pelo operador!", Teclado.mensagem());

        principal.findViewById(R.id.principal_cancelar_pedido).performClick();
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        vendeNaComanda("22");
        assertEquals("Comanda em pagamento! Sem permissão de venda.", envia());

        principal.findViewById(R.id.principal_cancelar_pedido).performClick();
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        Cenario.sql("UPDATE Parametro SET parValidaLimiteCliente = 1");
        // Forces vendeNaComanda to build a new main screen after the Parametro update.
        principal = null;
        vendeNaComanda("23");
        // Beer 9.50 against Ana's limit of 5.00 exceeds it by 4.50; only the prefix is compared,
        // because the decimal separator follows the locale.
        assertTrue(envia().startsWith("Pedido não permitido, situação L01: Excede limite em R$ 4"));
    }

    @Test
    public void operadorSemPrivilegioDeLancamento() throws Exception {
        vendeNaComanda("24");
        assertEquals("Você não possui permissão para lançar produtos nesta comanda!", envia());
        assertTrue(VendaFacade.getPedido().isAberto());
    }
}
