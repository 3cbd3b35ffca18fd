/*
 * Starts the app through the Inicio screen and checks what it loads into Global for device 1. It
 * also checks the two start-up failures that offer the configuration screen. Each test prepares
 * the scenario first; the device and its settings are set up before Cenario.inicia, because Inicio
 * reads them when it starts.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solmevia.comandaeletronica.activities.ConfigActivity;
import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.LoginActivity;
import solmevia.comandaeletronica.common.Global;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Before
    public void prepara() throws Exception {
        Cenario.prepara();
    }

    @Test
    public void carregaEAbreOLogin() throws Exception {
        Cenario.dispositivo(0);
        // Adds a parameter row for company 1 and one service, which the loaded counts below are
        // compared against.
        Cenario.sql("INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (194, 1, '1')",
            "INSERT INTO Servico (idServico, srvDescricao, srvValorUnitario, srvPercentual, srvTipo, srvMarcado, srvPedirQtde, srvStatus) VALUES (1, 'Couvert', 15, 0, 2, 0, 0, 1)");

        Inicio inicio = Cenario.inicia();

        assertEquals("Sincronizando informações...", ((TextView) inicio.findViewById(R.id.inicioTextStatus)).getText().toString());
        assertEquals(1, Global.IdPDA);
        assertEquals(Global.AndroidPerfil.ComandaEletronica, Global.Perfil);
        assertEquals(1, Global.CriterioBuscaProduto);
        assertEquals("Salão", Global.Configuracoes.getControleAmbiente().getAmbienteAtual().getDescricao());
        assertEquals(2, Global.DBLoadedData.getAmbientes().size());
        assertEquals(1, Global.DBLoadedData.getServicos(Global.Configuracoes.getControleAmbiente().getAmbienteAtual()).size());
        // Start-up writes the app version into the device's PDA row.
        assertTrue(String.valueOf(Cenario.valor("SELECT pdaVersao FROM PDA WHERE idPDA = 1")).contains("Vr.: 1.0.0"));
        Cenario.proxima(inicio, LoginActivity.class);
    }

    @Test
    public void servidorInalcancavelOfereceAConfiguracao() {
        // An address where no database answers, saved so Inicio connects to it and fails.
        Global.getConfig().StringConexaoSqlServerServer = "10.20.30.40";
        Global.ConfigSave();

        Inicio inicio = Cenario.inicia();

        assertTrue(Teclado.mensagem().startsWith("Erro conectando ao banco de dados:"));
        assertTrue(Teclado.mensagem().endsWith("\nAbrir a tela de configuração?"));
        Teclado.responde(DialogInterface.BUTTON_POSITIVE);
        Cenario.proxima(inicio, ConfigActivity.class);
    }

    @Test
    public void dispositivoSemCadastro() throws Exception {
        Cenario.dispositivo(0);
        // Device 2 has no PDA row, so reading the configuration fails with the not-registered
        // message.
        Global.getConfig().IdPDA = 2;
        Global.ConfigSave();

        Cenario.inicia();

        assertEquals("Erro lendo configurações: Este dispositivo não está cadastrado! Verifique cadastro de Tablet."
            + "\nAbrir a tela de configuração?", Teclado.mensagem());
    }
}
