/*
 * Links a reservation to one or more comandas and opens a reservation's details in the ReservaEdit
 * screen. For a single link, VinculaReservaComanda asks for the comanda number through
 * SolictaNumeroComanda. On a valid number it puts all reservation items into one ReservaComanda
 * and hands it to VinculaReservaVariasComandas. That method validates the split, resolves the ids
 * of open comandas, and runs one T-SQL batch inside a transaction. Link outcomes reach callers
 * only as a CustomMessageHandler sent to the listeners registered with AddHandllerListener.
 * _reserva holds the last chosen reservation, which onReceiveMessage reads for its log lines.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ReservaEdit;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.CustomError;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaComanda;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.data.ReservaItem;
import solmevia.comandaeletronica.models.Comanda;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReservaFacade implements CustomHandlerListener {

    /**
     * Used both for dialogs and, in MostraDetalhesReserva, cast to Activity, so it must be an
     * Activity for that call to work.
     */
    private Context _context;
    public Handler handler;
    /**
     * Set by SetReserva, MostraDetalhesReserva and VinculaReservaComanda; onReceiveMessage reads
     * its id to name the reservation in error logs.
     */
    private Reserva _reserva;
    /**
     * Listeners are kept in insertion order and nothing removes them; adding the same listener
     * twice makes it receive every message twice.
     */
    private ArrayList<CustomHandlerListener> listeners = new ArrayList<CustomHandlerListener>();

    public ReservaFacade(Context context) {
        _context = context;
    }

    public void AddHandllerListener(CustomHandlerListener listener) {
        listeners.add(listener);
    }

    /**
     * Each listener is called synchronously on the caller's thread, in registration order; an
     * exception thrown by one stops the rest from being called.
     */
    private void NotifyHandlerListeners(CustomMessageHandler message) {
        for (CustomHandlerListener listener : listeners) {
            listener.onReceiveMessage(message);
        }
    }

    public void SetReserva(Reserva reserva) {
        _reserva = reserva;
    }

    /**
     * A null reservation throws into the local catch, so the error is shown in a dialog and
     * listeners are not notified.
     */
    public void MostraDetalhesReserva(final Reserva reserva) {
        try {
            Global.VibraTecla();
            if (reserva == null) {
                throw new Exception("Nenhuma reserva selecionada!");
            }
            _reserva = reserva;
            Dialogs.FechaAguarde();
            Intent myIntent = new Intent(_context, ReservaEdit.class);
            // The reservation travels as the "RESERVA" extra, and the request code is the layout
            // id R.layout.reservaedit, which the calling activity's result handler must compare
            // against.
            myIntent.putExtra("RESERVA", reserva);
            ((Activity) _context).startActivityForResult(myIntent, R.layout.reservaedit);
        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(_context, ex);
        }
    }

    /**
     * A null reservation is reported through an error dialog, while an invalid comanda number is
     * reported to the listeners; in neither case does anything reach the database.
     */
    public void VinculaReservaComanda(final Reserva reserva) {
        try {
            Global.VibraTecla();
            if (reserva == null) {
                throw new Exception("Nenhuma reserva selecionada!");
            }
            _reserva = reserva;
            // The comanda informed takes every item of the reserva with its quantity.
            SolictaNumeroComanda(new CustomHandlerListener() {
                @Override
                public void onReceiveMessage(CustomMessageHandler message) {
                    if (message.HasError()) {
                        NotifyHandlerListeners(message);
                        return;
                    }
                    ReservaComanda rc = new ReservaComanda();
                    for (ReservaItem ri : reserva.getItensReserva())
                        rc.AddItem(ri);
                    // Reusing the multi-comanda path with a one-element list means single links
                    // and splits share the same validation, SQL batch and notification.
                    VinculaReservaVariasComandas(reserva, Collections.singletonList(rc));
                }
            });
        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(_context, ex);
        }
    }

    /**
     * Asks for the comanda's number and puts the comanda in a new pedido (VendaFacade), where
     * ReservaComanda reads it, before answering the listener.
     */
    public void SolictaNumeroComanda(final CustomHandlerListener infoNumeroComandaListener) {
        try {
            Global.VibraTecla();
            Dialogs.InputBox(_context, "Informe o número da comanda:", new OnClickListenerPlus() {
                @Override
                public void onClick(DialogInterface dialog, int which, String inputText) {
                    // Cancelling the dialog returns without calling the listener, so the caller
                    // gets no message at all in that case.
                    if (which != DialogInterface.BUTTON_POSITIVE)
                        return;
                    CustomMessageHandler message = new CustomMessageHandler();
                    long numero = Global.getLong(inputText);
                    // A blank, zero or negative entry, for example "0", yields an error message
                    // whose Success flag is left unset.
                    if (numero <= 0) {
                        message.Error = new CustomError();
                        message.Error.Mensagem = "Número de comanda inválido!";
                    } else {
                        Comanda c = new Comanda();
                        c.setNumero(numero);
                        // inicializaPedido runs before setComanda, so the number is stored on the
                        // pedido as it stands after initialisation.
                        VendaFacade.inicializaPedido();
                        VendaFacade.setComanda(c);
                        message.Success = true;
                    }
                    infoNumeroComandaListener.onReceiveMessage(message);
                }
            });
        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(_context, ex);
        }
    }

    @Override
    public void onReceiveMessage(CustomMessageHandler message) {
        // Failure messages are dropped here without reaching the listeners; only success messages
        // are processed and forwarded.
        if(message.Success) {
            if(VendaFacade.getPedido().getComanda() != null) {
                Comanda c = VendaFacade.getPedido().getComanda();
                try {
                    // Se nao gravado a comanda, grava...
                    if (c != null && !c.isGravado()) {
                        ComandaDB cdb = new ComandaDB();
                        cdb.gravarComanda(c);
                    }
                    Logger.Write("  Vinculada com sucesso!");
                    message.Message = "Reserva vinculada com sucesso!";
                } catch (SQLException e) {
                    // A SQL failure keeps the database error code. Other exceptions keep
                    // only the message text.
                    message.Success = false;
                    message.Error = new CustomError();
                    message.Error.Codigo = e.getErrorCode();
                    message.Error.Mensagem = e.getMessage();
                    Logger.Write("  !!! Erro vinculando reserva: " + String.valueOf(_reserva.getIdReserva())
                            + "  à Comanda: " + (c != null ? String.valueOf(c.getNumero()) : "#") +
                            "\nDescrição: " + e.getMessage());
                } catch (Exception e) {
                    message.Success = false;
                    message.Error = new CustomError();
                    message.Error.Mensagem = e.getMessage();
                    Logger.Write("  !!! Erro vinculando reserva: " + String.valueOf(_reserva.getIdReserva())
                            + "  à Comanda: " + (c != null ? String.valueOf(c.getNumero()) : "#") +
                            "\nDescrição: " + e.getMessage());
                }
            }
            // Forwarded even when the save above turned the message into a failure, so listeners
            // must check Success rather than assume it.
            NotifyHandlerListeners(message);
        }
    }

    /**
     * Metodo para dividir as reservas entre varias comandas...
     */
    public void VinculaReservaVariasComandas(Reserva reserva, List<ReservaComanda> listComandas) {
        CustomMessageHandler message = new CustomMessageHandler();
        StringBuilder sb = new StringBuilder();
        try {
            Logger.Write("  ----- DIVISÃO DE RESERVA ------");

            ComandaDB comandaDB = new ComandaDB();
            ReservaDB reservaDB = new ReservaDB();
            // Decides below whether the UPDATEs add to the adjusted quantity already stored or
            // overwrite it.
            boolean reservaJaPossuiComandaVinculada = reservaDB.IsVinculada(reserva.getIdReserva());

            Logger.Write("  Verifica se reserva já possui comanda vinculada... => " + String.valueOf(reservaJaPossuiComandaVinculada));

            // Hash que irah conter as quantidades + idOcorrenciaReservaItem
            // para gerar o UPDATE para checkar os itens de reserva, na query...
            HashMap<Integer, Double> hashQtdItemReserva = new HashMap<Integer, Double>();

            // Valida para nao permitir divisoes que nao contenham produtos com quantidades...
            String coms = new String();
            Logger.Write("  Validando dados antes da vinculação...");
            for(ReservaComanda rc : listComandas) {
                // A single comanda with zero fails the whole split before any SQL is built or any
                // comanda is saved.
                if(rc.getNumeroPessoas() == 0) {
                    throw new Excecao("A comanda " + rc.getComanda().no_comanda
                            + " nao possui nenhum produto com quantidade maior que ZERO definida!");
                }
                // Builds the comma-separated list of comanda numbers, for example 12 and then 15
                // give "12, 15".
                coms= coms.concat(coms.length()>0 ?  ", " + rc.getComanda().no_comanda : String.valueOf(rc.getComanda().no_comanda));
            }

            // Verifica se as comandas ainda estao abertas...
            HashMap<Integer, Integer> ca = comandaDB.GetVerificaComandasAbertas(coms);
            if(ca != null) {
                for(ReservaComanda rc : listComandas) {
                    // The map is keyed by comanda number cast to int; comandas not found there
                    // keep the id_comanda they already had.
                    if(ca.containsKey((int) rc.getComanda().no_comanda)) {
                        rc.getComanda().id_comanda = ca.get((int) rc.getComanda().no_comanda);
                    }
                }
            }

            // The whole batch runs in one transaction, so a failing EXEC or UPDATE undoes every
            // step and the re-raised error surfaces from ExecutaSql as an exception.
            sb.append(" BEGIN TRY \n");
            sb.append("     BEGIN TRAN \n");

            for(ReservaComanda rc : listComandas) {
                boolean verificou = false;
                solmevia.comandaeletronica.data.Comanda c = rc.getComanda();

                // Se for uma nova comanda, verifica a grava no banco...
                if(c != null && !c.getGravadoNoDB()) {
                    ComandaDB cdb = new ComandaDB();
                    cdb.Grava(c);
                    Logger.Write("      Comanda Nº " + String.valueOf(c.no_comanda) + " gravada no banco de dados.");
                }

                Logger.Write("  Divisão para a comanda Nº " + String.valueOf(c.no_comanda) + " na Reserva: " + reserva.getIdReserva());
                for(ReservaItem ri : rc.getItensReserva()) {
                    // Quantities are summed even when zero, so an item with no quantity still gets
                    // an UPDATE line below.
                    if(hashQtdItemReserva.containsKey(ri.getIDReservaProduto())) {
                        hashQtdItemReserva.put(ri.getIDReservaProduto(), hashQtdItemReserva.get(ri.getIDReservaProduto()) + ri.getQuantidade());
                    } else {
                        hashQtdItemReserva.put(ri.getIDReservaProduto(), ri.getQuantidade());
                    }
                    // Soh vincula se QUANTIDADE > 0...
                    if(ri.getQuantidade() > 0){
                        Logger.Write("  Vinculando produto: " + ri.getIDReservaProduto()
                                +  " / Quantidade: " + String.valueOf(ri.getQuantidade()).replace(",", "."));
                        sb.append("     EXEC spc_VinculaProdutoReservaComanda ");
                        sb.append("  @Empresa            = " + Global.Empresa);
                        sb.append(" ,@idComanda          = " + c.id_comanda);
                        sb.append(" ,@idReserva          = " + reserva.getIdReserva());
                        sb.append(" ,@idReservaProduto   = " + ri.getIDReservaProduto());
                        // Quantities are written with a dot as decimal separator, the form T-SQL
                        // reads as a numeric literal.
                        sb.append(" ,@QuantidadeDefinida = " + String.valueOf(ri.getQuantidade()).replace(",", "."));
                        sb.append(" ,@PDA                = " + Global.IdPDA);
                        sb.append(" ,@PDV                = " + Global.PDV);
                        // Aspas simples escapadas para o literal T-SQL
                        sb.append(" ,@DescricaoMesa      = " + (reserva.getDescricaoMesa() == null ? "null" : "'" + reserva.getDescricaoMesa().replace("'", "''") + "'") + "\n");

                        // verificou is reset for each comanda, so @VerificaComandaReserva = 1 goes
                        // only on that comanda's first EXEC. It is appended after the newline, but
                        // T-SQL reads it as part of the same EXEC statement.
                        if(!verificou) {
                            sb.append(" ,@VerificaComandaReserva = 1");
                            verificou = true;
                            Logger.Write("      ***Marcado para VerificarComandaReserva na SP...(verificar)");
                        }

                        // Every EXEC statement ends with the operator parameter.
                        sb.append(" ,@idOperadorCheckin = " + Global.OperadorAtual);
                    }
                }
            }

            // Percorre o hash para fazer o UPDATE com as quantidades para
            // efetuar os checks nos itens...
            Iterator it = hashQtdItemReserva.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                if(reservaJaPossuiComandaVinculada){
                    sb.append("     UPDATE OcorrenciaReservaItem SET oriQuantidadeAjustadaTablet = oriQuantidadeAjustadaTablet + "
                            + String.valueOf(pairs.getValue()).replace(",", ".") + " WHERE idOcorrenciaReservaItem = " + pairs.getKey() + "\n");
                } else {
                    sb.append("     UPDATE OcorrenciaReservaItem SET oriQuantidadeAjustadaTablet = "
                            + String.valueOf(pairs.getValue()).replace(",", ".") + " WHERE idOcorrenciaReservaItem = " + pairs.getKey() + "\n");
                }
            }

            sb.append("     COMMIT TRAN \n");
            sb.append(" END TRY \n");
            sb.append(" BEGIN CATCH \n");
            sb.append("     ROLLBACK TRAN \n");
            sb.append("     DECLARE @ErrorMessage NVARCHAR(max) \n");
            sb.append("     DECLARE @ErrorSeverity INT \n");
            sb.append("     DECLARE @ErrorState INT \n");
            sb.append("     SELECT @ErrorMessage = ERROR_MESSAGE(), \n");
            sb.append("     @ErrorSeverity = ERROR_SEVERITY(), \n");
            sb.append("     @ErrorState = ERROR_STATE() \n");
            sb.append("     SET @ErrorMessage = ERROR_MESSAGE() \n");
            // After the rollback the original message, severity and state are raised again, so the
            // client sees the real database error.
            sb.append("     RAISERROR(@ErrorMessage, @ErrorSeverity, @ErrorState) \n");
            sb.append(" END CATCH \n");

            Global.getDB().ExecutaSql(sb.toString());
            Logger.Write(" Vínculo efetuado com sucesso!");
            message.Message = "Reserva vinculada com sucesso!";
            message.Success = true;
        } catch(Exception e) {
            message.Success = false;
            message.Error = new CustomError();
            message.Error.Mensagem = e.getMessage();
            // The full generated query is logged so that a failed batch can be diagnosed from the
            // log.
            Logger.Write("  !!! Erro dividindo reserva: " + String.valueOf(reserva.getIdReserva())
                    + "\nDescrição: " + e.getMessage()
                    + "\nQuery: " + sb.toString());
        }
        NotifyHandlerListeners(message);
    }
}
