/*
 * Screen for picking a Bluetooth device, connecting to or disconnecting from it, asking the scale
 * for a weight reading and sending it a price. The device search uses BluetoothSearchDevices with
 * this activity as its listener: onPreExecute shows a progress dialog, onSearchFinished fills the
 * adapter and onErrorOccurred shows an alert. Connection changes arrive as a system broadcast in
 * mBTReceiver, and scale data arrives in mBTDataReceiver through Global.NotificadorAcoes; both
 * receivers are registered in onCreate and unregistered in onDestroy. The connect button's label
 * text also serves as the screen's record of the connection state.
 */
package solmevia.comandaeletronica.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaBluetoothAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.BluetoothSearchDevices;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.IBluetoothDevice;
import solmevia.comandaeletronica.data.RetornoBalancaUrano;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

import java.util.List;

public class ListaBluetoothDevices extends BaseActivity implements BluetoothSearchDevices.ISearchBluetoothListener {

    /**
     * This activity, used as the owner of error dialogs inside the click listeners.
     */
    private Context _context;
    /**
     * Shared by the search callbacks and the connection receiver; each show replaces the
     * reference, and every dismiss checks it for null first.
     */
    private ProgressDialog progressDialog;
    private BluetoothSearchDevices btSearchDevices;
    private ListaBluetoothAdapter adpt;
    /**
     * Assigned only in the connect branch; the disconnect branch passes this same field to
     * DisconnectDevice.
     */
    private BluetoothDevice btSelectedDevice;
    private Button btnConectarDesconectar;
    private Button btnLePeso;
    private Button btnEnviaPreco;
    private ListView lvw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            _context = this;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.list_bt_devices);

            btnConectarDesconectar = (Button) findViewById(R.id.btnConectarBTDevice);
            // When a connection already exists, the button switches to the red "Desconectar"
            // label, so the click handler, which reads that label, takes the disconnect branch.
            if (Global.BTManager.getIsConnected()) {
                btnConectarDesconectar.setText("Desconectar");
                btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_red_noborder);
            }

            btnConectarDesconectar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The branch is chosen by the button text. While the label reads
                        // "Conectando..." or "Desconectando...", neither branch matches, so clicks
                        // during a transition do nothing.
                        if (btnConectarDesconectar.getText().equals("Conectar")) {
                            // Uses the item stored by setSelectedIndex in the list click handler
                            // below; only a null device is rejected here.
                            btSelectedDevice = adpt.getSelectedItem().getBluetoothDevice();
                            if (btSelectedDevice == null) {
                                throw new Exception("Nenhum dispositivo bluetooth selecionado!");
                            }
                            // The outcome is not returned here; it arrives as
                            // ACTION_CONNECTION_STATE_CHANGED broadcasts, which mBTReceiver turns
                            // into label and dialog changes.
                            Global.BTManager.ConnectToDevice(btSelectedDevice);
                        } else if (btnConectarDesconectar.getText().equals("Desconectar")) {
                            Global.BTManager.DisconnectDevice(btSelectedDevice);
                        }
                    } catch (Exception ex) {
                        Dialogs.MostraMensagemErro(_context, ex);
                    }
                }
            });

            btnLePeso = (Button) findViewById(R.id.btnCapturaPeso);
            btnLePeso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Nothing is shown here; replies from the scale are displayed by
                        // mBTDataReceiver through mostraDadosCapturados.
                        Global.Balanca.CapturaInfoPeso();
                    } catch (Exception ex) {
                        Dialogs.MostraMensagemErro(ListaBluetoothDevices.this, ex);
                    }
                }
            });

            btnEnviaPreco = (Button) findViewById(R.id.btnEnviaPreco);
            btnEnviaPreco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Dialogs.InputBox(ListaBluetoothDevices.this, "Informe o valor", KeyboardInputType.Decimal,
                                new OnClickListenerPlus() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int buttonId, String inputText) {
                                        // Only the positive button with non-null text sends a
                                        // price; cancelling does nothing.
                                        if (buttonId == DialogInterface.BUTTON_POSITIVE && inputText != null) {
                                            try {
                                                // A comma is turned into a dot first, so "12,50"
                                                // parses as 12.5; text such as "abc" throws
                                                // NumberFormatException and shows "Valor inválido!"
                                                // after a vibration.
                                                float vl = Float.parseFloat(inputText.replace(',', '.'));
                                                Global.Balanca.EnviaPreco(vl);
                                            } catch (NumberFormatException e) {
                                                Global.VibraError();
                                                Dialogs.MostraMensagem(ListaBluetoothDevices.this, "Valor inválido!");
                                            } catch (Exception e) {
                                                Global.VibraError();
                                                Dialogs.MostraMensagemErro(ListaBluetoothDevices.this, e);
                                            }
                                        }
                                    }
                                }
                        );
                    } catch (Exception ex) {
                        Dialogs.MostraMensagemErro(_context, ex);
                    }
                }
            });

            lvw = (ListView) findViewById(R.id.lvwListaBluetooth);
            adpt = new ListaBluetoothAdapter(this);
            lvw.setAdapter(adpt);
            lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The selection is kept in the adapter, which the connect branch reads.
                    adpt.setSelectedIndex(position);
                }
            });

            if (btSearchDevices == null) {
                btSearchDevices = new BluetoothSearchDevices();
                btSearchDevices.AddListener(this);
            }

            // Both receivers are registered before the search starts; onDestroy calls this method
            // with false to unregister the same pair.
            startBroadcastInfoBluetoothState(true);
            btSearchDevices.execute();
        } catch(Exception ex) {
            Dialogs.MostraMensagemErro(this, ex);
        }
    }

    private void atualizaListagemDispositivos() {
        if (btSearchDevices == null) {
            btSearchDevices = new BluetoothSearchDevices();
            btSearchDevices.AddListener(this);
        }
        btSearchDevices.execute();
    }

    private void startBroadcastInfoBluetoothState(boolean registra) {
        if (registra) {
            IntentFilter btFilter = new IntentFilter(BluetoothManager.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(mBTReceiver, btFilter);
            Global.NotificadorAcoes.registerReceiver(mBTDataReceiver, Balanca.ACTION_DATA_RECEIVED);
        } else {
            unregisterReceiver(mBTReceiver);
            Global.NotificadorAcoes.unregisterReceiver(mBTDataReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        startBroadcastInfoBluetoothState(false);
    }

    @Override
    public void onPreExecute() {
        // Modal progress that stays up until onSearchFinished or onErrorOccurred dismisses it.
        progressDialog = ProgressDialog.show(this, "Aguarde...", "Listando dispositivos...");
    }

    @Override
    public void onSearchFinished(List<IBluetoothDevice> devices) {
        if (progressDialog != null) progressDialog.dismiss();
        // The search result replaces the whole list.
        adpt.replaceItems(devices);
    }

    @Override
    public void onErrorOccurred(Exception ex) {
        if (progressDialog != null) progressDialog.dismiss();
        // Simple alert with the exception message; the OK button has no listener and only closes
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Erro");
        builder.setMessage(ex.getMessage());
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothManager.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra counts as BT_STATE_DISCONNECTED, so such an intent is
                // handled like a disconnect.
                int state = intent.getIntExtra(BluetoothManager.EXTRA_STATE, BluetoothManager.BT_STATE_DISCONNECTED);
                String message = intent.getStringExtra(BluetoothManager.EXTRA_MESSAGE);

                switch (state) {
                    case BluetoothManager.BT_STATE_CONNECTING:
                        // The transitional states open a new progress dialog and an orange label,
                        // which also blocks both click branches until a final state arrives.
                        progressDialog = ProgressDialog.show(context, "Aguarde...", message);
                        btnConectarDesconectar.setText("Conectando...");
                        btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
                        break;

                    case BluetoothManager.BT_STATE_CONNECTED:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // This case shows the toast with Global.PrincipalContext, while the
                        // disconnected case uses the receiver's context.
                        Toast.makeText(Global.PrincipalContext, message,
                                Toast.LENGTH_SHORT).show();
                        btnConectarDesconectar.setText("Desconectar");
                        btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_red_noborder);
                        btnLePeso.setText("Capturar Peso");
                        // The list is redrawn so its rows reflect the new connection.
                        adpt.notifyDataSetChanged();
                        break;

                    case BluetoothManager.BT_STATE_DISCONNECTED:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Toast.makeText(context, message,
                                Toast.LENGTH_SHORT).show();
                        btnConectarDesconectar.setText("Conectar");
                        btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_green_noborder);
                        btnLePeso.setText("Capturar Peso");
                        adpt.notifyDataSetChanged();
                        break;

                    case BluetoothManager.BT_STATE_DISCONNECTING:
                        progressDialog = ProgressDialog.show(context, "Aguarde...", message);
                        btnConectarDesconectar.setText("Desconectando...");
                        btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
                        break;
                    // Any other state only dismisses the progress dialog and leaves the labels
                    // unchanged.
                    default:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        break;
                }
            }
        }
    };

    private final NotifyReceiver mBTDataReceiver = new NotifyReceiver() {
        @Override
        public void onReceive(Intent intent) {
            if (intent.getAction().equals(Balanca.ACTION_DATA_RECEIVED)) {
                // A missing state extra counts as BT_DATA_ERROR. Received and error states both go
                // to the same display, and any other state is ignored.
                int state = intent.getIntExtra(Balanca.BALANCA_DATA_STATE, Balanca.BT_DATA_ERROR);
                String message = intent.getStringExtra(Balanca.EXTRA_MESSAGE);

                switch (state) {
                    case Balanca.BT_DATA_RECEIVED:
                        mostraDadosCapturados(message);
                        break;

                    case Balanca.BT_DATA_ERROR:
                        mostraDadosCapturados(message);
                        break;
                }
            }
        }
    };

    private void mostraDadosCapturados(final String message) {
        // Posted to the UI thread so the dialog is built there, whichever thread delivered the
        // notification.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Parses the scale message into weight, unit and total values, tare, date and
                // expiry date, shown one per line in a single message dialog.
                RetornoBalancaUrano rbu = new RetornoBalancaUrano(message);
                StringBuilder sb = new StringBuilder();
                sb.append("Peso/kg: ").append(rbu.getPeso()).append("\n");
                sb.append("Vl. Unit. R$: ").append(rbu.getValorUnitario()).append("\n");
                sb.append("Vl. Total R$: ").append(rbu.getValorTotal()).append("\n");
                sb.append("Tara/kg: ").append(rbu.getTara()).append("\n");
                sb.append("Data: ").append(rbu.getData()).append("\n");
                sb.append("Data Validade: ").append(rbu.getDataValidade());
                Dialogs.MostraMensagem(ListaBluetoothDevices.this, sb.toString());
            }
        });
    }
}
