/*
 * Represents a Bluetooth scale whose settings are filled from the database, and relays
 * BluetoothManager events as its own broadcasts. Each instance registers two receivers on
 * Global.NotificadorAcoes. They turn manager connection and data events into this class's state
 * codes and re-send them tagged with Descricao. Commands first call testarConexaoOk, which
 * resolves the paired device by EnderecoBluetooth. If not yet connected, that call only starts a
 * connection, so a command goes out only once a connected event has set _isConnected and the
 * command is called again.
 */
package solmevia.comandaeletronica.data;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.BluetoothSearchDevices;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

public class Balanca implements IBluetoothDevice {

    public static final String ACTION_DATA_RECEIVED = "solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED";
    public static final String BALANCA_DATA_STATE = "solmevia.comandaeletronica.balanca.BALANCA_DATA_STATE";
    /**
     * Data states carried in BALANCA_DATA_STATE. bluetoothDeviceDataReceiver maps
     * BluetoothManager's data states onto these values.
     */
    public static final int BT_DATA_WAITING = 10;
    public static final int BT_DATA_RECEIVED = 11;
    public static final int BT_DATA_ERROR = 12;
    public static final int BT_NO_DATA = 13;
    
    public static final String ACTION_BALANCA_CONNECTION_STATE_CHANGED = "solmevia.comandaeletronica.balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED";
    public static final String BALANCA_CONNECTION_STATE = "solmevia.comandaeletronica.balanca.BALANCA_CONNECTION_STATE";
    public static final String BALANCA_DESCRICAO = "solmevia.comandaeletronica.balanca.BALANCA_DESCRICAO";
    public static final int BT_STATE_ERROR = 9;
    public static final String EXTRA_MESSAGE = "solmevia.comandaeletronica.balanca.BALANCA_EXTRA_MESSAGE";

    /**
     * Connection states carried in BALANCA_CONNECTION_STATE. bluetoothReceiver maps
     * BluetoothManager's connection states onto these values.
     */
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_CONNECTING = 0;

    public static final int B_BEMATECH = 1;
    public static final int B_ELGIN = 2;
    public static final int B_PROTOCOLO1 = 3;
    public static final int B_URANO = 4;

    public static final int B_PROTOCOLO1_SOMENTEPESO = 5;
    public static final int B_PROTOCOLO2_SOMENTEPESO = 6;
    public static final int B_PROTOCOLO3_SOMENTEPESO = 7;
    public static final int B_PROTOCOLO4_PESOPRECOTOTAL = 8;
    public static final int B_SA110_SOMENTEPESO = 9;
    public static final int B_SA110_PESOPRECOTOTAL_ENVIAPRECO = 10;

    public int Id;
    public String Descricao;
    public int Protocolo;
    public int Baudrate;
    public String Porta;
    public int IntervaloLeituraMS;
    public String MascaraLeitura;
    public String MascaraEnvioValor;
    public String EnderecoBluetooth;
    public boolean IsInativo;

    /**
     * Becomes true only when a connected event arrives. It goes false on a disconnected event or
     * on any failure in the connection methods.
     */
    private boolean _isConnected = false;

    public boolean getIsConnected() {
        return _isConnected;
    }

    public void setIsConnected(boolean value) {
        if (value != _isConnected)
            _isConnected = value;
        // Setting false also drops the cached device, so the next testarConexaoOk searches the
        // paired devices by address again.
        if (!value) {
            _btDevice = null;
        }
    }

    private BluetoothDevice _btDevice = null;
    /**
     * True only while the latest data event was BT_WAITING_DATA.
     */
    private boolean _flagWaitingDataToReceive;

    @Override
    protected void finalize() throws Throwable {
        // Removes the two registrations made in the constructor. This runs only when the garbage
        // collector finalizes the object.
        Global.NotificadorAcoes.unregisterReceiver(bluetoothReceiver);
        Global.NotificadorAcoes.unregisterReceiver(bluetoothDeviceDataReceiver);
        super.finalize();
    }

    public Balanca() {
        // Each new instance registers its own receivers, so every Balanca created, including those
        // built by BalancaDB.Load, gets every connection and data action.
        Global.NotificadorAcoes.registerReceiver(bluetoothReceiver, BluetoothManager.ACTION_CONNECTION_STATE_CHANGED);
        Global.NotificadorAcoes.registerReceiver(bluetoothDeviceDataReceiver, BluetoothManager.ACTION_DATA_RECEIVED);
    }
    
    public void Conectar() throws Exception {
        // On success the scale is either already connected or a connection attempt has started. On
        // failure the state is reset before the exception is rethrown.
        try {
            this.testarConexaoOk();
        } catch (Exception ex) {
            this.setIsConnected(false);
            throw ex;
        }
    }

    public void EnviaPreco(float valor) throws Exception {
        try {
            // Nothing is sent unless already connected. A first call only triggers connecting, and
            // this price is not sent.
            if (testarConexaoOk()) {

                // %.2f uses the default locale, so commas and dots are both stripped. For example,
                // 12.5 gives "12.50" or "12,50", and then "1250".
                String vTmp = (String.format("%.2f", valor)).replace(",", "");
                vTmp = vTmp.replace(".", "");
                char[] txt = vTmp.toCharArray();

                // Frame layout: byte 0 is 7, bytes 1 to 6 are ASCII digits of the price in
                // hundredths, bytes 7 and 8 are the checksum, and bytes 9 and 10 are CR LF. At
                // most six digits, up to 9999.99, fit.
                byte[] buffer = new byte[11];

                buffer[0] = 7;
                // Left-pads with '0' (0x30). For "1250", bytes 1 and 2 become '0'.
                for (int i = 1; i <= 6 - vTmp.length(); i++) {
                    buffer[i] = 0x30;
                }
                for (int i = 0; i < vTmp.length(); i++) {
                    // Digits are right-aligned so the last one lands in byte 6. For "1250", i=0
                    // writes index 3.
                    buffer[7 - vTmp.length() + i] = (byte) txt[i];
                }

                // The checksum is the sum of the six digit bytes, written as four hex characters.
                // For "001250": 48+48+49+50+53+48 = 296 = 0x128, which gives " 128" and then
                // "0128".
                String strHex = String.format("%4s", Integer.toHexString((buffer[1] & 0xFF) + (buffer[2] & 0xFF) + (buffer[3] & 0xFF) + (buffer[4] & 0xFF) + (buffer[5] & 0xFF) + (buffer[6] & 0xFF)));
                strHex = strHex.replace(' ', '0');

                // "0128" becomes bytes 0x01 and 0x28, stored in buffer[7] and buffer[8].
                byte[] tCSK = hexStringToByteArray(strHex);
                for (int i = 0; i < tCSK.length; i++) {
                    buffer[i + 7] = tCSK[i];
                }

                buffer[9] = 0x0D;
                buffer[10] = 0x0A;

                Global.BTManager.SendInfo(buffer, this._btDevice);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void ListaBalancas() throws Exception {
        // Only runs the connection check. It neither resets state nor wraps the exception.
        try {
            this.testarConexaoOk();
        } catch (Exception ex) {
            throw ex;
        }
    }

    private boolean testarConexaoOk() throws Exception {
        try {
            // Start is called on every check. The paired-device search runs only while _btDevice
            // is null.
            Global.BTManager.Start();
            if (this._btDevice == null) {
                BluetoothSearchDevices btSearch = new BluetoothSearchDevices();
                this._btDevice = btSearch.searchDeviceByAddress(this.EnderecoBluetooth);
                if (this._btDevice == null) {
                    String errMessage = "Dispositivo com o endereço " + this.EnderecoBluetooth + " não foi encontrado entre os dispositivos pareados.\nEfetue o pareamento e tente novamente.";
                    throw new Exception(errMessage);
                }
            }
            // Returns true only when already connected. Otherwise it asks BTManager to connect and
            // returns false, and the connected event later arrives through bluetoothReceiver.
            if (!this.getIsConnected()) {
                Global.BTManager.ConnectToDevice(this._btDevice);
                return false;
            } else
                return true;
        } catch (Exception ex) {
            // Any failure marks the scale disconnected, which also clears the cached device.
            this.setIsConnected(false);
            throw ex;
        }
    }

    //[region Comunicação bluetooth]
    // Estados de conexao do gerenciador bluetooth: 0 conectando, 1 conectado, 2 desconectado, 3 desconectando
    private NotifyReceiver bluetoothReceiver = new NotifyReceiver(){
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothManager.ACTION_CONNECTION_STATE_CHANGED)) {
                // An intent without the state extra is treated as disconnected.
                int state = intent.getIntExtra(BluetoothManager.EXTRA_STATE, BluetoothManager.BT_STATE_DISCONNECTED);
                String message = intent.getStringExtra(BluetoothManager.EXTRA_MESSAGE);

                switch (state) {
                    // Only CONNECTED and DISCONNECTED change _isConnected. The intermediate states
                    // are just forwarded, and unknown values are ignored.
                    case BluetoothManager.BT_STATE_CONNECTED:
                        Balanca.this.setIsConnected(true);
                        Balanca.this.sendBroadcastState(Balanca.STATE_CONNECTED, message);
                        break;
                    case BluetoothManager.BT_STATE_CONNECTING:
                        Balanca.this.sendBroadcastState(Balanca.STATE_CONNECTING, message);
                        break;
                    case BluetoothManager.BT_STATE_DISCONNECTING:
                        Balanca.this.sendBroadcastState(Balanca.STATE_DISCONNECTING, message);
                        break;
                    case BluetoothManager.BT_STATE_DISCONNECTED:
                        Balanca.this.setIsConnected(false);
                        Balanca.this.sendBroadcastState(Balanca.STATE_DISCONNECTED, message);
                        break;
                }
            }

        }
    };

    // Estados de dados do gerenciador bluetooth: 4 recebido, 5 aguardando, 6 sem dados, 7 erro
    private NotifyReceiver bluetoothDeviceDataReceiver = new NotifyReceiver(){
        @Override
        public void onReceive(Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothManager.ACTION_DATA_RECEIVED)) {
                // An intent without the state extra is treated as a data error.
                int state = intent.getIntExtra(BluetoothManager.EXTRA_STATE, BluetoothManager.BT_DATA_ERROR);
                String message = intent.getStringExtra(BluetoothManager.EXTRA_MESSAGE);
                Balanca.this._flagWaitingDataToReceive = (state == BluetoothManager.BT_WAITING_DATA);

                switch (state) {
                    case BluetoothManager.BT_DATA_RECEIVED:
                        // Received data is not forwarded directly. validateDataReceived logs it
                        // and rebroadcasts it only when it is not empty.
                        Balanca.this.validateDataReceived(message);
                        break;
                    case BluetoothManager.BT_WAITING_DATA:
                        Balanca.this.sendBroadcastDataState(Balanca.BT_DATA_WAITING, message);
                        break;
                    case BluetoothManager.BT_NO_DATA_RECEIVED:
                        Balanca.this.sendBroadcastDataState(Balanca.BT_NO_DATA, message);
                        break;
                    case BluetoothManager.BT_DATA_ERROR:
                        Balanca.this.sendBroadcastDataState(Balanca.BT_DATA_ERROR, message);
                        break;
                }
            }
        }
    };


    /**
     * The scale's Descricao rides along so listeners can tell which scale changed state.
     */
    private void sendBroadcastState(int state, String extraMessage) {
        Intent intent = new Intent();
        intent.setAction(Balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED);
        intent.putExtra(Balanca.BALANCA_CONNECTION_STATE, state);
        intent.putExtra(Balanca.BALANCA_DESCRICAO, this.Descricao);
        intent.putExtra(Balanca.EXTRA_MESSAGE, extraMessage);
        Global.NotificadorAcoes.sendBroadcast(Balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED, intent);
    }

    /**
     * Sent under ACTION_DATA_RECEIVED. The state holds one of this class's BT_DATA_* codes, not
     * the manager's.
     */
    private void sendBroadcastDataState(int state, String extraMessage) {
        Intent intent = new Intent();
        intent.setAction(Balanca.ACTION_DATA_RECEIVED);
        intent.putExtra(Balanca.BALANCA_DATA_STATE, state);
        intent.putExtra(Balanca.BALANCA_DESCRICAO, this.Descricao);
        intent.putExtra(Balanca.EXTRA_MESSAGE, extraMessage);
        Global.NotificadorAcoes.sendBroadcast(Balanca.ACTION_DATA_RECEIVED, intent);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return this._btDevice;
    }

    //endregion

    public void CapturaInfoPeso() throws Exception {
        // Sends the single byte 0x04, but only when already connected. Otherwise the call only
        // starts a connection.
        try {
            if (testarConexaoOk()) {
                byte[] comando = new byte[1];
                comando[0] = 0x04;
                Global.BTManager.SendInfo(comando, this._btDevice);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Reads two hex characters per byte, high nibble first. For example, "0128" gives {0x01,
     * 0x28}. The input must have an even length.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    
    public void validateDataReceived(String dataReceived){
        try {
            // The raw text is logged between brackets before any check.
            Logger.Write("["+dataReceived+"]");
            if (!Global.isEmpty(dataReceived)){
                sendBroadcastDataState(Balanca.BT_DATA_RECEIVED, dataReceived);
            }
        } catch (Exception e) {
            // An exception here is reported as a BT_DATA_ERROR broadcast carrying the exception's
            // message, not thrown.
            sendBroadcastDataState(Balanca.BT_DATA_ERROR, e.getMessage());
        }
    }
}
