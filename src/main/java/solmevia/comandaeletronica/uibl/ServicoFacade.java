/*
 * Manages the service charges of the current environment. It opens the ListaServicos screen with
 * an optional result receiver and posts the services marked by default onto the pedido. It also
 * reports whether percentage or fixed-value services exist. Each method reads the list from
 * Global.DBLoadedData, and a null list is treated as having no services.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Intent;

import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.models.EnumAcaoVendaServico;
import solmevia.comandaeletronica.models.Servico;

import java.util.ArrayList;

public class ServicoFacade {

    /**
     * The receiver is registered under ListaServicos.ACTION_RESULT_NOTIFIER before the screen
     * starts, so it is in place when the screen sends its result; a null receiver just opens the
     * screen.
     */
    public final void informarServicos(Activity activity, final NotifyReceiver receiver) {
        if (receiver != null)
            Global.NotificadorAcoes.registerReceiver(receiver, ListaServicos.ACTION_RESULT_NOTIFIER);
        Intent intent = new Intent(activity, ListaServicos.class);
        activity.startActivity(intent);
    }

    /*
     *  Permite adicionar na comanda os serviços marcados de forma DEFAULT.
     */
    public final void incluirServicosDefault(Activity activity) throws Exception {
        // Services already on an existing pedido are removed first, so calling this twice leaves
        // one copy of each default service rather than two.
        VendaFacade vendaFacade = new VendaFacade(activity, null);

        // Se comanda existir, limpa para adicionar os serviços default...
        if (VendaFacade.getPedido() != null)
            VendaFacade.getPedido().removeAllServices();

        Logger.Write(" { Lançamento de serviços DEFAULT... } ");

        ArrayList<Servico> servicos = Global.DBLoadedData.getServicos(Global.Configuracoes.getControleAmbiente().getAmbienteAtual());
        if (servicos != null) {
            for(Servico servico : servicos) {
                // Only services marked Marcado are posted, each in silent mode.
                if (servico
                        .getMarcado() == EnumAcaoVendaServico.Marcado) {
                    vendaFacade.modoSilencioso(true);
                    vendaFacade.efetuaPedido(servico);
                }
            }
        }
    }

    /**
     * Flag que indica se há serviços de PERCENTUAL para o ambiente
     */
    public final boolean hasServicosPercentual() throws Exception {
        ArrayList<Servico> servicos = Global.DBLoadedData.getServicos(Global.Configuracoes.getControleAmbiente().getAmbienteAtual());
        if (servicos != null)
            for (Servico servico : servicos) {
                if (servico.isPercentual())
                    return true;
            }
        return false;
    }

    /**
     * Flag que indica se há serviços de VALOR para o ambiente
     */
    public final boolean hasServicosValor() throws Exception {
        ArrayList<Servico> servicos = Global.DBLoadedData.getServicos(Global.Configuracoes.getControleAmbiente().getAmbienteAtual());
        if (servicos != null)
            for (Servico servico : servicos) {
                if (!servico.isPercentual())
                    return true;
            }
        return false;
    }
}
