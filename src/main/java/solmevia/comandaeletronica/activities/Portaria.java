/*
 * Lets the user link a customer to the current order's comanda. The customer is either picked from
 * a search on CPF, name and phone, or registered from those three fields. The button runs
 * VerificaCliente, which searches and then calls VinculaClienteComanda, either directly or through
 * the list dialog's callback. That method records the link, returns IdCliente and Nome as the
 * activity result, and closes the screen. Between onStart and onStop a timer refreshes the date
 * label every second on the UI thread. onActivityResult returns the same extras when a customer
 * comes back from the customer menu or registration screens.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.UITimer;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteDB;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.uibl.ClienteFacade;
import solmevia.comandaeletronica.uibl.ComandaFacade;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Portaria extends BaseActivity {

	private TextView txtCheckInData;
	private TextView txtCheckInCPF;
	private TextView txtCheckInNome;
	private TextView txtCheckInTelefone;
	
	private Button btnCheckInComanda;
	
	/**
	 * Built in each onStart and cancelled in onStop, so the label refresh only runs while the
	 * activity is visible.
	 */
	private Timer countTimer;
	
	private Handler handler = new Handler();
	private UITimer timer = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portaria);
        
        txtCheckInData = (TextView) findViewById(R.id.txtCheckInData);
        txtCheckInCPF = (TextView) findViewById(R.id.txtCheckInCPF);
        txtCheckInNome = (TextView) findViewById(R.id.txtCheckInNome);
        txtCheckInTelefone = (TextView) findViewById(R.id.txtCheckInTelefone);
        
        btnCheckInComanda = (Button) findViewById(R.id.btnCheckInComanda);
        
        btnCheckInComanda.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				VerificaCliente();
			}
		});
        
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

    	// A java.util.Timer cannot be scheduled again after cancel, so a new one is built on every
    	// start.
    	countTimer = new Timer("Tempo");
    	
        Calendar date = Calendar.getInstance();	 
        final Runnable updateTask = new Runnable() {
		public void run() {
			txtCheckInData.setText(getCurrentTimeString());
		}
		};
		
        // Aligns the first tick with the start of the next second
        int msec = 999-date.get(Calendar.MILLISECOND);
        // The task runs on the timer's own thread, so the label update is handed to the UI thread.
        // E.g. at 12.250 s the first tick waits 749 ms, then repeats every 1000 ms.
        countTimer.scheduleAtFixedRate(new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(updateTask);
		}
		}, msec, 1000);
        
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	countTimer.cancel();
    }
    
    /**
     * Formats the current date as dd/MM/yyyy, so the label text only changes when the day changes.
     */
    private String getCurrentTimeString() {
        DateFormat df;

        Calendar cal = Calendar.getInstance();
        df = new SimpleDateFormat("dd/MM/yyyy");

        Date date = new Date();
        return df.format(date);
    }
    
    /**
     * At least one field must be filled. Any search hit opens the selection list. With no hit,
     * both CPF and name are required to register; e.g. typing only a phone gives the error asking
     * for the CPF. Every failure closes the wait dialog and shows the error.
     */
    private void VerificaCliente() {
    	try {
    		String cpf = txtCheckInCPF.getText().toString();
    		String nome = txtCheckInNome.getText().toString();
    		String telefone = txtCheckInTelefone.getText().toString();
    		
    		if ((cpf.length() == 0) && (nome.length() == 0) && (telefone.length() == 0))
    			throw new Excecao("Informe ao menos uma das informações do cliente solicitadas para vínculo!");
    		
    		ClienteDB cli = new ClienteDB();
    		
    		ArrayList<Cliente> lstCli = cli.pesquisar(0, nome, cpf, telefone, "", true);
    		if ((lstCli == null) || (lstCli.size() == 0)) {
    			if (cpf.length() == 0)
    				throw new Excecao("Cliente não encontrado! Informe o CPF para cadastrá-lo.");
    			
    			if (nome.length() == 0)
    				throw new Excecao("Cliente não encontrado! Informe o nome para cadastrá-lo.");
    			
    			
    			// This customer comes from no search result; VinculaClienteComanda saves it first
    			// when its IdCliente is 0.
    			Cliente cliente = new Cliente();
    			cliente.setNome(nome);
    			cliente.Documento = cpf;
    			cliente.Fone = telefone;
				VinculaClienteComanda(cliente);
    		}
    		else {

    			ClienteFacade clienteFacade = new ClienteFacade();
    			clienteFacade.ShowListaClientes(this, lstCli, new CustomHandlerListener() {
					
					@Override
					public void onReceiveMessage(CustomMessageHandler message) {
						
						// Only a successful pick links the customer; any other message does
						// nothing. Errors are caught here because an exception from
						// VinculaClienteComanda would otherwise escape the listener.
						if (message.Success) {
							
							Cliente cliente = new Cliente();
							cliente = (Cliente)message.Data;
							try {
								
								VinculaClienteComanda(cliente);
							
							} catch (Exception e) {
								Dialogs.FechaAguarde();
								Dialogs.MostraMensagemErro(Portaria.this, e);
							}
						}
						
					}
				});
    			
    		}
    	}
		catch (Exception e) {
			Dialogs.FechaAguarde();
			Dialogs.MostraMensagemErro(this, e);
		}
    }
    
    /**
     * Saves a new customer first so the result carries a real IdCliente, then puts the customer on
     * the current order. Exceptions are passed to the caller, which shows them.
     */
    private void VinculaClienteComanda(Cliente cliente) throws Exception
    {
    	try {
    		ComandaFacade c = new ComandaFacade(this);
    		// A client not found is registered with the CPF, name and phone typed.
    		if (cliente.IdCliente == 0)
    			cliente = new ClienteDB().salvar(cliente);
    		solmevia.comandaeletronica.models.Comanda comanda = VendaFacade.getPedido().getComanda();
    		if (comanda == null)
    			throw new Excecao("Nenhuma comanda para vincular o cliente!");
    		VendaFacade.getPedido().setCliente(ComandaCliente.parseFrom(cliente));
    		// A comanda already recorded takes the client in the database too.
    		if (comanda.isGravado()) {
    			new ComandaDB().SetCliente(comanda.getId(), cliente.IdCliente);
    			c.gravaNomeCliente(comanda);
    		}
    		// The caller reads IdCliente and Nome from this result; finish closes the screen.
    		Intent ret = new Intent();
    		ret.putExtra("IdCliente", (int) cliente.IdCliente);
    		ret.putExtra("Nome", cliente.getNome());
    		setResult(RESULT_OK, ret);
    		finish();
    	}
		catch (Exception e) {
			throw e;
		}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode,resultCode,data);

		// Request codes are layout ids; only results from the customer menu and registration
		// screens are handled.
		if((requestCode == R.layout.menucliente) || (requestCode == R.layout.cadastrarcliente)) {

			// When no data comes back, the result is RESULT_CANCELED and this screen stays open.
			if (data != null)
			{
			    Bundle extras = data.getExtras();
	            int IdCliente = extras.getInt("IdCliente");
	            String Nome = extras.getString("Nome");
	            
	            ComandaCliente cc = new ComandaCliente();
	            cc.setId(IdCliente); cc.setNome(Nome);
    			// Here the customer is set on the comanda itself, not through setCliente on the
    			// order.
    			VendaFacade.getPedido().getComanda().setCliente(cc);
    			
    			
    			Intent ret = new Intent();
    			ret.putExtra("IdCliente", IdCliente);
    			ret.putExtra("Nome", Nome);
    			
    			setResult(RESULT_OK, ret);
    			finish(); 
    			    			
	        }
			else
				setResult(RESULT_CANCELED); 

		}

	}
}
