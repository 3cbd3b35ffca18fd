// Stand-in for the IDTech uniMag SDK's callback interface (IDTech.MSR.uniMag.uniMagReaderMsg), with the callbacks the app implements.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * Events of a uniMagReader. The stand-in reader calls them on the main thread while it is
 * listening (registerListen).
 */
public interface uniMagReaderMsg {

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgAutoConfigProgress(int progress);

    void onReceiveMsgAutoConfigProgress(int progress, double value, String text);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    boolean getUserGrant(int type, String message);

    void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);

    void onReceiveMsgCardData(byte cardData_flag, byte[] cardData);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgFailureInfo(int index, String message);
}
