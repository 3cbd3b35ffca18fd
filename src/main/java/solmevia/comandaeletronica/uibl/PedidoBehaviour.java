/*
 * Takes a comanda (order tab) number or object and attaches it to the current pedido held by
 * VendaFacade, opening a new comanda when none is open and the configuration allows it. Validation
 * checks the number's range, check digit, RFID mapping and blocking rules. Opening then runs as a
 * chain of dialogs: client name or client search, client observation, services, number of people,
 * and finally finalizaAberturaComanda. Each step calls the next from its dialog callback, and any
 * failure or cancel ends the chain in sendNotifyError. The outcome goes out as an Intent with
 * ACTION_INFORMAR_COMANDA and a RESULT_STATE code, either to the listener passed in or as a global
 * broadcast.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaComandasActivity;
import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.NFCManager;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.listeners.EnumOkCancelado;
import solmevia.comandaeletronica.listeners.GenericListener;
import solmevia.comandaeletronica.listeners.IActionNotifyListener;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumExibeObsCliente;
import solmevia.comandaeletronica.models.EnumModoSelecaoServico;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumNumeroPessoas;
import solmevia.comandaeletronica.models.EnumOrigemComanda;
import solmevia.comandaeletronica.models.EnumValidacaoMenorIdade;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.util.DateUtil;

public class PedidoBehaviour extends InputComandaBehaviour {

	/**
	 * Action carried by every result Intent this class sends, whatever the outcome.
	 */
	public static final String ACTION_INFORMAR_COMANDA = "com.solmevia.comandaeletronica.pedidobehaviour.informar_comanda";

	/**
	 * Extra keys: RESULT_STATE holds one of the STATE_ codes below, and RESULT_ERROR holds the
	 * message text, set only with STATE_ERROR.
	 */
	public static final String RESULT_STATE = "com.solmevia.comandaeletronica.pedidobehaviour.result_state";
	public static final String RESULT_ERROR = "com.solmevia.comandaeletronica.pedidobehaviour.result_error";

	/**
	 * STATE_PEDIDO_ABERTO is sent from validacaoInicial. STATE_EFETUAR_FECHAMENTO_PEDIDO replaces
	 * STATE_SUCCESS when the pedido is open and already has products.
	 */
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_PEDIDO_ABERTO = 2;
	public static final int STATE_EFETUAR_FECHAMENTO_PEDIDO = 3;

	private VendaFacade vendaFacade;

	/**
	 * With no listener, every notification is broadcast through Global.NotificadorAcoes.
	 */
	public PedidoBehaviour(Activity activity, EnumOrigemComanda origem) {
		super(activity, origem, null, null);
	}

	public PedidoBehaviour(Activity activity, EnumOrigemComanda origem, IActionNotifyListener actionNotifyListener) {
		super(activity, origem, null, actionNotifyListener);
	}

	/**
	 * The origin decides later branches: NFC opens a new comanda without a confirmation dialog,
	 * and ListaComandas asks for or validates the number instead of showing the comanda list.
	 */
	public void setOrigem(EnumOrigemComanda origem) {
		this.origem = origem;
	}

	/**
	 * Runs the parent checks, then the rules for the active control mode, throwing to block the
	 * selection. Table modes need a mesa on the pedido. In comanda-only mode, the same number
	 * again is rejected, and an open pedido tied to a different comanda is rejected.
	 */
	@Override
	void validacaoInicial(long numeroComanda) throws Exception {
		super.validacaoInicial(numeroComanda);

		if (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual
				|| Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda) {
			if (!VendaFacade.getPedido().hasMesa())
				throw new Exception("Nenhuma mesa selecionada!");
		} else if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
			if (VendaFacade.getPedido().hasComanda()) {
				if (VendaFacade.getPedido().getComanda().getNumero() == numeroComanda) {
					throw new Exception("Comanda [" + numeroComanda + "] já está identificada!");
				} else {
					if (VendaFacade.getPedido().isAberto()) {
						long numComandaPedido = VendaFacade.getPedido().getComanda().getNumero();

						if (numComandaPedido != numeroComanda) {
							throw new Exception(
									"O pedido atual já está vinculado a comanda [" + numComandaPedido + "]. "
											+ "Confirme ou cancele o pedido antes de selecionar outra comanda.");
						} else {
							// Pedido aberto
							sendNotifyPedidoAberto();
						}
					}
				}
			}

			// In comanda-only mode the pedido still needs a mesa, because later lookups use its
			// id. The default mesa is used unless the current one is locked.
			if (!VendaFacade.getPedido().isMesaBloqueada()) {
				VendaFacade.getPedido().setMesa(MesaFacade.getMesaPadrao());
			}
		}
	}

	/**
	 * A number of 0 means no number was given yet. ControleMesaSemComanda does nothing further
	 * here.
	 */
	@Override
	void solicitaoNumeroComanda(long numeroComanda) throws Exception {
		super.solicitaoNumeroComanda(numeroComanda);

		if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
			if (numeroComanda == 0)
				Dialogs.InputBox(activity, "Informe o número da comanda:", ComandaClickInputBoxListener);
			else
				validarInformacaComanda(String.valueOf(numeroComanda));
		} else if (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual) {
			// Fila de espera, e comanda a ser aberta passada como 0 ao criar
			// mesa, logo objeto comanda o número zero, mas passado como -1 para
			// frente...
			if (VendaFacade.getPedido().getMesa() != null && VendaFacade.getPedido().getMesa().isFilaEspera() && numeroComanda == 0)
				numeroComanda = -1;

			// númerocomanda igual 0 + abrir comanda automaticamente: continua.
			if (numeroComanda == 0 && Global.Configuracoes.getControleMesaComanda()
					.getAbrirComandaAutomaticamente() == EnumNaoSim.Sim) {
				numeroComanda = -1L;
			}

			// From the comanda list, the number is asked for or validated directly. From any other
			// origin, the list activity is opened, and its result comes back through the activity.
			if (origem == EnumOrigemComanda.ListaComandas) {
				if (numeroComanda == 0)
					Dialogs.InputBox(activity, "Informe o número da comanda:", ComandaClickInputBoxListener);
				else
					validarInformacaComanda(String.valueOf(numeroComanda));
			} else {
				showListaComandas(activity);
			}
		}
	}

	/**
	 * An existing Comanda object skips the range, check digit and database lookup done for typed
	 * numbers.
	 */
	@Override
	void solicitaoNumeroComanda(Comanda comanda) throws Exception {
		super.solicitaoNumeroComanda(comanda);

		validarInformacaComanda(comanda);
	}

	/**
	 * Only rejects a null comanda or number 0 before the client steps. The NFC reader is paused
	 * while this runs and resumed in finally, even when an error is notified.
	 */
	private void validarInformacaComanda(Comanda comanda) {
		try {

			boolean filaEspera = VendaFacade.getPedido().getMesa() != null
					&& VendaFacade.getPedido().getMesa().isFilaEspera();

			NFCManager.pause();

			if (comanda == null || comanda.getNumero() == 0)
				throw new Exception("Nenhuma comanda informada para validação!");

			informarNomeCliente(comanda);
		} catch (Exception e) {
			sendNotifyError(e);
		} finally {
			NFCManager.resume();
		}
	}

	private void validarInformacaComanda(String numeroComanda) {
		try {
			boolean filaEspera = VendaFacade.getPedido().getMesa() != null
					&& VendaFacade.getPedido().getMesa().isFilaEspera();

			boolean abreComandaAutomaticamente = Global.Configuracoes.getControleMesaComanda()
					.getAbrirComandaAutomaticamente() == EnumNaoSim.Sim;

			NFCManager.pause();

			// Blank or null text, for example an empty input box, fails before any parsing.
			if (numeroComanda == null || numeroComanda.trim().isEmpty())
				throw new Exception("Nenhuma comanda informada para validação!");

			Long nComanda = Global.getLong(numeroComanda);

			// Mapeamento RFID -> Número Comanda
			nComanda = cartaoRFIDMapeado(nComanda);

			Comanda c;

			// valida intervalo e dv do número da comanda
			// Número = -1 para criar uma nova comanda. Sem controle de mesa.
			if ((abreComandaAutomaticamente || filaEspera) && nComanda == -1) {
				c = new Comanda();
				c.setNumero(nComanda);
			} else {
				validarNumeroComanda(nComanda);

				// Relies on the pedido already having a mesa. A null result means no open comanda
				// with this number on that mesa.
				c = ComandaFacade.getComandaSeExiste(VendaFacade.getPedido().getMesa().getId(), nComanda);
			}

			// Verifica se já existe uma comanda aberta para o número
			// informado...
			if (c == null) {
				// Se não, verifica se pode abrir uma comanda com esta numeração
				if (!Global.AbreComanda)
					throw new Exception(String.format("Comanda [%1$d] não está aberta!", nComanda));

				// Verifica em qual situação o usuário pode abrir uma comanda
				// nova...
				permiteAbrirComanda(nComanda);

				// Realiza a abertura da comanda...
				perguntaSeDesejaAbrir(nComanda);
			} else
				informarNomeCliente(c);

		} catch (Exception e) {
			sendNotifyError(e);
		} finally {
			NFCManager.resume();
		}
	}

	/**
	 * The number is returned unchanged unless the RFID card table is enabled, in which case
	 * ComandaDB translates the card number.
	 */
	private long cartaoRFIDMapeado(long numeroCartaoRFID) throws Exception {
		if (Global.Configuracoes.getControleMesaComanda().geUsaTabelaCartaoRFID().equals(EnumNaoSim.Nao))
			return numeroCartaoRFID;

		ComandaDB cdb = new ComandaDB();

		return cdb.localizaMapeamentoCartoRFID(numeroCartaoRFID);
	}

	private void validarNumeroComanda(long numeroComanda) throws Exception {

		// Código entre 1 e (parâmetro CodigoCartaoInicial - 1)
		// Código entre (parâmetro CodigoCartaoFinal + 1) e 999.999.999.999
		// Valida no intervalo e nos dígitos verificadores
		if (numeroComanda <= 0L)
			throw new Exception("Código da comanda inválido!");

		// The check digit test is applied only when Global.ComandaValidaDV is set.
		if (Global.ComandaValidaDV && !Global.ValidaChecksum(numeroComanda))
			throw new Exception("Código da comanda inválido!");

		// Rejects only numbers outside the two limits, and only when both are positive.
		// With MinDigitosCartao 1000 and MaxDigitosCartao 2000, 999 and 2001 fail, while 1000, 1500
		// and 2000 pass.
		if (Global.MinDigitosCartao > 0 && Global.MaxDigitosCartao > 0 && (numeroComanda < Global.MinDigitosCartao
				|| numeroComanda > Global.MaxDigitosCartao)) {
			String s = "Código da comanda inválido! Fora do intervalo [%1$d - %2$d]";

			s = String.format(s, Global.MinDigitosCartao, Global.MaxDigitosCartao);

			throw new Exception(s);
		}
	}

	/**
	 * Reads a flag array from ComandaDB for this mesa and number. Index 0 means blocked, with the
	 * reason text at index 1. Index 2 means the number was used within the period. Index 3 means
	 * it is open on another mesa.
	 */
	private void permiteAbrirComanda(long numeroComanda) throws Exception {
		ComandaDB cdb = new ComandaDB();

		Object[] sit = cdb.permiteAbrir(VendaFacade.getPedido().getMesa().getId(), numeroComanda);

		if ((Boolean) sit[0]) {
			String s = String.format("Comanda [%1$d] bloqueada: %2$s", numeroComanda, sit[1]);

			throw new Exception(s);
		}

		// The "used in the period" flag is ignored when LimiteTempoAbrirComanda is 0.
		if (Global.LimiteTempoAbrirComanda != 0)
			if ((Boolean) sit[2]) {
				String s = String.format("Número de comanda [%1$d] já utilizado no período!", numeroComanda);

				throw new Exception(s);
			}

		if ((Boolean) sit[3]) {
			String s = String.format("Comanda [%1$d] já está aberta em outra mesa!", numeroComanda);

			throw new Exception(s);
		}
	}

	/**
	 * A tag read by NFC opens at once. Other origins show a yes/no question, whose answer is
	 * handled by ComandaClickListener.
	 */
	private void perguntaSeDesejaAbrir(long numeroComanda) throws Exception {

		if (origem == EnumOrigemComanda.NFC) {
			inicializaComanda(numeroComanda);
		} else {
			ComandaClickListener ccl = new ComandaClickListener(numeroComanda);

			Dialogs.MostraPergunta(activity, "Comanda [" + numeroComanda + "] não está aberta, abrir?", ccl);
		}
	}

	/**
	 * The age check runs before VendaFacade.setComanda, so a comanda that fails it is never set on
	 * the pedido.
	 */
	private void finalizaAberturaComanda(Comanda comanda) throws Exception {

		validarPermissaoVendaMenorIdade(comanda);

		VendaFacade.setComanda(comanda);

		// An open pedido that already has products reports that it should be closed now, instead
		// of reporting plain success.
		if (VendaFacade.getPedido().isAberto() && VendaFacade.getPedido().hasProdutos()) {
			sendNotifyEfetuarFechamentoPedido();
		} else {
			sendNotifySuccess();
		}
	}

	/**
	 * Only items not yet saved are checked. The first product that may not be sold to minors
	 * triggers one age check of the comanda's client, then the loop stops. A comanda without a
	 * client, or a closed pedido, skips the check.
	 */
	private void validarPermissaoVendaMenorIdade(Comanda comanda) throws Exception {
		if (VendaFacade.getPedido().isAberto() && Global.Configuracoes.getControleMesaComanda()
				.getValidacaoMenorIdade() != EnumValidacaoMenorIdade.Nao) {
			for (PedidoItem pi : VendaFacade.getPedido().getItensNaoGravados()) {
				if (pi.getTipo() == PedidoItem.TIPO_PRODUTO
						&& pi.getProduto().getPermiteVenderMenorIdade() == EnumNaoSim.Nao && comanda != null
						&& comanda.getCliente() != null) {
					final ComandaCliente comandaCliente = comanda.getCliente();

					DateUtil dateUtil = new DateUtil();
					dateUtil.verificarMaiorIdade(comandaCliente.getDataNascimento(),
							comandaCliente.getTipoPessoa());

					break;
				}
			}
		}
	}

	/**
	 * Builds an in-memory Comanda holding only the number and starts the client steps with it.
	 */
	private void inicializaComanda(long numeroComanda) throws Exception {
		Comanda c = new Comanda();
		c.setNumero(numeroComanda);

		informarNomeCliente(c);
	}

	/**
	 * The observation dialog appears only when the client is set to show it on sale and the text
	 * is not blank. Either way, informarServicos comes next, directly or from the dialog callback.
	 */
	private void mostrarObservacaoCliente(final Comanda c) throws Exception {
		if (c.getCliente() != null
				&& c.getCliente().getExibeObsCliente() == EnumExibeObsCliente.ExibeNaVenda) {
			if (c.getCliente().getObservacao() != null && c.getCliente().getObservacao().trim().length() > 0) {
				final ClienteFacade cf = new ClienteFacade();
				cf.exibirObservacao(activity, c, new NotifyReceiver() {

					@Override
					public void onReceive(Intent intent) {
						try {
							informarServicos(c);
						} catch (Exception e) {
							sendNotifyError(e);
						}
					}
				});
			} else {
				informarServicos(c);
			}
		} else {
			informarServicos(c);
		}
	}

	/**
	 * A saved comanda skips service selection. A new one first gets the default services, then
	 * sees the list only if the selection mode has matching services.
	 */
	private void informarServicos(final Comanda c) throws Exception {
		if (c.isGravado()) {
			informarNumeroPessoas(c);
		} else {
			ServicoFacade sf = new ServicoFacade();
			sf.incluirServicosDefault(activity);

			if (Global.PermiteSelecionarServico != EnumModoSelecaoServico.Nao) {
				boolean mostrarListagem = false;

				// Example: with SomenteValor and only percentage services, the list is skipped and
				// the flow goes straight to the number of people.
				if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.SomentePercentual
						&& sf.hasServicosPercentual()) {
					mostrarListagem = true;
				} else if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.SomenteValor
						&& sf.hasServicosValor()) {
					mostrarListagem = true;
				} else if (Global.PermiteSelecionarServico == EnumModoSelecaoServico.Sim
						&& (sf.hasServicosPercentual() || sf.hasServicosValor())) {
					mostrarListagem = true;
				}

				if (mostrarListagem) {
					sf.informarServicos(activity, new NotifyReceiver() {

						@Override
						public void onReceive(Intent intent) {
							String action = intent.getAction();

							try {
								// Other actions are ignored. A missing RESULT extra counts as
								// cancel, and any option other than OK or CANCELAR leaves the
								// chain without a notification.
								if (action.equals(ListaServicos.ACTION_RESULT_NOTIFIER)) {
									int option = intent.getIntExtra(
											ListaServicos.RESULT, ListaServicos.RESULT_CANCELAR);

									if (option == ListaServicos.RESULT_OK) {
										informarNumeroPessoas(c);
									} else if (option == ListaServicos.RESULT_CANCELAR) {
										sendNotifyError(new Exception("Abertura de comanda cancelada!"));
									}
								}
							} catch (Exception e) {
								sendNotifyError(e);
							}
						}
					});
				} else {
					informarNumeroPessoas(c);
				}
			} else {
				informarNumeroPessoas(c);
			}
		}
	}

	private void informarNumeroPessoas(final Comanda comanda) throws Exception {
		// The number of people is asked only for a new comanda that has none yet. It is stored on
		// the comanda being opened, which the pedido takes in finalizaAberturaComanda.
		if (Global.PedirPessoas == EnumNumeroPessoas.AoAbrirComanda && comanda != null && !comanda.isGravado()
				&& comanda.getNumeroPessoas() == 0) {
			// The entered count arrives in onResult. Any result other than Ok, or an exception
			// there, goes to onError and ends the chain with an error notification.
			ComandaFacade.informarNumeroPessoas(activity, new GenericListener<EnumOkCancelado, Integer>() {

				@Override
				public void onResult(EnumOkCancelado result, Integer data) {
					try {
						if (result != EnumOkCancelado.Ok) {
							throw new Exception("Cancelado pelo operador!");
						}

						Pedido pedido = VendaFacade.getPedido();

						comanda.setNumeroPessoas(data);

						// Only a saved comanda has its count written through ComandaDB. Otherwise
						// the count stays on the in-memory comanda passed to
						// finalizaAberturaComanda.
						if (pedido.hasComanda()) {
							if (comanda.isGravado()) {
								ComandaDB cDB = new ComandaDB();
								cDB.SetNroPessoas(comanda.getId(), comanda.getNumeroPessoas());
							}
						}

						finalizaAberturaComanda(comanda);
					} catch (Exception exception) {
						onError(exception);
					}
				}

				@Override
				public void onError(Exception exception) {
					sendNotifyError(exception);
				}
			});
		} else {
			finalizaAberturaComanda(comanda);
		}
	}

	/**
	 * Client steps apply only to unsaved comandas. The name dialog wins when VinculaClienteNome is
	 * set. Otherwise a client search runs when clients are linked or age validation is active. Any
	 * other case goes straight to the observation step.
	 */
	private void informarNomeCliente(Comanda comanda) throws Exception {
		if (Global.VinculaClienteNome && comanda != null && !comanda.isGravado()) {
			// The name box is prefilled with the current pedido client's name, or left empty when
			// there is none.
			ComandaCliente cc = VendaFacade.getPedido().getCliente();

			ClienteFacade cf = new ClienteFacade();
			cf.informarNomeCliente(activity, cc == null ? null : cc.getNome(),
					new GenericListener<EnumOkCancelado, String>() {

						@Override
						public void onResult(EnumOkCancelado result, String data) {
							if (result == EnumOkCancelado.Ok) {
								try {
									Logger.Write(String.format("\tNome informado: %s", data));
									VendaFacade.atribuiNomeCliente(comanda, data);

									mostrarObservacaoCliente(comanda);
								} catch (Exception e) {
									onError(e);
								}
							} else {
								Logger.Write("\t[ CLICK CANCELAR ]");
								sendNotifyError(new Exception("Abertura de comanda cancelada!"));
							}
						}

						@Override
						public void onError(Exception exception) {
							sendNotifyError(exception);
						}
					});
		} else if ((Global.VinculaCliente || Global.Configuracoes.getControleMesaComanda()
				.getValidacaoMenorIdade() != EnumValidacaoMenorIdade.Nao)
				&& comanda != null && !comanda.isGravado()) {

			ClienteFacade cf = new ClienteFacade();
			cf.pesquisarCliente(activity, new GenericListener<EnumOkCancelado, Cliente>() {

				@Override
				public void onResult(EnumOkCancelado result, Cliente data) {
					try {
						if (result == EnumOkCancelado.Ok) {
							if (data == null) {
								throw new Exception("Nenhum cliente selecionado!");
							}

							Logger.Write(String.format("\tSelecionado >> Id:%s", data.IdCliente));

							// NaoPermiteEntrada checks the selected client's age here, before the
							// comanda is opened. Other validation modes check later, only against
							// restricted products in finalizaAberturaComanda.
							if (Global.Configuracoes.getControleMesaComanda()
									.getValidacaoMenorIdade() == EnumValidacaoMenorIdade.NaoPermiteEntrada
									&& !comanda.isGravado()) {
								DateUtil dateUtil = new DateUtil();
								dateUtil.verificarMaiorIdade(data.getDataNascimento(), data.getTipoPessoa());
							}

							if (data != null)
								comanda.setCliente(ComandaCliente.parseFrom(data));

							mostrarObservacaoCliente(comanda);
						} else {
							Logger.Write("\t[ CLICK CANCELAR ]");
							throw new Exception("Abertura de comanda cancelada!");
						}
					} catch (Exception e) {
						onError(e);
					}
				}

				@Override
				public void onError(Exception exception) {
					sendNotifyError(exception);
				}
			});
		} else {
			mostrarObservacaoCliente(comanda);
		}
	}

	/**
	 * The context must be an Activity, because of the cast. R.layout.listacomandas is used as the
	 * request code the caller sees in its activity result.
	 */
	public void showListaComandas(Context context) {
		Intent myIntent = new Intent(context, ListaComandasActivity.class);
		((Activity) context).startActivityForResult(myIntent, R.layout.listacomandas);
	}

	/**
	 * Every notifier builds the same action with a different state. A listener passed to the
	 * constructor takes precedence over the global broadcast.
	 */
	private void sendNotifyPedidoAberto() {
		Intent intent = new Intent();
		intent.setAction(ACTION_INFORMAR_COMANDA);
		intent.putExtra(RESULT_STATE, STATE_PEDIDO_ABERTO);

		if (actionNotifyListener == null) {
			Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
		} else {
			actionNotifyListener.onReceiveActionNotification(intent.getAction(), intent);
		}
	}

	/**
	 * The error text is the exception message, which may be null if the exception was created
	 * without one.
	 */
	private void sendNotifyError(Exception err) {
		Intent intent = new Intent();
		intent.setAction(ACTION_INFORMAR_COMANDA);
		intent.putExtra(RESULT_ERROR, err.getMessage());
		intent.putExtra(RESULT_STATE, STATE_ERROR);

		if (actionNotifyListener == null) {
			Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
		} else {
			actionNotifyListener.onReceiveActionNotification(intent.getAction(), intent);
		}
	}

	private void sendNotifySuccess() {
		Intent intent = new Intent();
		intent.setAction(ACTION_INFORMAR_COMANDA);
		intent.putExtra(RESULT_STATE, STATE_SUCCESS);

		if (actionNotifyListener == null) {
			Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
		} else {
			actionNotifyListener.onReceiveActionNotification(intent.getAction(), intent);
		}
	}

	/**
	 * Sent instead of success when the pedido is open and has products, so the receiver can
	 * proceed to closing.
	 */
	private void sendNotifyEfetuarFechamentoPedido() {
		Intent intent = new Intent();
		intent.setAction(ACTION_INFORMAR_COMANDA);
		intent.putExtra(RESULT_STATE, STATE_EFETUAR_FECHAMENTO_PEDIDO);

		if (actionNotifyListener == null) {
			Global.NotificadorAcoes.sendBroadcast(intent.getAction(), intent);
		} else {
			actionNotifyListener.onReceiveActionNotification(intent.getAction(), intent);
		}
	}

	/**
	 * Remembers the number offered in the "open?" question so the positive answer can create that
	 * comanda.
	 */
	private class ComandaClickListener implements DialogInterface.OnClickListener {

		private long numeroComanda;

		ComandaClickListener(long numeroComanda) {
			this.numeroComanda = numeroComanda;
		}

		public void onClick(DialogInterface dialog, int buttonId) {
			try {
				// Any other button cancels.
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					Logger.Write("\tCLICK OK");
					inicializaComanda(numeroComanda);
				} else {
					Logger.Write("\tCLICK CANCELAR");
					throw new Exception("Operação cancelada!");
				}
			} catch (Exception err) {
				sendNotifyError(err);
			}
		}
	}

	/**
	 * Typed text is passed through unparsed. Blank input is rejected in validarInformacaComanda,
	 * and a cancelled box has no separate branch here.
	 */
	private OnClickListenerPlus ComandaClickInputBoxListener = new OnClickListenerPlus() {
		public void onClick(DialogInterface dialog, int buttonId, String inputText) {
			validarInformacaComanda(inputText);
		}
	};
}
