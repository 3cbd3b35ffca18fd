/*
 * Reads and writes restaurant reservations (OcorrenciaReserva) and their items by building SQL
 * text, running it through Global.getDB() and mapping rows into Reserva, ReservaItem and Cliente
 * objects. The writers throw when the returned count is zero or less. Every reader closes its
 * ResultSet with DBCon.CloseDataReaderWithoutErrors on both the success and error paths. Most
 * reads are limited to confirmed reservations (oreSituacao = 2) for today and, when
 * Global.HoraInicioDia and Global.HoraFimDia are set, to a time window chosen by comparing the
 * current clock time with those bounds. FiltroNome is instance state read by GetReservas, so it
 * must be set before that call.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReservaDB {
    /**
     * Optional filter for GetReservas; null or empty adds no condition, numeric text is matched
     * against the reservation id, and any other text is matched as a substring of the client name
     * or fantasy name.
     */
    public String FiltroNome = null;

    /**
     * Adds one item to a reservation. The adjusted unit price starts equal to the unit price and
     * the tablet-adjusted quantity carries the quantity. Example: quantity 3 at 12.5 gives 37.5
     * for both the gross and net totals, because the discount starts at 0.
     */
    public void InsereProduto(int idReserva, int idProduto, double quantidade, double valorUnitario) throws Exception {
        try {
            StringBuilder sql = new StringBuilder();
            // The new key is taken from GetIdentity before the INSERT text is built, because the
            // statement supplies the id column explicitly.
            long id = Global.getDB().GetIdentity("OcorrenciaReservaItem");
            sql.append(" INSERT INTO OCORRENCIARESERVAITEM (");
            sql.append("     idOcorrenciaReservaItem, ");
            sql.append("     oriProduto, ");
            sql.append("     oriValorUnitario, ");
            sql.append("     oriValorUnitarioAjustado, ");
            sql.append("     oriQuantidade, ");
            sql.append("     oriQuantidadeAjustadaTablet, ");
            sql.append("     oriValorTotal, ");
            sql.append("     oriValorTotalLiquido, ");
            sql.append("     sysInc, ");
            sql.append("     opeInc, ");
            sql.append("     oriStatus, ");
            sql.append("     oriDesconto, ");
            sql.append("     oriPDA, ");
            sql.append("     oriOcorrenciaReserva ");
            sql.append(" ) VALUES ( ");
            sql.append("     " + id + ", ");
            sql.append("     " + idProduto + ", ");
            sql.append("     " + valorUnitario + ", ");
            sql.append("     " + valorUnitario + ", ");
            // oriQuantidade is stored as 0 while oriQuantidadeAjustadaTablet gets the real
            // quantity; GetProdutosReserva reads ISNULL(adjusted, original), so the item reads
            // back with the quantity passed here.
            sql.append("     " + 0 + ", ");
            sql.append("     " + quantidade + ", ");
            sql.append("     " + Global.Round(quantidade * valorUnitario, 2) + ", ");
            sql.append("     " + Global.Round(quantidade * valorUnitario, 2) + ", ");
            // The insert time is written as a day-first text literal, so the database must accept
            // the dd/MM/yyyy HH:mm:ss form.
            sql.append("     '" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "', ");
            sql.append("     " + Global.OperadorAtual + ", ");
            sql.append("     " + 0 + ", ");
            sql.append("     " + 0 + ", ");
            sql.append("     " + Global.IdPDA + ",");
            sql.append("     " + idReserva + ") ");

            int ret = Global.getDB().ExecutaSql(sql.toString());

            // A count of zero or less means no row was inserted; it is turned into an exception so
            // callers do not carry on as if the item exists.
            if (ret <= 0)
                throw new Exception("Solicitação não foi executada! Nenhum registro foi adicionado.");

        } catch (Exception sEx) {
            throw sEx;
        }
    }

    /**
     * Changes the quantity of one existing item, identified by getIDReservaProduto, and recomputes
     * its totals in the same UPDATE. Example: quantity 4, adjusted price null, unit price 10 and
     * discount 5 give a total of 40 and a net total of 35.
     */
    public void SetQuantidade(ReservaItem item) throws Exception {

        try {
            String quantidade = String.valueOf(item.getQuantidade());
            // The quantity goes into the tablet-adjusted column, so the originally inserted
            // oriQuantidade is left untouched.
            String qtdAjustada = "    oriQuantidadeAjustadaTablet = '" + quantidade +"',";
            String valorTotal = "    oriValorTotal = Round(" + quantidade + "* ISNULL(oriValorUnitarioAjustado, oriValorUnitario), 2),";
            String valorLiquido = "    oriValorTotalLiquido = Round((" + quantidade + "* ISNULL(oriValorUnitarioAjustado, oriValorUnitario)) - ISNULL(oriDesconto, 0), 2)";
            String whereItem = "WHERE idOcorrenciaReservaItem = " + item.getIDReservaProduto();

            // The CASE sets oriQuantidadeAnterior only while it is null, so after several edits it
            // still holds the quantity from before the first edit.
            int ret = Global.getDB().ExecutaSql("UPDATE OCORRENCIARESERVAITEM SET"
                    + qtdAjustada
                    + "    oriQuantidadeAnterior = CASE WHEN oriQuantidadeAnterior Is Null THEN oriQuantidade ELSE oriQuantidadeAnterior END,"
                    + valorTotal
                    + valorLiquido
                    + whereItem);

            // An item id that matches no row leaves the count at 0 and raises the exception.
            if (ret <= 0)
                throw new Exception("Solicitação não foi executada! Nenhum registro foi alterado.");

        } catch (Exception sEx) {
            throw sEx;
        }
    }

    /**
     * Stores the table description of a reservation. A null description writes SQL null; an empty
     * one writes '', which getQueryReservasSemMesa also counts as having no table.
     */
    public void SetMesa(Reserva reserva) throws Exception {
        try {
            String mesa = reserva.getDescricaoMesa();
            // Aspas simples duplicadas para não quebrar o literal SQL
            String mesaSql = mesa == null ? null : mesa.replace("'", "''");
            String sqlMesa =  "UPDATE OCORRENCIARESERVA "
                    + "SET "
                    + "oreMesa = " + (mesaSql == null ? "null" : "'" + mesaSql + "'") + " "
                    + " WHERE idOcorrenciaReserva = " + reserva.getIdReserva();

            int ret = Global.getDB().ExecutaSql(sqlMesa);

            // Raised when the reservation id matches no row.
            if (ret <= 0)
                throw new Exception("Solicitação não foi executada! Nenhum registro foi alterado.");

        } catch (Exception sEx) {
            throw sEx;
        }
    }

    /**
     * Returns the active items (status null or 0) of one reservation, with product description and
     * maximum allowed quantity; returns an empty list when there are none.
     */
    public final List<ReservaItem> GetProdutosReserva(int idReserva) throws Exception {
        ResultSet dr = null;
        try {
            List<ReservaItem> ret = new ArrayList<ReservaItem>();
            String filtroReserva = "   idOcorrenciaReserva = " + idReserva;

            // The inner join with PRODUTO drops any item whose product row is absent, and the
            // quantity column is aliased back to oriQuantidade so getItemReserva can read it by
            // that name.
            dr = Global.getDB().ExecutaQuery(" " +
                    "SELECT "
                    + "   idOcorrenciaReserva,"
                    + "   idOcorrenciaReservaItem,"
                    + "   oriProduto,"
                    + "   proDescricao,"
                    + "   proQtMaxPermitida, \n"
                    + "   ISNULL(oriQuantidadeAjustadaTablet, oriQuantidade) oriQuantidade "
                    + "FROM OcorrenciaReservaItem "
                    + "   INNER JOIN OcorrenciaReserva ON"
                    + "        idOcorrenciaReserva = oriOcorrenciaReserva "
                    + "   INNER JOIN PRODUTO ON"
                    + "        idProduto = oriProduto "
                    + " WHERE"
                    + "    ISNULL(oriStatus, 0) = 0" + " AND" + filtroReserva);

            while (dr.next()) {
                ret.add(getItemReserva(dr));

            }

            // The reader is closed before returning; both catch blocks close it as well before
            // rethrowing.
            DBCon.CloseDataReaderWithoutErrors(dr);


            return ret;
        } catch (Excecao sEx) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw sEx;
        } catch (Exception sEx) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw sEx;
        }
    }

    /**
     * Counts today's confirmed reservations that have no table, using getQueryReservasSemMesa.
     * Excecao is thrown without a throws clause, so it is unchecked.
     */
    public int GetNumeroReservasSemMesa() {

        int ret = 0;
        ResultSet dr = null;
        try {
            StringBuilder sql = getQueryReservasSemMesa();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            // The aggregate query yields a single row; the loop keeps the value of the last row
            // read.
            while (dr.next()) {
                ret = dr.getInt("TOTAL_RESERVAS_SEM_MESA");
            }

            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;
        } catch (Excecao sEx) {

            DBCon.CloseDataReaderWithoutErrors(dr);
            throw sEx;
        } catch (SQLException e) {

            DBCon.CloseDataReaderWithoutErrors(dr);
            // SQL errors are wrapped in Excecao so the method signature needs no checked
            // exception.
            throw new Excecao(e);
        } catch (Exception e) {

            // Any other failure, including the checked Exception declared by
            // getQueryReservasSemMesa, is printed and the current value of ret is returned, which
            // is 0 unless the row was already read.
            DBCon.CloseDataReaderWithoutErrors(dr);

            e.printStackTrace();
            return ret;

        }
    }

    /**
     * Returns the number of seats or people for the current period from getQueryNumeroPessoas,
     * with the same error handling as GetNumeroReservasSemMesa.
     */
    public double GetNumeroTotalLugares() {

        double ret = 0;
        ResultSet dr = null;
        try {
            StringBuilder sql = getQueryNumeroPessoas();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                ret = dr.getDouble("TotalLugares");
            }

            DBCon.CloseDataReaderWithoutErrors(dr);


            return ret;
        } catch (Excecao sEx) {

            DBCon.CloseDataReaderWithoutErrors(dr);
            throw sEx;
        } catch (SQLException e) {

            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        } catch (Exception e) {

            DBCon.CloseDataReaderWithoutErrors(dr);

            e.printStackTrace();
            return ret;

        }
    }


    /**
     * Builds a sum of two partial sums. The first adds comanda product quantities linked to
     * reservation items on open comandas (comStatus 0). The second adds item quantities, adjusted
     * or original, for reservations with no comanda. The outer SELECT adds both, treating null as
     * 0.
     */
    private StringBuilder getQueryNumeroPessoas() {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT SUM(COALESCE(TotalLugares,0)) AS TotalLugares FROM ( ");
        sql.append("    SELECT ");
        sql.append("        SUM(COALESCE(copQuantidade,0)) TotalLugares ");
        sql.append("        FROM ComandaProduto ");
        sql.append("        INNER JOIN OcorrenciaReservaItem ON copOcorrenciaReservaItem = idOcorrenciaReservaItem ");
        sql.append("        INNER JOIN Comanda ON copComanda = idComanda ");
        sql.append("        INNER JOIN OcorrenciaReserva ON oriOcorrenciaReserva = idOcorrenciaReserva ");
        sql.append("    WHERE ");
        sql.append("        oreSituacao = 2 \n");
        sql.append("        and oriStatus = 0 \n");
        sql.append("        and (comStatus = 0) \n");
        // Today's date in dd/MM/yyyy, used as the date part of every between literal in both
        // branches.
        String dt = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The bounds and the current time are all parsed from HH:mm, so they share the same epoch
        // day and can be compared as times of day.
        if(Global.HoraInicioDia != null && Global.HoraFimDia != null){
            SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
            Date horaAtual = new Date();
            Date horaInicio = null, horaFim = null;
            try {
                horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                horaFim = sdfConvert.parse(Global.HoraFimDia);
                horaAtual = sdfConvert.parse(sdfConvert.format(horaAtual));
            }catch (Exception ignored){};
            // Fora do expediente: reservas após o fim ou antes do início do dia
            if(horaAtual.before(horaInicio) || horaAtual.after(horaFim)){
                sql.append(" and (oreDataHoraReserva between '"+dt+" "+ Global.HoraFimDia +"' and '"+dt+" 23:59:59' OR " +
                                "      oreDataHoraReserva between '"+dt+" 00:00:00' and '"+dt+" "+ Global.HoraInicioDia +"')");
            }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                // Strictly inside the window, only reservations between today's start and end
                // times match.
                sql.append(" and (oreDataHoraReserva between '"+dt+" "+Global.HoraInicioDia+"' and '"+dt+" "+Global.HoraFimDia+"')");
            }
        }else{
            // Without configured hours, the whole of today matches, from the date-only literal up
            // to 23:59:59.
            sql.append("    \tand oreDataHoraReserva between '"+dt+"'and '"+dt+" 23:59:59'\n");
        }
        // UNION ALL keeps both rows even when they are equal; with UNION, sums of 10 and 10 would
        // collapse into one row and give 10 instead of 20.
        sql.append(" UNION ALL ");
        sql.append("    SELECT ");
        sql.append("        SUM(COALESCE(oriQuantidadeAjustadaTablet, oriQuantidade ,0)) TotalLugares ");
        sql.append("    FROM OcorrenciaReservaItem ");
        sql.append("        INNER JOIN OcorrenciaReserva ON idOcorrenciaReserva = oriOcorrenciaReserva ");
        // The LEFT JOIN with the IS NULL test keeps only reservations without a comanda, so
        // reservations counted through comanda products in the first branch are not counted again.
        sql.append("        LEFT JOIN Comanda ON comOcorrenciaReserva = idOcorrenciaReserva ");
        sql.append("    WHERE ");
        sql.append("        oreSituacao = 2 \n");
        sql.append("        and oriStatus = 0 \n");
        sql.append("        and (comOcorrenciaReserva IS NULL) \n");
        // Repeats the window logic of the first branch; both blocks must be kept identical for the
        // two sums to cover the same period.
        if(Global.HoraInicioDia != null && Global.HoraFimDia != null){
            SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
            Date horaAtual = new Date();
            Date horaInicio = null, horaFim = null;
            try {
                horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                horaFim = sdfConvert.parse(Global.HoraFimDia);
                horaAtual = sdfConvert.parse(sdfConvert.format(horaAtual));
            }catch (Exception ignored){};
            if(horaAtual.before(horaInicio) || horaAtual.after(horaFim)){
                sql.append(" and (oreDataHoraReserva between '"+dt+" "+ Global.HoraFimDia +"' and '"+dt+" 23:59:59' OR " +
                        "      oreDataHoraReserva between '"+dt+" 00:00:00' and '"+dt+" "+ Global.HoraInicioDia +"')");
            }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                sql.append(" and (oreDataHoraReserva between '"+dt+" "+Global.HoraInicioDia+"' and '"+dt+" "+Global.HoraFimDia+"')");
            }
        }else{
            sql.append("    \tand oreDataHoraReserva between '"+dt+"'and '"+dt+" 23:59:59'\n");
        }
        // The derived table needs the alias t for the outer SUM to select from it.
        sql.append(" ) t ");
        return sql;
    }

    /**
     * Returns true when at least one comanda references the reservation; the COUNT query always
     * yields one row, so an unlinked reservation gives 0 and false.
     */
    public boolean IsVinculada(int idReserva) throws Exception {
        boolean ret = false;
        ResultSet dr = null;
        try {
            String filtroReserva = "   WHERE idOcorrenciaReserva = " + idReserva;

            dr = Global.getDB().ExecutaQuery("   SELECT COALESCE(COUNT(idOcorrenciaReserva), 0) Total                 \n" + "   FROM OcorrenciaReserva                                               \n" + "         INNER JOIN Comanda on comOcorrenciaReserva = idOcorrenciaReserva\n" + filtroReserva);
            while (dr.next()) {
                ret = dr.getInt("Total") > 0;
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
            return ret;
        } catch (Excecao sEx) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw sEx;
        } catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            // SQL and other exceptions are rethrown unchanged after closing the reader.
            throw e;
        } catch (Exception e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
    }

    /**
     * Same as the two-argument overload with todas false, so the comanda-link filter always
     * applies.
     */
    public final ArrayList<Reserva> GetReservas(boolean inclusiveVinculadas) throws Exception {
        return GetReservas(inclusiveVinculadas, false);
    }

    /**
     * Lists today's confirmed reservations with client, guide (as Responsavel), comanda data, the
     * sum of item quantities as the number of people and the count of active payments, ordered by
     * time and then client name.
     */
    public final ArrayList<Reserva> GetReservas(boolean inclusiveVinculadas, boolean todas) throws Exception {
        ResultSet dr = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("   SELECT idOcorrenciaReserva                               \n");
            sql.append("         ,oreDataHoraReserva                                \n");
            sql.append("         ,oreMesa                                           \n");
            sql.append("         ,idCliente                                         \n");
            sql.append("         ,COALESCE(cliFantasia, cliNome) cliNome            \n");
            sql.append("         ,oreGuia Responsavel                               \n");
            sql.append("         ,oreMesa                                           \n");
            // With the left join, a reservation without a comanda has null comanda columns, which
            // become 0 here and are treated as "no comanda" further down.
            sql.append("         ,ISNULL(idComanda, 0) idComanda                    \n");
            sql.append("         ,ISNULL(comNumero, 0) comNumero                    \n");
            sql.append("         ,ISNULL(comStatus, 0) comStatus                    \n");
            sql.append("         ,ISNULL(oreTransporteProprio, 0) Transporte        \n");
            sql.append("         ,SUM(COALESCE(oriQuantidadeAjustadaTablet, oriQuantidade, 0)) numeroPessoas \n");
            // Correlated subquery: counts payments of this reservation whose status is null or 0.
            sql.append("         ,(SELECT COUNT(idOcorrenciaReservaPagamento) FROM OCORRENCIARESERVAPAGAMENTO WHERE orpOcorrenciaReserva = idOcorrenciaReserva and ISNULL(orpStatus, 0) = 0) NumeroPagamentos \n");
            sql.append("    FROM OcorrenciaReserva                                  \n");
            sql.append("         inner join Cliente on idCliente = oreCliente       \n");
            sql.append("         left join Comanda on comOcorrenciaReserva = idOcorrenciaReserva \n");
            // The inner join with items excludes reservations that have no item rows at all.
            sql.append("         inner join OcorrenciaReservaItem on oriOcorrenciaReserva = idOcorrenciaReserva \n");
            sql.append("    WHERE                                                   \n");
            if (FiltroNome != null && !FiltroNome.isEmpty()) {
                // The pattern accepts an optional minus sign, digits and an optional fraction:
                // "42" filters by id 42, while "abc" searches client names.
                if (FiltroNome.matches("-?\\d+(\\.\\d+)?")) {
                    sql.append("        (idOcorrenciaReserva = " + FiltroNome + ") and \n");
                }else{
                    // Aspas simples duplicadas para não quebrar o literal SQL
                    String filtro = FiltroNome.replace("'", "''");
                    sql.append("        (cliNome like '%" + filtro + "%' or cliFantasia like '%" + filtro + "%') and \n");
                }
            }
            sql.append("        oreSituacao = 2                                 \n");
            sql.append("        and oriStatus = 0                               \n");
            // Style 103 renders the reservation date as dd/mm/yyyy text, which is compared with
            // today's date in the same form.
            sql.append("    \tand CONVERT(nvarchar(10), oreDataHoraReserva, 103) = '" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "' \n");
            // todas skips the comanda filter. Otherwise, inclusiveVinculadas keeps only
            // reservations with a comanda that is unclosed or has status 1, and false keeps only
            // reservations with no comanda.
            if (!todas) {
                if (inclusiveVinculadas)
                    sql.append("        and (Not comOcorrenciaReserva IS NULL AND (comFechamento IS NULL OR comStatus = 1))");
                else
                    sql.append("        and comOcorrenciaReserva IS NULL");
            }
            // Compares the HH:mm prefix of the style 108 time text. Example: start 08:00, end
            // 18:00, now 07:30 keeps reservations at 18:00 or later, or at 08:00 or earlier. A
            // current time equal to a bound adds no time condition.
            if (Global.HoraInicioDia != null && Global.HoraFimDia != null) {
                SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
                Date horaAtual = new Date();
                Date horaInicio = null, horaFim = null;
                try {
                    horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                    horaFim = sdfConvert.parse(Global.HoraFimDia);
                    horaAtual = sdfConvert.parse(sdfConvert.format(horaAtual));
                } catch (Exception ignored) {
                };
                if (horaAtual.before(horaInicio) || horaAtual.after(horaFim)) {
                    sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) >= '"+Global.HoraFimDia +"' or " )
                            .append(" CONVERT(VARCHAR(5),oreDataHoraReserva,108) <= '"+Global.HoraInicioDia+"')");
                }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                    sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) between '"+Global.HoraInicioDia+"' and '"+Global.HoraFimDia+"')");
                }
            }
            // Every non-aggregate SELECT expression is repeated here; adding a column to the
            // SELECT requires adding it to this list as well.
            sql.append(" GROUP BY \n");
            sql.append("    idOcorrenciaReserva");
            sql.append("   ,oreDataHoraReserva");
            sql.append("   ,oreMesa");
            sql.append("   ,idCliente");
            sql.append("   ,COALESCE(cliFantasia, cliNome)");
            sql.append("   ,oreGuia");
            sql.append("   ,oreMesa");
            sql.append("   ,ISNULL(idComanda, 0)");
            sql.append("   ,ISNULL(comNumero, 0)");
            sql.append("   ,ISNULL(comStatus, 0)");
            sql.append("   ,ISNULL(oreTransporteProprio, 0) \n");
            sql.append(" ORDER BY oreDataHoraReserva, cliNome       \n");
            ArrayList<Reserva> ret = new ArrayList<Reserva>();

            dr = Global.getDB().ExecutaQuery(sql.toString());
            // cont is the index in ret of the next reservation to be added, and hashReservas maps
            // a reservation id to that index.
            int cont = 0;
            HashMap<Integer, Integer> hashReservas = new HashMap<>();
            // Uma reserva com várias comandas vem em várias linhas; as comandas são agrupadas na mesma reserva
            while (dr.next()) {
                Reserva r = getReserva(dr);
                if (hashReservas.containsKey(r.getIdReserva())) {
                    Reserva reservaExistente = ret.get(hashReservas.get(r.getIdReserva()));
                    reservaExistente.addIdComanda(dr.getInt("idComanda"));
                    // A comanda with status 2 gets a "(C)" suffix: number 15 with status 2 becomes
                    // "15(C)".
                    reservaExistente.addNumeroComanda(String.valueOf(dr.getInt("comNumero") + (dr.getInt("comStatus") == 2 ? "(C)" : "")));
                } else {
                    // Only reservations whose first row carries a comanda are registered in the
                    // map, since a reservation without a comanda comes back as a single row.
                    if (dr.getInt("idComanda") > 0) {
                        r.addIdComanda(dr.getInt("idComanda"));
                        r.addNumeroComanda(String.valueOf(dr.getInt("comNumero") + (dr.getInt("comStatus") == 2 ? "(C)" : "")));
                        hashReservas.put(r.getIdReserva(), cont);
                    }
                    ret.add(r);
                    cont++;
                }
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
            return ret;
        } catch (Excecao sEx) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw sEx;
        } catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        } catch (Exception e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }

    }

    /**
     * Builds the count query for today's confirmed reservations whose table is null or empty, with
     * the same time window rules as GetReservas.
     */
    public StringBuilder getQueryReservasSemMesa() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("   SELECT ISNULL(COUNT(1), 0) TOTAL_RESERVAS_SEM_MESA  \n");
        sql.append("    FROM OcorrenciaReserva                                  \n");
        sql.append("    WHERE                                                   \n");
        sql.append("        oreSituacao = 2                                 \n");
        // COALESCE makes null and empty-text tables count the same way.
        sql.append("        and COALESCE(oreMesa, '') = ''                                 \n");
        sql.append("    \tand CONVERT(nvarchar(10), oreDataHoraReserva, 103) = '" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "' \n");
        if (Global.HoraInicioDia != null && Global.HoraFimDia != null) {
            SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
            Date horaAtual = new Date();
            Date horaInicio = null, horaFim = null;
            try {
                horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                horaFim = sdfConvert.parse(Global.HoraFimDia);
                horaAtual = sdfConvert.parse(sdfConvert.format(horaAtual));
            } catch (Exception ignored) {
            };
            // Outside the window, reservation times at or after the end or at or before the start
            // match; exactly at a bound, no time condition is added.
            if (horaAtual.before(horaInicio) || horaAtual.after(horaFim)) {
                sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) >= '"+Global.HoraFimDia +"' or " )
                        .append(" CONVERT(VARCHAR(5),oreDataHoraReserva,108) <= '"+Global.HoraInicioDia+"')");
            }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) between '"+Global.HoraInicioDia+"' and '"+Global.HoraFimDia+"')");
            }
        }
        return sql;
    }

    /**
     * Maps one GetReservas row. Transporte 1 gives true and any other value gives false. The
     * status comes from comStatus (0 when there is no comanda), and the client name is the fantasy
     * name when present. Comanda ids and numbers are added by the caller.
     */
    private Reserva getReserva(ResultSet dr) throws SQLException {
        Reserva r = new Reserva();
        r.setIdReserva(dr.getInt("idOcorrenciaReserva"));
        r.setDataHoraReserva(dr.getTimestamp("oreDataHoraReserva"));
        r.setResponsavelNome(dr.getString("Responsavel"));
        r.setDescricaoMesa(dr.getString("oreMesa"));
        r.setTransporteProprio(dr.getInt("Transporte") == 1);
        r.setStatus(dr.getInt("comStatus"));
        Cliente c = new Cliente();
        c.IdCliente = dr.getInt("idCliente");
        c.setNome(dr.getString("cliNome"));
        r.setCliente(c);
        r.setNumeroPessoas(dr.getDouble("numeroPessoas"));
        r.setNumeroPagamentos(dr.getInt("NumeroPagamentos"));
        return r;
    }

    /**
     * Maps one GetProdutosReserva row; the oriQuantidade column read here already holds the
     * adjusted quantity when one exists, or the original otherwise.
     */
    private ReservaItem getItemReserva(ResultSet dr) throws SQLException {
        ReservaItem ri = new ReservaItem();
        ri.setIDReserva(dr.getInt("idOcorrenciaReserva"));
        ri.setIDReservaProduto(dr.getInt("idOcorrenciaReservaItem"));
        ri.setIDProduto(dr.getInt("oriProduto"));
        ri.setDescricaoProduto(dr.getString("proDescricao"));
        ri.setQuantidade(dr.getDouble("oriQuantidade"));
        ri.setQuantidadeMaximaPermitida(dr.getDouble("proQtMaxPermitida"));
        return ri;
    }
}
