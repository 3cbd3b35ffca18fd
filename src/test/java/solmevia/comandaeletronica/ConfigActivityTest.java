/*
 * ConfigActivity saves only after the key is entered. Setup saves a config with server "localhost"
 * and PDA 7 and then opens the screen, which must show those values. One scenario enters the key
 * read through reflection from Criptografia's private getSenhaDiaria and checks what
 * Serializer.Busca then loads and that the screen finishes. The other enters that key plus one and
 * checks that nothing is stored and the screen stays open.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import solmevia.comandaeletronica.activities.ConfigActivity;
import solmevia.comandaeletronica.common.ConfigData;
import solmevia.comandaeletronica.common.Criptografia;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Serializer;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private ActivityController<ConfigActivity> tela;

    @Before
    public void abre() {
        Global.AppContext = RuntimeEnvironment.getApplication();
        Global.reloadConfig();
        Global.getConfig().StringConexaoSqlServerServer = "localhost";
        Global.getConfig().IdPDA = 7;
        // Saved before the screen is built, since the fields are expected to show these values.
        Global.ConfigSave();
        tela = Robolectric.buildActivity(ConfigActivity.class).setup();
    }

    private EditText campo(int id) {
        return (EditText) tela.get().findViewById(id);
    }

    private static int chaveDoDia() throws Exception {
        Method m = Criptografia.class.getDeclaredMethod("getSenhaDiaria");
        m.setAccessible(true);
        // The key is computed at the moment of the call, by the same method the screen's check is
        // expected to use.
        return (Integer) m.invoke(null);
    }

    @Test
    public void salvaComAChaveDoDia() throws Exception {
        assertEquals("localhost", campo(R.id.txtConfigDBServer).getText().toString());
        assertEquals("7", campo(R.id.txtConfigNoPda).getText().toString());

        campo(R.id.txtConfigDBServer).setText("127.0.0.1");
        campo(R.id.txtServidorAPI).setText("127.0.0.1:8081");
        tela.get().findViewById(R.id.btnConfigSalvar).performClick();
        assertEquals("Informe a CHAVE:", Teclado.titulo());
        // After the key, the stored settings are read back through Serializer, not through Global.
        Teclado.digita(String.valueOf(chaveDoDia()));

        ConfigData salvo = new Serializer().Busca();
        assertEquals("127.0.0.1", salvo.StringConexaoSqlServerServer);
        assertEquals("127.0.0.1:8081", salvo.ServidorAPI);
        assertEquals("1", salvo.ServidorLicencasConfigurado);
        assertTrue(tela.get().isFinishing());
    }

    @Test
    public void chaveErradaNaoSalva() throws Exception {
        campo(R.id.txtConfigDBServer).setText("10.0.0.9");
        tela.get().findViewById(R.id.btnConfigSalvar).performClick();
        // One more than the right key can never match, so the save is refused.
        Teclado.digita(String.valueOf(chaveDoDia() + 1));

        assertEquals("Chave INVÁLIDA", Teclado.mensagem());
        assertEquals("localhost", new Serializer().Busca().StringConexaoSqlServerServer);
        assertFalse(tela.get().isFinishing());
    }
}
