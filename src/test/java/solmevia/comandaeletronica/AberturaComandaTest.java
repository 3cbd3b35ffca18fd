/*
 * Opening a comanda from Principal is driven here under different database settings, which decide
 * what follows the comanda number: a services list, a client name prompt, a client search (with
 * registration of a missing client), or a people count. Each scenario inserts its rows first and
 * then calls abreComanda, which starts the app through Cenario. The results are checked on
 * VendaFacade's current Pedido. For comanda 20, which already has a Comanda row, they are checked
 * on that row.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import solmevia.comandaeletronica.activities.CadastrarCliente;
import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.ObservacaoCliente;
import solmevia.comandaeletronica.activities.PesquisaCliente;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.uibl.VendaFacade;

/** Opening a comanda from the main screen: services, client, note and people, as the parameters ask. */
@RunWith(RobolectricTestRunner.class)
public class AberturaComandaTest {

    /**
     * Runs before every scenario, so each one gets a new database with the profile-0 device rows.
     */
    @Before
    public void prepara() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        // Applies to every scenario here. The value 2 is the only comanda type these scenarios
        // exercise.
        Cenario.sql("UPDATE PDV SET pdvTipoComanda = 2");
    }

    /**
     * Logs in, taps the comanda button, enters numero with Teclado.digita and confirms with the
     * positive button. Principal is returned so the caller can take the screen it started next
     * with Cenario.proxima.
     */
    private static Principal abreComanda(String numero) {
        Principal principal = Cenario.principal();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita(numero);
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        return principal;
    }

    /** Types into the open text dialog (client name) and presses Ok. */
    private static void escreve(String texto) {
        // This works only while the latest dialog is an AlertDialog whose whole custom view is the
        // EditText. Otherwise one of the casts throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(texto);
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens the "outros" popup and calls its click listener directly with the item found by id, so
     * the handler runs without touching the popup's views.
     */
    private static void menuOutros(Principal principal, int item) {
        principal.findViewById(R.id.principal_outros).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // findItem returns null when the popup has no item with that id, and the handler then
        // receives null.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * Parameter 109 set to '1' makes a ListaServicos screen follow the comanda number. Taxa and
     * Couvert both have srvStatus 1.
     */
    @Test
    public void servicosNaAbertura() throws Exception {
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (109, 1, '1')",
                "INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES "
                        + "(1, 'Taxa', 0, 10, 2, 1, 0, 1), (2, 'Couvert', 15, 0, 2, 0, 1, 1)");
        Principal principal = abreComanda("15");
        ListaServicos servicos = Cenario.proxima(principal, ListaServicos.class);
        // Of the two rows only Taxa has srvMarcado = 1, and exactly one service is expected in the
        // order before anything is tapped.
        assertEquals(1, VendaFacade.getPedido().getServicos().size());

        ListView lista = (ListView) servicos.findViewById(R.id.servicos_listview);
        // populateItems lays out the rows, so getChildAt can reach them without a real layout
        // pass.
        shadowOf(lista).populateItems();
        // Row 1 opens the editor dialog for that service. Couvert is the row with srvPedirQtde =
        // 1.
        lista.getChildAt(1).findViewById(R.id.servicos_row_main_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_servico_editor_add).performClick();
        // Two taps on add, then confirm. The order is then expected to hold a service with
        // quantity 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_servico_editor_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_servico_editor_confirmar).performClick();
        // Only this confirm finishes the opening. The comanda number and the button text "Comanda
        // 15" are checked after it.
        servicos.findViewById(R.id.servicos_button_confirm).performClick();

        Pedido pedido = VendaFacade.getPedido();
        assertEquals(15, pedido.getComanda().getNumero());
        assertEquals(2, pedido.getServicos().size());
        assertEquals(2, pedido.getServicos().get(0).getQuantidade(), 0);
        assertEquals("Comanda 15", ((TextView) principal.findViewById(R.id.principal_comanda)).getText().toString());
    }

    /**
     * Cancelling the services list abandons the whole opening, not just the services: the order
     * ends with no comanda.
     */
    @Test
    public void cancelarServicosDesisteDaAbertura() throws Exception {
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (109, 1, '1')",
                "INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES (2, 'Couvert', 15, 0, 2, 0, 0, 1)");
        Principal principal = abreComanda("15");
        Cenario.proxima(principal, ListaServicos.class).findViewById(R.id.servicos_button_cancel).performClick();

        assertEquals("Abertura de comanda cancelada!", Teclado.mensagem());
        assertNull(VendaFacade.getPedido().getComanda());
    }

    @Test
    public void nomeDoCliente() throws Exception {
        // pdvComandaVincCliente = 1 with parameter 82 set makes a text prompt for the client's
        // name follow the number. The Comanda row with id 40 gives comanda 20 a row of its own.
        Cenario.sql("UPDATE PDV SET pdvComandaVincCliente = 1",
                "INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (82, 1, '1')",
                "INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comAbertura) VALUES (40, 20, 0, 1, CURRENT_TIMESTAMP)");
        Principal principal = abreComanda("15");
        // For the new comanda 15, the typed name lands on the order's client.
        escreve("Maria");
        assertEquals("Maria", VendaFacade.getPedido().getCliente().getNome());
        assertEquals(15, VendaFacade.getPedido().getComanda().getNumero());

        // Cancels the order before taking comanda 20, so the name step below acts on the comanda
        // with an existing row.
        principal.findViewById(R.id.principal_cancelar_pedido).performClick();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("20");
        menuOutros(principal, R.id.menuNomeCliente);
        escreve("José");
        // For the comanda with a row, the name goes into Comanda.comNomeCliente of id 40, not only
        // into the order.
        assertEquals("José", Cenario.valor("SELECT comNomeCliente FROM Comanda WHERE idComanda = 40"));
    }

    @Test
    public void pesquisaEscolheOCliente() throws Exception {
        // pdvComandaVincCliente = 2 replaces the name prompt with the PesquisaCliente screen. Two
        // of the three clients match "Ana", and only Ana Souza has cliTipoObs 1 and an
        // observation.
        Cenario.sql("UPDATE PDV SET pdvComandaVincCliente = 2",
                "INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (82, 1, '1')",
                "INSERT INTO Cliente (idCliente, cliNome, cliPr_TipoPessoa, cliTipoObs, cliObservacao, cliStatus) VALUES "
                        + "(7, 'Ana Souza', 1, 1, 'Alérgica a camarão', 1), (8, 'Ana Lima', 1, 0, NULL, 1), (9, 'Bruno', 1, 0, NULL, 1)");
        Principal principal = abreComanda("15");
        PesquisaCliente pesquisa = Cenario.proxima(principal, PesquisaCliente.class);

        // An empty search is refused with a message and starts nothing.
        pesquisa.findViewById(R.id.pesquisacliente_search).performClick();
        assertEquals("Nenhum dado informado para pesquisa!", Teclado.mensagem());

        ((EditText) pesquisa.findViewById(R.id.pesquisacliente_nome)).setText("Ana");
        pesquisa.findViewById(R.id.pesquisacliente_search).performClick();
        // The search ends on a background thread. peekNextStartedActivity only looks at the
        // started intent, so it is still there for Cenario.proxima to consume.
        Cenario.espera(() -> shadowOf(pesquisa).peekNextStartedActivity() != null);
        MenuClientes menu = Cenario.proxima(pesquisa, MenuClientes.class);
        ListView lista = (ListView) menu.findViewById(R.id.menucliente_listview);
        // Bruno does not match, so only the two Ana rows are listed.
        assertEquals(2, lista.getAdapter().getCount());
        // Position 1 is expected to be Ana Souza (id 7), whose observation screen follows.
        shadowOf(lista).performItemClick(1);

        // The observation screen is taken from Principal's started activities, not from
        // MenuClientes.
        ObservacaoCliente observacao = Cenario.proxima(principal, ObservacaoCliente.class);
        assertEquals("Alérgica a camarão", ((TextView) observacao.findViewById(R.id.observacoes_cliente_extra_obs)).getText().toString());
        observacao.findViewById(R.id.observacoes_cliente_button_ok).performClick();

        // Confirming the observation completes the opening with comanda 15 and client 7.
        assertEquals(15, VendaFacade.getPedido().getComanda().getNumero());
        assertEquals(7, VendaFacade.getPedido().getCliente().getId());
        assertEquals("Ana Souza", VendaFacade.getPedido().getCliente().getNome());
    }

    @Test
    public void cadastraOClienteNaoEncontrado() throws Exception {
        // No Cliente rows are inserted, so any name searched for is not found.
        Cenario.sql("UPDATE PDV SET pdvComandaVincCliente = 2",
                "INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (82, 1, '1')");
        Principal principal = abreComanda("15");
        PesquisaCliente pesquisa = Cenario.proxima(principal, PesquisaCliente.class);
        ((EditText) pesquisa.findViewById(R.id.pesquisacliente_nome)).setText("Carla");
        pesquisa.findViewById(R.id.pesquisacliente_search).performClick();
        // The not-found dialog appears after the background search, so the wait checks both that
        // the dialog is showing and its text.
        Cenario.espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && Teclado.mensagem().startsWith("Cliente não encontrado"));
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        CadastrarCliente cadastro = Cenario.proxima(pesquisa, CadastrarCliente.class);
        // The search text is carried into the registration form's name.
        assertEquals("Carla", ((EditText) cadastro.findViewById(R.id.cadastrocliente_nome)).getText().toString());

        ((EditText) cadastro.findViewById(R.id.cadastrocliente_documento)).setText("123.456.789-00");
        cadastro.findViewById(R.id.cadastrocliente_salvar).performClick();
        assertEquals("CPF inválido!", Teclado.mensagem());

        ((EditText) cadastro.findViewById(R.id.cadastrocliente_documento)).setText("529.982.247-25");
        cadastro.findViewById(R.id.cadastrocliente_salvar).performClick();
        // Saving finishes CadastrarCliente only after the row is written, so the wait comes before
        // reading the id.
        Cenario.espera(cadastro::isFinishing);

        long id = VendaFacade.getPedido().getCliente().getId();
        assertTrue(id > 0);
        // The new id is read back from the Cliente table to prove the row exists with the typed
        // name.
        assertEquals("Carla", Cenario.valor("SELECT cliNome FROM Cliente WHERE idCliente = " + id));
        assertEquals(15, VendaFacade.getPedido().getComanda().getNumero());
    }

    @Test
    public void numeroDePessoas() throws Exception {
        // parPedirPessoas = 1 makes a "Número de Pessoas" entry follow the comanda number.
        Cenario.sql("UPDATE Parametro SET parPedirPessoas = 1",
                "INSERT INTO Comanda (idComanda, comNumero, comStatus, comMesa, comAbertura) VALUES (40, 20, 0, 1, CURRENT_TIMESTAMP)");
        Principal principal = abreComanda("15");
        assertEquals("Número de Pessoas", Teclado.titulo());
        Teclado.digita("4");
        assertEquals(15, VendaFacade.getPedido().getComanda().getNumero());
        // For a new comanda the count stays in the order, here 4.
        assertEquals(4, VendaFacade.getPedido().getNumeroPessoas());

        principal.findViewById(R.id.principal_cancelar_pedido).performClick();
        principal.findViewById(R.id.principal_comanda).performClick();
        Teclado.digita("20");
        // For comanda 20, the menu's people item writes straight to the Comanda row.
        menuOutros(principal, R.id.menuNroPessoas);
        Teclado.digita("6");
        // valor returns whatever object the driver maps the column to, so the value is read
        // through Number to compare it as an int.
        assertEquals(6, ((Number) Cenario.valor("SELECT comPessoas FROM Comanda WHERE idComanda = 40")).intValue());
    }
}
