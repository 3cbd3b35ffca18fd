/*
 * Lets the operator build the assembly items (montagens) of one order item, one assembly group at
 * a time, with a searchable grid of options, a list of items already chosen, and
 * Finalizar/Cancelar buttons. The item to edit is passed through the static setPedidoItem before
 * the screen starts; without one, a new item comes from VendaFacade. The screen works on a
 * Util.Clone copy and copies quantity and assemblies back to the original only on a successful
 * finish. Grid taps arrive as NotifyReceiver broadcasts, and the outcome goes out as a broadcast
 * on ACTION_RESULT_NOTIFIER.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.MontagemItemAdapter;
import solmevia.comandaeletronica.adapter.PedidoMontagemAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.models.EnumAcaoVendaItemMontagem;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.Montagem;
import solmevia.comandaeletronica.models.MontagemGrupoItem;
import solmevia.comandaeletronica.models.MontagemItem;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.PedidoItemMontagem;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;
import solmevia.comandaeletronica.uibl.NotifyReceiver;
import solmevia.comandaeletronica.uibl.ObservacaoFacade;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class VendaMontagem extends BaseActivity {

	/**
	 * Static so a caller can hand the item over before the activity exists. It is null for a new
	 * item and is cleared in onDestroy, so the next launch without setPedidoItem starts a new
	 * item.
	 */
	private static PedidoItem pedidoItemOriginal = null;

	/** representa o pedido item baseado no item original */
	private PedidoItem pedidoItem;

	/** guarda o item de grupo de montagem atual */
	private MontagemGrupoItem montagemGrupoItem;

	/** armazena qual a montagem que está sendo exibida */
	private int indexMontagem = 0;

	/**
	 * Assembly groups of the product, shown one at a time. indexMontagem indexes this list.
	 */
	private ArrayList<Montagem> montagens = new ArrayList<Montagem>();

	/**
	 * List the grid adapter is built over. It is cleared and refilled in place, so
	 * notifyDataSetChanged shows each new filter result.
	 */
	private ArrayList<MontagemGrupoItem> itensFiltradosDoGrupo = new ArrayList<MontagemGrupoItem>();

	/**
	 * Full item list of the current group, used as the source for each filter pass.
	 */
	private ArrayList<MontagemGrupoItem> itensDoGrupoCompleto = new ArrayList<MontagemGrupoItem>();

	// variaveis de interface
	private TextView lblCnt;
	private TextView lblProduto;
	private TextView lblMontagemGrupo;
	private FrameLayout btnAnterior;
	private FrameLayout btnProximo;
	private Button btnFinalizar;
	private Button btnCancelar;
	private EditText txtPesquisa;
	private FrameLayout btnPesquisa;
	private GridView gridProdutos;
	private ListView lvwItensMontagem;
	private MontagemItemAdapter montagemItemAdapter;

	/**
	 * quantidade do item definida pela composicao (numero de itens de
	 * montagem vendidos)
	 */
	private int quantidadeDefinida = 0;

	// action da composicao finalizada
	public final static String ACTION_RESULT_NOTIFIER = "com.solmevia.comandaeletronica.vendamontagem_activity.notifier";
	/**
	 * Extra of the result broadcast, holding OK or CANCELAR.
	 */
	public final static String RESULT_CHOICE = "com.solmevia.comandaeletronica.vendamontagem_activity.result_choice";

	public final static int OK = 0;
	public final static int CANCELAR = 1;

	/** controla o painel de pesquisa */
	private boolean painelPesquisaVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendacomposta);

		final View decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private final Rect windowVisibleDisplayFrame = new Rect();
					private int lastVisibleDecorViewHeight;

					/**
					 * este evento eh chamado quando o teclado é questionado a
					 * aparecer e a desaparecer
					 */
					@Override
					public void onGlobalLayout() {
						decorView
								.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
						final int visibleDecorViewHeight = windowVisibleDisplayFrame
								.height();

						// The first layout pass only records the height, because there is nothing
						// to compare it with yet.
						if (lastVisibleDecorViewHeight != 0) {
							if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
								final int currentHeight = decorView.getHeight();
								final int keyboardHeight = currentHeight
										- windowVisibleDisplayFrame.bottom;
							} else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
								// The visible area grew by more than 150 px, which is taken as the
								// keyboard closing, so the search panel is hidden too. Example:
								// 800 before and 1200 now gives 800 + 150 < 1200.
								painelPesquisa(false);
							}
						}
						lastVisibleDecorViewHeight = visibleDecorViewHeight;
					}
				});

		// caso nao va ser definida a quantidade informada vendendo o produto,
		// entao a quantidade sera somente um .
		if (Global.ComposicaoDefineQuantidade == false)
			quantidadeDefinida = 1;

		// A null original means a new sale. Otherwise the screen edits a copy, so cancelling
		// leaves the original untouched.
		if (pedidoItemOriginal == null) // eh um item novo
			pedidoItem = VendaFacade.getPedidoItem();
		else
			// eh um item original para edicao
			pedidoItem = Util.Clone(pedidoItemOriginal);

		// Sold counters of these groups are changed in place by finalizarItemMontagem and by
		// deletions. finalizarMontagem copies them back to the original product.
		montagens = pedidoItem.getProduto().getMontagens();

		// atualiza as montagens que ja foram selecionadas anteriormente
		if (pedidoItem.getMontagens() != null)
			quantidadeDefinida = pedidoItem.getMontagens().size();

		// The views must exist before the automatic items are sold, because each sale refreshes
		// the lists and the counter.
		bindLocalVariables();
		// Registers the receiver that turns grid taps into sales. onDestroy undoes this.
		registerReceivers(true);
	};

	public static void setPedidoItem(PedidoItem pedItem) {
		pedidoItemOriginal = pedItem;
	}

	private Montagem getMontagemAtual() {
		return montagens.get(indexMontagem);
	}

	/**
	 * Returns the items still missing only for groups that demand an exact count, and 0 otherwise.
	 * Example: 3 required with 1 sold gives 2.
	 */
	private int getItensQuePrecisamSerVendidos(Montagem montagem) {
		int ret = 0;
		if (montagem.getObrigaQuantidadeExata() == EnumNaoSim.Sim)
			ret = montagem.getQuantidadeItens() - montagem.getItensVendidos();
		return ret;
	}

	/*
	 * Define qual montagem esta sendo feita por ele
	 */
	private void vendeMontagem(final MontagemGrupoItem mgi, boolean silentMode)
			throws Exception {

		// Kept in a field because onActivityResult resumes the sale from montagemGrupoItem after
		// the observation screen returns confirmed.
		this.montagemGrupoItem = mgi;

		// Silent mode is used for automatic items. It skips the limit checks and the observation
		// and quantity prompts, and records the item at once.
		if (silentMode) {
			finalizarItemMontagem(mgi);
		} else {

			Montagem montagemAtual = montagens.get(indexMontagem);

			int qtdMaxItensMontagem = pedidoItem.getProduto().QtdMaxItensMontagem;

			// The product-wide limit counts the assemblies chosen across all groups, not only the
			// current one. A limit of 0 means no limit.
			if (qtdMaxItensMontagem > 0)
				if (pedidoItem.getMontagens().size() >= qtdMaxItensMontagem) {
					String s = String
							.format("Para este produto, são permitidos no máximo [%s] itens de montagem.",
									qtdMaxItensMontagem);
					throw new Exception(s);
				}

			// se estiver setado para ter quantidade maxima, entao verifica
			if (montagemAtual.getQuantidadeItens() > 0)
				// se ja tiver vendido todos os itens de montagem, entao da erro
				if (montagemAtual.getItensVendidos() >= montagemAtual
						.getQuantidadeItens()) {
					String s = String
							.format("São permitidos no máximo [%s] itens para esta montagem.",
									montagemAtual.getQuantidadeItens());
					throw new Exception(s);
				}

			if (mgi.getItem().getPossuiObservacao() == EnumNaoSim.Sim) {
				pedidoItem.getProduto();
				if (mgi.getItem().getPossuiObservacao() == EnumNaoSim.Sim) {
					// With ExibeObsAoVender at 0, the observation screen opens first and the
					// quantity prompt follows only after it is confirmed. Any other value goes
					// straight to the quantity.
					if (Global.ExibeObsAoVender == 0) {
						ObservacaoFacade fac = new ObservacaoFacade();
						fac.informarObservacoes(this, mgi.getItem(), false,
								false);
					} else {
						informarQuantidade(mgi);
					}
				} else {
					informarQuantidade(mgi);
				}
			} else {
				informarQuantidade(mgi);
			}

		}
	}

	/**
	 * Handles the observation result delivered as a notification. It follows the same rules as
	 * onActivityResult, but works on the item it was built with instead of the activity field.
	 */
	private class ObservacaoNotifyReceiver implements NotifyReceiver {
		private Activity activity;
		private MontagemGrupoItem itemMontagem;
		private boolean isUpdate = false;

		public ObservacaoNotifyReceiver(Activity activity,
				MontagemGrupoItem itemMontagem, boolean isUpdate) {
			this.activity = activity;
			this.itemMontagem = itemMontagem;
			this.isUpdate = isUpdate;
		}

		@Override
		public void onReceive(Intent intent) {
			if (intent.getAction().equals(
					ListaObs.ACTION_RESULT_NOTIFIER)) {
				int state = intent.getIntExtra(
						ListaObs.RESULT_CHOICE, ListaObs.CANCELAR);
				if (state == ListaObs.CONFIRMADO) {
					try {
						if (!isUpdate)
							informarQuantidade(activity, itemMontagem);
					} catch (Exception ex) {
						Dialogs.MostraMensagemErro(VendaMontagem.this, ex);
					}
				} else if (state == ListaObs.CANCELAR) {
					// se for somente para atualizar, nao deve cancelar o item
					if (!isUpdate) {
						itemMontagem = null;
						Toast.makeText(VendaMontagem.this,
								R.string.pedido_item_cancelado,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Leaving a group that demands an exact count is blocked until that count is reached. Example:
	 * 3 required and 1 sold shows the message and sets the counter to 1/3.
	 */
	private void voltaUmSubGrupo() {
		if (getItensQuePrecisamSerVendidos(getMontagemAtual()) > 0) {
			int itensVenderMax = getMontagemAtual().getQuantidadeItens();
			int itensVendidos = montagens.get(indexMontagem).getItensVendidos();

			Dialogs.MostraMensagem(this, String.format(
					"Devem ser vendidos [%1$s] itens neste grupo e foram vendidos [%2$s].",
					itensVenderMax, itensVendidos));

			lblCnt.setText(Global.getString(itensVendidos + "/"
					+ itensVenderMax));

			return;
		}

		// At the first group there is nowhere to go back to, so only a message is shown.
		if (indexMontagem <= 0)
			Dialogs.MostraMensagem(this, "Não há mais produtos");
		else {
			indexMontagem--;
			atualizaListaMontagemItem();
		}
		atualizarTextoItensVendidos();
	}

	private void avancaUmSubGrupo() {
		if (getItensQuePrecisamSerVendidos(getMontagemAtual()) > 0) {
			int itensVenderMax = getMontagemAtual().getQuantidadeItens();
			int itensVendidos = getMontagemAtual().getItensVendidos();

			Dialogs.MostraMensagem(this, String.format(
					"Devem ser vendidos [%1$s] itens neste grupo e foram vendidos [%2$s].",
					itensVenderMax, itensVendidos));

			lblCnt.setText(Global.getString(itensVendidos + "/"
					+ itensVenderMax));

			return;
		}

		// At the last group the operator must use Finalizar instead of moving on.
		if (indexMontagem >= montagens.size() - 1)
			Dialogs.MostraMensagem(this, "Não há mais produtos");
		else {
			indexMontagem++;
			atualizaListaMontagemItem();
		}
		atualizarTextoItensVendidos();
	}

	/** atualiza lista de itens das montagens */
	private void atualizaListaMontagemItem() {
		if (montagens.size() > 0) {
			if (indexMontagem == 0)
				btnAnterior.setVisibility(View.INVISIBLE);
			else
				btnAnterior.setVisibility(View.VISIBLE);

			// On the last group, or when there is only one, Finalizar replaces Proximo, so the
			// screen can only be finished from the end.
			if (indexMontagem == montagens.size() - 1
					|| montagens.size() <= 1) {
				btnProximo.setVisibility(View.INVISIBLE);
				btnFinalizar.setVisibility(View.VISIBLE);
			} else {
				btnProximo.setVisibility(View.VISIBLE);
				btnFinalizar.setVisibility(View.GONE);
			}

			// Changing group clears any search filter, because the filtered list is rebuilt from
			// the new group's full list.
			this.itensFiltradosDoGrupo.clear();

			Montagem mg = montagens.get(indexMontagem);
			itensDoGrupoCompleto = mg.getMontagemGrupo().getMontagemItems();
			this.itensFiltradosDoGrupo.addAll(itensDoGrupoCompleto);

			montagemItemAdapter = new MontagemItemAdapter(this,
					itensFiltradosDoGrupo);

			gridProdutos.setAdapter(montagemItemAdapter);

			atualizarTextoItensVendidos();

			lblMontagemGrupo.setText(mg.getMontagemGrupo().getDescricao());
		} else {
			// With no groups, only the navigation arrows are hidden and Finalizar keeps its layout
			// visibility.
			btnAnterior.setVisibility(View.INVISIBLE);
			btnProximo.setVisibility(View.INVISIBLE);
		}

	}

	/** atualiza a lista de montagens selecionadas */
	private void atualizaListaMontagensSelecionadas() {
		// Rebuilt from pedidoItem each time, so the list always mirrors its current assemblies.
		PedidoMontagemAdapter pma = new PedidoMontagemAdapter(this, pedidoItem);
		lvwItensMontagem.setAdapter(pma);
	}

	private void informarQuantidade(MontagemGrupoItem itemMontagem)
			throws Exception {
		informarQuantidade(this, itemMontagem);
	}

	private void informarQuantidade(Activity activity,
			MontagemGrupoItem itemMontagem) throws Exception {

		// Only items marked PedeQuantidade open the decimal prompt. The others are recorded
		// straight away with the quantity they already have.
		if (itemMontagem.getPedeQuantidade() == EnumNaoSim.Sim)
			Dialogs.InputBox(activity, "Informe a quantidade",
					KeyboardInputType.Decimal,
					new InformarQuantidadeInputBoxListener(activity,
							itemMontagem));
		else
			finalizarItemMontagem(itemMontagem);
	}

	/**
	 * Adds the item to the group at indexMontagem, so callers must point indexMontagem at the
	 * item's group first.
	 */
	private void finalizarItemMontagem(final MontagemGrupoItem itemMontagem) {
		// Each recorded item raises the quantity used when the composition defines the quantity.
		quantidadeDefinida++;

		Montagem montagemAtual = montagens.get(indexMontagem);

		PedidoItemMontagem pim = new PedidoItemMontagem(montagemAtual,
				itemMontagem);
		// Numbers follow the count of assemblies already chosen. Example: 2 already chosen gives
		// number 3.
		pim.setNumeroItem(pedidoItem.getMontagens().size() + 1);
		pedidoItem.addMontagem(pim);

		int qtdVendidos = montagemAtual.getItensVendidos();
		// The group's sold counter drives the exact-count checks and the n/m label.
		montagemAtual.setItensVendidos(++qtdVendidos);

		atualizaListaMontagensSelecionadas();
		atualizarTextoItensVendidos();
		atualizaListaMontagemItem();
	}

	private class InformarQuantidadeInputBoxListener implements
			OnClickListenerPlus {

		private Activity activity;
		private MontagemGrupoItem itemMontagem;

		public InformarQuantidadeInputBoxListener(Activity activity,
				MontagemGrupoItem itemMontagem) {
			this.activity = activity;
			this.itemMontagem = itemMontagem;
		}

		@Override
		public void onClick(DialogInterface dialog, int buttonId, String text) {
			// BUTTON1 is the confirming button. Anything else cancels the item with a toast.
			if (buttonId == AlertDialog.BUTTON1) {
				// A decimal comma is accepted. Example: "1,5" becomes "1.5", which is read as 1.5.
				double ret = Global.getDouble(text.replace(",", "."));

				// Zero or negative input reopens the same prompt with a fresh listener until a
				// valid value is given or the prompt is cancelled.
				if (ret <= 0) {
					Global.VibraError();
					Toast.makeText(activity, "Quantidade inválida.",
							Toast.LENGTH_SHORT).show();

					// nova chamada de recursividade
					Dialogs.InputBox(activity, "Informe a quantidade",
							KeyboardInputType.Decimal,
							new InformarQuantidadeInputBoxListener(activity,
									itemMontagem));
				} else {
					// The quantity is stored with 4 decimals. Example: 1.5 becomes 1.5000.
					itemMontagem.setQuantidade(new BigDecimal(ret).setScale(4,
							RoundingMode.HALF_DOWN));
					finalizarItemMontagem(itemMontagem);
				}
			} else {
				Toast.makeText(activity, R.string.pedido_item_cancelado,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** quando um item da montagem eh selecionado, entao pede a quantidade */
	private NotifyReceiver itemMontagemClick = new NotifyReceiver() {
		public void onReceive(Intent intent) {
			try {
				int montagemItemId = intent
						.getIntExtra(
								MontagemItemAdapter.SELECTED_MONTAGEM_ITEM,
								-1);

				// The default of -1 marks a broadcast without a valid id, which is ignored.
				if (montagemItemId >= 0) {
					painelPesquisa(false);

					// The sale works on the result of Util.Clone rather than on the adapter's own
					// object, so setting a quantity does not touch the grid's entry.
					MontagemGrupoItem itemMontagem = Util
							.Clone(montagemItemAdapter
									.getItemById(montagemItemId));
					vendeMontagem(itemMontagem, false);
				}

			} catch (Exception e) {
				Dialogs.MostraMensagemErro(VendaMontagem.this, e);
			}
		}
	};

	private class CancelarMontagem implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			cancelarMontagem();
		}
	}

	private class ConfirmarMontagem implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finalizarMontagem();
		}
	}

	private class NavegarSubGrupos implements View.OnClickListener {
		private boolean proximo = false;

		public NavegarSubGrupos(boolean proximo) {
			this.proximo = proximo;
		}

		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			if (proximo)
				avancaUmSubGrupo();
			else
				voltaUmSubGrupo();
		}
	}

	/**
	 * Listeners registered for ACTION_RESULT_NOTIFIER learn whether the composition was confirmed
	 * (OK) or dropped (CANCELAR).
	 */
	private void sendNotify(boolean cancelamento) {
		Intent retResult = new Intent();

		if (cancelamento)
			retResult.putExtra(RESULT_CHOICE, CANCELAR);
		else
			retResult.putExtra(RESULT_CHOICE, OK);

		Global.NotificadorAcoes.sendBroadcast(ACTION_RESULT_NOTIFIER,
				retResult);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the handed-over item and removes this screen's receivers, including every
		// receiver registered for its result action.
		pedidoItemOriginal = null;
		registerReceivers(false);
	};

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation as the Cancelar button instead of closing the
		// screen at once.
		cancelarMontagem();
	};

	private void inicializaItensUI() {
		this.painelPesquisaVisible = false;

		// inicializa as variaveis da interface
		lblCnt = (TextView) findViewById(R.id.vendacomposta_counter);
		lblProduto = (TextView) findViewById(R.id.vendacomposta_produto);
		lblMontagemGrupo = (TextView) findViewById(R.id.vendacomposta_grupomontagem);
		txtPesquisa = (EditText) findViewById(R.id.vendacomposta_pesquisa);
		// The search field starts hidden and is shown only through the search button.
		txtPesquisa.setVisibility(View.GONE);
		btnPesquisa = (FrameLayout) findViewById(R.id.vendacomposta_button_search);
		btnAnterior = (FrameLayout) findViewById(R.id.vendacomposta_previous);
		btnProximo = (FrameLayout) findViewById(R.id.vendacomposta_next);
		btnFinalizar = (Button) findViewById(R.id.vendacomposta_finish);
		btnCancelar = (Button) findViewById(R.id.vendacomposta_cancel);
		gridProdutos = (GridView) findViewById(R.id.vendacomposta_gridview);
		lvwItensMontagem = (ListView) findViewById(R.id.vendacomposta_listview);
		lvwItensMontagem.setOnItemClickListener(pedidoItemMontagemClick);

		btnPesquisa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// inverte o estado do painel de pesquisa
				painelPesquisa(!painelPesquisaVisible);
			}
		});

		btnAnterior.setOnClickListener(new NavegarSubGrupos(false));
		btnProximo.setOnClickListener(new NavegarSubGrupos(true));
		btnCancelar.setOnClickListener(new CancelarMontagem());
		btnFinalizar.setOnClickListener(new ConfirmarMontagem());

		txtPesquisa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// While the search field has focus, the window asks for the soft keyboard to stay
				// visible.
				if (hasFocus)
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		txtPesquisa.setSelectAllOnFocus(true);
		txtPesquisa.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering runs on every keystroke, so the grid follows the typed text as it
				// changes.
				pesquisarItensMontagem(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		txtPesquisa.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's search key filters again and consumes the event. Other actions
				// are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pesquisarItensMontagem(txtPesquisa.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	private void bindLocalVariables() {
		inicializaItensUI();

		// A product is still assumed further down, because montagens were taken from it in
		// onCreate.
		if (pedidoItem.getProduto() != null)
			lblProduto.setText(pedidoItem.getProduto().Nome);

		// se nao tem nenhum item montado ou se for uma nova venda, vende os
		// itens automaticos
		if (pedidoItem.getMontagens() == null || pedidoItem.getMontagens().size() == 0)
			vendeItensMontagemAutomaticos();

		// Refreshed after the automatic sales, so the grid and the chosen list start at the first
		// group with those items already in place.
		atualizaListaMontagemItem();
		atualizaListaMontagensSelecionadas();
	}

	private void registerReceivers(boolean register) {
		if (register) {
			Global.NotificadorAcoes.registerReceiver(itemMontagemClick,
					MontagemItemAdapter.ACTION_ITEM_SELECIONADO);
		} else {
			// Besides the grid receiver, this drops every listener of this screen's result action.
			Global.NotificadorAcoes.unregisterReceiver(itemMontagemClick);
			Global.NotificadorAcoes
					.unregisterReceivers(ACTION_RESULT_NOTIFIER);
		}
	}

	/**
	 * Sells each item marked automatic, whether or not it may later be deleted, across all groups.
	 */
	private void vendeItensMontagemAutomaticos() {
		try {

			// localiza as montagens para itens padroes
			for (Montagem montagem : montagens)
				for (final MontagemGrupoItem mgi : montagem
						.getMontagemGrupo().getMontagemItems())
					// vende os itens automaticos, permitindo excluir ou nao
					if (mgi.getAcaoVenda() == EnumAcaoVendaItemMontagem.AutomaticoNaoPermiteExcluir
							|| mgi.getAcaoVenda() == EnumAcaoVendaItemMontagem.AutomaticoPermiteExcluir) {
						// Points indexMontagem at the item's group, because finalizarItemMontagem
						// records the item against the current group.
						indexMontagem = montagens.indexOf(montagem);
						vendeMontagem(mgi, true);
					}
		} catch (Exception e) {
			// The first failure stops the remaining automatic sales and shows the error.
			Dialogs.MostraMensagemErro(this, e);
		}
		// Always returns to the first group, whatever group the loop last used.
		indexMontagem = 0;
	}

	private void painelPesquisa(final boolean mostrar) {
		if (mostrar) {
			txtPesquisa.setVisibility(View.VISIBLE);
			btnPesquisa
					.setBackgroundColor(getResources().getColor(
							R.color.montagem_button_search_pressed));
			// While searching, the chosen-items list is emptied so the keyboard and the grid have
			// room. Hiding the panel restores it.
			lvwItensMontagem.setAdapter(null);
		} else {
			txtPesquisa.setVisibility(View.GONE);
			btnPesquisa.setBackgroundColor(getResources().getColor(
					R.color.montagem_button_search));
			atualizaListaMontagensSelecionadas();
		}

		if (mostrar) {
			// coloca o foco na barra de pesquisa
			txtPesquisa.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Forces the keyboard open, because focusing the field alone may not show it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtPesquisa.getWindowToken(), 0);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Resets the filter. The field's text may remain, but an empty argument matches every
			// item, so the full group is shown again.
			pesquisarItensMontagem("");
			gridProdutos.requestFocus();
		}

		painelPesquisaVisible = mostrar;
	}

	/**
	 * Whether to filter is decided by the field's text, but matching uses the argument. The match
	 * is a case-insensitive substring of the short description. Example: "pao" matches "Pao
	 * Frances".
	 */
	private void pesquisarItensMontagem(CharSequence charSequence) {
		// A group with no items leaves the grid as it is.
		if (itensDoGrupoCompleto.size() > 0) {
			if (txtPesquisa.getText().length() > 0) {
				String s = charSequence.toString();
				ArrayList<MontagemGrupoItem> filtrado = new ArrayList<MontagemGrupoItem>(
						itensDoGrupoCompleto.size());

				for (MontagemGrupoItem mgi : itensDoGrupoCompleto) {
					if (mgi.getItem().getDescricaoReduzida().toLowerCase()
							.contains(s.toLowerCase()))
						filtrado.add(mgi);
				}

				itensFiltradosDoGrupo.clear();
				itensFiltradosDoGrupo.addAll(filtrado);
			} else {
				itensFiltradosDoGrupo.clear();
				itensFiltradosDoGrupo.addAll(itensDoGrupoCompleto);
			}

			montagemItemAdapter.notifyDataSetChanged();
			// The adapter is set again after the refresh so the grid redraws with the filtered
			// items.
			gridProdutos.setAdapter(montagemItemAdapter);
		}
	}

	private void cancelarMontagem() {
		Global.VibraTecla();
		Dialogs.MostraPergunta(this, "Deseja cancelar?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the confirming button closes the screen. The edited copy is
						// discarded and CANCELAR is broadcast.
						if (which == AlertDialog.BUTTON1) {
							finish();
							sendNotify(true);
						}
					}
				});
	}

	/**
	 * Throws on the first exact-count group that is still incomplete. The message gives the
	 * required count, the group description and the sold count.
	 */
	private void validarFinalizacaoMontagem() throws Exception {
		// verifica todas as montagens
		for (Montagem montagem : montagens) {
			// se tiver um item de montagem ainda nao vendido, entao nao
			// permite finalizar composicao
			int itensPrecisaVender = getItensQuePrecisamSerVendidos(montagem);

			if (itensPrecisaVender > 0) {
				String s = String
						.format("Devem ser vendidos [%s] itens para '%s' e foram vendidos [%s].",
								montagem.getQuantidadeItens(), montagem
										.getMontagemGrupo().getDescricao(),
								montagem.getItensVendidos());
				throw new Exception(s);
			}
		}
	}

	private void finalizarMontagem() {
		Global.VibraTecla();
		try {
			// agora soh precisa verificar se tem itens de montagem pra terminar
			// a montagem
			validarFinalizacaoMontagem();

			// especifica a quantidade do item, de acordo com a montagem

			/*
			 * se a venda for definida pelos itens vendidos, entao a quantidade
			 * ira ser a quantidade de itens de montagem vendidos, ou entao eh
			 * usado a quantidade digitada pelo operador vendido a quantidade de
			 * itens de montagem (quantidade definida é 1 se o produto for
			 * definido apenas por valor em vez de valor x qtd). se tiver uma
			 * quantidade ja definida, entao mantem o valor...
			 */
			if (Global.ComposicaoDefineQuantidade)
				pedidoItem.setQuantidade(quantidadeDefinida);
			else if (pedidoItem.getQuantidade() <= 0)
				pedidoItem.setQuantidade(1);

			// copia a quantidade e as montagens para o item original
			if (pedidoItemOriginal != null) {
				pedidoItemOriginal.setQuantidade(pedidoItem.getQuantidade());
				pedidoItemOriginal.setMontagens(pedidoItem.getMontagens());
				pedidoItemOriginal.getProduto().setMontagens(pedidoItem.getProduto().getMontagens());
			}

			finish();
			sendNotify(false);
		} catch (Exception e) {
			Global.VibraError();
			// Validation errors are shown as plain messages, and the screen stays open.
			Dialogs.MostraMensagem(this, e.getMessage());
		}
	}

	private void atualizarTextoItensVendidos() {
		// The n/m counter is shown only while an exact-count group is incomplete. Example: 1 of 3
		// sold shows "1/3", and a complete group shows nothing.
		if (getItensQuePrecisamSerVendidos(this.getMontagemAtual()) > 0) {
			lblCnt.setText(Global.getString(getMontagemAtual().getItensVendidos() + "/" + getMontagemAtual().getQuantidadeItens()));
		} else {
			lblCnt.setText("");
		}
	}

	/** remove um item de montagem */
	private AdapterView.OnItemClickListener pedidoItemMontagemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Global.VibraTecla();
			PedidoItemMontagem pim = (PedidoItemMontagem) lvwItensMontagem
					.getItemAtPosition(position);

			// Remembers the tapped assembly so an observation result that comes back through
			// onActivityResult has an item to refer to.
			montagemGrupoItem = pim.getItemMontagem();

			ArrayList<String> menu = new ArrayList<String>();

			menu.add("Excluir item");

			// The observations entry exists only for items that take observations, so menu index 1
			// is present only then.
			if (pim.getItemMontagem().getItem().getPossuiObservacao() == EnumNaoSim.Sim)
				menu.add("Observações do item");

			CharSequence[] items = menu.toArray(new CharSequence[menu.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					VendaMontagem.this);
			builder.setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							switch (which) {
							case 0: // excluir item
								excluir(dialogInterface, which);
								break;
							case 1:
								// observacoes
								observacoes();
								break;
							default:
								break;
							}
						}

						private void excluir(DialogInterface dialogInterface,
								int which) {
							ExcluirItemMontagem excluir = new ExcluirItemMontagem(
									pim);
							excluir.onClick(dialogInterface, which);
						}

						private void observacoes() {
							ObservacaoFacade obsFacade = new ObservacaoFacade();
							obsFacade.informarObservacoes(VendaMontagem.this, pim.getItemMontagem().getItem(), false, true);
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/** exclui um item de montagem do pedido, apos confirmacao */
	private class ExcluirItemMontagem implements
			DialogInterface.OnClickListener {

		private PedidoItemMontagem pedidoItemMontagem;

		public ExcluirItemMontagem(PedidoItemMontagem pedidoItemMontagem) {
			this.pedidoItemMontagem = pedidoItemMontagem;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			final MontagemItem mi = pedidoItemMontagem.getItemMontagem()
					.getItem();
			String s;

			try {
				// Automatic items marked as not deletable are refused with a message before any
				// confirmation is asked.
				if (pedidoItemMontagem.getItemMontagem().getAcaoVenda() == EnumAcaoVendaItemMontagem.AutomaticoNaoPermiteExcluir) {
					s = String.format("Não é permitido excluir o item '%s'!",
							mi.getDescricaoReduzida());
					throw new Exception(s);
				}

				Dialogs.MostraPergunta(VendaMontagem.this, String.format(
						"Deseja excluir o item '%s'?",
						mi.getDescricaoReduzida()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == AlertDialog.BUTTON1) {
									atualizaListaMontagemItem();
									// The sold counter is lowered on the group that matches by id,
									// so the exact-count checks see the removal.
									for (Montagem montagem : montagens)
										if (pedidoItemMontagem.getMontagem()
												.getId() == montagem.getId()) {
											int qtVendidos = montagem
													.getItensVendidos();
											qtVendidos--;
											montagem.setItensVendidos(qtVendidos);
											break;
										}
									pedidoItem.getMontagens().remove(
											pedidoItemMontagem);
									// Keeps the quantity in step with the number of chosen
									// assemblies.
									quantidadeDefinida--;

									PedidoMontagemAdapter pma = new PedidoMontagemAdapter(
											VendaMontagem.this, pedidoItem);
									pma.notifyDataSetChanged();
									lvwItensMontagem.setAdapter(pma);
									atualizarTextoItensVendidos();
								}
							}
						});
			} catch (Exception ex) {
				Dialogs.MostraMensagemErro(VendaMontagem.this, ex);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only observation results that carry data are handled. With IS_UPDATE set, the
		// observations of an existing item were edited and nothing else happens.
		if (requestCode == R.layout.observacoes && data != null) {
			int state = data.getIntExtra(
					ListaObs.RESULT_CHOICE, ListaObs.CANCELAR);
			boolean isUpdate = data.getBooleanExtra(
					ListaObs.IS_UPDATE, false);

			if (state == ListaObs.CONFIRMADO) {
				if (!isUpdate) {
					try {
						// A confirmed new item continues to the quantity step, using the item
						// stored by vendeMontagem.
						informarQuantidade(this, montagemGrupoItem);
					} catch (Exception ex) {
						Dialogs.MostraMensagemErro(this, ex);
					}
				}
			} else if (state == ListaObs.CANCELAR) {
				// se for somente para atualizar, nao deve cancelar o item
				if (!isUpdate) {
					// Cancelling the observations of a new item drops it without recording
					// anything.
					montagemGrupoItem = null;
					Toast.makeText(this, R.string.pedido_item_cancelado,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
