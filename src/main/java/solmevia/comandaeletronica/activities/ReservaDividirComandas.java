/*
 * Splits a reservation across several comandas. The user adds comandas, picks one and types how
 * many units of each reserved product it takes, then sends the whole split to be linked. The
 * reservation arrives as the RESERVA parcelable. The comanda list adapter holds the split, while
 * comandaSelecionada and adptProdutosComanda track the comanda whose products are shown. After a
 * removal or a quantity change, the lists refresh and AtualizaTotalizadores compares the split
 * total with the reservation. The activity listens for the final link call and finishes with
 * RESULT_OK on success; Voltar finishes with RESULT_CANCELED.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservaComandaProdutosAdapter;
import solmevia.comandaeletronica.adapter.ListaReservaComandasAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaComanda;
import solmevia.comandaeletronica.data.ReservaItem;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;
import solmevia.comandaeletronica.uibl.ReservaFacade;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.text.SimpleDateFormat;

public class ReservaDividirComandas extends BaseActivity implements CustomHandlerListener {

	/**
	 * Source reservation; its item quantities are the reference total and the template for each
	 * new comanda.
	 */
	private Reserva reserva;
	
	ListView lvwComandas;
	ListView lvwComandasProdutos;
	private ListaReservaComandasAdapter adpt;
	private ListaReservaComandaProdutosAdapter adptProdutosComanda;
	
	ImageButton btnAddComanda;
	ImageButton btnDelComanda;
	Button btnVoltar;
	Button btnVincularComandas;
	
	TextView tvIDReserva;
	TextView tvMesa;
	TextView tvResponsavel;
	TextView tvCaptionResponsavel;
	TextView tvData;
	TextView tvHora;
	TextView tvCliente;
	
	/**
	 * Comanda whose products are listed. It is null until a row is tapped and again after a
	 * removal, and the delete button does nothing while it is null.
	 */
	private ReservaComanda comandaSelecionada = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservadividircomandas);

        Bundle extras = getIntent().getExtras(); 
        // The caller must pass a Reserva under the RESERVA key.
        reserva = extras.getParcelable("RESERVA");

        tvIDReserva = (TextView)findViewById(R.id.lblIdReserva);
        tvIDReserva.setTextColor(this.getResources().getColor(R.color.WHITE));
        tvIDReserva.setTypeface(null, Typeface.BOLD);
        tvIDReserva.setText(String.valueOf(reserva.getIdReserva()));
        
        
        tvMesa = (TextView)findViewById(R.id.lblEditMesaReserva);
        tvMesa.setTextColor(this.getResources().getColor(R.color.WHITE));
        tvMesa.setTypeface(null, Typeface.BOLD);
        tvMesa.setText(reserva.getDescricaoMesa());
        
        tvCaptionResponsavel = (TextView)findViewById(R.id.lblEditCaptionResponsavelReserva);
        
        tvResponsavel = (TextView)findViewById(R.id.lblEditResponsavelReserva);
        tvResponsavel.setTextColor(this.getResources().getColor(R.color.WHITE));
        tvResponsavel.setTypeface(null, Typeface.BOLD);
        tvResponsavel.setText(reserva.getResponsavelNome());
        
        tvCliente = (TextView)findViewById(R.id.lblEditClienteReserva);
        tvCliente.setTextColor(this.getResources().getColor(R.color.WHITE));
        tvCliente.setTypeface(null, Typeface.BOLD);
        tvCliente.setText(reserva.getCliente().getNome());
        
        tvData = (TextView)findViewById(R.id.lblEditDataReserva);
        tvData.setTextColor(this.getResources().getColor(R.color.WHITE));
        tvData.setTypeface(null, Typeface.BOLD);
        tvData.setText(new SimpleDateFormat("dd/MM").format(reserva.getDataHoraReserva()));
        
        tvHora = (TextView)findViewById(R.id.lblEditHoraReserva);
        tvHora.setTextColor(this.getResources().getColor(R.color.WHITE));
        tvHora.setTypeface(null, Typeface.BOLD);
        tvHora.setText(new SimpleDateFormat("HH:mm").format(reserva.getDataHoraReserva()));
        
        // A blank table description or responsible name hides the matching labels.
        if ((reserva.getDescricaoMesa() == null) || (reserva.getDescricaoMesa().trim().equals("")))
        	tvMesa.setVisibility(View.GONE);
        
        if ((reserva.getResponsavelNome() == null) || (reserva.getResponsavelNome().trim().equals(""))) {
        	tvCaptionResponsavel.setVisibility(View.GONE);
        	tvResponsavel.setVisibility(View.GONE);
        }
        
        btnAddComanda = (ImageButton)findViewById(R.id.btnAddComanda);
        btnAddComanda.setOnClickListener(btnAddComanda_Click );
        
        btnDelComanda = (ImageButton)findViewById(R.id.btnDelComanda);
        btnDelComanda.setOnClickListener(btnDelComanda_Click);
        
        btnVoltar = (Button)findViewById(R.id.btnCancelarDivisao);
        btnVoltar.setOnClickListener(btnCancelar_Click );
        
        btnVincularComandas = (Button)findViewById(R.id.btnVincularComandaDivisao);
        btnVincularComandas.setOnClickListener(btnVincularComandas_Click );
        
        try {
        	lvwComandas = (ListView)findViewById(R.id.lvwListaComandasDivididas);
        	adpt = new ListaReservaComandasAdapter(this);
        	lvwComandas.setAdapter(adpt);
        	lvwComandas.setOnItemClickListener(Comanda_Click);
        	
        	lvwComandasProdutos = (ListView)findViewById(R.id.lvwListaProdutoComandasDivididas);
        	// Products stay hidden until a comanda is picked.
        	lvwComandasProdutos.setVisibility(View.GONE);
        	
        }
        catch (Exception e) {
        	Dialogs.MostraMensagemErro(this, e);
        }
        
        // Runs once here so both counters show from the start.
        AtualizaTotalizadores();
	}

	
	/**
	 * Sums the item quantities of the reservation and of every comanda in the adapter. E.g.
	 * reservation items 4 and 2 give 6.0, and two comandas with 3 and 2 give 5.0. The comanda
	 * total shows in yellow until the two match.
	 */
	private void AtualizaTotalizadores() {
		double geralOriginal = 0;
		double geralComandas = 0;
		
		TextView tGeralOriginal = (TextView)findViewById(R.id.txtContadorGeralPaxs);
		TextView tGeralComandas = (TextView)findViewById(R.id.txtContadorGeralPaxsComandas);
		
		for (ReservaItem ri : reserva.getItensReserva()) {
        	geralOriginal += ri.getQuantidade();
        }
		
		for (ReservaComanda c : adpt.getListComandas()) {
			for (ReservaItem ri : c.getItensReserva()) {
				geralComandas += ri.getQuantidade();
	        }
		}
		
		tGeralOriginal.setText("Reserva Paxs: " + geralOriginal);
		tGeralComandas.setText("Comandas Paxs: " + geralComandas);
		// Highlights when the split does not match the reservation total
		if (geralComandas != geralOriginal)
			tGeralComandas.setTextColor(Color.YELLOW);
		else
			tGeralComandas.setTextColor(Color.WHITE);
	}
	
	/**
	 * Selecting a row builds a new product adapter for that comanda, so quantity edits land on
	 * that comanda's own ReservaItem objects.
	 */
	private AdapterView.OnItemClickListener Comanda_Click = new AdapterView.OnItemClickListener()
    {
		@Override
    	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			  Global.VibraTecla();
			  
			  adpt.SelectItem(position);
			  
			  ReservaComanda rc = adpt.getComanda(position);
			  comandaSelecionada = rc;
			  
			  adptProdutosComanda = new ListaReservaComandaProdutosAdapter(ReservaDividirComandas.this, rc);
			  lvwComandasProdutos.setAdapter(adptProdutosComanda);
	          lvwComandasProdutos.setVisibility(View.VISIBLE);
	          
	          lvwComandasProdutos.setOnItemClickListener(reservaProduto_Click);
	          
	          ((BaseAdapter)lvwComandas.getAdapter()).notifyDataSetChanged();
        }
	 };
	 
	/**
	 * The facade asks for a comanda number. On success the order must hold a comanda, otherwise
	 * nothing is added.
	 */
	private View.OnClickListener btnAddComanda_Click = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			Global.VibraTecla();
			
			ReservaFacade resFacade = new ReservaFacade(ReservaDividirComandas.this);
			resFacade.SolictaNumeroComanda(new CustomHandlerListener() {
				
				@Override
				public void onReceiveMessage(CustomMessageHandler message) {
					
					if (message.HasError()) {
						Global.VibraError();
						Dialogs.MostraMensagem(ReservaDividirComandas.this, message.Error.Mensagem);
					}
					else {
						
						Comanda c = VendaFacade.getPedido().getComanda();
						
						if (c != null)
						{
							// Each reservation product is copied at quantity 0 with its maximum
							// kept, so a new comanda leaves the comanda total unchanged; that is
							// why the counters are not recomputed here.
							ReservaComanda rc = new ReservaComanda();
							
							for (ReservaItem ri : reserva.getItensReserva()) {
								ReservaItem novo = new ReservaItem();
								
								novo.setDescricaoProduto(ri.getDescricaoProduto());
								novo.setIDProduto(ri.getIDProduto());
								novo.setIDReserva(ri.getIDReserva());
								novo.setIDReservaProduto(ri.getIDReservaProduto());
								novo.setQuantidade(0.0);
								novo.setQuantidadeMaximaPermitida(ri.getQuantidadeMaximaPermitida());
								
								
								rc.AddItem(novo);
				        	}
							
							adpt.AddComanda(rc);
						 	
						 	// Setting the adapter again redraws the list with the added comanda.
						 	lvwComandas.setAdapter(adpt);
						 	lvwComandas.setOnItemClickListener(Comanda_Click);
						}
					}
					
					
				}
			} ); 
			
			
	   }
	};

	private View.OnClickListener btnCancelar_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Global.VibraTecla();
			setResult(RESULT_CANCELED);
			finish();
	   }
	};
		
	
	private View.OnClickListener btnDelComanda_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Global.VibraTecla();
			if (comandaSelecionada != null) {
				
				// The comanda is removed only after a positive answer.
				Dialogs.MostraPergunta(ReservaDividirComandas.this, "Deseja retirar a comanda " + comandaSelecionada.getComanda().no_comanda + " da divisão?", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						
						if (i == DialogInterface.BUTTON_POSITIVE) {
							adpt.DelComanda(comandaSelecionada);
				        	comandaSelecionada = null;
				        	lvwComandasProdutos.setVisibility(View.GONE);
				        	((BaseAdapter)lvwComandas.getAdapter()).notifyDataSetChanged();
				        	
				        	// Removing the comanda drops its quantities from the comanda total, so
				        	// the counters are recomputed.
				        	AtualizaTotalizadores();
						}
						
					}
				});
        	}
	   }
	};
	
	
	 
	/**
	 * Edits one product quantity of the selected comanda through a decimal input box.
	 */
	private AdapterView.OnItemClickListener reservaProduto_Click = new AdapterView.OnItemClickListener()
	{
		@Override
	    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			Global.VibraTecla();
			final ReservaItem reservaItem = (ReservaItem)adptProdutosComanda.getItem(position);
			
			Dialogs.FechaAguarde();
			Dialogs.InputBox(ReservaDividirComandas.this, "Informe a quantidade", KeyboardInputType.Decimal ,new OnClickListenerPlus() {
				public void onClick(DialogInterface dialog, int btCod, String normalText)
		        {
		            if (btCod == DialogInterface.BUTTON_POSITIVE)
		            {
		            	// A comma is read as a decimal point; e.g. "1,5" becomes "1.5" and then
		            	// fails the whole-number check below.
		            	double ret = Global.getDouble(normalText.replace(",", ".")); 
		            	// Only non-negative whole quantities are accepted
		            	if ((ret < 0) || (Math.floor(ret) != ret)) {
		            		Toast.makeText(ReservaDividirComandas.this, "Quantidade inválida.", Toast.LENGTH_LONG).show();
		            		return;
		            	}
		            	
		            	// The item's own maximum decides. Over it, an error is shown and the
		            	// quantity stays as it was.
		            	if (!reservaItem.ValidarQuantidadeMaxima(ret)) {
		            		Global.VibraError();
		            		Dialogs.MostraMensagem(ReservaDividirComandas.this, "Quantidade máxima para venda foi excedida!");
		            	}
		            	else {
		            		Double qtdAntiga = reservaItem.getQuantidade();
		            		// Rounded to 3 decimals before storing. Both lists and the counters
		            		// are then refreshed so the totals reflect the edit.
		            		Double qtd = Global.Round(ret, 3);
		            		
		            		reservaItem.setQuantidade(qtd);
		            	
		            		((BaseAdapter)lvwComandas.getAdapter()).notifyDataSetChanged();
		            		((BaseAdapter)lvwComandasProdutos.getAdapter()).notifyDataSetChanged();
		            		
		            		AtualizaTotalizadores();
		            	}
		            }			                   			              
		        }
			});
		}
	 };
		
	
	/**
	 * btnVincularComandas_Click
	 **/
	 private View.OnClickListener btnVincularComandas_Click = new View.OnClickListener()
	 {
		@Override
		public void onClick(View v) 
		{
		 	Global.VibraTecla();
		 	ReservaFacade resFacade = new ReservaFacade(ReservaDividirComandas.this);
		 	// Registers this activity for the facade's result, then sends the reservation with
		 	// every comanda in the list; onReceiveMessage handles the outcome.
		 	resFacade.AddHandllerListener(ReservaDividirComandas.this);
		 	
		 	resFacade.VinculaReservaVariasComandas(reserva, adpt.getListComandas());
		}
	};
	
	/**
	 * On error, shows the message and closes the wait dialog, leaving the screen open for changes.
	 * On success, shows a toast, sets RESULT_OK and finishes. A message with neither does nothing.
	 */
	@Override
	public void onReceiveMessage(CustomMessageHandler message) {
		if (message.HasError()) {
			Global.VibraError();
			Dialogs.MostraMensagem(ReservaDividirComandas.this, message.Error.Mensagem);
			Dialogs.FechaAguarde();
		}
		else if (message.Success) {
			Toast.makeText(this, message.Message, Toast.LENGTH_SHORT).show();
			Global.VibraOK();
			setResult(RESULT_OK);
			finish();
		}
			
	}
}
