/*
 * Receives a notification carrying an action name and its Android Intent.
 */
package solmevia.comandaeletronica.listeners;

import android.content.Intent;

public interface IActionNotifyListener {

    void onReceiveActionNotification(String action, Intent i);

}
