/*
 * Receives callbacks from the IDTech uniMag magnetic stripe reader SDK through uniMagReaderMsg,
 * logs each event and forwards it to one optional MagneticReaderListener set with setListener.
 * Connection changes, timeouts and auto-config progress clear the buffered card bytes.
 * isAutoConfigRunning decides which timeout callback the listener gets. A completed auto-config
 * profile is kept for getProfile. Card swipes are decoded to text and passed to onReceiveData,
 * unless the data starts with the two marker bytes.
 */
package solmevia.comandaeletronica.common;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.util.Log;

public class MagneticReader implements uniMagReaderMsg
{

    private final String TAG = MagneticReader.class.getSimpleName(); // gets the name of this class

    /**
     * Last card data decoded as text. It is not cleared by connection or timeout events, so an
     * error swipe leaves the previous value in place.
     */
    private String strMsrData = null;
    private byte[] msrData = null;
    private MagneticReaderListener listener;
    /**
     * Set by the single-argument progress callback and cleared by the three-argument progress
     * callback and by completion; onReceiveMsgTimeout reads it.
     */
    private boolean isAutoConfigRunning = false;
    private StructConfigParameters profile;

    public MagneticReader()
    {

    }

    /***************************************************************************************
     /* START: UniMagReaderMsg interface methods
     /*************************/
    @Override
    public void onReceiveMsgToConnect()
    {
        // reset all the previous received data when there is a new connection build up
        msrData = null;
        Log.d(TAG, "UniMag ToConnected");
        if (listener != null)
            listener.onConnectionProgress();
    }

    @Override
    public void onReceiveMsgConnected()
    {
        Log.d(TAG, "UniMag Connected");
        if (listener != null)
            listener.onConnected();
    }

    @Override
    public void onReceiveMsgDisconnected()
    {
        Log.d(TAG, "UniMag Disconnected");
        // reset all the previous received data when a disconnect occurs
        msrData = null;
        if (listener != null)
            listener.onDisconnected();
    }

    /**
     * The timeout goes to onTimeoutAutoConfig while auto-config is running, otherwise to
     * onTimeout.
     */
    @Override
    public void onReceiveMsgTimeout(String message)
    {
        msrData = null;
        if (isAutoConfigRunning)
        {
            Log.e(TAG, String.format("Timeout AutoConfig: %s", message));
            if (listener != null)
                listener.onTimeoutAutoConfig();
        } else
        {
            Log.e(TAG, String.format("Timeout: %s", message));
            if (listener != null)
                listener.onTimeout();
        }
    }

    @Override
    public void onReceiveMsgToSwipeCard()
    {
        Log.d(TAG, "UniMag SwipeCard");
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progress)
    {
        isAutoConfigRunning = true;
        // reset all the previous received data
        msrData = null;
        Log.d(TAG, String.format("AutoConfigProgress(int): %d", progress));
        if (listener != null)
            listener.onAutoConfigProgress(progress);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progress, double value, String text)
    {
        isAutoConfigRunning = false;
        // reset all the previous received data
        msrData = null;
        Log.d(TAG, String.format("AutoConfigProgress(int, double, String): %d, %f, %s", progress, value, text));
        if (listener != null)
            listener.onAutoConfigProgress(progress, value, text);
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile)
    {
        isAutoConfigRunning = false;
        Log.d("AutoConfigCompleted", "Dispositivo encontrado! Tentando conectar...");
        this.profile = profile;
        if (listener != null)
            listener.onAutoConfigCompleted(profile);
    }

    /**
     * Grants request types 0, 1, 2 and 4 and refuses every other type.
     */
    @Override
    public boolean getUserGrant(int type, String message)
    {
        Log.d(TAG, String.format("Demo Info >>>>> getUserGrant: %s", message));
        // grants the request types 0, 1, 2 and 4 only
        boolean getUserGranted;
        switch (type)
        {
            case 0:
                getUserGranted = true;
                break;
            case 1:
                getUserGranted = true;
                break;
            case 2:
                getUserGranted = true;
                break;
            case 4:
                getUserGranted = true;
                break;
            default:
                getUserGranted = false;
                break;
        }
        return getUserGranted;
    }

    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn)
    {
    }

    /**
     * Marker bytes compared against the first two bytes of the swipe.
     */
    @Override
    public void onReceiveMsgCardData(byte cardData_flag, byte[] cardData)
    {
        byte marker1 = 0x25;
        byte marker2 = 0x45;
        // this is where the data that we want to receive comes through. Here, we do simple error checking before we attempt to output any data: See if the data is invalid or valid.
        if (cardData.length > 5 && cardData[0] == marker1 && cardData[1] == marker2)
        {
            Log.e(TAG, "Swipe error. Please try again.");
            // sets the msrData array to the value of the data we received from the card swipe
            msrData = new byte[cardData.length];
            System.arraycopy(cardData, 0, msrData, 0, cardData.length);
        } else
        {
            // Masking leaves only 0 or 4, so one of the two branches below always runs and
            // strMsrData is decoded from the raw bytes with the platform default charset.
            byte cardDataFlag = (byte) (cardData_flag & 0x04);
            if (cardDataFlag == 0)
            {
                strMsrData = new String(cardData);
            }
            if (cardDataFlag == 4)
            {
                strMsrData = new String(cardData);
            }

            // A copy is kept in msrData, and the listener receives the text only when one is set.
            msrData = new byte[cardData.length];
            System.arraycopy(cardData, 0, msrData, 0, cardData.length);

            if (listener != null)
            {
                Log.i(TAG, String.format("Dado lido do cartão: [%s]", strMsrData));
                listener.onReceiveData(strMsrData);
            }

        }
    }

    @Override
    public void onReceiveMsgProcessingCardData()
    {

    }

    @Override
    public void onReceiveMsgToCalibrateReader()
    {
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String message)
    {
    }

    @Override
    public void onReceiveMsgFailureInfo(int index, String message)
    {
    }

    /**************************
     /* END: UniMagReaderMsg interface methods
     **************************************************************************************/

    public void setListener(MagneticReaderListener listener)
    {
        this.listener = listener;
    }

    public StructConfigParameters getProfile()
    {
        return this.profile;
    }

}
