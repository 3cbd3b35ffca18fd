package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.ComandaCliente;
import solmevia.comandaeletronica.models.EnumSituacaoPrePago;
import solmevia.comandaeletronica.models.EnumStatusComanda;
import solmevia.comandaeletronica.models.Mesa;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.models.Portaria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acesso à tabela Comanda. comStatus: 0 aberta, 1 paga, 2 cancelada (EnumStatusComanda).
 * comOperacao: 0 nenhuma, 1 pré-conta, 2 pagamento, 3 bloqueada, 4 e 5 pagamento por dispositivo
 * móvel (models.Comanda.getOperacaoDescricao).
 */
public class ComandaDB
{
    //region Comanda aberta

    /**
     * Comanda aberta com o número informado; -1 aceita qualquer número. Nos modos com mesa a
     * comanda precisa estar na mesa informada; nos modos somente comanda a mesa é a padrão e não
     * entra no filtro. Null quando não há.
     */
    public final solmevia.comandaeletronica.models.Comanda capturaComandaAberta(long idMesa, long numeroComanda)
    {
        boolean filtraMesa = Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual
                || Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda;
        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT TOP 1 \n");
            sql.append("        idComanda \n");
            sql.append("       ,comNumero \n");
            sql.append("       ,ISNULL(comStatus, 0) comStatus \n");
            sql.append("       ,comAbertura \n");
            sql.append("       ,comDescricaoMesa \n");
            sql.append("       ,ISNULL(comPessoas, 0) comPessoas \n");
            sql.append("       ,ISNULL(comCliente, 0) comCliente \n");
            sql.append("       ,comNomeCliente \n");
            sql.append("       ,ISNULL(comPrivilegioLancamento, 0) comPrivilegioLancamento \n");
            sql.append("       ,comMesa \n");
            sql.append("       ,mesDescricao \n");
            sql.append("       ,ISNULL(mesNumero, 0) mesNumero \n");
            sql.append(" FROM Comanda \n");
            sql.append("       LEFT JOIN Mesas ON idMesa = comMesa \n");
            sql.append(" WHERE comStatus = 0 \n");
            sql.append("   AND (comNumero = ? OR ? = -1) \n");
            if (filtraMesa)
                sql.append("   AND comMesa = ? \n");
            sql.append(" ORDER BY comAbertura DESC, idComanda DESC \n");

            ps = Global.getDB().preparedStatement(sql.toString());
            ps.setLong(1, numeroComanda);
            ps.setLong(2, numeroComanda);
            if (filtraMesa)
                ps.setLong(3, idMesa);
            dr = ps.executeQuery();

            solmevia.comandaeletronica.models.Comanda c = null;
            if (dr.next())
            {
                c = new solmevia.comandaeletronica.models.Comanda();
                c.setId(dr.getLong("idComanda"));
                c.setNumero(dr.getLong("comNumero"));
                c.setStatus(EnumStatusComanda.values()[dr.getInt("comStatus")]);
                Timestamp abertura = dr.getTimestamp("comAbertura");
                if (abertura != null)
                    c.setDataHoraAbertura(new Date(abertura.getTime()));
                if (dr.getString("comDescricaoMesa") != null)
                    c.setDescricaoMesa(dr.getString("comDescricaoMesa"));
                c.setNumeroPessoas(dr.getInt("comPessoas"));
                c.setPrivilegioLancamentoComanda(dr.getLong("comPrivilegioLancamento"));
                long idMesaComanda = dr.getLong("comMesa");
                if (!dr.wasNull())
                    c.setMesa(new Mesa(idMesaComanda, dr.getString("mesDescricao"), dr.getLong("mesNumero")));
                int idCliente = dr.getInt("comCliente");
                String nomeCliente = dr.getString("comNomeCliente");
                DBCon.CloseDataReaderWithoutErrors(dr);
                dr = null;
                c.setCliente(getComandaCliente(idCliente, nomeCliente));
            }
            return c;
        }
        catch (SQLException e)
        {
            throw new Excecao(e);
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    /**
     * Última comanda aberta da mesa, ou null.
     */
    public final Comanda BuscaUltimaComandaAberta(long idMesa)
    {
        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            ps = Global.getDB().preparedStatement(sqlComandasAbertasDaMesa(" TOP 1", " comAbertura DESC, idComanda DESC"));
            ps.setLong(1, idMesa);
            dr = ps.executeQuery();

            Comanda c = null;
            if (dr.next())
                c = populaComanda(dr, idMesa);
            return c;
        }
        catch (SQLException e)
        {
            throw new Excecao(e);
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    /**
     * Comandas abertas da mesa, da mais antiga para a mais nova. Numa mesa de fila de espera a
     * posição na fila vai em posicao.
     */
    public final ArrayList<Comanda> getTodasComandasAbertas(Mesa mesa)
    {
        ArrayList<Comanda> ret = new ArrayList<>();
        if (mesa == null)
            return ret;

        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            ps = Global.getDB().preparedStatement(sqlComandasAbertasDaMesa("", " comAbertura, idComanda"));
            ps.setLong(1, mesa.getId());
            dr = ps.executeQuery();

            while (dr.next())
            {
                Comanda c = populaComanda(dr, mesa.getId());
                if (mesa.isFilaEspera())
                    c.posicao = ret.size() + 1;
                ret.add(c);
            }
            return ret;
        }
        catch (SQLException e)
        {
            throw new Excecao(e);
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    /**
     * Quantidade de comandas abertas na mesa.
     */
    public final int getComandasAbertas(long idMesa)
    {
        return ((Number) ConsultaValor(" SELECT COUNT(1) FROM Comanda WHERE comStatus = 0 AND comMesa = ? ", idMesa)).intValue();
    }

    /**
     * Das comandas informadas ("10, 11"), as que estão abertas: número da comanda -> idComanda.
     */
    public final HashMap<Integer, Integer> GetVerificaComandasAbertas(String numerosComandas) throws Exception
    {
        HashMap<Integer, Integer> ret = new HashMap<>();
        ArrayList<Long> numeros = new ArrayList<>();
        if (numerosComandas != null)
        {
            for (String s : numerosComandas.split(","))
            {
                if (s.trim().length() > 0)
                    numeros.add(Long.parseLong(s.trim()));
            }
        }
        if (numeros.size() == 0)
            return ret;

        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT idComanda, comNumero \n");
            sql.append(" FROM Comanda \n");
            sql.append(" WHERE comStatus = 0 \n");
            sql.append("   AND comNumero IN (");
            for (int i = 0; i < numeros.size(); i++)
                sql.append(i == 0 ? "?" : ", ?");
            sql.append(") \n");
            sql.append(" ORDER BY idComanda \n");

            ps = Global.getDB().preparedStatement(sql.toString());
            for (int i = 0; i < numeros.size(); i++)
                ps.setLong(i + 1, numeros.get(i));
            dr = ps.executeQuery();

            while (dr.next())
                ret.put(dr.getInt("comNumero"), dr.getInt("idComanda"));
            return ret;
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    /**
     * Se o cliente (pelo id ou pelo documento) já tem alguma comanda aberta.
     */
    public final boolean verificaClientePossuiComandaAberta(long idCliente, String documento)
    {
        String doc = documento == null ? "" : documento.trim();
        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT COUNT(1) Total \n");
            sql.append(" FROM Comanda \n");
            sql.append(" WHERE comStatus = 0 \n");
            sql.append("   AND (comCliente = ? \n");
            sql.append("        OR (? <> '' AND comCliente IN (SELECT idCliente FROM Cliente WHERE cliCpfCnpj = ? OR cliRgIe = ?))) \n");

            ps = Global.getDB().preparedStatement(sql.toString());
            ps.setLong(1, idCliente);
            ps.setString(2, doc);
            ps.setString(3, doc);
            ps.setString(4, doc);
            dr = ps.executeQuery();

            boolean ret = false;
            if (dr.next())
                ret = dr.getInt("Total") > 0;
            return ret;
        }
        catch (SQLException e)
        {
            throw new Excecao(e);
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    //endregion

    //region Abertura

    /**
     * Situação do número para abrir uma comanda nova nesta mesa:
     * [0] Boolean bloqueada, [1] String motivo do bloqueio, [2] Boolean já usada dentro de
     * Global.LimiteTempoAbrirComanda horas, [3] Boolean aberta em outra mesa (só quando o parâmetro
     * não permite o mesmo número em mesas diferentes).
     */
    public final Object[] permiteAbrir(long idMesa, long numeroComanda) throws Exception
    {
        Object[] ret = new Object[] { false, "", false, false };
        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            String motivo = getMotivoBloqueio(numeroComanda);
            if (motivo != null)
            {
                ret[0] = true;
                ret[1] = motivo;
            }

            if (Global.LimiteTempoAbrirComanda != 0)
            {
                ps = Global.getDB().preparedStatement(
                        " SELECT COUNT(1) Total FROM Comanda " +
                        " WHERE comNumero = ? AND comStatus <> 0 " +
                        "   AND comAbertura >= DATEADD(SECOND, ?, GETDATE()) ");
                ps.setLong(1, numeroComanda);
                ps.setInt(2, -(int) Math.round(Global.LimiteTempoAbrirComanda * 3600));
                dr = ps.executeQuery();
                if (dr.next())
                    ret[2] = dr.getInt("Total") > 0;
                DBCon.CloseDataReaderWithoutErrors(dr);
                FechaStatement(ps);
                dr = null;
                ps = null;
            }

            if (!Global.PermiteMesmoNumeroComandaMesa)
            {
                ps = Global.getDB().preparedStatement(
                        " SELECT COUNT(1) Total FROM Comanda " +
                        " WHERE comNumero = ? AND comStatus = 0 AND comMesa <> ? ");
                ps.setLong(1, numeroComanda);
                ps.setLong(2, idMesa);
                dr = ps.executeQuery();
                if (dr.next())
                    ret[3] = dr.getInt("Total") > 0;
            }
            return ret;
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    /**
     * Número da comanda do cartão RFID lido. Um número sem mapeamento em CartaoRFID (por exemplo
     * uma comanda digitada) volta sem alteração.
     */
    public final long localizaMapeamentoCartoRFID(long numeroCartaoRFID) throws Exception
    {
        Object numero = ConsultaValor(" SELECT TOP 1 crfNumeroComanda FROM CartaoRFID WHERE crfCodigo = ? ", numeroCartaoRFID);
        return numero == null ? numeroCartaoRFID : ((Number) numero).longValue();
    }

    /**
     * Grava a comanda nova e devolve nela o idComanda gerado.
     */
    public final void gravarComanda(solmevia.comandaeletronica.models.Comanda comanda) throws SQLException
    {
        long idMesa = comanda.getMesa() == null ? 0 : comanda.getMesa().getId();
        ComandaCliente cliente = comanda.getCliente();
        long id = insereComanda(comanda.getNumero(), idMesa, comanda.getDescricaoMesa(),
                comanda.getStatus().ordinal(),
                cliente == null ? 0 : cliente.getId(),
                cliente == null ? null : cliente.getNome(),
                comanda.getNumeroPessoas());
        comanda.setId(id);
    }

    /**
     * Grava a comanda nova e devolve nela o idComanda gerado.
     */
    public final void Grava(Comanda comanda) throws SQLException
    {
        comanda.id_comanda = insereComanda(comanda.no_comanda, comanda.idMesa, comanda.DescrMesa,
                comanda.st_comanda, comanda.IdCliente, comanda.NomeCliente, comanda.NumeroPessoas);
    }

    private long insereComanda(long numero, long idMesa, String descricaoMesa, int status,
                               long idCliente, String nomeCliente, int pessoas) throws SQLException
    {
        long id = Global.getDB().GetIdentity("Comanda");
        StringBuilder sql = new StringBuilder();
        sql.append(" INSERT INTO Comanda ( ");
        sql.append("     idComanda, ");
        sql.append("     comNumero, ");
        sql.append("     comMesa, ");
        sql.append("     comDescricaoMesa, ");
        sql.append("     comStatus, ");
        sql.append("     comOperacao, ");
        sql.append("     comAbertura, ");
        sql.append("     comCliente, ");
        sql.append("     comNomeCliente, ");
        sql.append("     comPessoas ");
        sql.append(" ) VALUES ( ");
        sql.append("     ?, ?, ?, ?, ?, 0, GETDATE(), ?, ?, ? ) ");

        PreparedStatement ps = Global.getDB().preparedStatement(sql.toString());
        try
        {
            ps.setLong(1, id);
            ps.setLong(2, numero);
            if (idMesa > 0)
                ps.setLong(3, idMesa);
            else
                ps.setNull(3, Types.BIGINT);
            ps.setString(4, descricaoMesa);
            ps.setInt(5, status);
            if (idCliente > 0)
                ps.setLong(6, idCliente);
            else
                ps.setNull(6, Types.INTEGER);
            ps.setString(7, nomeCliente);
            ps.setInt(8, pessoas);
            ps.executeUpdate();
        }
        finally
        {
            FechaStatement(ps);
        }
        return id;
    }

    //endregion

    //region Alterações da comanda

    public final void SetNroPessoas(long idComanda, int numeroPessoas)
    {
        AtualizaComanda(" UPDATE Comanda SET comPessoas = ? WHERE idComanda = ? ", numeroPessoas, idComanda);
    }

    public final void SetCliente(long idComanda, long idCliente)
    {
        AtualizaComanda(" UPDATE Comanda SET comCliente = ? WHERE idComanda = ? ", idCliente > 0 ? idCliente : null, idComanda);
    }

    public final void SetNomeCliente(long idComanda, String nomeCliente)
    {
        AtualizaComanda(" UPDATE Comanda SET comNomeCliente = ? WHERE idComanda = ? ", nomeCliente, idComanda);
    }

    /**
     * Coloca a comanda em pré-conta (comOperacao 1), para o retaguarda imprimir. True quando a
     * comanda foi marcada.
     */
    public final boolean SetPreConta(long idComanda)
    {
        return AtualizaComanda(" UPDATE Comanda SET comOperacao = 1 WHERE idComanda = ? ", idComanda) > 0;
    }

    /**
     * Operação em andamento na comanda (comOperacao), 0 quando nenhuma.
     */
    public final int GetOperacao(long idComanda)
    {
        Object operacao = ConsultaValor(" SELECT ISNULL(comOperacao, 0) FROM Comanda WHERE idComanda = ? ", idComanda);
        return operacao == null ? 0 : ((Number) operacao).intValue();
    }

    //endregion

    //region Agrupamento na mesa (ComandaTablet)

    /**
     * Registra a comanda na mesa bloqueada por este tablet (lida de volta por
     * MesaDB.getMesaPedidoBloqueado).
     */
    public final void AgrupaNaMesa(long idComanda, String descricaoMesa)
    {
        long mesa = Global.getLong(descricaoMesa == null ? null : descricaoMesa.trim());
        StringBuilder sql = new StringBuilder();
        sql.append(" INSERT INTO ComandaTablet (cotTablet, cotMesa, cotComanda) \n");
        sql.append(" SELECT ?, ?, ? \n");
        sql.append(" WHERE NOT EXISTS (SELECT 1 FROM ComandaTablet WHERE cotTablet = ? AND cotComanda = ?) \n");
        AtualizaComanda(sql.toString(), Global.IdPDA, mesa, idComanda, Global.IdPDA, idComanda);
    }

    /**
     * Libera as comandas agrupadas por este tablet na mesa bloqueada.
     */
    public final boolean liberaComandasDaMesa(Mesa mesa)
    {
        AtualizaComanda(" DELETE FROM ComandaTablet WHERE cotTablet = ? AND cotMesa = ? ", Global.IdPDA, mesa.getNumero());
        return true;
    }

    //endregion

    //region Portaria

    /**
     * Situação na portaria do último uso do número de comanda. Nunca null: um número sem comanda
     * volta como não localizado, pronto para check-in. O status da Portaria é a soma de
     * 1 não localizada, 2 paga, 4 bloqueada, 8 cancelada, 16 aberta, 32 possui consumo e
     * 64 check-out pendente (entrou e ainda não saiu). O cliente é o dono do cartão
     * (cliNumeroCartao), quando há.
     */
    public final solmevia.comandaeletronica.models.Comanda getComandaPortaria(long numeroComanda) throws SQLException
    {
        solmevia.comandaeletronica.models.Comanda c = new solmevia.comandaeletronica.models.Comanda();
        c.setNumero(numeroComanda);

        long idComanda = 0;
        double valorTotal = 0;
        int status = 0;

        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT TOP 1 \n");
            sql.append("        idComanda \n");
            sql.append("       ,ISNULL(comStatus, 0) comStatus \n");
            sql.append("       ,comCheckOut \n");
            sql.append("       ,(SELECT ISNULL(SUM(copValorTotal), 0) FROM ComandaProduto WHERE copComanda = idComanda) ValorTotal \n");
            sql.append(" FROM Comanda \n");
            sql.append(" WHERE comNumero = ? \n");
            sql.append(" ORDER BY idComanda DESC \n");

            ps = Global.getDB().preparedStatement(sql.toString());
            ps.setLong(1, numeroComanda);
            dr = ps.executeQuery();

            if (dr.next())
            {
                idComanda = dr.getLong("idComanda");
                valorTotal = dr.getDouble("ValorTotal");
                int comStatus = dr.getInt("comStatus");
                boolean saiu = dr.getTimestamp("comCheckOut") != null;

                c.setId(idComanda);
                c.setStatus(EnumStatusComanda.values()[comStatus]);

                if (comStatus == 1)
                    status += 2;
                else if (comStatus == 2)
                    status += 8;
                else
                {
                    status += 16;
                    if (valorTotal > 0)
                        status += 32;
                }
                if (comStatus != 2 && !saiu)
                    status += 64;
            }
            else
            {
                status += 1;
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
            dr = null;
            ps = null;

            if (getMotivoBloqueio(numeroComanda) != null)
                status += 4;

            ps = Global.getDB().preparedStatement(
                    " SELECT TOP 1 idCliente FROM Cliente WHERE cliStatus = 1 AND cliNumeroCartao = ? ORDER BY idCliente DESC ");
            ps.setLong(1, numeroComanda);
            dr = ps.executeQuery();
            int idCliente = 0;
            if (dr.next())
                idCliente = dr.getInt("idCliente");
            DBCon.CloseDataReaderWithoutErrors(dr);
            dr = null;
            if (idCliente > 0)
                c.setCliente(getComandaCliente(idCliente, null));
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }

        c.setPortaria(new Portaria(status, idComanda, valorTotal));
        return c;
    }

    /**
     * Registra a saída (check-out) da comanda na portaria.
     */
    public final void confirmaCheckInOut(long idComanda)
    {
        AtualizaComanda(" UPDATE Comanda SET comCheckOut = GETDATE() WHERE idComanda = ? ", idComanda);
    }

    //endregion

    //region Limite de crédito

    /**
     * Limite de crédito do cliente do pedido (cliLimite) contra o consumo das comandas abertas
     * dele mais os itens ainda não gravados do pedido. Sem cliente, ou cliente sem limite
     * (cliLimite nulo), o pedido é liberado.
     */
    public final ClienteCredito validarLimiteComanda(Pedido pedido) throws Exception
    {
        ClienteCredito cc = new ClienteCredito();
        cc.Situacao = EnumSituacaoPrePago.Liberado;

        for (PedidoItem pi : pedido.getItensNaoGravados())
            cc.TotalPedido += pi.getValorTotalLiquido();

        ComandaCliente cliente = pedido.getCliente();
        if (cliente == null || cliente.getId() <= 0)
            return cc;

        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT \n");
            sql.append("        cliLimite \n");
            sql.append("       ,(SELECT ISNULL(SUM(copValorTotal), 0) \n");
            sql.append("           FROM ComandaProduto \n");
            sql.append("                INNER JOIN Comanda ON idComanda = copComanda \n");
            sql.append("          WHERE comStatus = 0 AND comCliente = idCliente) TotalComanda \n");
            sql.append(" FROM Cliente \n");
            sql.append(" WHERE idCliente = ? \n");

            ps = Global.getDB().preparedStatement(sql.toString());
            ps.setLong(1, cliente.getId());
            dr = ps.executeQuery();

            if (dr.next())
            {
                cc.Limite = dr.getDouble("cliLimite");
                boolean semLimite = dr.wasNull();
                cc.TotalComanda = dr.getDouble("TotalComanda");
                if (!semLimite && cc.TotalComanda + cc.TotalPedido > cc.Limite)
                    cc.Situacao = EnumSituacaoPrePago.ExcedeLimite;
            }
            return cc;
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    //endregion

    //region Auxiliares

    /**
     * Motivo do bloqueio do número de comanda (ComandaBloqueio), ou null se não está bloqueado.
     */
    private String getMotivoBloqueio(long numeroComanda)
    {
        return (String) ConsultaValor(" SELECT TOP 1 ISNULL(cblMotivo, '') FROM ComandaBloqueio WHERE cblNumero = ? ", numeroComanda);
    }

    /**
     * Cliente da comanda: o cadastro completo quando há idCliente, senão só o nome digitado.
     */
    private ComandaCliente getComandaCliente(int idCliente, String nomeCliente)
    {
        if (idCliente > 0)
        {
            ArrayList<Cliente> clientes = new ClienteDB().pesquisar(idCliente, "", "", "", "", false);
            if (clientes.size() > 0)
            {
                ComandaCliente cc = ComandaCliente.parseFrom(clientes.get(0));
                if (nomeCliente != null && nomeCliente.trim().length() > 0)
                    cc.setNome(nomeCliente);
                return cc;
            }
        }
        if (nomeCliente != null && nomeCliente.trim().length() > 0)
        {
            ComandaCliente cc = new ComandaCliente();
            cc.setId(idCliente);
            cc.setNome(nomeCliente);
            return cc;
        }
        return null;
    }

    /**
     * As comandas abertas da mesa (comMesa = ?), nas colunas que populaComanda lê.
     */
    private static String sqlComandasAbertasDaMesa(String top, String ordem)
    {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT").append(top).append(" \n");
        sql.append("        idComanda \n");
        sql.append("       ,comNumero \n");
        sql.append("       ,ISNULL(comStatus, 0) comStatus \n");
        sql.append("       ,comAbertura \n");
        sql.append("       ,comDescricaoMesa \n");
        sql.append("       ,ISNULL(comPessoas, 0) comPessoas \n");
        sql.append("       ,ISNULL(comCliente, 0) comCliente \n");
        sql.append("       ,COALESCE(NULLIF(comNomeCliente, ''), cliNome) NomeCliente \n");
        sql.append("       ,ISNULL(comPrivilegioLancamento, 0) comPrivilegioLancamento \n");
        sql.append("       ,ISNULL(mesNumero, 0) mesNumero \n");
        sql.append("       ,(SELECT ISNULL(SUM(copValorConsumo), 0) FROM ComandaProduto \n");
        sql.append("          WHERE copComanda = idComanda AND copTipo = 1 AND ISNULL(copStatus, 0) = 0) ValorConsumo \n");
        sql.append(" FROM Comanda \n");
        sql.append("       LEFT JOIN Mesas ON idMesa = comMesa \n");
        sql.append("       LEFT JOIN Cliente ON idCliente = comCliente \n");
        sql.append(" WHERE comStatus = 0 \n");
        sql.append("   AND comMesa = ? \n");
        sql.append(" ORDER BY").append(ordem).append(" \n");
        return sql.toString();
    }

    private Comanda populaComanda(ResultSet dr, long idMesa) throws SQLException
    {
        Comanda c = new Comanda(idMesa, dr.getLong("mesNumero"));
        c.id_comanda = dr.getLong("idComanda");
        c.no_comanda = dr.getLong("comNumero");
        c.st_comanda = dr.getInt("comStatus");
        Timestamp abertura = dr.getTimestamp("comAbertura");
        if (abertura != null)
            c.hr_abertura = new Date(abertura.getTime());
        if (dr.getString("comDescricaoMesa") != null)
            c.DescrMesa = dr.getString("comDescricaoMesa");
        c.NumeroPessoas = dr.getInt("comPessoas");
        c.IdCliente = dr.getLong("comCliente");
        c.NomeCliente = dr.getString("NomeCliente");
        c.PrivilegioMinimo = dr.getInt("comPrivilegioLancamento");
        c.ValorConsumo = dr.getDouble("ValorConsumo");
        return c;
    }

    /**
     * Executa um UPDATE/INSERT/DELETE com os valores como parâmetros; devolve as linhas afetadas.
     */
    private int AtualizaComanda(String sql, Object... valores)
    {
        PreparedStatement ps = null;
        try
        {
            ps = Global.getDB().preparedStatement(sql);
            for (int i = 0; i < valores.length; i++)
            {
                if (valores[i] == null)
                    ps.setNull(i + 1, Types.VARCHAR);
                else
                    ps.setObject(i + 1, valores[i]);
            }
            return ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new Excecao(e);
        }
        finally
        {
            FechaStatement(ps);
        }
    }

    /**
     * Primeira coluna da primeira linha, null quando não há linha.
     */
    private Object ConsultaValor(String sql, long id)
    {
        ResultSet dr = null;
        PreparedStatement ps = null;
        try
        {
            ps = Global.getDB().preparedStatement(sql);
            ps.setLong(1, id);
            dr = ps.executeQuery();
            return dr.next() ? dr.getObject(1) : null;
        }
        catch (SQLException e)
        {
            throw new Excecao(e);
        }
        finally
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            FechaStatement(ps);
        }
    }

    private static void FechaStatement(PreparedStatement ps)
    {
        if (ps != null)
        {
            try
            {
                ps.close();
            }
            catch (SQLException ex)
            {
                // Erros ao fechar são ignorados
            }
        }
    }

    //endregion
}
