/*
 * Keeps an Android background service connected to a remote license server over a plain TCP socket
 * and broadcasts the license verdict to the app. actionStart stores the config in static fields
 * and sends a start intent; each command intent is handled in order on a private handler thread,
 * and start() launches a ConnectionThread. That thread performs a handshake: it decodes the
 * server's greeting, switches to the key the greeting carries and replies with a registration
 * line. It then stores the resulting LicenseToken and sends ACTION_LICENSE_RESULT. When a
 * connection ends without a manual abort, an AlarmManager alarm sends a reconnect intent, and a
 * connectivity receiver reconnects or drops the link as the network comes and goes.
 */
package solmevia.comandaeletronica.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import solmevia.comandaeletronica.common.Criptografia;
import solmevia.comandaeletronica.common.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Most state is static, so the static query methods below can read it without a service instance,
 * and everything is shared by every instance the system creates.
 */
public class LicenseMonitorService extends Service {

    /**
     * Action of the broadcast sent by NotifyLicenseBroadcast; receivers read the token from the
     * "License" extra.
     */
    public static final String ACTION_LICENSE_RESULT = "solmevia.comandaeletronica.services.licensemonitorservice.ACTION_LICENSE_RESULT";

    private final static String TAG = "LicenseMonitorService";

    /**
     * Set to true by the connection thread when it begins running and to false by stop();
     * reconnectIfNecessary and onDestroy depend on it.
     */
    private boolean mStarted = false;
    /**
     * Volatile because onCreate assigns these fields and onStart and onDestroy read them.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    // AlarmManager responsável por realisar todos os agendamentos do serviço....
    protected AlarmManager mAlarmManager;

    // ConnectivityManager responsável por gerenciar a conexão de rede
    private ConnectivityManager mConnMan;

    // Thread de conexão....
    protected static ConnectionThread mConnection;

    // Context usado no aplicativo...
    private static Context mContext;

    // Intervalos de reconexão...
    private static final long INTERVAL_INITAL_RETRY = 10 * 1000L;          // 10 segundos
    /**
     * With the 10 second base, a connection that fails quickly is retried after min(40 s, 60 s) =
     * 40 s, so this cap does not change the current delay.
     */
    private static final long INTERVAL_MAXIMUM_RETRY = 60 * 1000L;         // 1 minuto
    private static final long INTERVAL_KEEP_ALIVE = 30 * 1000L;            // 30 segundos

    // INTENTS
    private static Intent mStartServiceIntent = null,
            mStopServiceIntent = null,
            mReconectServiceIntent = null,
            mPingServerServiceIntent = null;

    // Token de licença...
    private static LicenseToken mLicenseToken;

    // Configurações para serviço de monitoramento....
    private static ConfigLicenseMonitor mConfig;

    // Tempo inicial do servieço...
    protected static long mStartTime;

    // Tempo máximo de avaliação de licença inicial.....
    protected static final long mEvaluateTime =  10 * 1000;

    // Controle de ativação desse serviço.
    // Ativado na criação do serviço e desativado na destruição.
    protected static boolean mIsActive;



    //-----------------------------------------------------------------
    //
    //      PUBLIC METHODS
    //
    //-----------------------------------------------------------------

    // Indica se há uma conexão com o servidor de licenças....
    public static boolean isConnected() {
        // True as soon as a ConnectionThread object exists, even while its socket is still
        // connecting; it says nothing about whether the handshake has finished.
        return (mConnection != null);
    }

    // Indica se o serviço está ativo...
    public static boolean isActive() {
        // Set in onCreate and cleared in onDestroy.
        return mIsActive;
    }

    // Indica se ainda está dentro do tempo inicial de avaliação da licença....
    public static boolean isEvaluateLicense() {
        // Example: a service created at t = 1000 ms and asked at t = 5000 ms gives 4000 < 10000,
        // so the answer is true; after 11000 ms it is false.
        long timeNow = System.currentTimeMillis();
        return ( (timeNow - mStartTime) < mEvaluateTime );
    }

    public static LicenseToken getLicenseToken() {
        return mLicenseToken;
    }


    //-----------------------------------------------------------------
    //
    //      OVERRIDE METHODS
    //
    //-----------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {

        Log.i(TAG, "Serviço foi criado.");

        super.onCreate();

        mConnMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Inicializando o alarm manager....
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Do not  run on the main thread....
        HandlerThread thread = new HandlerThread("IntentService[" + TAG + "]");
        // Commands run one at a time on this thread, so start() and stop() never run on the main
        // thread. Blocking work such as joining the connection thread happens here.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // mIsActive and mStartTime are static, so isActive and isEvaluateLicense reflect the most
        // recently created instance.
        mIsActive = true;

        // Inicia o contador de tempo.....
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, String.format("Serviço gerenciador de licenças destruído!!! {Iniciado = %s}", mStarted));

        // stop() is only needed if a connection thread has run; it aborts the thread and
        // unregisters the receiver.
        if (mStarted) {
            stop();
        }

        // Quitting the looper ends the handler thread, and any queued command intents are
        // discarded.
        mServiceLooper.quit();

        mIsActive = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        Log.i(TAG, String.format("onStart >> %s", intent));

        // The intent is queued so that onHandleIntent runs on the handler thread and not on the
        // caller's thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, String.format("Serviço inicializado com o intent: %s / Flags: %d / StartID: %d", intent, flags, startId));

        onStart(intent, startId);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending, so actionStart must be called again.
        return START_NOT_STICKY;

    }





    //-----------------------------------------------------------------
    //
    //      START / STOP
    //
    //-----------------------------------------------------------------

    public synchronized void start() {

        Log.i(TAG, "Mehtod: start");

        // The receiver is registered only while no connection thread has run; stop() unregisters
        // it and resets mStarted.
        if (!mStarted) {
            try {
                registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                Log.e(TAG, "Erro ocorrido ao tentar registrar broadcast receiver de rede.", e);
            }
        }

        // mConfig is set only by actionStart, so a START intent that arrives without it does
        // nothing beyond the receiver registration.
        if (mConfig == null) {

            Log.i(TAG, "Sem configuração de acesso ao servidor de licenças. Saindo...");

            // TODO: emitir erro via broadcast
            return;
        }

        // Only one connection thread is created at a time; a thread that is still running keeps
        // later START or RECONECT intents from opening a second socket.
        if ( mConnection == null ) {
            Log.i(TAG, String.format("Conectando ao servidor de licenças [SolmeviaGo]..."));
            mConnection = new ConnectionThread(mConfig.getHost(), mConfig.getPort(), mConfig.getTimeOut());
            mConnection.start();
        }
    }

    public synchronized void stop() {

        Log.i(TAG, "Parando execuçao do serviço de gerenciamento de licenças...");

        // saindo e liberando os recursos do serviço.....
        cancelReconnect();

        // abort(true) marks the end as manual, so the thread's finally block neither clears
        // mConnection nor schedules a reconnect; this method clears the field itself.
        if ( mConnection != null ) {
            mConnection.abort(true);
            mConnection = null;
        }

        // Resetting mStarted makes later connectivity changes no longer trigger
        // reconnectIfNecessary.
        setStarted(false);

        // Unregistering a receiver that is not registered throws; that exception is caught and
        // logged.
        try {
            unregisterReceiver(mConnectivityChanged);
        } catch (Exception e) {
            Log.e(TAG, "Erro ocorrido enquanto tentava desregistrar broadcast receiver.", e);
        }
    }

    //-----------------------------------------------------------------
    //
    //      ACTIONS
    //
    //-----------------------------------------------------------------

    public static void actionStart(Context context, ConfigLicenseMonitor config) {

        Log.i(TAG, String.format("actionStart: %s", context));

        // The config and all four command intents are kept in static fields, so actionStop, the
        // alarms and later instances reuse what this call built.
        mContext = context;

        mConfig = config;

        // All four intents are built here, so actionStop and the keep-alive and reconnect alarms
        // depend on actionStart having been called at least once before.
        mStartServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_START);
        mStopServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_STOP);
        mReconectServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_RECONECT);
        mPingServerServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_PING_SERVER);

        context.startService(mStartServiceIntent);
    }

    public static void actionStop(Context context) {

        Log.i(TAG, String.format("actionStop: %s", context));

        mContext = context;

        // Stopping goes through the same intent queue, so it is handled in order after any pending
        // START or RECONECT.
        context.startService(mStopServiceIntent);
    }

    private void onHandleIntent(Intent intent) {

        Log.i(TAG, String.format("onHandleIntent >> %s", intent));

        // Each command is matched by action string; an action that matches none of the four is
        // ignored.
        if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_START.getAction())) {
            start();
        } else
        if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_STOP.getAction())) {
            stop();
        } else
        if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_PING_SERVER.getAction())) {
            // A PING alarm only writes a log line; nothing is sent to the server.
            Log.i(TAG, " !!!! PING !!!!");
        } else
        if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_RECONECT.getAction())) {
            Log.i(TAG, "Reconectando ao servidor de validação de licenças [AutoamtizeGo]...");
            // A reconnect uses the same path as START, so the null-config check and the
            // single-connection check apply here too.
            start();
        }
    }

    private void setStarted(boolean started) {

        Log.i(TAG, String.format("setStarted : %s", started));

        mStarted = started;
    }

    @SuppressWarnings("unused")
    private boolean isStarted() {
        return mStarted;
    }

    //---------------------------------------------------------------------------------------------------------------------------------------
    //
    //      MANAGERS OF SERVER CONNECTION........
    //
    //---------------------------------------------------------------------------------------------------------------------------------------

    // Inicia agendamento de PING MESSAGES......
    private void startKeepAlives() {

        // The first ping fires one interval from now, and the alarm then repeats every 30 s.
        long alarmTime = System.currentTimeMillis() + INTERVAL_KEEP_ALIVE;

        Log.i(TAG, String.format("Agendando PING_SERVER para %d milisegundos....", INTERVAL_KEEP_ALIVE));

        // Request code 0 with the same intent gives the same PendingIntent in stopKeepAlives, so
        // cancel can find this alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, mPingServerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, INTERVAL_KEEP_ALIVE, pi);
    }

    //--------------------------------------------------------------------------------------------------------
    //
    //      INFORMA AO CORE VALIDAÇÃO DA LICENÇA DO PROGRAMA
    //
    //--------------------------------------------------------------------------------------------------------
    private void NotifyLicenseBroadcast() {

        Intent broadcastLicenseIntent = new Intent();
        broadcastLicenseIntent.setAction(ACTION_LICENSE_RESULT);
        broadcastLicenseIntent.putExtra("License", mLicenseToken);

        sendBroadcast(broadcastLicenseIntent);
    }

    private void stopKeepAlives() {
        // The PendingIntent is rebuilt with matching request code and intent so that
        // AlarmManager.cancel removes the repeating ping alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, mPingServerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pi);
    }

    private void scheduleReconnect(long startTime) {

        // Example: a connection that dies 3 s after it started has elapsed 3000 < 10000, so the
        // delay becomes min(40000, 60000) = 40 s; one that lasted 15 s is retried after 10 s.
        long interval = INTERVAL_INITAL_RETRY;

        long now = System.currentTimeMillis();
        long elapsed = now - startTime;

        if (elapsed < interval) {
            interval = Math.min(interval * 4, INTERVAL_MAXIMUM_RETRY);
        }

        // se a conexão falhou rapidamente, aguarda um intervalo maior antes de reconectar....
        long alarmTime = now + interval;

        Log.i(TAG, String.format("Agendando conexão em %d milisegundos [now: %d]....", interval, now));

        // A one-shot alarm; setting it again with the same PendingIntent replaces any earlier
        // pending reconnect rather than adding a second.
        PendingIntent pi = PendingIntent.getService(this, 0, mReconectServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    }

    private void cancelReconnect() {

        Log.i(TAG, "Cancelando reconexão...");

        PendingIntent pi = PendingIntent.getService(this, 0, mReconectServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pi);
    }

    private synchronized void reconnectIfNecessary() {
        // Synchronized on the service, like start and stop, so two paths cannot both see
        // mConnection as null and each create a thread.
        if ( mStarted && !isConnected()) {
            Log.i(TAG, "Reconectando ao servidor de licenças [SolmeviaGo]...");
            mConnection = new ConnectionThread(mConfig.getHost(), mConfig.getPort(), mConfig.getTimeOut());
            mConnection.start();
        }
    }

    // This receiver listens for network changes and updates the license server connection
    // accordingly
    private final BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Called on the main thread for every CONNECTIVITY_ACTION broadcast; it queries the
            // current active network, not the intent extras.
            NetworkInfo networkInfo = mConnMan.getActiveNetworkInfo();
            boolean hasConnectivity = ( networkInfo != null && networkInfo.isConnected() );

            Log.i(TAG, "Identificado alteração na conexão de rede: CONECTADO = " + hasConnectivity);

            if (hasConnectivity) {

                reconnectIfNecessary();

            } else {
                // abort(false) closes the socket and waits for the thread to finish; its finally
                // block then schedules a reconnect only if Wi-Fi is available.
                if (mConnection != null) {
                    mConnection.abort(false);
                    mConnection = null;
                }
            }
        }
    };



    //---------------------------------------------------------------------------------------------------------------------------------------
    //
    //      Classes........
    //
    //---------------------------------------------------------------------------------------------------------------------------------------

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message carries an Intent, put there by onStart.
            onHandleIntent((Intent) msg.obj);
        }
    }

    protected class ConnectionThread extends Thread {

        /**
         * Key used by Criptografia.cypher. It starts as a slice of the CNPJ from the config and is
         * replaced by the key the HELLO- message carries.
         */
        private String chaveDecode;

        private final String mHost;
        private final int mPort;
        private final int mTimeout;
        private boolean mWaitingMessage = false;

        /**
         * Volatile because abort() writes it from another thread and run() reads it in its finally
         * block.
         */
        private volatile boolean mAbort = false;

        /**
         * Created with the thread, so abort() can close it even before connect() has returned,
         * which makes connect or read fail with an IOException.
         */
        private final Socket mSocket = new Socket();

        public ConnectionThread(String host, int port, int timeout) {

            mHost = host;
            mPort = port;
            mTimeout = timeout;
        }

        /**
         * Returns true only when the active network is connected and is Wi-Fi; on mobile data no
         * reconnect is scheduled.
         */
        private boolean isNetworkAvailable() {
            NetworkInfo networkInfo = mConnMan.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }

            int networkType = networkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return (true);
            }

            return (false);
        }

        /**
         * Closes the socket to unblock run(), then waits for the thread to finish. If manual is
         * false, run() still clears mConnection and may schedule a reconnect.
         */
        public void abort(boolean manual) {

            Log.i(TAG, "Abortando connection thread...");

            mAbort = manual;

            clearResources();

            // Tentando finalizar a conexão...
            while (true) {
                // join is retried after an interruption, so the caller always blocks until run()
                // has returned.
                try {
                    join();
                    break;
                } catch (InterruptedException e) {
                    // retry
                }
            }
        }

        /**
         * Each step ignores its own IOException, so a call after the socket is already closed only
         * fails silently, and the second call from run()'s finally block has no effect.
         */
        private void clearResources() {

            try {
                mSocket.shutdownInput();
                Log.i(TAG, "....Fechou input stream.");
            } catch (IOException ignore) { }
            // Close output stream, may trigger IOException
            try {
                mSocket.shutdownOutput();
                Log.i(TAG, "....Fechou output stream.");
            } catch (IOException ignore) { }

            try { mSocket.close();
                Log.i(TAG, "....Fechou socket."); } catch (IOException ignore) { }
        }

        @Override
        public void run() {

            // startTime is passed to scheduleReconnect, so the retry delay depends on how long
            // this connection lasted.
            Socket s = mSocket;
            long startTime = System.currentTimeMillis();

            try {

                // mStarted becomes true here and not in start(), so reconnectIfNecessary only acts
                // after the first thread has run.
                setStarted(true);

                // Connect the socket
                s.connect(new InetSocketAddress(mHost, mPort), mTimeout);

                Log.i(TAG, String.format("Conectado a %s:%d", s.getInetAddress(), mPort));

                // Connected
                OutputStream rawOutStream = s.getOutputStream();
                DataOutputStream dos = new DataOutputStream( rawOutStream );

                // Create data streams
                InputStream rawInStream = s.getInputStream();

                // Replies are read as UTF-8 text, while replies are written with getBytes() in the
                // platform default charset.
                InputStreamReader strIn = new InputStreamReader(rawInStream, "UTF-8");
                BufferedReader in  = new BufferedReader(strIn);

                // Each read returns up to 1024 chars, and that chunk is passed to processMessage
                // as one whole message.
                char[] inputChars = new char[1024];

                // Recebendo dados......
                mWaitingMessage = true;
                // The loop ends when processMessage clears mWaitingMessage after a final reply, or
                // when read returns -1.
                while (mWaitingMessage) {

                    int read;
                    if ((read = in.read(inputChars)) != -1) {
                        String messageReceived = new String(inputChars, 0, read);

                        Log.i(TAG, String.format("\t>> Dados recebidos: %s", messageReceived));

                        processMessage(messageReceived, dos);
                    } else {
                        // fim do stream: conexão encerrada
                        break;
                    }
                }

                // mWaitingMessage is still true only if the stream ended before any final reply
                // was processed.
                if (!mAbort && mWaitingMessage)
                    Log.i(TAG, "Conexão fechada pelo servidor!");

            } catch (IOException e) {
                Log.e(TAG, "Erro I/O!", e);

                // A token that still passes checkValidate is kept, so a later network error does
                // not replace an earlier valid license; otherwise an invalid token carrying the
                // error text is stored.
                if (mLicenseToken == null || !mLicenseToken.checkValidate()) {
                    String message = String.format("Validando licença: %s", e.getMessage());
                    mLicenseToken = new LicenseToken(false, message);
                }

                // A result is broadcast on every failure path, even when the existing token was
                // kept.
                NotifyLicenseBroadcast();

            } catch (Exception e) {
                Log.e(TAG, "Erro geral!", e);

                if (mLicenseToken == null || !mLicenseToken.checkValidate()) {
                    String message = String.format("Validando licença: %s", e.getMessage());
                    mLicenseToken = new LicenseToken(false, message);
                }

                NotifyLicenseBroadcast();
            } finally {
                // The ping alarm is cancelled whenever a connection ends, whatever the reason.
                stopKeepAlives();

                // After a normal end, such as a final LIC- reply, the thread clears mConnection
                // and schedules a reconnect, so the license is checked again. Example: a reply 2 s
                // after start gives a 40 s delay.
                if (!mAbort) {
                    synchronized (LicenseMonitorService.this) {
                        mConnection = null;
                    }

                    // Without Wi-Fi no alarm is set; a later connectivity broadcast reaches
                    // reconnectIfNecessary instead.
                    if (isNetworkAvailable()) {
                        scheduleReconnect(startTime);
                    }
                } else {
                    Log.i(TAG, "Conexão abortada, desligando....");
                }

                // Closes the socket on every exit path, including after abort() has already closed
                // it.
                clearResources();
            }
        }

        /**
         * Decodes one received chunk and acts on its prefix. Any exception, such as a string too
         * short for a substring or a malformed version name, ends the wait and leaves an invalid
         * token unless a valid one exists.
         */
        private void processMessage(String messageReceived, DataOutputStream dos) {
            try {
                // chave inicial derivada do CNPJ.....
                if ( chaveDecode == null ) {
                    // Uses the characters at indices 2 to 7 of the CNPJ, so a CNPJ shorter than 8
                    // characters throws and goes to the catch block.
                    chaveDecode = mConfig.getCNPJ().substring(2, 8);
                }

                String strMsg = Criptografia.cypher(messageReceived, chaveDecode);

                Log.i(TAG, String.format("Mensagem decodificada: %s", strMsg));

                // HELLO- is the only reply that keeps the loop waiting; every other prefix sets
                // the token and ends the exchange.
                if ( strMsg.startsWith("HELLO-") ) {

                    // Takes the 32 characters that follow the 6-character prefix, so the greeting
                    // must be at least 38 characters long. All later traffic uses this key.
                    chaveDecode = strMsg.substring(6, 6 + 32);

                    // The limit -1 keeps empty parts; the version name needs at least three
                    // numeric parts, or the indexing or parseInt below throws.
                    String[] version = Global.Configuracoes.getCore().getVersionName().split("\\.", -1);

                    DateFormat formatter = new SimpleDateFormat("ddMMyy");

                    Date data = new Date();

                    // The version parts are zero-padded to 2, 4 and 5 digits; for example, 1.2.3
                    // becomes 01000200003.
                    String strMsg1 = String.format("REG-Dispositivo Movel (Tablet, PDA, Celular):%d|%s%s|%02d%04d%05d/ComandaEletronica.apk/%s", 
                            mConfig.getIdPonto(), Criptografia.md5( mConfig.getCNPJ() ), formatter.format(data), Integer.parseInt(version[0]), Integer.parseInt(version[1]), Integer.parseInt(version[2]), Global.SerialDispositivo());

                    Log.i(TAG, String.format("Enviando ao servidor de licenças: %s", strMsg1));

                    strMsg = Criptografia.cypher(strMsg1, chaveDecode);

                    // The reply is written with no terminator or length prefix, and nothing here
                    // flushes it; DataOutputStream passes write straight to the socket stream.
                    dos.write(strMsg.getBytes());

                } else
                if ( strMsg.startsWith("MSG-") ) {

                    // A MSG- reply yields an invalid token whose text is the message with the
                    // prefix removed.
                    mLicenseToken = new LicenseToken(false, strMsg.replace("MSG-", ""));

                    NotifyLicenseBroadcast();

                    mWaitingMessage = false;
                } else
                if ( strMsg.startsWith("LIC-") ) {

                    // The only branch that builds a token with the valid flag set; the text is the
                    // decoded string after replace.
                    mLicenseToken = new LicenseToken(true, strMsg.replace("MSG-", ""));

                    NotifyLicenseBroadcast();

                    mWaitingMessage = false;
                } else {
                    // uma mensagem simples do servidor....
                    strMsg = String.format("Validação de licença: %s", strMsg);

                    // Any other decoded text also yields an invalid token and ends the exchange.
                    mLicenseToken = new LicenseToken(false, strMsg);

                    NotifyLicenseBroadcast();

                    mWaitingMessage = false;
                }

            } catch (Exception e) {

                Log.e(TAG, "Erro processando mensagem recebida pelo servidor de licenças!", e);

                mWaitingMessage = false;

                // A valid token from an earlier connection survives processing errors; otherwise
                // the exception message becomes the token text.
                if (mLicenseToken == null || !mLicenseToken.checkValidate()) {
                    mLicenseToken = new LicenseToken(false, e.getMessage());
                }

                NotifyLicenseBroadcast();
            }
        }
    }
}
