/*
 * Shows the reservation list screen. onCreate fills a ListView through ListaReservasAdapter,
 * starts a background loop that recounts total people, and registers a receiver for license
 * results. The static totalLugares string is written by PopulateListView2 and by the background
 * task. A Timer created in onStart and cancelled in onStop reads it once a second and also redraws
 * the clock. The filter, refresh and search buttons, returns from ReservaEdit and successful
 * onReceiveMessage calls all rebuild the list through PopulateListView2. License state is checked
 * in the receiver and on every user interaction, and destroying the screen stops the license
 * service and exits the process.
 */
package solmevia.comandaeletronica.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservasAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.UITimer;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.services.LicenseMonitorService;
import solmevia.comandaeletronica.services.LicenseToken;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CheckIn extends BaseActivity implements CustomHandlerListener {

    private EditText txtPesquisa;

    private ImageButton btnConsumidas;
    private ImageButton btnPesquisa;
    private ImageButton btnRefresh;

    private ListaReservasAdapter    adpt;
    /**
     * Flipped by btnConsumidas_Click and passed into every new ListaReservasAdapter, so it only
     * takes effect when PopulateListView2 next runs.
     */
    private boolean                 pesquisaReservasVinculadas = false;
    private UITimer                 timer = null;

    /**
     * Static, and written from the ContadorLugaresTask thread and from PopulateListView2 while the
     * Timer task reads it. Formatted with "#0.00", so a count of 12 becomes 12.00, or 12,00 where
     * the locale uses a comma. It starts empty, so the label reads "Total pessoas: " until the
     * first count lands.
     */
    private static String   totalLugares = "";
    /**
     * Empty when no reservation lacks a table, otherwise the count in brackets, as built in
     * PopulateListView2.
     */
    private String          reservasSemMesa = "";

    public TextView txtTimer;

    private TextView      lblReservasSemMesa;
    private TextView      txtTotalLugares;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.Write("[ TELA PRINCIPAL RESERVAS ]");
        setContentView(R.layout.checkin);
        Global.PrincipalContext = this;

        txtTotalLugares = (TextView) findViewById(R.id.txtTotalLugares);

        txtTimer = (TextView) findViewById(R.id.txtDataHoraAtual);

        btnConsumidas = (ImageButton) findViewById(R.id.btnConsumidas);
        btnConsumidas.setOnClickListener(btnConsumidas_Click);

        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(btnRefresh_Click);

        btnPesquisa = (ImageButton) findViewById(R.id.btnPesquisarReserva);
        btnPesquisa.setOnClickListener(btnPesquisaReserva_Click);

        lblReservasSemMesa = (TextView) findViewById(R.id.lblReservasSemMesa);

        // Must run after lblReservasSemMesa is looked up, because PopulateListView2 writes the
        // count label.
        PopulateListView2();

        // The task loops forever, refreshing totalLugares every 10 seconds. It runs until the
        // process exits in onDestroy, on the pool so that it holds no later AsyncTask back.
        ContadorLugaresTask tskContadorLugares = new ContadorLugaresTask();
        tskContadorLugares.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        // Paired with broadcastLicenseValidate(false) in onDestroy.
        broadcastLicenseValidate(true);
    }

    /**
     * @description Configura o broadcast da validação da licença
     */
    private void broadcastLicenseValidate(boolean register) {

        // true adds the receiver for the license result action and false removes it. Android
        // throws IllegalArgumentException when unregistering a receiver that is not registered, so
        // calls must stay paired.
        if(register) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("solmevia.comandaeletronica.services.licensemonitorservice.ACTION_LICENSE_RESULT");
            this.registerReceiver(LicenseBoadcastReceiver, intentFilter);
        } else {
            this.unregisterReceiver(LicenseBoadcastReceiver);
        }
    }

    /**
     * Reads a LicenseToken from the "License" extra. Only a non-null token whose checkValidate is
     * false raises the dialog, and its button finishes the activity, which leads to onDestroy and
     * System.exit. A missing token is ignored.
     */
    private final BroadcastReceiver LicenseBoadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msgLicense = null;
            LicenseToken tkn = intent.getParcelableExtra("License");

            if( (tkn != null) && (!tkn.checkValidate()) )
                msgLicense = tkn.getMessage();

            if(msgLicense != null) {
                Dialogs.MostraMensagem(CheckIn.this, msgLicense, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CheckIn.this.finish();
                    }
                });
            }
        }
    };

    @Override
    public void onUserInteraction() {
        String msgLicense = null;

        if(!LicenseMonitorService.isActive()) {
            msgLicense = "Validador de licenças não conseguiu inicializar! O aplicativo será finalizado.";
        } else {
            if (LicenseMonitorService.getLicenseToken() == null) {
                if (!LicenseMonitorService.isEvaluateLicense()) {
                    msgLicense = "Não foi possível validar a licença para uso deste aplicativo! O aplicativo será finalizado.";
                }
            }
        }

        if(msgLicense != null) {
            Dialogs.MostraMensagem(CheckIn.this, msgLicense, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CheckIn.this.finish();
                }
            });
        } else {
            super.onUserInteraction();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new Timer is needed on each start because onStop cancels the old one, and a cancelled
        // Timer cannot be scheduled again.
        countTimer = new Timer("Tempo");
        Calendar calendar = Calendar.getInstance();
        // Timer threads may not touch views, so each tick posts this Runnable to the UI thread.
        final Runnable updateTask = new Runnable() {
            public void run() {
                txtTimer.setText(getCurrentTimeString());
                txtTotalLugares.setText("Total pessoas: "+ totalLugares);
            }
        };

        // Delays the first tick to just before the next second boundary. At 250 ms past the second
        // it waits 749 ms, so later ticks fall near each change of second.
        int msec = 999 - calendar.get(Calendar.MILLISECOND);

        countTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(updateTask);
            }
        }, msec, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the ticks while the screen is not visible; onStart builds a fresh Timer.
        countTimer.cancel();
        countTimer.purge();
        countTimer = null;
    }

    /**
     * Formats the current moment as a two-digit day and month followed by 24-hour time with
     * seconds. It builds a new SimpleDateFormat on each call, once a second from the Timer.
     */
    private String getCurrentTimeString() {

        Calendar c = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("dd/MM HH:mm:ss");
        Date data = new Date();

        return df.format(data);
    }

    @Override
    protected void onDestroy() {

        // The receiver is removed before the service is stopped, so no result arrives at a closing
        // activity.
        broadcastLicenseValidate(false);

        LicenseMonitorService.actionStop(getBaseContext());

        super.onDestroy();

        // Ends the whole process, which is also the only thing that stops the endless
        // ContadorLugaresTask loop.
        System.exit(0);
    }
    
    /**
     * doInBackground never returns, so the String result type is never produced and onPostExecute
     * never runs.
     */
    private class ContadorLugaresTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            while (true) {
                try {
                    ReservaDB rDB = new ReservaDB();
                    NumberFormat formatter = new DecimalFormat("#0.00");
                    totalLugares = formatter.format(rDB.GetNumeroTotalLugares());

                    // An interrupt here is also an Exception, so it lands in the catch below,
                    // shows the error toast and waits 30 seconds.
                    Thread.sleep(10000);
                } catch (final Exception e) {
                    // Toast must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CheckIn.this, "Erro totalizando número de pessoas: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                    // After a failure the loop waits 30 seconds instead of 10 before querying
                    // again.
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    private Timer countTimer;

    private void PopulateListView2() {
        PopulateListView2("");
    }

    /**
     * Builds a new adapter each call from the filter text and the linked flag, then counts total
     * people and reservations without a table. These database calls run on the calling thread,
     * which is the UI thread in every caller here. If any step throws, the wait dialog is closed
     * and the message is shown, and the list may already hold the new adapter.
     */
    private void PopulateListView2(String filtro) {
        try {
            ListView list = (ListView) findViewById(R.id.lvwListaReservas);
            adpt = new ListaReservasAdapter(this, filtro, pesquisaReservasVinculadas);
            list.setAdapter(adpt);
            list.setOnItemClickListener(reservaItem_Click);

            ReservaDB rDB = new ReservaDB();
            NumberFormat formatter = new DecimalFormat("#0.00");
            totalLugares = formatter.format(rDB.GetNumeroTotalLugares());

            int contadorReservasSemMesa = rDB.GetNumeroReservasSemMesa();

            // Zero clears the label; 3 gives "[ 3 ]".
            if(contadorReservasSemMesa == 0) {
                reservasSemMesa = "";
            } else {
                reservasSemMesa = "[ " + String.valueOf(contadorReservasSemMesa) + " ]";
            }
            lblReservasSemMesa.setText(reservasSemMesa);

        } catch (Exception e) {
            Dialogs.FechaAguarde();
            Global.VibraError();
            Dialogs.MostraMensagem(CheckIn.this, e.getMessage());
        }
    }

    /**
     * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected.
     */
    private static final int MENU_SAIR = 14;
    private static final int MENU_CONFIG = 16;

    @Override
    public void onBackPressed() {
        SairPrograma();
    }

    private void SairPrograma() {
        Global.VibraTecla();
        Dialogs.MostraPergunta(this, "Deseja sair do programa?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button finishes the activity; any other button just closes the
                // question.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Global.VibraOK();
                    finish();
                }
            }
        });
    }

    @Override
    public void onReceiveMessage(CustomMessageHandler message) {

        if (message.HasError()) {

            Global.VibraError();
            Dialogs.MostraMensagem(this, message.Error.Mensagem);
            Dialogs.FechaAguarde();

        } else {
            if (message.Success) {

                Toast.makeText(this, message.Message, Toast.LENGTH_SHORT).show();
                Global.VibraOK();

                PopulateListView2();
            }
        }
    }

    private View.OnClickListener btnConsumidas_Click = new View.OnClickListener() {
        public void onClick(View v) {

            // Red background marks the flag as on and blue as off; the list is rebuilt below with
            // the new value.
            pesquisaReservasVinculadas = !pesquisaReservasVinculadas;

            if(pesquisaReservasVinculadas) {
                Logger.Write("Filtrou somente reservas vinculadas");
                btnConsumidas.setBackgroundResource(R.drawable.w8_circular_button_red);
            } else {
                Logger.Write("Filtrou todas vinculadas");
                btnConsumidas.setBackgroundResource(R.drawable.w8_circular_button_blue);
            }

            Global.VibraTecla();

            PopulateListView2();
        }
    };

    private View.OnClickListener btnRefresh_Click = new View.OnClickListener() {
        public void onClick(View v) {

            Logger.Write("Refresh na lista");
            Global.VibraTecla();

            PopulateListView2();
        }
    };

    private View.OnClickListener btnPesquisaReserva_Click = new View.OnClickListener() {
        public void onClick(View v) {

            Global.VibraTecla();
            txtPesquisa = (EditText) findViewById(R.id.txtPesquisaReserva);
            PopulateListView2(txtPesquisa.getText().toString());

            Logger.Write("Pesquisou reservas : [" + txtPesquisa.getText().toString() + "]");

            // Hides the keyboard now, and the window mode keeps it hidden afterwards.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPesquisa.getWindowToken(), 0);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }
    };

    private AdapterView.OnItemClickListener reservaItem_Click = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            try {
                // The wait dialog covers the item query below, which runs on the UI thread. It is
                // closed before navigating, or in the catch block.
                Dialogs.MostraAguarde(CheckIn.this, "Carregando produtos itens...");

                Global.VibraTecla();

                Reserva reserva = (Reserva) adpt.getItem(position);

                Logger.Write(">> [Click na reserva {"+ String.valueOf(reserva.getIdReserva()) + "} - Comandas: {"+ reserva.getNumeroComandasTexto() +"}] <<");

                ReservaDB rDB = new ReservaDB();
                // Items are loaded and attached before the Reserva is put in the intent, so
                // ReservaEdit receives them with it.
                reserva.setItensReserva(rDB.GetProdutosReserva(reserva.getIdReserva()));

                Dialogs.FechaAguarde();

                Intent myIntent = new Intent(CheckIn.this, ReservaEdit.class);
                myIntent.putExtra("RESERVA", reserva);

                // The layout id serves as the request code; onActivityResult does not look at it.
                startActivityForResult(myIntent, R.layout.reservaedit);

            } catch (Exception e) {
                Dialogs.FechaAguarde();
                Dialogs.MostraMensagemErro(CheckIn.this, e);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, MENU_CONFIG, 0, "Config");
        menu.add(0, MENU_SAIR, 0, "Sair");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAIR:
                SairPrograma();
                break;
            case MENU_CONFIG:
                Intent intent = new Intent(this, ConfigActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps messages to feedback: an Exception in obj is shown as an error, what 0 means linked,
     * what 1 means cancelled, and any other value is a generic error.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg != null && msg.obj instanceof Exception) {
                Global.VibraError();
                Dialogs.MostraMensagem(CheckIn.this, ((Exception) msg.obj).getMessage());
                Dialogs.FechaAguarde();
            } else if (msg.what == 0) {
                Logger.Write(">> Reserva vinculada com sucesso! <<");
                Toast.makeText(CheckIn.this, "Reserva vinculada com sucesso!", Toast.LENGTH_SHORT).show();
                Global.VibraOK();
            } else if (msg.what == 1) {
                Logger.Write(">> Cancelado! <<");
                Toast.makeText(CheckIn.this, "Cancelado!", Toast.LENGTH_SHORT).show();
                Global.VibraOK();
            } else {
                Logger.Write(">> Erro! <<");
                Toast.makeText(CheckIn.this, "Erro!", Toast.LENGTH_SHORT).show();
                Global.VibraError();
            }
        }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result code reloads the list, so it reflects both saved and cancelled edits.
        switch (resultCode) {
            case RESULT_OK:
                PopulateListView2();
                break;
            case RESULT_CANCELED:
                PopulateListView2();
                break;
            default:
                PopulateListView2();
        }
    }
}
