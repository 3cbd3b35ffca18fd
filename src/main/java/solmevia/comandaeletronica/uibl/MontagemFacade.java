/*
 * Opens the VendaMontagem screen for a PedidoItem, passing the item through a static setter rather
 * than Intent extras. A non-null NotifyReceiver is first subscribed to
 * VendaMontagem.ACTION_RESULT_NOTIFIER through Global.NotificadorAcoes, so it is registered before
 * the screen starts.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Intent;

import solmevia.comandaeletronica.activities.VendaMontagem;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.PedidoItem;

public class MontagemFacade {

    public void informarMontagem(Activity activity, PedidoItem pedidoItem, NotifyReceiver notifyReceiver) {

        if (notifyReceiver != null) {

            Global.NotificadorAcoes.registerReceiver(notifyReceiver,
                    VendaMontagem.ACTION_RESULT_NOTIFIER);
        }

        VendaMontagem.setPedidoItem(pedidoItem);

        final Intent intent = new Intent(activity, VendaMontagem.class);
        activity.startActivity(intent);
    }
}
