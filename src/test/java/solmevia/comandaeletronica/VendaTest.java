/*
 * Robolectric tests of selling on the Principal screen. Before each test, abreAComanda seeds
 * groups, products, stock and observations through Cenario, starts Principal and opens order 15 on
 * the Teclado keypad. Each test then sells through the group grid, or through vende, which drives
 * PesquisaProdutos by hand and passes its result back to Principal. Results are read from the
 * order that VendaFacade.getPedido() returns, and tests that insert extra rows build Principal
 * again.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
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

import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.MenuGrupos;
import solmevia.comandaeletronica.activities.PesquisaCliente;
import solmevia.comandaeletronica.activities.PesquisaProdutos;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.uibl.VendaFacade;

/** Selling items from the main screen: groups, search, quantity, value, promotions, observations. */
@RunWith(RobolectricTestRunner.class)
public class VendaTest {

    /**
     * The screen under test: abreAComanda builds it and some tests replace it, so vende always
     * reaches the latest one.
     */
    private Principal principal;

    /**
     * The price and flag arguments go in unquoted, so they must be SQL literals such as "6.00" or
     * "1", and the last five columns are fixed. For example, produto(2, "Cerveja", 2, "9.50", "0",
     * "0", "0", "0", "0") ends in VALUES (2, 'Cerveja', 2, 9.50, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1).
     */
    private static String produto(int id, String nome, int grupo, String preco, String pedeQtd, String pedeValor, String fracao, String max, String obs) {
        return "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor, proPermiteFracao, "
                + "proQtMaxPermitida, proObs, proComposicao, proLePeso, proVende, proIncideServico, proPr_Status) VALUES ("
                + id + ", '" + nome + "', " + grupo + ", " + preco + ", " + pedeQtd + ", " + pedeValor + ", " + fracao + ", " + max + ", " + obs + ", 0, 0, 1, 1, 1)";
    }

    @Before
    public void abreAComanda() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        // Groups 1 and 3 are top-level with a GrupoProdutoAmbiente row, and group 2 sits under
        // group 1 with only products 1 and 2. Each product drives one path: 1 asks a quantity
        // capped at 5, 3 asks a quantity with fractions, 4 and 5 ask a value in two modes, 6 has
        // two observations, and 9 and 10 differ only in case and button colour.
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2",
                "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpGrupoProdutoPai, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade) VALUES "
                        + "(1, 'Bebidas', NULL, 1, 1, 1, 1), (2, 'Refrigerantes', 1, 1, 1, 1, 1), (3, 'Lanches', NULL, 1, 1, 1, 1)",
                "INSERT INTO GrupoProdutoAmbiente (gpaGrupoProduto, gpaAmbiente) VALUES (1, 1), (3, 1)",
                produto(1, "Refrigerante", 2, "6.00", "1", "0", "0", "5", "0"),
                produto(2, "Cerveja", 2, "9.50", "0", "0", "0", "0", "0"),
                produto(3, "Sorvete a granel", 3, "40.00", "1", "0", "1", "0", "0"),
                produto(4, "Gorjeta", 3, "1.00", "0", "1", "0", "0", "0"),
                produto(5, "Porção livre", 3, "0", "0", "2", "0", "0", "0"),
                produto(6, "Hambúrguer", 3, "22.00", "0", "0", "0", "0", "1"),
                produto(9, "SUCO", 3, "8.00", "0", "0", "0", "0", "0"),
                produto(10, "suco", 3, "8.00", "0", "0", "0", "0", "0"),
                produto(11, "Torta", 3, "12.00", "0", "0", "0", "0", "0"),
                "INSERT INTO VFConfigProduto (vfcProduto, vfcCorBotao) VALUES (9, 1), (10, 2)",
                "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (1, 1), (2, 1), (3, 1), (4, 1), (5, 1), (6, 1), (9, 1), (10, 1), (11, 1)",
                "INSERT INTO Observacoes (idObs, obsDescricao, obsMarcado) VALUES (1, 'Sem cebola', 0), (2, 'Bem passado', 0)",
                "INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (6, 1, 1), (6, 2, 2)");
        // Every test starts from order 15: the order button raises the keypad, "15" is typed and
        // the dialog confirmed.
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("15");
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Index 0 holds the latest sale in these tests (after Gorjeta then Porção, it is Porção), so
     * this is read only after a sale; on an empty order, get(0) throws IndexOutOfBoundsException.
     */
    private PedidoItem item() {
        return VendaFacade.getPedido().getItens().get(0);
    }

    /**
     * The name must match exactly one product, because the wait below holds out for a single row:
     * "Cerv" works, but "ve" (Cerveja and Sorvete a granel) would never satisfy it.
     */
    private void vende(String nome) {
        principal.findViewById(R.id.principal_pesquisar_produto).performClick();
        // This takes the request off the queue, so a later call sees the next activity Principal
        // starts, such as ListaObs.
        Intent pedido = shadowOf(principal).getNextStartedActivityForResult().intent;
        final PesquisaProdutos pesquisa = org.robolectric.Robolectric.buildActivity(PesquisaProdutos.class, pedido).setup().get();
        ((EditText) pesquisa.findViewById(R.id.pesquisaprodutos_texto)).setText(nome);
        final ListView lista = (ListView) pesquisa.findViewById(R.id.pesquisaprodutos_listview);
        Cenario.espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
        shadowOf(lista).performItemClick(0);
        // Robolectric does not route a result between activities by itself, so the search's result
        // code and intent are handed to Principal here; only then does the sale or the next keypad
        // follow.
        shadowOf(principal).receiveResult(pedido, shadowOf(pesquisa).getResultCode(), shadowOf(pesquisa).getResultIntent());
    }

    @Test
    public void gruposEGradeDeProdutos() {
        principal.findViewById(R.id.principal_grupos).performClick();
        MenuGrupos grupos = Cenario.proxima(principal, MenuGrupos.class);
        GridView grade = (GridView) grupos.findViewById(R.id.menugrupos_listview);
        // Two tiles for the two top-level groups. Clicking Bebidas shows its one child,
        // Refrigerantes, and clicking that, which has no children, closes the menu.
        assertEquals(2, grade.getAdapter().getCount());
        shadowOf(grade).performItemClick(0);
        assertEquals(1, grade.getAdapter().getCount());
        shadowOf(grade).performItemClick(0);
        assertTrue(grupos.isFinishing());

        GridView produtos = (GridView) principal.findViewById(R.id.principal_gridview_produtos);
        // populateItems lays out the adapter's views so getChildAt returns them; Cerveja comes
        // ahead of Refrigerante in name order.
        shadowOf(produtos).populateItems();
        assertEquals(2, produtos.getAdapter().getCount());
        assertEquals("Cerveja [9,50]", ((TextView) produtos.getChildAt(0)).getText().toString());
        // Cerveja asks neither quantity nor value, so one click sells one unit at 9.50.
        produtos.getChildAt(0).performClick();

        assertEquals("Cerveja", item().getProduto().Nome);
        assertEquals("Pedido: 1 itens\nR$ 9,50", ((TextView) principal.findViewById(R.id.principal_venda)).getText().toString());

        // a group in name order: names equal but for case side by side, by colour
        Cenario.grupo(principal, 1);
        // The grid now lists group 3's seven products, with SUCO (colour 1) ahead of suco (colour
        // 2).
        StringBuilder nomes = new StringBuilder();
        for (int i = 0; i < produtos.getAdapter().getCount(); i++)
            nomes.append(((Produto) produtos.getAdapter().getItem(i)).Nome).append(',');
        assertEquals("Gorjeta,Hambúrguer,Porção livre,Sorvete a granel,SUCO,suco,Torta,", nomes.toString());
    }

    @Test
    public void pesquisaPorNome() throws Exception {
        principal.findViewById(R.id.principal_pesquisar_produto).performClick();
        PesquisaProdutos pesquisa = Cenario.proxima(principal, PesquisaProdutos.class);
        ((EditText) pesquisa.findViewById(R.id.pesquisaprodutos_texto)).setText("ve");
        final ListView lista = (ListView) pesquisa.findViewById(R.id.pesquisaprodutos_listview);
        Cenario.espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2);

        vende("Cerv");
        assertEquals(2, item().getProduto().IdProduto);
        assertEquals(9.5, item().getValorTotalLiquido(), 0.001);
    }

    @Test
    public void quantidadeInformada() {
        vende("Refri");
        // proPedeQuantidade 1 and proPermiteFracao 0 give a quantity keypad without the comma key.
        assertEquals("Informe a quantidade", Teclado.titulo());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.key_comma).getVisibility());
        Teclado.digita("6");
        // 6 is over proQtMaxPermitida 5, so the message appears and nothing is added.
        assertEquals("Quantidade máxima para venda foi excedida!", Teclado.mensagem());
        assertEquals(0, VendaFacade.getPedido().getItens().size());

        vende("Sorvete");
        // Fractions are allowed, so the comma shows, and 0,25 × 40.00 gives the 10.00 total.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.key_comma).getVisibility());
        Teclado.digita("0,25");
        assertEquals(0.25, item().getQuantidade(), 0.0001);
        assertEquals(10.0, item().getValorTotalLiquido(), 0.001);
    }

    @Test
    public void valorInformado() {
        vende("Gorjeta");
        // Gorjeta has proPedeValor 1 and a price of 1.00; the typed 7,5 is checked as the item's
        // quantity.
        assertEquals("Informe o valor da venda", Teclado.titulo());
        Teclado.digita("7,5");
        assertEquals(7.5, item().getQuantidade(), 0.0001);

        vende("Porção");
        // Porção livre has proPedeValor 2 and price 0; here the typed 12 becomes the unit price of
        // a single unit.
        Teclado.digita("12");
        assertEquals(1, item().getQuantidade(), 0.0001);
        assertEquals(12.0, item().getValorUnitario().doubleValue(), 0.001);
    }

    @Test
    public void promocoes() throws Exception {
        // Happy hour sells product 1 at 5.00 up to 3 and allows excess; Limitada sells product 3
        // at 30.00 up to 0.5 and does not; product 2 is 8.13 with no cap.
        Cenario.sql("INSERT INTO Promocao (idPromocao, prmDescricao, prmStatus, prmExcedenteSemPromocao) VALUES (1, 'Happy hour', 1, 1), (2, 'Limitada', 1, 0)",
                "INSERT INTO PromocaoItem (priPromocao, priProduto, priStatus, priValorUnitario, priQtdeMaxima) VALUES (1, 1, 1, 5.00, 3), (2, 3, 1, 30.00, 0.5), (1, 2, 1, 8.13, 0)");
        Global_reloadProdutos();

        vende("Refri");
        Teclado.digita("4");
        // Four units split at the cap of 3: index 0 holds 3 × 5.00 = 15.00 under Happy hour, and
        // index 1 holds the remaining unit outside the promotion.
        assertEquals(2, VendaFacade.getPedido().getItens().size());
        PedidoItem promocional = VendaFacade.getPedido().getItens().get(0);
        assertEquals(3, promocional.getQuantidade(), 0.001);
        assertEquals("Happy hour", promocional.getPromocao().getDescricao());
        assertEquals(15.0, promocional.getValorTotalLiquido(), 0.001);
        assertEquals(1, VendaFacade.getPedido().getItens().get(1).getQuantidade(), 0.001);

        vende("Sorvete");
        Teclado.digita("0,75");
        // 0,75 is over Limitada's 0.5 and Limitada allows no excess, so the sale is refused and
        // the order keeps two items; the regex accepts either decimal separator.
        assertTrue(Teclado.mensagem().matches("Excedeu o limite da promoção 'Limitada'. \nQuantidade máxima: 0[.,]50"));
        assertEquals(2, VendaFacade.getPedido().getItens().size());

        // 9.50 less a discount of 1.37, to the cent.
        vende("Cerv");
        assertEquals(8.13, item().getValorTotalLiquido(), 0.001);
    }

    /**
     * Empties Global.DBLoadedData and loads it again in full; promocoes calls this after its
     * inserts and before any sale.
     */
    private static void Global_reloadProdutos() throws Exception {
        solmevia.comandaeletronica.common.Global.DBLoadedData.clearLoaded();
        solmevia.comandaeletronica.common.Global.DBLoadedData.fullCacheLoad(null);
    }

    @Test
    public void observacoesDoItem() {
        vende("Hamb");
        // proObs 1 makes Principal start ListaObs for result after the sale, so its intent is
        // taken and the screen built by hand, as in vende.
        Intent pedido = shadowOf(principal).getNextStartedActivityForResult().intent;
        ListaObs obs = org.robolectric.Robolectric.buildActivity(ListaObs.class, pedido).setup().get();
        ListView lista = (ListView) obs.findViewById(R.id.observacoes_list);
        shadowOf(lista).populateItems();
        // Row 0 is Sem cebola (pobOrdem 1), as the last assertion confirms; clicking it selects
        // it.
        lista.getChildAt(0).findViewById(R.id.observacoes_row_click_layout).performClick();
        ((EditText) obs.findViewById(R.id.observacoes_extra_obs)).setText("Pão sem gergelim");
        obs.findViewById(R.id.observacoes_button_ok).performClick();
        assertTrue(obs.isFinishing());
        shadowOf(principal).receiveResult(pedido, shadowOf(obs).getResultCode(), shadowOf(obs).getResultIntent());

        assertEquals(1, VendaFacade.getPedido().getItens().size());
        assertEquals("Pão sem gergelim", item().getObservacaoExtra());
        assertEquals("Sem cebola", item().getObservacoesSelecionadas().get(0).getDescricao());
    }

    @Test
    public void composicaoComoObservacao() throws Exception {
        // Açaí (proComposicao 1) holds 30 G of Granola with divisor 30 and an increase of 1.50;
        // prcExibeVF 1 lists it on the observation screen.
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (159, 1, '1')",
                "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor, proObs, proComposicao, proVende, proPr_Status) "
                        + "VALUES (7, 'Açaí', 3, 12.00, 0, 0, 0, 1, 1, 1), (8, 'Granola', 3, 3.00, 0, 0, 0, 0, 1, 1)",
                "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (7, 1), (8, 1)",
                "INSERT INTO ProdutoComposicao (idProdutoComposicao, prcProdutoPrincipal, prcProduto, prcQuantidade, prcUnidade, prcDivisorQuant, prcVLAumento, prcExibeVF, prcStatus) "
                        + "VALUES (1, 7, 8, 30, 'G', 30, 1.50, 1, 1)");
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("15");
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        vende("Aça");
        Intent pedido = shadowOf(principal).getNextStartedActivityForResult().intent;
        ListaObs obs = org.robolectric.Robolectric.buildActivity(ListaObs.class, pedido).setup().get();
        ListView lista = (ListView) obs.findViewById(R.id.observacoes_list);
        shadowOf(lista).populateItems();
        View linha = lista.getChildAt(0);
        assertEquals("Granola", ((TextView) linha.findViewById(R.id.observacoes_row_descricao)).getText().toString());
        linha.findViewById(R.id.observacoes_row_add_layout).performClick();
        linha.findViewById(R.id.observacoes_row_add_layout).performClick();
        assertEquals("+2.0000(90,000g)", ((TextView) linha.findViewById(R.id.observacoes_row_descricao_complementar)).getText().toString());
        obs.findViewById(R.id.observacoes_button_ok).performClick();
        shadowOf(principal).receiveResult(pedido, shadowOf(obs).getResultCode(), shadowOf(obs).getResultIntent());

        // 15.00 matches Açaí's 12.00 plus two increases of 1.50, one for each add click.
        assertEquals(15.0, item().getValorUnitario().doubleValue(), 0.001);
    }

    @Test
    public void grupoNaoVendidoAMenores() throws Exception {
        // Bebidas is no longer sold to minors, and Pedrinho was born ten years before now.
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (259, 1, '2')",
                "UPDATE GrupoProduto SET grpVendeMenorIdade = 0 WHERE idGrupoProduto = 1",
                "INSERT INTO Cliente (idCliente, cliNome, cliPr_TipoPessoa, cliDataNasc, cliStatus) VALUES (7, 'Pedrinho', 1, DATEADD(YEAR, -10, CURRENT_TIMESTAMP), 1)");
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("16");
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        // With these rows, opening order 16 leads to PesquisaCliente, where the client is found by
        // name and picked from MenuClientes.
        PesquisaCliente pesquisa = Cenario.proxima(principal, PesquisaCliente.class);
        ((EditText) pesquisa.findViewById(R.id.pesquisacliente_nome)).setText("Pedr");
        pesquisa.findViewById(R.id.pesquisacliente_search).performClick();
        Cenario.espera(() -> shadowOf(pesquisa).peekNextStartedActivity() != null);
        MenuClientes menu = Cenario.proxima(pesquisa, MenuClientes.class);
        shadowOf((ListView) menu.findViewById(R.id.menucliente_listview)).performItemClick(0);
        assertEquals("Pedrinho", VendaFacade.getPedido().getCliente().getNome());

        principal.findViewById(R.id.principal_grupos).performClick();
        MenuGrupos grupos = Cenario.proxima(principal, MenuGrupos.class);
        shadowOf((GridView) grupos.findViewById(R.id.menugrupos_listview)).performItemClick(0);

        // The click on Bebidas is refused, and the grid keeps its two top-level groups instead of
        // opening Refrigerantes.
        assertEquals("Cliente menor de idade!", Teclado.mensagem());
        assertEquals(2, ((GridView) grupos.findViewById(R.id.menugrupos_listview)).getAdapter().getCount());
    }

    @Test
    public void pesquisaPeloInicioDoNome() throws Exception {
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (194, 1, '1')");
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_pesquisar_produto).performClick();
        PesquisaProdutos pesquisa = Cenario.proxima(principal, PesquisaProdutos.class);
        ((EditText) pesquisa.findViewById(R.id.pesquisaprodutos_texto)).setText("ve");
        final ListView lista = (ListView) pesquisa.findViewById(R.id.pesquisaprodutos_listview);
        ((EditText) pesquisa.findViewById(R.id.pesquisaprodutos_texto)).setText("so");
        Cenario.espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
        assertEquals("Sorvete a granel", ((solmevia.comandaeletronica.data.Produto) lista.getAdapter().getItem(0)).Nome);
    }
}
