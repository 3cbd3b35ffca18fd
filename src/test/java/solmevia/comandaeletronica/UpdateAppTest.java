/*
 * Checks the update screen against a local ServidorAtualizacao that serves a temporary folder
 * holding a package and a version file. Each test publishes a version line, opens UpdateApp and
 * presses the check button, and the version found either brings an offer to update or a message
 * that nothing is needed. In the full path the test plays the system download manager itself: it
 * fetches the requested file from the server, marks the request successful, matches the signatures
 * and sends the completion broadcast, then inspects the install intent. Another test closes the
 * screen mid-check and drains its executor to show the late answer opens nothing.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import servidores.ServidorAtualizacao;
import solmevia.comandaeletronica.activities.ConfigActivity;
import solmevia.comandaeletronica.activities.UpdateApp;
import solmevia.comandaeletronica.common.Criptografia;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    /**
     * The folder is the server's root, so its files are what the app reads and downloads.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Before
    public void publica() throws Exception {
        Cenario.prepara();
        // These are the published package's bytes, which the test later copies from the server
        // into the download destination.
        Files.write(pasta.newFile("ComandaEletronica.apk").toPath(), "APK 1.1.0".getBytes(StandardCharsets.UTF_8));
        ServidorAtualizacao.inicia(pasta.getRoot());
    }

    private void versaoPublicada(String conteudo) throws Exception {
        // Each test writes this before checking, in the form versionCode=N;versionName=X.
        Files.write(new File(pasta.getRoot(), "vr-comandaEletronica.txt").toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
    }

    private static void verifica(UpdateApp tela) {
        tela.findViewById(R.id.btnCheckUpdates).performClick();
        // The button is disabled while the check runs, so waiting for it to come back means the
        // server's answer has been handled.
        Cenario.espera(() -> tela.findViewById(R.id.btnCheckUpdates).isEnabled());
    }

    @Test
    public void baixaEInstalaAVersaoNova() throws Exception {
        versaoPublicada("versionCode=2;versionName=1.1.0");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.btnConfigAtu).performClick();
        // getSenhaDiaria is private and static, hence the reflection and the invoke with a null
        // target. Its result is the password the settings screen asks for before it opens
        // UpdateApp.
        Method chave = Criptografia.class.getDeclaredMethod("getSenhaDiaria");
        chave.setAccessible(true);
        Teclado.digita(String.valueOf(chave.invoke(null)));
        UpdateApp tela = Cenario.proxima(config, UpdateApp.class);
        assertEquals("Versão: 1.0.0", ((TextView) tela.findViewById(R.id.tvInstallVersion)).getText().toString());

        verifica(tela);
        // A published code 2 against the installed 1.0.0 brings the offer, while the same code 1
        // in mesmaVersaoNaoPrecisaInstalar does not.
        assertEquals("Versão encontrada [1.1.0].\nAtualizar?", Teclado.mensagem());
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);

        // the system's download: the file the request names, saved where it asks, then the broadcast
        DownloadManager dm = (DownloadManager) tela.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Confirming the offer queued exactly one request. Its id, read back through a query, ties
        // the broadcast below to it.
        assertEquals(1, sdm.getRequestCount());
        Cursor c = dm.query(new DownloadManager.Query());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(sdm.getRequest(id));
        assertEquals("http://update-server.example:8080/ComandaEletronica.apk", pedido.getUri().toString());
        File destino = new File(pedido.getDestination().getPath());
        // The parent folder may not exist yet, so it is created before the fetched bytes are
        // written where the request asked.
        destino.getParentFile().mkdirs();
        try (InputStream in = new URL(pedido.getUri().toString()).openStream()) {
            Files.write(destino.toPath(), in.readAllBytes());
        }
        // The request is marked successful so the completion handling finds a finished download
        // when it looks up this id.
        pedido.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // the downloaded package is signed as the installed app
        Signature assinatura = new Signature("0a1b2c");
        // The installed app and the archive get the same signature, so the comparison made before
        // installing passes.
        shadowOf(tela.getPackageManager()).getInternalMutablePackageInfo(tela.getPackageName()).signatures = new Signature[]{assinatura};
        PackageInfo arquivo = new PackageInfo();
        arquivo.signatures = new Signature[]{assinatura};
        shadowOf(tela.getPackageManager()).setPackageArchiveInfo(destino.getAbsolutePath(), arquivo);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The screen finishes after handing off to the installer, so this wait ends once the
        // broadcast has been handled.
        Cenario.espera(tela::isFinishing);

        Intent instala = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instala.getAction());
        assertEquals("application/vnd.android.package-archive", instala.getType());
        // The package is handed over through the app's content provider, with its path appended to
        // the authority and read permission granted to whatever opens it.
        assertEquals("content://solmevia.comandaeletronica.provider" + destino.getAbsolutePath(), instala.getData().toString());
        assertTrue((instala.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Leaving the screen before the server answers: the answer opens nothing on the closed screen. */
    @Test
    public void respostaDepoisDeSairNaoAbreNada() throws Exception {
        versaoPublicada("versionCode=1;versionName=1.0.0");
        UpdateApp tela = Robolectric.buildActivity(UpdateApp.class).setup().get();
        tela.findViewById(R.id.btnCheckUpdates).performClick();
        // Cancelling right after the click closes the screen while the background check is still
        // in flight.
        tela.findViewById(R.id.btnApkCancelar).performClick();

        Field campo = UpdateApp.class.getDeclaredField("executor");
        campo.setAccessible(true);
        // The private executor runs the check. Shutting it down and awaiting termination, for up
        // to 20 seconds, lets the pending check finish.
        ExecutorService verificacao = (ExecutorService) campo.get(tela);
        verificacao.shutdown();
        assertTrue(verificacao.awaitTermination(20, TimeUnit.SECONDS));
        // Runs anything the finished check posted to the main thread before the test asserts that
        // no dialog appeared.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mesmaVersaoNaoPrecisaInstalar() throws Exception {
        // The published code 1 is the same as the installed version, so the check reports that
        // nothing needs installing.
        versaoPublicada("versionCode=1;versionName=1.0.0");
        UpdateApp tela = Robolectric.buildActivity(UpdateApp.class).setup().get();

        verifica(tela);
        assertEquals("NÃO é necessário instalar.", Teclado.mensagem());
    }
}
