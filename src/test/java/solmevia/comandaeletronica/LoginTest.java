/*
 * Opens the login screen after a full start for device 1, with operator 1 remembered as the last
 * user. Then it checks, in turn: the refused licence, the operator and password checks, switching
 * the ambiente, and the info and configuration buttons. Cenario.login types a code and password
 * and returns the message shown or "ok". Global.OperadorAtual and OperadorPrivilegio hold the
 * logged-in operator.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.ConfigActivity;
import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.LoginActivity;
import solmevia.comandaeletronica.activities.MenuAmbiente;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.uibl.MesaFacade;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void abreOLogin() throws Exception {
        Cenario.prepara();
        Cenario.dispositivo(0);
        // Saved before Inicio starts, so the login field comes pre-filled with "1".
        Global.getConfig().UltimoUsuario = "1";
        Global.ConfigSave();
        Inicio inicio = Cenario.inicia();
        login = Cenario.proxima(inicio, LoginActivity.class);
    }

    private String texto(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    @Test
    public void licencaRecusadaNaoDeixaEntrar() {
        assertEquals("1", texto(R.id.loginLoginText));
        assertEquals("Vr. 1.0.0", texto(R.id.login_version));

        ((TextView) login.findViewById(R.id.loginPasswordText)).setText("1234");
        login.findViewById(R.id.loginButtonLogin).performClick();
        // The licence check runs in the background; the status text begins with "Falha" once it is
        // refused.
        Cenario.espera(() -> texto(R.id.loginStatusText).startsWith("Falha"));

        assertEquals("Falha ao validar licença: Licença de uso não concedida a este dispositivo.", texto(R.id.loginStatusText));
        assertEquals(texto(R.id.loginStatusText), Teclado.mensagem());
        // A refused licence leaves no operator logged in and starts no next screen.
        assertEquals(0, Global.OperadorAtual);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void operadorESenha() {
        // A blank code counts as missing. An unknown operator and a wrong password give messages
        // that differ only in the final punctuation.
        assertEquals("Informe o código do operador!", Cenario.login(" ", "1234"));
        assertEquals("Informe a senha!", Cenario.login("1", ""));
        assertEquals("Usuário e/ou senha inválidos.", Cenario.login("9", "1234"));
        assertEquals("Usuário e/ou senha inválidos!", Cenario.login("1", "4321"));
        assertEquals("ok", Cenario.login("1", "1234"));
        assertEquals(1, Global.OperadorAtual);
        // Operator 1 logs in with privilege 5.
        assertEquals(5, Global.OperadorPrivilegio);
    }

    @Test
    public void escolheOAmbiente() throws Exception {
        // Adds table 10 in ambiente 2 and removes table 1, so after the switch Varanda 10 is the
        // default table.
        Cenario.sql("INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa) VALUES (7, 'Varanda 10', 10, 0, 1, 0, 2, 1)",
            "DELETE FROM Mesas WHERE idMesa = 1");
        Button ambiente = (Button) login.findViewById(R.id.loginButtonAmbiente);
        assertEquals(View.VISIBLE, ambiente.getVisibility());
        assertEquals("Ambiente: Salão", ambiente.getText().toString());

        ambiente.performClick();
        MenuAmbiente menu = Cenario.proxima(login, MenuAmbiente.class);
        ListView lista = (ListView) menu.findViewById(R.id.menuambiente_lista);
        // a row scrolled out and reused for another ambiente shows that one's mark and colour
        TextView atual = (TextView) lista.getAdapter().getView(0, null, lista);
        TextView outra = (TextView) lista.getAdapter().getView(1, null, lista);
        // Row 0 drawn into row 1's reused view still gets the current-ambiente mark, and row 1
        // drawn into row 0's view gets the plain white text. The adapter must reset both.
        assertEquals("SALÃO (ATUAL)", ((TextView) lista.getAdapter().getView(0, outra, lista)).getText().toString());
        assertEquals(0xFFFFFFFF, ((TextView) lista.getAdapter().getView(1, atual, lista)).getCurrentTextColor());
        // Picking ambiente 2 saves it in the PDA row, closes the menu and relabels the login
        // button.
        shadowOf(lista).performItemClick(1);

        assertTrue(menu.isFinishing());
        assertEquals(2, ((Number) Cenario.valor("SELECT pdaAmbienteAtual FROM PDA WHERE idPDA = 1")).intValue());
        assertEquals("Ambiente: Varanda", ambiente.getText().toString());
        assertEquals("Varanda 10", MesaFacade.getMesaPadrao().getDescricao());
    }

    @Test
    public void informacoesEConfiguracao() {
        login.findViewById(R.id.loginInfo).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) info.findViewById(R.id.dialog_info_app_id)).getText().toString());
        assertEquals("1.0.0", ((TextView) info.findViewById(R.id.dialog_info_app_version)).getText().toString());
        // The publish date shows as day/month/four-digit year, then the rest of the text.
        assertTrue(((TextView) info.findViewById(R.id.dialog_info_app_publish)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} .*"));

        login.findViewById(R.id.loginConfig).performClick();
        Cenario.proxima(login, ConfigActivity.class);
    }
}
