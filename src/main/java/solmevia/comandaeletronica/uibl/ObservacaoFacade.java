/*
 * Opens the ListaObs screen for the observations of either a PedidoItem or a MontagemItem. The
 * item and the confirmation flag go through ListaObs static setters, and the screen is started for
 * a result using the R.layout.observacoes id as request code, which the calling Activity gets back
 * in onActivityResult.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Intent;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.models.MontagemItem;
import solmevia.comandaeletronica.models.PedidoItem;

public class ObservacaoFacade {

    public void informarObservacoes(Activity activity, PedidoItem pedidoItem, boolean showMsgConfirmarCancelamento) {

        // The MontagemItem is cleared so that one set by the other overload does not linger.
        ListaObs.setMontagemItem(null);
        ListaObs.setPedidoItem(pedidoItem);
        ListaObs.setConfirmaCancelamento(showMsgConfirmarCancelamento);

        final Intent intent = new Intent(activity, ListaObs.class);
        activity.startActivityForResult(intent, R.layout.observacoes);
    }

    /**
     * Unlike the PedidoItem overload, this one leaves the PedidoItem set on ListaObs as it was;
     * atualizando is passed as the IS_UPDATE extra.
     */
    public void informarObservacoes(Activity activity, MontagemItem montagemItem, boolean showMsgConfirmarCancelamento, boolean atualizando) {

        ListaObs.setMontagemItem(montagemItem);
        ListaObs.setConfirmaCancelamento(showMsgConfirmarCancelamento);

        final Intent intent = new Intent(activity, ListaObs.class);
        intent.putExtra(ListaObs.IS_UPDATE, atualizando);
        activity.startActivityForResult(intent, R.layout.observacoes);
    }
}
