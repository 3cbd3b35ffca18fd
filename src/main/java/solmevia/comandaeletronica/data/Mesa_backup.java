/*
 * Holds the working state of one selected table: its ids, its service flags, the current comanda
 * and whether a pedido is open, with pedido opening and closing sent as broadcasts through its
 * NotifyActions. A table counts as selected only while idMesa is above 0, and getComanda,
 * AbrirPedido and the Seta/Add methods all require that. getComanda loads or creates the comanda
 * on first use. SetaNumeroPessoasComanda, SetaClienteComanda and AddServico need a comanda that is
 * already cached. ValidarOperacao reports to a Handler: message 1 means continue and 0 means
 * cancel.
 */
package solmevia.comandaeletronica.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.MessageBoxIcon;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumNumeroPessoas;
import solmevia.comandaeletronica.models.Servico;
import solmevia.comandaeletronica.uibl.NotifyActions;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;

public class Mesa_backup
{

	public static final String ACTION_PEDIDO_ABERTO_SUCESSO = "solmevia.comandaeletronica.mesa.PEDIDO_ABERTO_SUCESSO";
	public static final String ACTION_PEDIDO_FECHADO_SUCESSO = "solmevia.comandaeletronica.mesa.PEDIDO_FECHADO_SUCESSO";
	public String Descricao;
	public int NoPessoas;
	public boolean TeleEntrega = false;
	public boolean MicroTerminal = false;
	public boolean Encomendas = false;
	public boolean FilaEspera = false;
	public MesaStatus Status = MesaStatus.Inexistente;
	private boolean _PedidoAberto = false;
	private Comanda _Comanda = null;
	private NotifyActions _notify = new NotifyActions();
	public long NoMesa;
	public long idMesa;

	public Mesa_backup()
	{
		_Comanda = null;
		NoMesa = 0;
		idMesa = 0;
		_PedidoAberto = false;
		Status = MesaStatus.Inexistente;
	}

	/**
	 * Status and _PedidoAberto keep their field initializer values, Inexistente and false.
	 */
	public Mesa_backup(int idMesa, int NoMesa)
	{
		this._Comanda = null;
		this.NoMesa = NoMesa;
		this.idMesa = idMesa;
	}

	public long getId()
	{
		return idMesa;
	}

	public void setId(long id)
	{
		idMesa = id;
	}

	public NotifyActions Observers()
	{
		return _notify;
	}

	public final boolean getComandaSelecionada()
	{
		return _Comanda != null;
	}

	/**
	 * Returns the cached comanda, or else finds one. In SomenteControleComanda mode the user must
	 * supply it, so this throws. Otherwise it takes the latest open comanda for idMesa from
	 * ComandaDB, or creates a new one for this table. The result is cached, so later calls return
	 * the same object.
	 */
	public final Comanda getComanda()
	{
		if (!getMesaSelecionada())
			throw new Excecao("Não há mesa selecionada.", MessageBoxIcon.Asterisk);

		if (_Comanda == null)
		{
			if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda)
				throw new Excecao("Informe uma comanda", MessageBoxIcon.Exclamation);

			ComandaDB cdb = new ComandaDB();
			_Comanda = cdb.BuscaUltimaComandaAberta(idMesa);

			if (_Comanda == null)
			{
				_Comanda = new Comanda(idMesa, NoMesa);
				// NoPessoas is copied only when tables run without comandas and the people count
				// is asked for when the comanda opens.
				if (Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda &&
						Global.PedirPessoas == EnumNumeroPessoas.AoAbrirComanda)
				{
					_Comanda.NumeroPessoas = NoPessoas;
				}
			}
		}
		return _Comanda;
	}

	public final void setComanda(Comanda value)
	{
		_Comanda = value;
	}

	public final void AbrirPedido()
	{
		if (!getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (getPedidoAberto())
			throw new Excecao("já existe um pedido aberto.", MessageBoxIcon.Asterisk);

		// Called for its effect: it makes sure a comanda is loaded or created, and if none can be
		// obtained it throws first, so the pedido stays closed.
		getComanda();

		_PedidoAberto = true;
		// Also sets Principal's static flag so the main screen sees that a pedido is open.
		Principal.mPedidoAberto = true;

		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_ABERTO_SUCESSO);
		Observers().sendBroadcast(ACTION_PEDIDO_ABERTO_SUCESSO, intent);
	}

	public final void FecharPedido(boolean BloqMesa, Comanda comanda)
	{
		if (!getPedidoAberto())
		{
			Logger.Write("\t!!! O PEDIDO JÁ ESTÁ FECHADO !!!");
			throw new Excecao("O pedido já está fechado.", MessageBoxIcon.Asterisk);
		}
		// When no comanda is passed, getComanda is called so that one is loaded or created before
		// the flag is cleared.
		if (comanda == null)
			getComanda();

		_PedidoAberto = false;
		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_FECHADO_SUCESSO);
		Observers().sendBroadcast(ACTION_PEDIDO_FECHADO_SUCESSO, intent);
	}

	//region Pedido

	public final void setNomeCliente(String nomeCliente)
	{
		// Works on VendaFacade's current pedido rather than on _Comanda, and does nothing when
		// that pedido has no comanda; a missing client record is created before the name is set.
		if (VendaFacade.getPedido().hasComanda())
		{
			ComandaCliente cc = VendaFacade.getPedido().getComanda().getCliente();
			if (cc == null)
				cc = new ComandaCliente();
			cc.setNome(nomeCliente);
			VendaFacade.getPedido().getComanda().setCliente(cc);
		}
	}

	public final void SetaNumeroPessoasComanda(int NroPessoas)
	{
		if (!getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);

		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);

		_Comanda.NumeroPessoas = NroPessoas;
		// Saves the new count right after it is set.
		_Comanda.GravaNroPessoas();
	}

	public final void SetaClienteComanda(int IdCliente)
	{
		if (!getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);

		_Comanda.IdCliente = IdCliente;
		_Comanda.GravaCliente();
	}

	public final void AddServico(Servico srv)
	{
		if (!getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);

		if (_Comanda.Servicos == null)
		{
			_Comanda.Servicos = new ArrayList<>();
		}
		// contains uses equals, so a service already in the list is not added twice.
		if (!_Comanda.Servicos.contains(srv))
			_Comanda.Servicos.add(srv);
	}

	public final boolean getPedidoAberto()
	{
		return _PedidoAberto;
	}

	public final void setPedidoAberto(boolean value)
	{
		_PedidoAberto = value;
	}

	//endregion

	//region Operação

	//region Mesa

	public final boolean getMesaSelecionada()
	{
		return idMesa > 0;
	}

	public final String getMesaBloqueada()
	{
		return "";
	}

	//endregion

	public final int GetOperacao(int idMesa)
	{
		MesaDB db = new MesaDB();
		return 0;
	}

	public final int GetOperacao()
	{
		MesaDB db = new MesaDB();
		return 0;
	}

	public final void ValidarOperacao(final Activity context, final Handler callback)
	{
		try
		{
			int operacao = GetOperacao();
			if (operacao > 0)
			{
				String texto = "";
				switch (operacao)
				{
					case 1:
						texto = "em pré-conta";
						break;
					case 2:
						texto = "em pagamento";
						break;
					case 3:
						texto = "bloqueada";
						break;
				}

				if (operacao == 1) // pre-conta
				{
					// Pre-conta only warns: the callback gets 1 on the positive button and no
					// message on any other answer.
					Dialogs.MostraPergunta(context, "Mesa [" + NoMesa + "] " + texto + ", prosseguir?", "Comanda Eletrônica", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int buttonId)
						{
							if (buttonId == DialogInterface.BUTTON_POSITIVE)
								callback.sendEmptyMessage(1);
						}
					});
				}
				else
				{
					// Payment, blocked and any other positive code stop the operation; a code not
					// in the switch shows an empty status text.
					Dialogs.MostraMensagem(context, "Mesa [" + NoMesa + "] " + texto + ". Operação não será efetuada.", "Comanda Eletrônica");
					Toast.makeText(context, "Operação Cancelada", Toast.LENGTH_SHORT).show();
					callback.sendEmptyMessage(0);
				}
			}
			else
				callback.sendEmptyMessage(1);
		}
		catch (Exception e)
		{
			// On an error only the dialog is shown, and the callback receives no message.
			Dialogs.MostraMensagemErro(context, e);
		}
	}

	//endregion
}
