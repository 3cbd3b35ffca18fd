/*
 * Launches the app under Robolectric the way a first-time user would and prints each screen as
 * text. It fills and saves the configuration and unlocks it with the day's key. It loads the seed
 * script, then follows the start screen into login. A dialog showing at any step ends the walk
 * there with that screen printed. mostra and textos turn a view tree and any open alert into plain
 * lines on standard output.
 */
package solmevia.comandaeletronica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import servidores.ServidorLicencas;
import solmevia.comandaeletronica.activities.ConfigActivity;
import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.LoginActivity;
import solmevia.comandaeletronica.common.Criptografia;
import solmevia.comandaeletronica.common.Global;

/**
 * Starts the app under Robolectric from its launcher against the stand-ins and stubs/seed.sql, and
 * prints what each screen shows. Run with: mvn test -Dtest=Executar
 */
@RunWith(RobolectricTestRunner.class)
public class Executar {

    @Test
    public void app() throws Exception {
        // Set before any activity is built, so code that reads the global context finds the
        // application.
        Global.AppContext = RuntimeEnvironment.getApplication();
        ServidorLicencas.inicia("12345678000195");

        // The settings, as a user types them in ConfigActivity, with the day's key.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.txtConfigDBServer)).setText("127.0.0.1");
        ((EditText) config.findViewById(R.id.txtConfigNoPda)).setText("1");
        ((EditText) config.findViewById(R.id.txtServidorLicencas)).setText("127.0.0.1");
        mostra("Configuração", config);
        config.findViewById(R.id.btnConfigSalvar).performClick();
        // getSenhaDiaria is private, so it is reached through reflection; invoke gets null because
        // the method is static.
        Method chave = Criptografia.class.getDeclaredMethod("getSenhaDiaria");
        chave.setAccessible(true);
        Teclado.digita(String.valueOf(chave.invoke(null)));

        // Runs the seed script on the database only after the configuration is saved, so the start
        // screen loads this data.
        Cenario.sql("RUNSCRIPT FROM 'stubs/seed.sql' CHARSET 'UTF-8'");

        final Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        final TextView status = (TextView) inicio.findViewById(R.id.inicioTextStatus);
        // One-element array so the lambda can update the last printed status; each distinct status
        // is printed once.
        final String[] ultimo = {""};
        Cenario.espera(() -> {
            if (!status.getText().toString().equals(ultimo[0])) {
                ultimo[0] = status.getText().toString();
                System.out.println("Início: " + ultimo[0]);
            }
            return inicio.isFinishing() || aberto();
        });
        // If Inicio did not finish, a dialog stopped the start-up, so that screen is printed and
        // the walk ends.
        if (!inicio.isFinishing()) {
            mostra("Início", inicio);
            return;
        }

        final LoginActivity login = Cenario.proxima(inicio, LoginActivity.class);
        mostra("Login", login);
        ((EditText) login.findViewById(R.id.loginLoginText)).setText("1");
        ((EditText) login.findViewById(R.id.loginPasswordText)).setText("1234");
        System.out.println("Login: operador 1, senha 1234, [Entrar]");
        login.findViewById(R.id.loginButtonLogin).performClick();
        // Waits for the dialog that the login attempt raises, whatever its outcome, before
        // printing the screen again.
        Cenario.espera(Executar::aberto);
        mostra("Login", login);
    }

    private static boolean aberto() {
        // The latest dialog stays recorded after it is dismissed, hence the isShowing check.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The texts of a screen, buttons in brackets, and the message box over it. */
    private static void mostra(String tela, Activity activity) {
        StringBuilder sb = new StringBuilder("== " + tela + " ==\n");
        textos(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only alert dialogs are printed as messages; progress or custom dialogs over the screen
        // are left out.
        if (dialog instanceof AlertDialog && aberto())
            sb.append("  (mensagem) ").append(Teclado.mensagem()).append('\n');
        System.out.print(sb);
    }

    private static void textos(View v, StringBuilder sb) {
        // A hidden view is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textos(((ViewGroup) v).getChildAt(i), sb);
        else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty EditText prints its hint in parentheses; other empty TextViews give an
            // empty string and are dropped below.
            String texto = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText().toString() : "(" + t.getHint() + ")";
            // Button extends TextView, so buttons land in this branch and are told apart only by
            // the bracket form.
            if (texto.length() > 0)
                sb.append(v instanceof Button ? "  [" + texto + "]\n" : "  " + texto + "\n");
        }
    }
}
