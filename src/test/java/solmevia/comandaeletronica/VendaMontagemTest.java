/*
 * Sells the assembled pizza through the real screens: Principal opens a comanda and picks the
 * product, VendaMontagem walks the groups, and ListaPedido later reopens the item for editing.
 * Every test starts from the rows inserted in prepara with static state reset. It then taps grid
 * buttons through their adapters, reads messages through Teclado and checks the prices VendaFacade
 * holds. The expected totals follow the class comment: Calabresa at 40 and Mussarela at 36 average
 * to 38, Catupiry adds 5, and Cheddar adds 6 per unit. The last test calls MontagemCalculo
 * directly for each pricing form.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.ListaPedido;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.activities.VendaMontagem;
import solmevia.comandaeletronica.data.MontagemDB;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.models.EnumTipoCalculoMontagem;
import solmevia.comandaeletronica.models.Montagem;
import solmevia.comandaeletronica.models.MontagemGrupoItem;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemMontagem;
import solmevia.comandaeletronica.models.montagem.MontagemCalculo;
import solmevia.comandaeletronica.uibl.VendaFacade;

/**
 * An assembled product sold from the main screen: a pizza of exactly two flavours (priced by their
 * average) and at most one border (its price summed), three items at most.
 */
@RunWith(RobolectricTestRunner.class)
public class VendaMontagemTest {

    /**
     * Set by vendeAPizza and read later for the order summary and to open the order review.
     */
    private Principal principal;

    @Before
    public void prepara() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        // the item being edited and the assembly structure are kept statically
        VendaMontagem.setPedidoItem(null);
        // MontagemDB caches the structure in a static field. Clearing it makes each test read the
        // rows inserted below rather than an earlier test's.
        java.lang.reflect.Field cache = MontagemDB.class.getDeclaredField("montagens");
        cache.setAccessible(true);
        cache.set(null, null);
        // Pizza (id 10) costs 30 and allows three assembly items. Sabores requires exactly two,
        // while Bordas takes up to one. Cheddar is the only item with observations and the only
        // row with monPedeQtde set, so choosing it opens ListaObs and then the quantity keypad.
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2",
                "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade) VALUES (4, 'Lanches', 1, 1, 1, 1)",
                "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor, proObs, proVende, proMontagem, proIncideServico, proQtMaxItensMontagem, proPr_Status) "
                        + "VALUES (10, 'Pizza', 4, 30, 0, 0, 0, 1, 1, 1, 3, 1)",
                "INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (10, 1)",
                "INSERT INTO MontagemGrupo (idMontagemGrupo, mgrDescricao) VALUES (1, 'Sabores'), (2, 'Bordas')",
                "INSERT INTO MontagemItem (idMontagemItem, moiDescricao, moiDescrReduzida, moiPossuiMontagemObs) VALUES "
                        + "(1, 'Calabresa', 'Calabresa', 0), (2, 'Mussarela', 'Mussarela', 0), (3, 'Catupiry', 'Catupiry', 0), (4, 'Cheddar', 'Cheddar', 1)",
                "INSERT INTO Observacoes (idObs, obsDescricao, obsDescrReduzida, obsMarcado) VALUES (1, 'Bem recheada', 'Bem recheada', 0)",
                "INSERT INTO MontagemObs (idMontagemObs, mobMontagemItem, mobObs, mobOrdem) VALUES (1, 4, 1, 1)",
                "INSERT INTO Montagem (idMontagem, monMontagemGrupo, monMontagemItem, monOrdem, monQuantidade, monValorUnitario, monPedeQtde, monAcaoVenda, monStatus) VALUES "
                        + "(1, 1, 1, 1, 1, 40, 0, 0, 1), (2, 1, 2, 2, 1, 36, 0, 0, 1), (3, 2, 3, 1, 1, 5, 0, 0, 1), (4, 2, 4, 2, 1, 6, 1, 0, 1)",
                "INSERT INTO ProdutoMontagemGrupo (idProdutoMontagemGrupo, pmgProduto, pmgMontagemGrupo, pmgOrdem, pmgStatus, pmgQtdeItens, pmgObrigaQtdeExata, pmgFormaCalculo) VALUES "
                        + "(1, 10, 1, 1, 1, 2, 1, 3), (2, 10, 2, 2, 1, 1, 0, 0)");
    }

    /** Taps the button at the position of a grid. */
    private static void toca(Activity tela, int grade, int posicao) {
        GridView botoes = (GridView) tela.findViewById(grade);
        // Each tap gets a fresh view with no convertView, so the click reaches the listener the
        // adapter set for that position.
        botoes.getAdapter().getView(posicao, null, botoes).performClick();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The order's total as the review shows it (in the device's locale), with a dot. */
    private static String total(ListaPedido lista) {
        // Only the decimal separator is swapped, so "43,00" becomes "43.00" whatever the device's
        // locale.
        return texto(lista, R.id.listapedido_total).replace(',', '.');
    }

    /** The assembly screen the activity started; destroyed by the test once it finishes, as Android does. */
    private static ActivityController<VendaMontagem> montagem(Activity origem) {
        // getNextStartedActivity takes the intent off the queue, so each call builds the screen
        // started most recently since the previous call.
        return Robolectric.buildActivity(VendaMontagem.class, shadowOf(origem).getNextStartedActivity()).setup();
    }

    /** Opens comanda 15 and sells the pizza from the group's products (group picked in MenuGrupos). */
    private ActivityController<VendaMontagem> vendeAPizza() {
        principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        // Comanda 15 is typed on the keypad and then confirmed on the message box that follows.
        Teclado.digita("15");
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        // Lanches is the only sellable group, so it sits at position 0, and the Pizza sits at
        // product position 0 within it.
        Cenario.grupo(principal, 0);
        toca(principal, R.id.principal_gridview_produtos, 0);
        return montagem(principal);
    }

    @Test
    public void vendeAPizzaMontada() throws Exception {
        // Adds a free "Sem borda" as the third border, at position 2 in the Bordas grid.
        Cenario.sql("INSERT INTO MontagemItem (idMontagemItem, moiDescricao, moiDescrReduzida, moiPossuiMontagemObs) VALUES (5, 'Sem borda', 'Sem borda', 0)",
                "INSERT INTO Montagem (idMontagem, monMontagemGrupo, monMontagemItem, monOrdem, monQuantidade, monValorUnitario, monPedeQtde, monAcaoVenda, monStatus) VALUES (5, 2, 5, 3, 1, 0, 0, 0, 1)");
        VendaMontagem montagem = vendeAPizza().get();
        assertEquals("Sabores", texto(montagem, R.id.vendacomposta_grupomontagem));

        toca(montagem, R.id.vendacomposta_gridview, 0);
        // One flavour of the two that Sabores requires has been chosen.
        assertEquals("1/2", texto(montagem, R.id.vendacomposta_counter));
        montagem.findViewById(R.id.vendacomposta_next).performClick();
        // Sabores has pmgObrigaQtdeExata set, so advancing with 1 of 2 is refused.
        assertEquals("Devem ser vendidos [2] itens neste grupo e foram vendidos [1].", Teclado.mensagem());

        montagem.findViewById(R.id.vendacomposta_button_search).performClick();
        ((EditText) montagem.findViewById(R.id.vendacomposta_pesquisa)).setText("muss");
        // The search leaves only Mussarela, so position 0 is now that item.
        assertEquals(1, ((GridView) montagem.findViewById(R.id.vendacomposta_gridview)).getAdapter().getCount());
        toca(montagem, R.id.vendacomposta_gridview, 0);
        montagem.findViewById(R.id.vendacomposta_next).performClick();
        assertEquals("Bordas", texto(montagem, R.id.vendacomposta_grupomontagem));
        // the free border's button, reused for a priced one, shows its price
        GridView bordas = (GridView) montagem.findViewById(R.id.vendacomposta_gridview);
        // The view of position 2, the free border, is passed as convertView for position 0,
        // Catupiry at 5, whose price detail must be shown again.
        View botao = bordas.getAdapter().getView(0, bordas.getAdapter().getView(2, null, bordas), bordas);
        assertEquals(View.VISIBLE, botao.findViewById(R.id.vendacompostaitem_detail).getVisibility());
        toca(montagem, R.id.vendacomposta_gridview, 0);
        montagem.findViewById(R.id.vendacomposta_finish).performClick();

        PedidoItem pizza = VendaFacade.getPedido().getItens().get(0);
        assertEquals("Mussarela", pizza.getMontagens().get(1).getItemMontagem().getItem().getDescricao());
        // (40 + 36) / 2 = 38 for the flavours, plus 5 for Catupiry, gives 43.
        assertEquals(43, pizza.getValorTotalLiquido(), 0.001);
        assertEquals("Pedido: 1 itens\nR$ 43,00", texto(principal, R.id.principal_venda));
    }

    @Test
    public void limitesDaMontagem() {
        VendaMontagem montagem = vendeAPizza().get();
        toca(montagem, R.id.vendacomposta_gridview, 0);
        toca(montagem, R.id.vendacomposta_gridview, 1);
        // This is the third tap in a group limited to two items.
        toca(montagem, R.id.vendacomposta_gridview, 0);
        assertEquals("São permitidos no máximo [2] itens para esta montagem.", Teclado.mensagem());

        montagem.findViewById(R.id.vendacomposta_next).performClick();
        toca(montagem, R.id.vendacomposta_gridview, 0);
        toca(montagem, R.id.vendacomposta_gridview, 1);
        // Two flavours plus Catupiry reach the product's limit of 3, so Cheddar is refused and the
        // count stays at 3.
        assertEquals("Para este produto, são permitidos no máximo [3] itens de montagem.", Teclado.mensagem());
        assertEquals(3, VendaFacade.getPedidoItem().getMontagens().size());
    }

    @Test
    public void vendeOItemAutomaticoNoSeuGrupo() throws Exception {
        // Catupiry's row gets monAcaoVenda = 1. The assertions show it already sold in Bordas when
        // the screen opens, while Sabores still counts 0/2.
        Cenario.sql("UPDATE Montagem SET monAcaoVenda = 1 WHERE idMontagem = 3");
        VendaMontagem montagem = vendeAPizza().get();

        assertEquals("0/2", texto(montagem, R.id.vendacomposta_counter));
        assertEquals("Bordas", VendaFacade.getPedidoItem().getMontagens().get(0).getMontagem().getMontagemGrupo().getDescricao());
    }

    @Test
    public void observacoesEQuantidadeDoItem() {
        VendaMontagem montagem = vendeAPizza().get();
        toca(montagem, R.id.vendacomposta_gridview, 0);
        toca(montagem, R.id.vendacomposta_gridview, 1);
        montagem.findViewById(R.id.vendacomposta_next).performClick();
        // Position 1 in Bordas is Cheddar.
        toca(montagem, R.id.vendacomposta_gridview, 1);

        ListaObs obs = Cenario.proxima(montagem, ListaObs.class);
        ((EditText) obs.findViewById(R.id.observacoes_extra_obs)).setText("Bem assada");
        obs.findViewById(R.id.observacoes_button_ok).performClick();
        // ListaObs's result code and intent are handed to the assembly screen by hand, because the
        // test built the two activities separately.
        shadowOf(montagem).receiveResult(new Intent(montagem, ListaObs.class), shadowOf(obs).getResultCode(), shadowOf(obs).getResultIntent());
        // After the observation, Cheddar's monPedeQtde brings up the quantity keypad.
        assertEquals("Informe a quantidade", Teclado.titulo());
        Teclado.digita("2");
        montagem.findViewById(R.id.vendacomposta_finish).performClick();

        // Index 2 follows the selling order: Calabresa, Mussarela, Cheddar.
        PedidoItemMontagem cheddar = VendaFacade.getPedido().getItens().get(0).getMontagens().get(2);
        assertEquals("Bem assada", cheddar.getItemMontagem().getItem().getObservacaoExtra());
        assertEquals(2, cheddar.getQuantidade().intValue());
        // 38 for the flavours plus 2 × 6 for Cheddar gives 50.
        assertEquals(50, VendaFacade.getPedido().getItens().get(0).getValorTotalLiquido(), 0.001);
    }

    /**
     * Long-press Montagem in the order's review edits a copy of the item; finishing puts it back
     * with the groups' counts, so the border taken off can be chosen again in the next edit.
     */
    @Test
    public void editaAMontagemNoPedido() {
        ActivityController<VendaMontagem> venda = vendeAPizza();
        toca(venda.get(), R.id.vendacomposta_gridview, 0);
        toca(venda.get(), R.id.vendacomposta_gridview, 1);
        venda.get().findViewById(R.id.vendacomposta_next).performClick();
        toca(venda.get(), R.id.vendacomposta_gridview, 0);
        venda.get().findViewById(R.id.vendacomposta_finish).performClick();
        // Destroyed here, as Android would do once the screen finishes.
        venda.destroy();

        principal.findViewById(R.id.principal_venda).performClick();
        ListaPedido lista = Cenario.proxima(principal, ListaPedido.class);
        // The test waits for the review's total instead of reading it at once.
        Cenario.espera(() -> total(lista).equals("43.00"));
        ListaPedidoTest.menu(lista, 0, "Montagem");
        ActivityController<VendaMontagem> edicao = montagem(lista);
        // Row 2 is Catupiry, after the two flavours, and the first option of its menu asks to
        // delete it.
        shadowOf((ListView) edicao.get().findViewById(R.id.vendacomposta_listview)).performItemClick(2);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Deseja excluir o item 'Catupiry'?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        edicao.get().findViewById(R.id.vendacomposta_finish).performClick();
        edicao.destroy();
        // Without the border, only the flavour average of 38 remains.
        Cenario.espera(() -> total(lista).equals("38.00"));

        ListaPedidoTest.menu(lista, 0, "Montagem");
        edicao = montagem(lista);
        edicao.get().findViewById(R.id.vendacomposta_next).performClick();
        // Catupiry can be picked again because the groups' counts came back with the edited item.
        toca(edicao.get(), R.id.vendacomposta_gridview, 0);
        edicao.get().findViewById(R.id.vendacomposta_finish).performClick();
        edicao.destroy();
        Cenario.espera(() -> total(lista).equals("43.00"));
        // There is still one item, because the edited copy replaces the original instead of being
        // added.
        assertEquals(1, VendaFacade.getPedido().getItens().size());
    }

    /**
     * Builds one assembly line per value, each with quantity 1 and the same pricing form, and
     * prices them against a product costing 10.
     */
    private static double calcula(EnumTipoCalculoMontagem forma, double... valores) {
        ArrayList<PedidoItemMontagem> itens = new ArrayList<>();
        for (double valor : valores) {
            Montagem montagem = new Montagem(null);
            montagem.setFormaCalculo(forma);
            MontagemGrupoItem item = new MontagemGrupoItem(null);
            item.setQuantidade(BigDecimal.ONE);
            item.setValorUnitario(BigDecimal.valueOf(valor));
            itens.add(new PedidoItemMontagem(montagem, item));
        }
        Produto produto = new Produto();
        produto.PrecoVenda = 10;
        return new MontagemCalculo(itens).CalculaValorMontagem(produto);
    }

    @Test
    public void formasDeCalculoDaMontagem() {
        // Sum 2 + 3 = 5, the highest of 4 and 6 is 6, and adding 1 to the product's 10 gives 11.
        assertEquals(5, calcula(EnumTipoCalculoMontagem.SomaValorMontagens, 2, 3), 0);
        assertEquals(6, calcula(EnumTipoCalculoMontagem.UsaMaiorValorMontagens, 4, 6), 0);
        assertEquals(11, calcula(EnumTipoCalculoMontagem.AdicionaValorMontagem, 1), 0);
        // (3 + 3 + 4) / 3 = 3.333… is compared with zero tolerance, so the result must come back
        // held to four decimal places.
        assertEquals(3.3333, calcula(EnumTipoCalculoMontagem.MediaMontagens, 3, 3, 4), 0);
        // A zero add-on yields 0, not the product's price of 10.
        assertEquals(0, calcula(EnumTipoCalculoMontagem.AdicionaValorMontagem, 0), 0);
    }
}
