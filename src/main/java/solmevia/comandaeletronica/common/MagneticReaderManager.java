package solmevia.comandaeletronica.common;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import solmevia.comandaeletronica.asynctasks.MagneticReaderTask;
import solmevia.comandaeletronica.data.UniMagProfileDatabase;

/**
 * Wraps the uniMag SDK reader. It keeps the state flags in step with the SDK callbacks and
 * republishes each event as a broadcast using the ACTION_ constants below.
 */
public class MagneticReaderManager
        implements MagneticReaderListener {

    private final String TAG = String.format("%s %s",
            MagneticReaderManager.class.getSimpleName(), "(°-°)");

    // Sinalizadores de estado de operações
    private boolean isSwipeRunning = false;
    private boolean isReadyToSwipe = false;
    private boolean isUseAutoConfigProfileChecked = false;
    private boolean isAutoConfigRunning = false;
    private boolean isDeviceConnecting = false;
    private boolean isDeviceConnected = false;
    private boolean isInitialized = false;
    private boolean isListening = false;

    private Context context;
    private MagneticReader reader;
    private uniMagReader myUniMagReader = null;
    private UniMagProfileDatabase profileDatabase = null;
    private MagneticReaderTask readerTask = null;

    private StructConfigParameters profile = null;

    /**
     * Initialize reader.
     *
     * @param context
     */
    public void initialize(Context context) {
        try {
            Log.d(TAG, "Inicializando gerenciador de leitor magnético...");
            this.context = context;
            if (Global.PossuiLeitorMagnetico) {
                Log.d(TAG, "Configuração para leitor magnético está ativada! Configurando...");

                profileDatabase = new UniMagProfileDatabase(this.context);
                profileDatabase.initializeDB();

                if (reader == null) {
                    reader = new MagneticReader();
                    reader.setListener(this);
                }
                // On a repeated initialize the previous SDK reader is unregistered and released
                // before a new one is made, so only one instance holds the listener. The
                // MagneticReader and its listener link are kept.
                if (myUniMagReader != null) {
                    stopListener();
                    myUniMagReader.release();
                    myUniMagReader = null;
                }
                // The SDK reports to reader, whose listener is this manager, so its events reach
                // the callbacks below.
                myUniMagReader = new uniMagReader(this.reader, this.context, uniMagReader.ReaderType.SHUTTLE);
                if ((myUniMagReader == null)) {
                    throw new Exception("Não foi possível inicializar leitor magnético!");
                }

                // May be null when nothing is stored. connect then broadcasts
                // ACTION_NO_PROFILE_LOADED instead of running the task.
                profile = profileDatabase.loadProfileFromDB();
                readerTask = new MagneticReaderTask(this.context, myUniMagReader, profile, null);

                isInitialized = true;
                Log.d(TAG, "Inicialização concluída!");

                connect();
            } else {
                Log.d(TAG, "Não está configurado para utilizar leitor magnético!");
            }
        } catch (Exception e) {
            // Any failure, including one thrown from connect, leaves the manager uninitialized.
            // connect and cleanLoadedProfiles then return without effect until initialize
            // succeeds.
            isInitialized = false;
            Dialogs.MostraMensagemErro(context, e);
        }
    }

    public void connect() {
        if (!isInitialized)
            return;

        Log.d(TAG, "Conectando...");
        if (profile == null) {
            sendBroadcastNotify(ACTION_NO_PROFILE_LOADED, "Nenhuma pré-configuração de leitor magnético encontrada!");
        } else {
            connect(this.profile);
        }
    }

    /**
     * The profile argument is not used here; the task is built with this.profile.
     */
    private void connect(StructConfigParameters profile) {
        startListener();
        // An AsyncTask can only be executed once, so each connect builds its own.
        readerTask = new MagneticReaderTask(this.context, myUniMagReader, this.profile, null);
        readerTask.execute();
    }

    /**
     * Remove profiles from app database
     */
    public void cleanLoadedProfiles() {
        if (!isInitialized)
            return;

        profileDatabase.deleteProfiles();
    }

    /**
     * Start auto config asynctask
     */
    public void startAutoConfig() {
        // Receivers see AUTOCONFIG_STARTED before the listener is registered and the task runs.
        sendBroadcastNotify(ACTION_AUTOCONFIG_STARTED, "");
        startListener();
        // A separate task with no profile and auto-config turned on; the task built in initialize
        // is not used here. This path has no isInitialized check.
        MagneticReaderTask readerTask = new MagneticReaderTask(this.context, myUniMagReader, null, null);
        readerTask.setAutoConfig(true);
        readerTask.execute();
    }

    /**
     * Start listening magnetic reader
     */
    public void startListener() {
        // isListening keeps registerListen and unregisterListen paired, so repeated calls never
        // register twice or unregister an unregistered reader.
        if (myUniMagReader != null && !isListening) {
            myUniMagReader.registerListen();
            isListening = true;
        }
    }

    /**
     * Stop listening magnetic reader
     */
    public void stopListener() {
        if (myUniMagReader != null && isListening) {
            myUniMagReader.unregisterListen();
            isListening = false;
        }
    }

    /**
     * Release and clear sdk library
     */
    public void release() {
        isAutoConfigRunning = false;
        isReadyToSwipe = false;
        isSwipeRunning = false;
        isDeviceConnected = false;
        if (myUniMagReader != null) {
            // The listener is unregistered and the swipe stopped before release. The reference is
            // then dropped so later calls skip the SDK.
            stopListener();
            myUniMagReader.stopSwipeCard();
            myUniMagReader.release();
            myUniMagReader = null;
        }
    }

    /**
     * Start magnetic reader read
     */
    public void startReader() {
        // A swipe starts only while a device is reported connected, and the timeout is set again
        // on every start.
        if (myUniMagReader != null && isDeviceConnected()) {
            myUniMagReader.setTimeoutOfSwipeCard(3600);
            if (myUniMagReader.startSwipeCard()) {
                Log.d("Demo Info >>>>>", "to startSwipeCard");
            } else {
                Log.d("Demo Info >>>>>", "#### cannot startSwipeCard ####");
            }
        }
    }

    /**
     * Stops magnetic reader read
     */
    public void stopReader() {
        if (myUniMagReader != null && isDeviceConnected()) {
            myUniMagReader.stopSwipeCard();
        }
        // The flags are cleared even when no device is connected.
        isReadyToSwipe = false;
        isSwipeRunning = false;
    }

    /**
     * Returns value saying if there is a device connected
     *
     * @return True if there is a device connected
     */
    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    // START LISTENER OVERRIDES

    /**
     * Reader interface implementation
     */

    @Override
    public void onConnectionProgress() {
        // Each callback sets the three state flags together, so at most one of connecting,
        // connected and auto-config running is true.
        isDeviceConnected = false;
        isDeviceConnecting = true;
        isAutoConfigRunning = false;
        sendBroadcastNotify(ACTION_CONNECTION_PROGRESS, "Conectando leitor magnético...");
    }

    @Override
    public void onConnected() {
        isDeviceConnected = true;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
        sendBroadcastNotify(ACTION_CONNECTION_COMPLETED, "");
    }

    @Override
    public void onDisconnected() {
        isDeviceConnected = false;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
        sendBroadcastNotify(ACTION_CONNECTION_DISCONNECTED, "");
    }

    @Override
    public void onTimeout() {
        isDeviceConnected = false;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
        sendBroadcastNotify(ACTION_CONNECTION_TIMEOUT, "");
    }

    @Override
    public void onReceiveData(String message) {
        // Receiving data implies a device is attached, so this also marks it connected.
        isDeviceConnected = true;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
        sendBroadcastNotify(ACTION_CARD_READ, message);
    }

    @Override
    public void onAutoConfigProgress(int percent) {
        isDeviceConnected = false;
        isDeviceConnecting = false;
        isAutoConfigRunning = true;
        // %% yields a literal percent sign: 42 gives "Localizando dispositivo: 42%".
        sendBroadcastNotify(ACTION_AUTOCONFIG_PROGRESS, String.format("Localizando dispositivo: %d%%", percent));
    }

    @Override
    public void onAutoConfigProgress(int profileIndex, double progressValue, String message) {
        isDeviceConnected = false;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
    }

    @Override
    public void onAutoConfigCompleted(StructConfigParameters profile) {
        isDeviceConnected = false;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
        try {
            // The new profile goes only to the database and this.profile stays as it was, so
            // connect uses it only after initialize reloads it. A failed insert is only printed,
            // and completion is still broadcast.
            profileDatabase.insertProfile(profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcastNotify(ACTION_AUTOCONFIG_COMPLETED, "Dispositivo encontrado!");
    }

    @Override
    public void onTimeoutAutoConfig() {
        isDeviceConnected = false;
        isDeviceConnecting = false;
        isAutoConfigRunning = false;
        sendBroadcastNotify(ACTION_AUTOCONFIG_TIMEOUT, "Nenhum dispositivo foi encontrado!");
    }

    /**
     * Send message by broadcasting and notify action.
     *
     * @param action Action to send
     * @param msg    Message to send
     */
    private void sendBroadcastNotify(String action, String msg) {
        Log.d(TAG, String.format("))))) BroadcastNotify [action: %s][message: %s]", action, msg));
        Intent i = new Intent();
        i.setAction(action);
        // Every broadcast carries MESSAGE_INFO, an empty string when there is no message.
        i.putExtra(MESSAGE_INFO, msg);
        sendBroadcastNotify(action, i);
    }

    /**
     * Send intent by broadcasting and notify action.
     *
     * @param action Action to send
     * @param intent Intent to send
     */
    private void sendBroadcastNotify(String action, Intent intent) {
        // Sent both as an app-wide broadcast and through NotificadorAcoes, so receivers on either
        // path see every event.
        Global.PrincipalContext.sendBroadcast(intent);
        Global.NotificadorAcoes.sendBroadcast(action, intent);
    }

    // END LISTENER OVERRIDES

    // START VARIABLES FOR RECEIVING INTENTS

    /**
     * Message info argument.
     */
    public static final String MESSAGE_INFO = "solmevia.comandaeletronica.magnetic.MESSAGE_INFO";

    /**
     * Informs a device is starting connection process.
     */
    public static final String ACTION_CONNECTION_PROGRESS = "solmevia.comandaeletronica.magnetic.ACTION_CONNECTION_PROGRESS";

    /**
     * Informs a device is connected.
     */
    public static final String ACTION_CONNECTION_COMPLETED = "solmevia.comandaeletronica.magnetic.ACTION_CONNECTION_COMPLETED";

    /**
     * Informs a device was disconnected.
     */
    public static final String ACTION_CONNECTION_DISCONNECTED = "solmevia.comandaeletronica.magnetic.ACTION_CONNECTION_DISCONNECTED";

    /**
     * Informs connection time is up.
     */
    public static final String ACTION_CONNECTION_TIMEOUT = "solmevia.comandaeletronica.magnetic.ACTION_CONNECTION_TIMEOUT";

    /**
     * Informs data read from a card.
     */
    public static final String ACTION_CARD_READ = "solmevia.comandaeletronica.magnetic.ACTION_CARD_READ";

    /**
     * Informs the reader is ready for a card swipe.
     */
    public static final String ACTION_SWIPE_CARD_READY = "solmevia.comandaeletronica.magnetic.ACTION_CARD_SWIPE_READY";

    /**
     * Informs magnetic reader is starting looking for devices.
     */
    public static final String ACTION_AUTOCONFIG_STARTED = "solmevia.comandaeletronica.magnetic.ACTION_AUTOCONFIG_STARTED";

    /**
     * Informs magnetic reader is looking for devices.
     */
    public static final String ACTION_AUTOCONFIG_PROGRESS = "solmevia.comandaeletronica.magnetic.ACTION_AUTOCONFIG_PROGRESS";
    /**
     * Informs a device was found.
     */
    public static final String ACTION_AUTOCONFIG_COMPLETED = "solmevia.comandaeletronica.magnetic.ACTION_AUTOCONFIG_COMPLETED";

    /**
     * Informs magnetic reader looking for devices time is up.
     */
    public static final String ACTION_AUTOCONFIG_TIMEOUT = "solmevia.comandaeletronica.magnetic.ACTION_AUTOCONFIG_TIMEOUT";

    /**
     * Informs there is no profile loaded.
     */
    public static final String ACTION_NO_PROFILE_LOADED = "solmevia.comandaeletronica.magnetic.ACTION_NO_PROFILE_LOADED";

// END VARIABLES FOR RECEIVING INTENTS
}
