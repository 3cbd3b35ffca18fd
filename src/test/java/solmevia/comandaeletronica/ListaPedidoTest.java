/*
 * Exercises the screen listing comanda 20's order, plus the order totals computed directly on
 * Pedido objects. The setup saves three rows on comanda 40: two soft drinks 16.40 minus 6.40 for a
 * net 10.00, a 10% service row, and a table product started 90 minutes ago at 20.00. vendeAAgua
 * adds an unsaved water at 4.00 and abreOPedido opens the list, so row 0 is the unsaved item and
 * the saved ones follow. Worked total: 10.00 + 30.00 + 4.00 = 44.00, plus 10% service 4.40, gives
 * 48.40. The last test builds Pedido objects by hand to show how consumption, service fee and
 * discount combine.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.ListaPedido;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.EnumIncideServico;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemView;
import solmevia.comandaeletronica.models.Servico;
import solmevia.comandaeletronica.uibl.VendaFacade;

/**
 * Reviewing the order of comanda 20: an unsaved item and the comanda's saved ones (two soft drinks
 * at 8.20 with a discount of 6.40, a 10% service fee, 90 minutes of a table charged 20.00 an hour),
 * totals, item actions, pré-conta.
 */
@RunWith(RobolectricTestRunner.class)
public class ListaPedidoTest {

    private Principal principal;

    @Before
    public void prepara() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2",
                "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade) VALUES (4, 'Bebidas', 1, 1, 1, 1)",
                "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor, proObs, proVende, proIncideServico, proPr_Status, proTempo) VALUES "
                        + "(1, 'Refrigerante', 4, 6, 0, 0, 0, 1, 1, 1, 0), (2, 'Água', 4, 4, 0, 0, 0, 1, 1, 1, 0), (3, 'Sinuca', 4, 20, 0, 0, 0, 1, 1, 1, 1)",
                "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (1, 1), (2, 1), (3, 1)",
                "INSERT INTO Observacoes (idObs, obsDescricao, obsDescrReduzida, obsMarcado) VALUES (1, 'Com gelo', 'Com gelo', 0)",
                "INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (2, 1, 1)",
                "INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES (1, 'Taxa de serviço', 0, 10, 2, 0, 0, 1)",
                "INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comAbertura) VALUES (40, 20, 0, 1, CURRENT_TIMESTAMP)",
                "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copTipo, copProduto, copServico, copQuantidade, copValorUnitario, copValorTotal, copDesconto, copDataHora) VALUES "
                        + "(1, 40, 0, 1, NULL, 2, 8.2, 16.4, 6.4, CURRENT_TIMESTAMP), (2, 40, 1, NULL, 1, 1, 0, 0, 0, CURRENT_TIMESTAMP), "
                        + "(3, 40, 0, 3, NULL, 1, 20, 20, 0, DATEADD(MINUTE, -90, CURRENT_TIMESTAMP))");
    }

    /** Sells the water on comanda 20 of the main screen (group picked in MenuGrupos). */
    private void vendeAAgua() {
        // Only the first call builds the screen and picks comanda 20; a second call adds another
        // water to the same order.
        if (principal == null) {
            principal = Cenario.principal();
            principal.findViewById(R.id.principal_comanda).performClick();
            Teclado.digita("20");
        }
        Cenario.grupo(principal, 0);
        GridView produtos = (GridView) principal.findViewById(R.id.principal_gridview_produtos);
        // Index 2 of the grid is the water, the product with the Com gelo observation.
        produtos.getAdapter().getView(2, null, produtos).performClick();
    }

    private ListaPedido abreOPedido() {
        principal.findViewById(R.id.principal_venda).performClick();
        ListaPedido lista = Cenario.proxima(principal, ListaPedido.class);
        // The list fills in the background; tests must wait for its adapter before reading rows.
        Cenario.espera(() -> itens(lista).getAdapter() != null);
        return lista;
    }

    private static ListView itens(ListaPedido lista) {
        return (ListView) lista.findViewById(R.id.listapedido_listview);
    }

    /** A value as the screen shows it (in the device's locale), with a dot. */
    private static String texto(ListaPedido lista, int id) {
        // The dot swap lets assertions compare one fixed form whatever separator the device uses.
        return ((TextView) lista.findViewById(id)).getText().toString().replace(',', '.');
    }

    /** Long-presses the row and picks the context menu's entry. */
    static void menu(ListaPedido lista, int linha, String entrada) {
        ListView itens = itens(lista);
        // Rows exist only after populateItems, so the long-press needs this first.
        shadowOf(itens).populateItems();
        itens.getChildAt(linha).performLongClick();
        ListView entradas = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every entry whose text matches, not just the first.
        for (int i = 0; i < entradas.getAdapter().getCount(); i++)
            if (entradas.getAdapter().getItem(i).toString().equals(entrada))
                shadowOf(entradas).performItemClick(i);
    }

    @Test
    public void revisaOPedidoEExcluiUmItem() {
        vendeAAgua();
        ListaPedido lista = abreOPedido();

        // One unsaved water plus three saved rows; row 1 is the soft drinks at 16.40 - 6.40 =
        // 10.00.
        assertEquals(4, itens(lista).getAdapter().getCount());
        assertEquals("10,00", ((PedidoItemView) itens(lista).getAdapter().getItem(1)).getValorTotal());
        PedidoItemView sinuca = (PedidoItemView) itens(lista).getAdapter().getItem(3);
        // 90 minutes at 20.00 an hour is charged as 1.5 h, 30.00, and shown as "+1 hr".
        assertEquals("30,00", sinuca.getValorTotal());
        assertEquals("+1 hr", sinuca.getTempoPedido());
        assertEquals("48.40", texto(lista, R.id.listapedido_total));
        assertEquals("4.40", texto(lista, R.id.listapedido_taxa_valor));

        menu(lista, 0, "Excluir");
        assertEquals("Deseja excluir este item?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        Cenario.espera(() -> itens(lista).getAdapter().getCount() == 3);
        // Without the water: 10.00 + 30.00 = 40.00, plus 10% service 4.00, gives 44.00; the
        // order's unsaved items are empty.
        assertEquals("44.00", texto(lista, R.id.listapedido_total));
        assertEquals(0, VendaFacade.getPedido().getItens().size());
    }

    @Test
    public void observacoesDeUmItemNaoGravado() throws Exception {
        // Turns on observations for the device and the water, so the Observações entry appears.
        Cenario.sql("UPDATE PDV SET pdvTipoObs = 1", "UPDATE Produto SET proObs = 1 WHERE idProduto = 2");
        vendeAAgua();
        ListaPedido lista = abreOPedido();

        menu(lista, 0, "Observações");
        ListaObs obs = Cenario.proxima(lista, ListaObs.class);
        ((EditText) obs.findViewById(R.id.observacoes_extra_obs)).setText("Sem limão");
        obs.findViewById(R.id.observacoes_button_ok).performClick();
        assertEquals("Sem limão", VendaFacade.getPedido().getItens().get(0).getObservacaoExtra());
    }

    @Test
    public void cancelaOsItensNaoGravados() {
        vendeAAgua();
        vendeAAgua();
        ListaPedido lista = abreOPedido();
        // Two unsaved waters and three saved rows; cancelling all removes only the unsaved ones,
        // back to 3.
        assertEquals(5, itens(lista).getAdapter().getCount());

        lista.findViewById(R.id.btnCancelarTodos).performClick();
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        Cenario.espera(() -> itens(lista).getAdapter().getCount() == 3);
        assertEquals(0, VendaFacade.getPedido().getItens().size());
    }

    /** The server drops before the review loads: the error is shown and the review closes. */
    @Test
    public void falhaAoCarregarFechaARevisao() {
        vendeAAgua();
        // Points at an unreachable address and closes the current connection, so loading the list
        // must reconnect and fail.
        Global.getConfig().StringConexaoSqlServerServer = "10.20.30.40";
        Global.getDB().FechaConexao();
        principal.findViewById(R.id.principal_venda).performClick();
        ListaPedido lista = Cenario.proxima(principal, ListaPedido.class);
        Cenario.espera(lista::isFinishing);
        assertEquals("Erro ao conectar ao banco de dados", Teclado.mensagem());
    }

    @Test
    public void emiteAPreConta() throws Exception {
        vendeAAgua();
        ListaPedido lista = abreOPedido();
        assertEquals(View.VISIBLE, lista.findViewById(R.id.btnPreConta).getVisibility());

        lista.findViewById(R.id.btnPreConta).performClick();
        Cenario.espera(() -> "Pré-Conta solicitada, verifique na impressora.".equals(ShadowToast.getTextOfLatestToast()));
        // Asking for the pré-conta sets comOperacao to 1, the value that EnvioPedidoTest's comanda
        // 21 uses for pré-conta.
        assertEquals(1, ((Number) Cenario.valor("SELECT comOperacao FROM Comanda WHERE idComanda = 40")).intValue());
    }

    /**
     * A service with a fixed value, a percentage and a consumption allowance, wrapped as an order
     * item.
     */
    private static PedidoItem servico(double valor, double percentual, double consumo) {
        Servico servico = new Servico();
        servico.setValorUnitario(BigDecimal.valueOf(valor));
        servico.setPercentual(BigDecimal.valueOf(percentual));
        servico.setValorConsumo(BigDecimal.valueOf(consumo));
        return new PedidoItem(servico);
    }

    /**
     * A product priced as given and subject to the service fee.
     */
    private static PedidoItem produto(double preco) {
        Produto produto = new Produto();
        produto.Nome = "Produto";
        produto.PrecoVenda = (float) preco;
        produto.IncideServico = EnumIncideServico.Sim;
        return new PedidoItem(produto);
    }

    /** A consumption service of 50 covers the products up to 50; past it, the excess is charged. */
    @Test
    public void totaisComConsumoTaxaEDesconto() {
        Pedido pedido = new Pedido();
        pedido.setComanda(new Comanda());
        pedido.addItem(servico(50, 0, 50));
        pedido.addItem(produto(30));
        // The 30 of products falls inside the 50 allowance, so the total is the 50 and 20 of
        // allowance remains.
        assertEquals(50, pedido.getValorTotalPedido(), 0.001);
        assertEquals(20, pedido.getValorTotalConsumoRestante(), 0.001);

        pedido.addItem(produto(40));
        // 70 of products exceeds the 50 allowance, so products count in full; all items are
        // unsaved, so the unsaved total is also 70.
        assertEquals(70, pedido.getValorTotalPedido(), 0.001);
        assertEquals(70, pedido.getValorTotalPedidoNaoGravado(), 0.001);

        pedido.addItem(servico(0, 10, 0));
        // 10% service on 70 is 7, giving 77.
        assertEquals(77, pedido.getValorTotalPedido(), 0.001);
        assertEquals(7, pedido.getValorFinalTaxaServico(), 0.001);

        pedido.getComanda().setDesconto(10);
        // Comanda discount 10 takes 10% of 77, 7.7, leaving 69.3.
        assertEquals(7.7, pedido.getValorDesconto(), 0.001);
        assertEquals(69.3, pedido.getValorTotalPedidoLiquido(), 0.001);
    }
}
