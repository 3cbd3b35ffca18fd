/*
 * One-method callback, so a lambda or an anonymous class can implement it.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Intent;

/**
 * Receives the actions sent through NotifyActions.
 */
public interface NotifyReceiver {
    void onReceive(Intent intent);
}
