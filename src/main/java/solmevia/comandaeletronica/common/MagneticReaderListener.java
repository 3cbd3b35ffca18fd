/*
 * Callbacks through which MagneticReader passes reader connection, timeout, auto-config and
 * decoded card-data events to the application.
 */
package solmevia.comandaeletronica.common;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface MagneticReaderListener
{
    void onReceiveData(String data);

    void onConnectionProgress();

    void onConnected();

    void onDisconnected();

    void onTimeout();

    void onTimeoutAutoConfig();

    void onAutoConfigProgress(int progress);

    void onAutoConfigProgress(int progress, double value, String text);

    void onAutoConfigCompleted(StructConfigParameters profile);

}
