/*
 * Shows the current order's items in a list with the total, discount, service fee and consumption
 * limit. It lets the user delete unsaved items, edit their notes or assembly, clear all unsaved
 * items, print a pre-bill or leave. Each change to the order is followed by a LoadPedidoTask,
 * which builds a new adapter and PedidoView from VendaFacade.getPedido() and then fills the labels
 * and the list on the UI thread. The activity keeps no copy of the order: a context-menu row
 * position is used both on the adapter and on the shared order's item list.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaPedidoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.models.EnumComandaTipoItem;
import solmevia.comandaeletronica.models.EnumModoSelecaoServico;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemView;
import solmevia.comandaeletronica.models.PedidoView;
import solmevia.comandaeletronica.ui.components.ViewCaptionBar;
import solmevia.comandaeletronica.uibl.ComandaFacade;
import solmevia.comandaeletronica.uibl.MontagemFacade;
import solmevia.comandaeletronica.uibl.NotifyReceiver;
import solmevia.comandaeletronica.uibl.ObservacaoFacade;
import solmevia.comandaeletronica.uibl.VendaFacade;

public class ListaPedido extends BaseActivity
{
	/**
	 * Context menu item ids start at Menu.FIRST and are matched again in onContextItemSelected.
	 */
	private static final int MENU_EXCLUIR_ITEM = Menu.FIRST;
	private static final int MENU_OBSERVACOES_ITEM = Menu.FIRST + 1;
	private static final int MENU_MONTAGENS_ITEM = Menu.FIRST + 2;
	
	private RelativeLayout relativeLayoutConsumo;
	
	private TextView	   lblTotalValorConsumo;
	private TextView 	   lblRestamLabel;
	private TextView       lblRestamValue;
	private ListView 	   lvwListaPedido;
	private TextView 	   lblTotal;
	private TextView   	   lblTaxaLabel;
	private TextView   	   lblTotalTxValue;
	private TextView   	   lblTotalDescValue;
	private ViewCaptionBar captionBar;
	private Button         btnCancelarTodos;
	private Button         btnFechar;
	private Button         btnPreConta;
	private PedidoView pedidoView;
	private ListaPedidoAdapter adpt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.listapedido);
    	bindObjects();
    	// bindObjects already made these labels INVISIBLE under the same condition; GONE here also
    	// frees their space. onPostExecute shows them again when the order has a service fee.
    	if (Global.PermiteSelecionarServico != EnumModoSelecaoServico.SomentePercentual && Global.PermiteSelecionarServico != EnumModoSelecaoServico.Sim) {
    		lblTaxaLabel.setVisibility(View.GONE);
    		lblTotalTxValue.setVisibility(View.GONE);
    	}
    	
        PopulateListView();
	}
	
	/**
	 * Vibrates as key feedback, then closes the screen; used by both the caption bar and the close
	 * button.
	 */
	private void sair() {
		Global.VibraTecla();
		finish();
	}
	
	/**
	 * Loads with the waiting dialog shown. The catch covers only an Excecao raised while starting
	 * the task; failures inside the task are handled in onPostExecute.
	 */
	private void PopulateListView() {
		try {
			new LoadPedidoTask(false).execute();
		}
		catch (Excecao e) {
			Dialogs.MostraMensagemErro(this, e);
			finish();
		}
	}
	
	/**
	 * On a positive answer, calls removeAllItens(false) on the shared order, which the prompt
	 * describes as the items not yet saved, then reloads the list; any other answer only logs.
	 */
	View.OnClickListener CancelarTodosClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.Write(">> [Click Cancelar Todos] <<");
			Dialogs.MostraPergunta(ListaPedido.this, "Deseja excluir todos itens N\u00c3O gravados?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The "yes" answer.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Logger.Write("\t{Sim}");
						Global.VibraTecla();
						VendaFacade.getPedido().removeAllItens(false);
						PopulateListView();
					}
					else {
						Logger.Write("\t{N\u00e3o}");
					}
				}
			});
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		  // Only the order list builds entries, and super is called only for it.
		  if (v.getId() == R.id.listapedido_listview) {  
		    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    PedidoItemView piw = adpt.getPedidoItemView(acmi.position);
		    // Rows already saved and service rows get no entries. Delete is always offered for the
		    // rest, while Observações and Montagem need a non-null product with the matching flag.
		    if (! piw.isGravadoDB() && piw.getTipo() != EnumComandaTipoItem.Servico) {
		    	menu.setHeaderTitle(piw.getDescricao());
		    	menu.add(Menu.NONE, MENU_EXCLUIR_ITEM, Menu.NONE, "Excluir");
		    	Produto p = piw.getPedidoItem().getProduto();
		    	if (p != null) {
		    		if (p.isExibirObservacoes()) {
		    			menu.add(Menu.NONE, MENU_OBSERVACOES_ITEM, Menu.NONE, "Observa\u00e7\u00f5es");	
		    		}
		    		if (p.PossuiMontagem) {
		    			menu.add(Menu.NONE, MENU_MONTAGENS_ITEM, Menu.NONE, "Montagem");
		    		}
		    	}
		    }
		    super.onCreateContextMenu(menu, v, menuInfo);
		  }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The position is the long-pressed row and is passed unchanged to the handler for the
	    // chosen entry.
	    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    	case MENU_EXCLUIR_ITEM:
	    		excluirItemSelecionado(acmi.position);
	    		return true;
	    	case MENU_OBSERVACOES_ITEM:
	    		ExibirObs(acmi.position);
	    		return true;
	    	case MENU_MONTAGENS_ITEM:
	    		editarMontagem(acmi.position);
	    		return true;
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The notes screen is recognised by its layout id used as request code. The result code is
		// not checked, so any return from it triggers a silent reload.
		if  (requestCode == R.layout.observacoes) {
			new LoadPedidoTask(true).execute();
	  	}
	}
	
	/**
	 * A saved row is refused at once with an error vibration; otherwise deletion waits for the
	 * user's confirmation.
	 */
	private void excluirItemSelecionado(final int position) {
		Logger.Write(">> [Click Excluir Item] <<");
		PedidoItemView piw = adpt.getPedidoItemView(position);
		if (piw.isGravadoDB()) {
			Global.VibraError();
			Dialogs.MostraMensagem(this, "N\u00e3o \u00e9 poss\u00edvel excluir um item j\u00e1 gravado.");
		} else {
			Dialogs.MostraPergunta(this, "Deseja excluir este item?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						try {
							// The row is read again when the answer arrives. A service item raises
							// an exception that the catch below shows as an error, so it is not
							// removed.
							PedidoItemView piw = adpt.getPedidoItemView(position);
							if (piw.getPedidoItem().getTipo() == PedidoItem.TIPO_SERVICO) {
								throw new Exception("N\u00e3o \u00e9 permitida a exclus\u00e3o do servi\u00e7o!");
							}
							// Removes by index from the order itself, which relies on adapter row
							// N matching item N of getItens(); the list is then rebuilt.
							VendaFacade.getPedido().getItens().remove(position);
							PopulateListView();
							Global.VibraOK();
						} catch (Exception ex) {
							Dialogs.MostraMensagemErro(ListaPedido.this, ex);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Opens the notes editor only for an unsaved product row whose product allows notes; the
	 * reload happens in onActivityResult.
	 */
	private void ExibirObs(int position) {
		if (position >= 0) {
			PedidoItemView piw = adpt.getPedidoItemView(position);
			if (!piw.isGravadoDB()) {
				if (piw.getPedidoItem().getTipo() == PedidoItem.TIPO_PRODUTO) {
					Produto produto = piw.getPedidoItem().getProduto();
					if (produto.isExibirObservacoes()) {
						ObservacaoFacade obsFacade = new ObservacaoFacade(); 
						obsFacade.informarObservacoes(ListaPedido.this, piw.getPedidoItem(), false);
					}
				}
			}
		}
	}
	
	/**
	 * Opens the assembly editor for an unsaved product row; its callback reloads silently so the
	 * totals include the new assembly.
	 */
	private void editarMontagem(int position) {
		if (position >= 0) {
			PedidoItemView piw = adpt.getPedidoItemView(position);
			if (!piw.isGravadoDB()) {
				if (piw.getPedidoItem().getTipo() == PedidoItem.TIPO_PRODUTO) {
					MontagemFacade mntFacade = new MontagemFacade();
					mntFacade.informarMontagem(this, piw.getPedidoItem(), new NotifyReceiver() {
						@Override
						public void onReceive(Intent data) {
							new LoadPedidoTask(true).execute();
						}
					});
				}
			}
		}
	}
	
	
	/**
	 * Must run after setContentView and before any LoadPedidoTask, whose onPostExecute writes to
	 * the fields set here.
	 */
	private void bindObjects() {
		relativeLayoutConsumo = (RelativeLayout) findViewById(R.id.listapedido_consumo);
		lblTotalValorConsumo  = (TextView)findViewById(R.id.listapedido_valor_consumo);
		lblRestamLabel        = (TextView)findViewById(R.id.listapedido_restante_label);
		lblRestamValue        = (TextView)findViewById(R.id.listapedido_valor_consumo_restante);
		lvwListaPedido        = (ListView)findViewById(R.id.listapedido_listview);
		registerForContextMenu(lvwListaPedido);
		lblTotal              = (TextView)findViewById(R.id.listapedido_total);
		lblTaxaLabel          = (TextView)findViewById(R.id.listapedido_taxa_label);
		lblTotalTxValue       = (TextView)findViewById(R.id.listapedido_taxa_valor);
		lblTotalDescValue     = (TextView)findViewById(R.id.listapedido_desconto);
		captionBar            = (ViewCaptionBar)findViewById(R.id.listapedido_caption_bar);
		captionBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				sair();
			}
		});
		btnCancelarTodos      = (Button)findViewById(R.id.btnCancelarTodos);
		btnCancelarTodos.setOnClickListener(CancelarTodosClickListener);
		btnFechar             = (Button)findViewById(R.id.btnFechar);
		btnFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sair();
			}
		});
		btnPreConta = (Button)findViewById(R.id.btnPreConta);
		btnPreConta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComandaFacade cmdFacade = new ComandaFacade();
				cmdFacade.emitirPreConta(ListaPedido.this);
			}
		});
		// The pre-bill button is hidden when the order does not allow emitting one.
		if (! VendaFacade.getPedido().isHabilitadoEmitirPreConta()) {
			btnPreConta.setVisibility(View.GONE);
		}
		if (Global.PermiteSelecionarServico != EnumModoSelecaoServico.SomentePercentual
			&& Global.PermiteSelecionarServico != EnumModoSelecaoServico.Sim) {
			lblTaxaLabel.setVisibility(View.INVISIBLE);
	         lblTotalTxValue.setVisibility(View.INVISIBLE);
		}
	}	
	
	
	/**
	 * Builds the adapter and order view in the background and then updates the screen. silentMode
	 * skips both the waiting dialog and the error message; it is used for reloads after a child
	 * editor returns.
	 */
	private class LoadPedidoTask extends AsyncTask<Comanda, Void, Void> {
		Exception error = null;
		boolean silentMode = false;
		
		public LoadPedidoTask(boolean silentMode) {
			super();
			this.silentMode = silentMode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (! silentMode) {
				Dialogs.MostraAguarde(ListaPedido.this, "Carregando itens...");
			}
		}
		@Override
		protected Void doInBackground(Comanda... comandas) {
			try {
				if (comandas != null && comandas.length > 0) {
					Comanda comanda = comandas[0];
				}
				// Both objects go into activity fields that onPostExecute reads.
				adpt = new ListaPedidoAdapter(ListaPedido.this);
				pedidoView = new PedidoView(VendaFacade.getPedido());

			} catch (Exception e) {
				// The exception is kept so it can be reported on the UI thread.
				error = e;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Called even in silent mode, when no waiting dialog was opened.
			Dialogs.FechaAguarde();
			// Any load error closes the activity; a silent reload closes it without a message.
			if (error != null) {
				if (! silentMode) {
					Dialogs.MostraMensagemErro(ListaPedido.this, error);
				}
				finish();
				return;
			} else {
				lblTotal.setText(pedidoView.getValorTotal());
				lblTotalDescValue.setText(pedidoView.getValorDesconto());
				
				// With a consumption value, the block shows the consumed amount and what remains.
				// When the limit is exceeded, the label becomes "Excedeu: " and the amount turns
				// red.
				if (! pedidoView.hasValorConsumo()) {
					relativeLayoutConsumo.setVisibility(View.GONE);
				} else {
					relativeLayoutConsumo.setVisibility(View.VISIBLE);
					lblTotalValorConsumo.setText(pedidoView.getValorConsumo());
					if (! pedidoView.isExcedeuLimiteConsumo()) {
						lblRestamValue.setText(pedidoView.getValorConsumoRestante());
					} else {
						lblRestamLabel.setText("Excedeu: ");
						lblRestamValue.setText(pedidoView.getValorConsumoRestante());
				         lblRestamValue.setTextColor(Color.RED);
					}
				}		        
			}
		
			// Fee labels become visible whenever the order has a fee, even if the service mode hid
			// them; the fee text is set in every case.
			if (pedidoView.hasTaxaServico()) {
				lblTaxaLabel.setVisibility(View.VISIBLE);
				lblTotalTxValue.setVisibility(View.VISIBLE);
			} 
	         lblTotalTxValue.setText(pedidoView.getValorTaxaServico());
			// Set last, so the list shows the rows built during this load.
			lvwListaPedido.setAdapter(adpt);
		}
	}
}
