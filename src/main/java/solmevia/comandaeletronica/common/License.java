/*
 * Runs a license check against a TCP server for this device and reports the outcome to a listener.
 * CheckLicense, or the timer started by StartMonitorLicense, launches an AsyncValidateLicense task
 * that opens a TCPClient in the background. Each reply the client receives is published to the UI
 * thread and handled by OnReceiveMessage. A HELLO- reply swaps ChaveMD5 for a session key and
 * triggers a REG- registration message, while MSG-, LIC- or any other reply closes the connection
 * and ends in NotifyLicenseValidate, which stores the result as the last license. ChaveMD5 and
 * mTcpClient are instance fields shared by the task and the reply handler.
 */
package solmevia.comandaeletronica.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License {
    private String Servidor;
    private int Porta;
    private int IdPonto;
    private String CNPJ;
    private String NomePrograma;
    private String ChaveMD5 ="";

    private Context context;
    private UITimer _timer;
    private LicenseValidateResult _lastLicense = null;

    private TCPClient mTcpClient;

    public License(String servidor, int porta, String cnpj) {
        Servidor = servidor;
        Porta = porta;
        IdPonto = Global.getConfig().IdPDA;
        CNPJ = cnpj;
        NomePrograma = "ComandaEletronica";
        // The initial key is the six characters at positions 2 to 7 of the CNPJ, so the
        // constructor throws when cnpj has fewer than eight characters; IdPonto is read from the
        // global config once, here.
        ChaveMD5 = CNPJ.substring(2,8);

    }

    /**
     * Snapshot of one validation: whether the server answered (checked), whether it granted the
     * license, and either a server message or the exception that stopped the check; its timestamp
     * is taken when it is created.
     */
    public class LicenseValidateResult {
        private boolean _isChecked  = false;
        private boolean _isValid  = false;
        private String _message = "";
        private Exception _error;
        private java.util.Date _dateTime = new java.util.Date();
        /**
         * Lifetime of a result in seconds, the unit getTimeToExpire counts after dividing
         * milliseconds by 1000.
         */
        private long _timeToExpire = 120;

        public LicenseValidateResult(boolean isChecked, boolean isValid, Exception error) {
            _isChecked = isChecked;
            _isValid = isValid;
            _error = error;
        }

        public LicenseValidateResult(boolean isChecked, boolean isValid, String message) {
            _isChecked = isChecked;
            _isValid = isValid;
            _message = message;
        }

        public boolean IsChecked() { return _isChecked; }

        public boolean IsValid() {
            return _isValid;
        }

        public String Message() {
            return _message;
        }

        public Exception Erro() {
            return _error;
        }

        public long getTimeToExpire() {
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

            Date dataDe = _dateTime;
            java.util.Date dataAte = new Date();
            // Elapsed milliseconds since creation become whole seconds below; a result created 30
            // 000 ms ago leaves 120 - 30 = 90, and after 150 s the negative remainder is clamped
            // to 0.
            long diferenca = dataAte.getTime() - dataDe.getTime();
            long diferencaMinutos = diferenca / 1000;

            if ( _timeToExpire  - diferencaMinutos <= 0)
                return 0;
            else
                return _timeToExpire - diferencaMinutos;
        }

        /**
         * True once 120 seconds have passed since creation, because getTimeToExpire never returns
         * less than zero.
         */
        public boolean isExpired() {
            return getTimeToExpire() == 0;
        }

        public String ExpirationMessage() {
            return String.format("Este dispositivo ficou mais de %d segundos sem validar a licença de uso! O aplicativo será encerrado.", _timeToExpire);
        }
    }

    /**
     * Every outcome goes through here: the result is stored for getLastLicense even when there is
     * no listener, and a result carrying an exception goes to OnError instead of OnValidate.
     */
    private void NotifyLicenseValidate(LicenseValidateListener listener, LicenseValidateResult result) {
        _lastLicense = result;
        if (listener != null) {
            if (result.Erro() != null) {
                listener.OnError(result.Erro());
            } else {
                listener.OnValidate(result);
            }
        }
    }

    public interface LicenseValidateListener { void OnValidate(LicenseValidateResult result);
                                               void OnError(Exception error);
                                             }


    /**
     * One validation round with no return value; each server reply goes through publishProgress,
     * so it is handled on the UI thread by onProgressUpdate.
     */
    public class AsyncValidateLicense extends AsyncTask<String, String,TCPClient> {

        private LicenseValidateListener _listener = null;
        private Exception erro = null;

        protected void setListener(LicenseValidateListener listener) {
            _listener = listener;
        }

        protected TCPClient doInBackground(String... message) {
            synchronized (this) {
                try {
                    try {
                        erro = null;
                        // The key is reset to the CNPJ-derived one every round, because a HELLO-
                        // reply in an earlier round replaced it with a session key.
                        ChaveMD5 = CNPJ.substring(2,8);

                        //create the TCPClient object
                        mTcpClient = new TCPClient(Servidor, Porta, new OnTcpMessageReceived() {
                            @Override
                            public void messageReceived(String message, InetAddress enderecoDispRemoto) {
                                //recebendo resposta do servidor
                                publishProgress(message);
                            }
                        });
                        mTcpClient.Start();

                    } catch (Exception e) {
                        mTcpClient.Stop();
                        e.printStackTrace();
                        erro = e;
                        // Publishing an empty string routes the failure through onProgressUpdate,
                        // where OnReceiveMessage sees the stored erro and reports it.
                        publishProgress("");
                    } finally {
                        // The client is stopped and the field cleared once Start returns or
                        // throws.
                        mTcpClient.Stop();
                        mTcpClient = null;
                    }
                } catch (Exception ex) {
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Forwards each published reply together with this task's listener and erro.
            OnReceiveMessage(values[0].toString(), _listener, erro);
        }
    }

    /////////////////////// validação de licença ////////////////
    public void CheckLicense(LicenseValidateListener listener) {

        try {
            AsyncValidateLicense validador = new AsyncValidateLicense();
            validador.setListener(listener);
            validador.execute();
        } catch (Exception ex) {
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(false, false,ex));
         }
    }

    private void OnReceiveMessage(String msg, LicenseValidateListener listener, Exception erro) {

        String strMsg = "";
        String strDadosRecebidos = msg;

        // The reply goes through Criptografia.cypher with the current key before any prefix is
        // examined, even when the round has already failed.
        strMsg = Criptografia.cypher(strDadosRecebidos, ChaveMD5);

        if (erro != null) {
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(false, false,erro));
            return;
        }

        if (strMsg.startsWith("HELLO-")) {
            // The 32 characters after "HELLO-" become the key for the registration message and for
            // later replies, so the reply must be at least 38 characters long.
            ChaveMD5 = strMsg.substring(6, 38);
            String[] version = Global.Configuracoes.getCore().getVersionName().split("\\.", -1);

            DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
            Date date = new Date();

            // The line joins the point id, the md5 of the CNPJ followed by today's ddMMyy date,
            // the version padded to 2, 4 and 5 digits (1.2.3 gives 01000200003), the apk name and
            // the device serial; a version name with fewer than three numeric parts makes this
            // throw.
            strMsg = "REG-Dispositivo Movel (Tablet, PDA, Celular):" + String.valueOf(IdPonto) + "|" + Criptografia.md5(CNPJ) + dateFormat.format(date) + "|" + String.format("%02d", Integer.parseInt(version[0])) + String.format("%04d", Integer.parseInt(version[1])) + String.format("%05d", Integer.parseInt(version[2]))  + "/ComandaEletronica.apk"  + "/" + Global.SerialDispositivo();
            strMsg = Criptografia.cypher(strMsg, ChaveMD5);

            try {
                mTcpClient.SendMessage(strMsg);
            } catch (Exception ex) {
                mTcpClient.Stop();
                NotifyLicenseValidate(listener, new LicenseValidateResult(false, false, ex));
            }
        } else if (strMsg.startsWith("MSG-")) {
            mTcpClient.Stop();
            // A MSG- reply is a refusal from a server that did answer: checked but not valid,
            // carrying the text after the prefix.
            NotifyLicenseValidate(listener, new LicenseValidateResult(true, false, strMsg.replace("MSG-", "")));
        } else if (strMsg.startsWith("LIC-")) {
            mTcpClient.Stop();
            // A LIC- reply is the only case that yields a valid result.
            NotifyLicenseValidate(listener, new LicenseValidateResult(true, true, strMsg.replace("MSG-", "")));
        } else {
            mTcpClient.Stop();
            // Any other reply counts as a refusal and keeps its full text as the message.
            NotifyLicenseValidate(listener, new LicenseValidateResult(true, false, strMsg));
        }
    }

    /**
     * Schedules validation through a UITimer built with a 30000 interval; these tasks get no
     * listener, so their outcomes are only visible through getLastLicense.
     */
    public void StartMonitorLicense() {
        _timer = new UITimer(new Handler(),
                new Runnable(){
                    public void run() {
                        AsyncValidateLicense validador = new AsyncValidateLicense();
                        validador.execute();
                    }
                }, 30000);

        _timer.start();
    }

    /**
     * Does nothing when monitoring was never started.
     */
    public void StopMonitorLicense() {
        if (_timer != null) {
            _timer.stop();
        }
    }

    /**
     * Null until the first round reaches NotifyLicenseValidate.
     */
    public LicenseValidateResult getLastLicense() {
        return _lastLicense;
    }

}
