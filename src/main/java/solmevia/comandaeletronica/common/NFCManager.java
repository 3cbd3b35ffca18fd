package solmevia.comandaeletronica.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

import solmevia.comandaeletronica.listeners.IActionNotifyListener;

/**
 * Holds the NFC adapter shared by all instances and reports NFC state and tag UIDs as broadcasts
 * or to a listener.
 */
public class NFCManager {

    /**
     * The values are distinct bits, so a state is a sum of flags. INITIALIZED plus ACTIVE is 6,
     * INITIALIZED plus INACTIVE is 10, and a single flag can be tested with &.
     */
    public static int
            NFC_STATE_NOT_SUPPORTED = 1,
            NFC_STATE_INITIALIZED = 2,
            NFC_STATE_ACTIVE = 4,
            NFC_STATE_INACTIVE = 8;

    private static NfcAdapter nfcAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilters;

    private int _internalState = NFC_STATE_NOT_SUPPORTED;
    private IActionNotifyListener actionNotifyListener = null;

    private static boolean PAUSED = false;

    public void Start(Context context) {
        Start(context, null);
    }

    public void Start(Context context, IActionNotifyListener aListener) {
        // Obtem a instancia default de um NfcAdapter.
        if (nfcAdapter == null) {
            // The adapter is static and fetched only once, so later Start calls reuse the adapter
            // obtained from the first context.
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        }
        this.actionNotifyListener = aListener;

        // Reset so the state never keeps flags from an earlier Start.
        _internalState = 0;
        // Check if NFC is available on device
        if (nfcAdapter == null) {
            _internalState = NFC_STATE_NOT_SUPPORTED;
            sendBroadcastNotify(ACTION_MESSAGE_INFO, _internalState, "Dispositivo não oferece suporte a NFC.");
        } else {
            // Here, NFC is available. Check if it's enabled.
            _internalState = NFC_STATE_INITIALIZED;
            sendBroadcastNotify(ACTION_MESSAGE_INFO, _internalState, "NFC inicializado.");

            if (!nfcAdapter.isEnabled()) {
                _internalState += NFC_STATE_INACTIVE;
                sendBroadcastNotify(ACTION_MESSAGE_INFO, _internalState, "NFC não está ativado!.");
            } else {
                _internalState += NFC_STATE_ACTIVE;

            }
        }
    }

    /**
     * Monta uma Intent com estado e mensagem e a dispara.
     *
     * @param action Action a ser disparada
     * @param state  Estado atual do NFC
     * @param msg    Mensagem informativa
     */
    private void sendBroadcastNotify(String action, int state, String msg) {
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra(STATE_INFO, state);
        i.putExtra(MESSAGE_INFO, msg);
        sendBroadcastNotify(action, i);
    }

    /**
     * Dispara um Broadcast do aplicativo, caso o listener seja nulo
     * ou dispara um callback para o componente desejado.
     *
     * @param actionName Nome da Action a ser disparada
     * @param i          Intent a ser extraido valores
     */
    private void sendBroadcastNotify(String actionName, Intent i) {

        // When a listener is set, only the listener is called and no broadcast is sent.
        if (actionNotifyListener == null) {
            Global.PrincipalContext.sendBroadcast(i);
            Global.NotificadorAcoes.sendBroadcast(actionName, i);
        } else {
            actionNotifyListener.onReceiveActionNotification(actionName, i);
        }

    }

    /**
     * Obtém a instancia da classe de leitura de sensor de NFC.
     *
     * @return Instancia do NfcAdapter para leitura de sensor de NFC.
     */
    private NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    /**
     * Configura aplicativo para receber leitura de sensor de NFC como prioridade via Reader Mode.
     *
     * @param activity
     */
    public static void setupForegroundDispatch(final Activity activity) {
        if (nfcAdapter == null || !Global.UtilizaComandaNFC) {
            return;
        } else {
            // Prepara o Dispatcher para escutar aplicativo como prioridade *
            final Intent intent = new Intent(activity, activity.getClass());
            // SINGLE_TOP delivers the intent to the running activity instance instead of starting
            // a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);

            // O modo Reader entrega a tag lida pelo ReaderCallback, que a repassa à Activity.
            nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    // The discovered tag is wrapped as ACTION_TAG_DISCOVERED with EXTRA_TAG, the
                    // same shape processAction expects from dispatch. If the PendingIntent was
                    // cancelled, the tag is dropped.
                    Intent i = new Intent();
                    i.putExtra(NfcAdapter.EXTRA_TAG, tag);
                    i.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                    try {
                        pendingIntent.send(activity, 0, i);
                    } catch (PendingIntent.CanceledException e) {
                    }
                }

            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);

            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    /**
     * Para a configuração das tecnologias para prioridade de leitura de sensor de NFC para o aplicativo.
     *
     * @param activity
     */
    public static void stopForegroundDispatch(final Activity activity) {
        // Uses the same guard as setup, so the setting must not change between setup and stop, or
        // the disable calls are skipped.
        if (nfcAdapter == null || !Global.UtilizaComandaNFC) {
            return;
        } else {
            nfcAdapter.disableReaderMode(activity);
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Processa uma Action para verificar necessidade de disparar TagDiscovery
     *
     * @param action Action a ser processada
     * @param intent Intent da Action
     */
    public void processAction(String action, Intent intent) {
        // PAUSED is static, so pause and resume affect every instance.
        if (PAUSED)
            return;

        if (nfcAdapter == null || !Global.UtilizaComandaNFC) {
            return;
        } else {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                Long tagId = readCardUID(intent);
                notifyTagDiscovered(tagId);
            }
        }
    }

    /**
     * Processa leitura do cartão e retorna o UID do mesmo
     *
     * @param intent
     * @return Retorna o UID do cartão lido
     */
    private static Long readCardUID(Intent intent) {
        Tag tagFromIntent = intent
                .getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Stays null when the intent carries no tag, or a UID too long for a long (10 bytes);
        // notifyTagDiscovered then sends a null UID.
        Long idTag = null;

        if (tagFromIntent != null) {
            byte[] tagId = tagFromIntent.getId();

            // The UID bytes are reversed before hex formatting. Bytes 04 A1 3C 22 become
            // "223CA104", which parses to 574398724.
            byte[] reverseTagID = new byte[tagId.length];
            for (int i = tagId.length - 1; i >= 0; i--) {
                reverseTagID[tagId.length - 1 - i] = tagId[i];
            }
            String tagIdDecoded = "";

            for (int i = 0; i < reverseTagID.length; i++) {
                // Aqui formatamos o número para ser guardado em HEX
                tagIdDecoded += String.format("%02X", reverseTagID[i]);
            }

            Log.w("NFCManager", "Tag Id: [HEX]" + tagIdDecoded);
            try {
                idTag = Long.parseLong(tagIdDecoded, 16);
            } catch (NumberFormatException e) {
            }
            Log.w("NFCManager", "Tag Id: [LNG]" + idTag);
        }

        return idTag;
    }

    /**
     * Notifica / Dispara uma Action de TAG_DISCOVERED.
     *
     * @param idTag UID lido do cartão de NFC
     */
    private void notifyTagDiscovered(Long idTag) {
        Intent intentTagId = new Intent();
        intentTagId.setAction(ACTION_TAG_DISCOVERED);

        intentTagId.putExtra(STATE_INFO, _internalState);
        // Here MESSAGE_INFO holds a Long UID, possibly null, while ACTION_MESSAGE_INFO intents put
        // a String under the same key.
        intentTagId.putExtra(MESSAGE_INFO, idTag);
        // Caso algum componente queira utilizar de um evento de sistema
        sendBroadcastNotify(ACTION_TAG_DISCOVERED, intentTagId);
    }

    /**
     * Recurso para parar leitura após uma leitura
     */
    public static void pause() {
        Log.w("NFCManager", "PAUSE READER!");
        PAUSED = true;
    }

    /**
     * Recurso para resumir leitura após uma paralisação
     */
    public static void resume() {
        Log.w("NFCManager", "RESUME READER!");
        PAUSED = false;
    }

    /**
     * Variaveis para Broadcasts e Actions
     */
    public static final String STATE_INFO = "solmevia.comandaeletronica.nfc.STATE_INFO";
    public static final String MESSAGE_INFO = "solmevia.comandaeletronica.nfc.MESSAGE_INFO";
    public static final String ACTION_MESSAGE_INFO = "solmevia.comandaeletronica.nfc.ACTION_MESSAGE_INFO";
    public static final String ACTION_TAG_DISCOVERED = "solmevia.comandaeletronica.nfc.ACTION_TAG_DISCOVERED";

    private static final String MIME_TEXT_PLAIN = "text/plain";

    public static boolean isSensorOn() {
        // Reports false when the feature is off, even if the hardware is enabled.
        if (nfcAdapter == null || !Global.UtilizaComandaNFC) {
            return false;
        } else {
            return nfcAdapter.isEnabled();
        }
    }
}
