/*
 * Builds the world every scenario runs in. prepara resets the static Global state, gives the
 * settings a new database name and local order and licence servers, and saves them. dispositivo
 * and sql then write rows into that database over JDBC, so prepara must come first, since conexao
 * reads the database name from the settings. inicia and principal start the app and log in. espera
 * is the polling loop every step relies on, because background work posts its results to the main
 * looper. proxima turns the last intent an activity started into a running screen.
 */
package solmevia.comandaeletronica;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.LoginActivity;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.asynctasks.LoginTask;
import solmevia.comandaeletronica.common.ConfigData;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.LoadedData;
import solmevia.comandaeletronica.listeners.HandlerListener;
import solmevia.comandaeletronica.listeners.HandlerProgress;
import solmevia.comandaeletronica.models.Config;
import solmevia.comandaeletronica.models.OperacoesPrivilegio;
import solmevia.comandaeletronica.uibl.NotifyActions;
import servidores.ServidorLicencas;
import servidores.ServidorPedidos;

import static org.robolectric.Shadows.shadowOf;

/**
 * The machine a test runs on: settings pointing at the stand-ins, a database of its own, the rows
 * the test inserts, and the app's start as Inicio runs it.
 */
public class Cenario {

    /**
     * Used in the Empresa row and, with non-digits stripped ("12345678000195"), for the licence
     * server, so the two agree.
     */
    public static final String CNPJ = "12.345.678/0001-95";
    /**
     * Static and never reset, so within one JVM the names run teste1, teste2, and so on, and no
     * scenario sees another's rows.
     */
    private static int bancos = 0;

    /** Fresh settings pointing at this machine, each test with a new database. */
    public static void prepara() throws Exception {
        Global.AppContext = RuntimeEnvironment.getApplication();
        Global.Configuracoes = new Config();
        Global.DBLoadedData = new LoadedData();
        Global.NotificadorAcoes = new NotifyActions();
        Global.OperadorAtual = 0;
        Global.Balanca = null;
        // The privilege map is a static field, read through get(null). It is emptied so entries
        // from an earlier scenario don't carry into this one.
        Field privilegios = OperacoesPrivilegio.class.getDeclaredField("operPrivilegio");
        privilegios.setAccessible(true);
        ((java.util.Map<?, ?>) privilegios.get(null)).clear();
        // The settings are reloaded before they are changed, so fields not set below keep their
        // reloaded values, such as the database user and password.
        Global.reloadConfig();
        ConfigData config = Global.getConfig();
        config.StringConexaoSqlServerServer = "localhost";
        config.StringConexaoSqlServerDatabase = "teste" + (++bancos);
        config.ServidorLicencas = "127.0.0.1";
        config.ServidorLicencasConfigurado = "1";
        config.IdPDA = 1;
        // Starts the order server against the new database. Its return value becomes the port part
        // of ServidorAPI.
        config.ServidorAPI = "127.0.0.1:" + ServidorPedidos.inicia(0, config.StringConexaoSqlServerServer, config.StringConexaoSqlServerDatabase,
                config.StringConexaoSqlServerUsername, config.StringConexaoSqlServerPassword);
        Global.ConfigSave();
        ServidorLicencas.inicia(CNPJ.replaceAll("\\D", ""));
    }

    /** The device's rows: company, PDV, this PDA with the given profile, parameters, an operator, ambientes and tables. */
    public static void dispositivo(int perfil) throws Exception {
        // The rows go in the listed order because later ones refer to the ids of earlier ones: PDV
        // and PDA to company 1, PDA to PDV 1, the tables to ambiente 1.
        sql("INSERT INTO Empresa (idEmpresa, empCNPJ, empHoraInicioDia, empHoraFimDia) VALUES (1, '" + CNPJ + "', '00:00', '23:59')",
            "INSERT INTO PDV (idPDV, pdvEmpresa, pdvAmbiente, pdvPedeMesa, pdvMostraPreco, pdvTipoComanda, pdvComandaVincCliente, pdvTipoObs, pdvLog) VALUES (1, 1, 1, 1, 1, 0, 0, 0, 0)",
            "INSERT INTO PDA (idPDA, pdaPDV, pdaPerfil, pdaEmpresa) VALUES (1, 1, " + perfil + ", 1)",
            "INSERT INTO Parametro (parMontagemDefQtde, parMTAbreComanda, parPedirPessoas, parComandaValidaDV, parValidaLimiteCliente, parUtilizaCredito, parMinCartao, parMaxCartao, parQtDigCartao) VALUES (0, 1, 0, 0, 0, 0, 0, 0, 0)",
            "INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (153, 1, '1')",
            "INSERT INTO Operador (idOperador, opeSenha, opeVendedor, opePrivilegio) VALUES (1, '81dc9bdb52d04dc20036dbd8313ed055', 1, 5)",
            "INSERT INTO Ambiente (idAmbiente, ambDescricao) VALUES (1, 'Salão')",
            "INSERT INTO Ambiente (idAmbiente, ambDescricao) VALUES (2, 'Varanda')",
            "INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa) VALUES (1, 'Balcão', 999, 0, 1, 0, NULL, 1)",
            "INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa) VALUES (2, 'Mesa 1', 1, 0, 1, 0, 1, 1)");
    }

    public static Connection conexao() throws Exception {
        // Loads the jTDS driver so DriverManager can resolve the jtds URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        ConfigData config = Global.getConfig();
        Properties p = new Properties();
        p.setProperty("servername", config.StringConexaoSqlServerServer);
        p.setProperty("databasename", config.StringConexaoSqlServerDatabase);
        p.setProperty("user", config.StringConexaoSqlServerUsername);
        p.setProperty("password", config.StringConexaoSqlServerPassword);
        // The URL names no server. The server and database come from the properties, which are
        // taken from the current settings.
        return DriverManager.getConnection("jdbc:jtds:sqlserver://", p);
    }

    public static void sql(String... comandos) throws Exception {
        // All commands share one connection and run in order. The first failing command throws,
        // and the ones after it never run.
        try (Connection c = conexao(); Statement st = c.createStatement()) {
            for (String comando : comandos)
                st.execute(comando);
        }
    }

    /** First column of the first row, or null. */
    public static Object valor(String consulta) throws Exception {
        try (Connection c = conexao(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(consulta)) {
            // The object's type is whatever the driver maps the column to, so callers convert it,
            // such as through Number.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void espera(BooleanSupplier condicao) {
        // The limit is 20 seconds of wall time. When it passes, the wait fails with "tempo
        // esgotado".
        long limite = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("tempo esgotado");
            // Runs the tasks already posted to the main looper. The 10 ms sleep lets background
            // threads make progress between checks.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass after the condition holds, so work posted in the same moment also runs
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app from its launcher and waits until Inicio opens the next screen or asks something. */
    public static Inicio inicia() {
        final Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        // && binds tighter than ||, so the dialog branch needs an AlertDialog that is also
        // showing.
        espera(() -> inicio.isFinishing() || org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return inicio;
    }

    /** LoginTask as the login screen runs it once the licence passes: "ok" or its message. */
    public static String login(String operador, String senha) {
        // A one-slot array, because the anonymous listener can only write through a final
        // reference.
        final String[] resultado = new String[1];
        new LoginTask(new HandlerListener() {
            public void onProgress(String message) { }
            public void onProgress(HandlerProgress handlerProgress) { }
            // Only the no-argument onSuccess and onError fill the result. A task that reported
            // only through onSuccess(T) would leave it null, and espera would fail after its
            // limit.
            public void onSuccess() { resultado[0] = "ok"; }
            public <T> void onSuccess(T coisas) { }
            public void onError(Exception e) { resultado[0] = e.getMessage(); }
            public void onPreExecute() { }
            public void onPostExecute() { }
        }, operador, senha).execute();
        espera(() -> resultado[0] != null);
        // This is either "ok" or the error's message, which may itself be null.
        return resultado[0];
    }

    /** The login's route to the profile's main screen, as the login takes it once the licence and LoginTask pass. */
    public static void rota(LoginActivity login) throws Exception {
        // The method is declared on LoginActivity and not accessible from here, hence
        // getDeclaredMethod and setAccessible.
        Method abre = LoginActivity.class.getDeclaredMethod("abreTelaPrincipal");
        abre.setAccessible(true);
        abre.invoke(login);
    }

    /** The app's start and the operator's login, then the main sales screen the login routes to. */
    public static Principal principal() {
        try {
            LoginActivity tela = proxima(inicia(), LoginActivity.class);
            // Any result other than "ok" stops the scenario before the route is taken.
            if (!"ok".equals(login("1", "1234")))
                throw new AssertionError("login");
            rota(tela);
            return proxima(tela, Principal.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the product group at each level's position in MenuGrupos, opened from the main screen. */
    public static void grupo(Principal principal, int... posicoes) {
        // The groups screen is taken from Principal's started activities. Each position is clicked
        // in turn, one per level.
        principal.findViewById(R.id.principal_grupos).performClick();
        android.widget.GridView grade = (android.widget.GridView) proxima(principal, solmevia.comandaeletronica.activities.MenuGrupos.class)
                .findViewById(R.id.menugrupos_listview);
        for (int posicao : posicoes)
            shadowOf(grade).performItemClick(posicao);
    }

    /** The screen an activity started, built and shown. */
    public static <T extends Activity> T proxima(Activity origem, Class<T> tela) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start. A
        // second call on the same origin sees the next one.
        Intent intent = shadowOf(origem).getNextStartedActivity();
        // Fails when nothing was started or when a different screen was.
        if (intent == null || !tela.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("não abriu " + tela.getSimpleName() + ": " + intent);
        // The intent is passed on so the new screen sees the origin's extras, and setup brings it
        // to resumed.
        return Robolectric.buildActivity(tela, intent).setup().get();
    }
}
