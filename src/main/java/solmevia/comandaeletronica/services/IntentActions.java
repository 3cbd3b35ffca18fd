/*
 * Names the service's four actions with full, package-prefixed strings and builds the Intents that
 * carry them.
 */
package solmevia.comandaeletronica.services;

import android.content.Context;
import android.content.Intent;

/**
 * The actions LicenseMonitorService handles in onHandleIntent.
 */
public enum IntentActions {

    KEEP_ALIVE_SERVICE_START("solmevia.comandaeletronica.services.licensemonitorservice.KEEP_ALIVE_SERVICE_START"),
    KEEP_ALIVE_SERVICE_STOP("solmevia.comandaeletronica.services.licensemonitorservice.KEEP_ALIVE_SERVICE_STOP"),
    KEEP_ALIVE_SERVICE_RECONECT("solmevia.comandaeletronica.services.licensemonitorservice.KEEP_ALIVE_SERVICE_RECONECT"),
    KEEP_ALIVE_SERVICE_PING_SERVER("solmevia.comandaeletronica.services.licensemonitorservice.KEEP_ALIVE_SERVICE_PING_SERVER");

    /**
     * This string, not the enum name, is what travels in the Intent.
     */
    private final String mAction;

    IntentActions(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    /**
     * An intent carrying the action, aimed at LicenseMonitorService in this app so that
     * startService and PendingIntent.getService reach it.
     */
    public static Intent createImplicity(Context context, IntentActions action) {
        Intent intent = new Intent(action.getAction());
        // setClass makes the intent explicit despite the method name, so only
        // LicenseMonitorService in this app receives it. The action string then tells the service
        // which case to run.
        intent.setClass(context, LicenseMonitorService.class);
        return intent;
    }
}
