// Stand-in for the back office SQL Server's own functions and stored procedures (dbo.fn_* and
// spc_*), which the app calls and which come with the server, not with the app. Each one is a
// static method that Driver registers in H2 as a Java alias (CREATE ALIAS) and that does its work
// on the tables of src/main/sql/schema.sql, worked out from the app's callers.
package net.sourceforge.jtds.jdbc;

import org.h2.tools.SimpleResultSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class Rotinas {

    /** Registers every routine in the schema dbo of a new database. */
    static void Registra(Connection c) throws SQLException {
        String[] nomes = {"fn_GetParam", "fn_getOnlyInt", "fn_Formata", "fn_split", "fn_CalcProdTempo",
                "fn_TotalComandasDet3", "spc_geraID", "spc_valida_promocao", "spc_VinculaProdutoReservaComanda"};
        for (String nome : nomes)
            c.createStatement().execute("CREATE ALIAS dbo." + nome + " FOR \"" + Rotinas.class.getName() + "." + nome + "\"");
    }

    /** Value of parameter n for a company, else its value for every company (idEmpresa null). */
    public static String fn_GetParam(Connection c, Integer idParametro, Integer idEmpresa) throws SQLException {
        return Valor(c, "SELECT TOP 1 valor FROM ParametroEmpresa WHERE idParametro = ? AND (idEmpresa = ? OR idEmpresa IS NULL)"
                + " ORDER BY CASE WHEN idEmpresa IS NULL THEN 1 ELSE 0 END", idParametro, idEmpresa);
    }

    /** The digits of a text, e.g. "12.345.678/0001-90" gives "12345678000190". */
    public static String fn_getOnlyInt(String texto) {
        return texto == null ? null : texto.replaceAll("[^0-9]", "");
    }

    /**
     * Pads a text with a character up to a size, on the left ('E', esquerda) or on the right:
     * ('7', '0', 8, 'E', '') gives "00000007". The fifth argument is always '' in the app's calls
     * and is not used.
     */
    public static String fn_Formata(String valor, String caractere, Integer tamanho, String lado, String extra) {
        if (valor == null)
            return null;
        StringBuilder sb = new StringBuilder(valor);
        String c = caractere == null || caractere.isEmpty() ? " " : caractere.substring(0, 1);
        while (tamanho != null && sb.length() < tamanho) {
            if ("E".equalsIgnoreCase(lado)) sb.insert(0, c); else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The pieces of a delimited list. In SQL Server a table function with a column "value"; H2
     * cannot hand a column of the outer query to a table function, so here it is an array, and
     * the app's "x IN (SELECT value FROM dbo.fn_split(list, ','))" is rewritten to ARRAY_CONTAINS.
     */
    public static String[] fn_split(String lista, String separador) {
        if (lista == null || lista.trim().isEmpty())
            return new String[0];
        String[] partes = lista.split(java.util.regex.Pattern.quote(separador == null ? "," : separador));
        for (int i = 0; i < partes.length; i++)
            partes[i] = partes[i].trim();
        return partes;
    }

    /**
     * Time-charged product of a comanda line: {ProdTempo, ValorTempo}. A product with proTempo = 1
     * has its price per hour, and the line is worth the hours since it was ordered (whole minutes,
     * at least one), e.g. 30 per hour for 90 minutes gives 45.00. Other lines give {0, null}.
     * In SQL Server a table function used with CROSS APPLY; the rewriting turns each of its two
     * columns into ARRAY_GET(dbo.fn_CalcProdTempo(id), 1|2).
     */
    public static BigDecimal[] fn_CalcProdTempo(Connection c, Long idComandaProduto) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT p.proPrecoVenda, cp.copDataHora FROM ComandaProduto cp"
                + " INNER JOIN Produto p ON p.idProduto = cp.copProduto WHERE cp.idComandaProduto = ? AND COALESCE(p.proTempo, 0) = 1")) {
            ps.setObject(1, idComandaProduto);
            ResultSet rs = ps.executeQuery();
            if (!rs.next() || rs.getTimestamp(2) == null)
                return new BigDecimal[]{BigDecimal.ZERO, null};
            long minutos = Math.max(1, (System.currentTimeMillis() - rs.getTimestamp(2).getTime()) / 60000);
            BigDecimal porHora = rs.getBigDecimal(1) == null ? BigDecimal.ZERO : rs.getBigDecimal(1);
            return new BigDecimal[]{BigDecimal.ONE,
                    porHora.multiply(BigDecimal.valueOf(minutos)).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP)};
        }
    }

    /**
     * The lines of a comanda that are not cancelled (copStatus 0 or null): products (Tipo 0) and
     * services (Tipo 1). idItem is the product of a product line, idItemOrig the service of a
     * service line.
     */
    public static ResultSet fn_TotalComandasDet3(Connection c, Long idComanda) throws SQLException {
        SimpleResultSet ret = new SimpleResultSet();
        ret.addColumn("idComandaProduto", Types.BIGINT, 19, 0);
        ret.addColumn("Tipo", Types.INTEGER, 10, 0);
        ret.addColumn("idItem", Types.BIGINT, 19, 0);
        ret.addColumn("idItemOrig", Types.BIGINT, 19, 0);
        ret.addColumn("Item", Types.VARCHAR, 100, 0);
        ret.addColumn("Quantidade", Types.DECIMAL, 18, 4);
        ret.addColumn("ValorUnit", Types.DECIMAL, 18, 4);
        ret.addColumn("DescontoItem", Types.DECIMAL, 18, 4);
        ret.addColumn("ValorTotal", Types.DECIMAL, 18, 4);
        ret.addColumn("ValorConsumo", Types.DECIMAL, 18, 4);
        ret.addColumn("Data", Types.TIMESTAMP, 23, 3);
        if (SoColunas(c))
            return ret;
        try (PreparedStatement ps = c.prepareStatement("SELECT cp.idComandaProduto, COALESCE(cp.copTipo, 0),"
                + " CASE WHEN COALESCE(cp.copTipo, 0) = 0 THEN cp.copProduto END,"
                + " CASE WHEN COALESCE(cp.copTipo, 0) = 1 THEN cp.copServico END,"
                + " CASE WHEN COALESCE(cp.copTipo, 0) = 1 THEN s.srvDescricao ELSE COALESCE(p.proDescNota, p.proDescricao) END,"
                + " cp.copQuantidade, cp.copValorUnitario, COALESCE(cp.copDesconto, 0), cp.copValorTotal,"
                + " COALESCE(cp.copValorConsumo, 0), cp.copDataHora"
                + " FROM ComandaProduto cp LEFT JOIN Produto p ON p.idProduto = cp.copProduto"
                + " LEFT JOIN Servico s ON s.idServico = cp.copServico"
                + " WHERE cp.copComanda = ? AND COALESCE(cp.copStatus, 0) = 0 ORDER BY cp.idComandaProduto")) {
            ps.setObject(1, idComanda);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Object[] linha = new Object[11];
                for (int i = 0; i < linha.length; i++)
                    linha[i] = rs.getObject(i + 1);
                ret.addRow(linha);
            }
        }
        return ret;
    }

    /**
     * Next id of a table ("Cliente" gives the next idCliente): one past both the last id handed out
     * (GeraID) and the largest id in the table, so ids taken before their insert never repeat.
     * Parameters: table, OUT id.
     */
    public static synchronized ResultSet spc_geraID(Connection c, String tabela, Long id) throws SQLException {
        if (SoColunas(c))
            return Saida("", 0L);
        if (tabela == null || !tabela.matches("\\w+"))
            throw new SQLException("Tabela inválida: " + tabela);
        long ultimo = Math.max(Numero(c, "SELECT gidUltimoID FROM GeraID WHERE gidTabela = ?", tabela),
                Numero(c, "SELECT MAX(id" + tabela + ") FROM " + tabela));
        Executa(c, "MERGE INTO GeraID (gidTabela, gidUltimoID) KEY (gidTabela) VALUES (?, ?)", tabela, ultimo + 1);
        return Saida(tabela, ultimo + 1);
    }

    /**
     * Checks a product (or service) sale against the active promotions of the company.
     * Parameters: 1 product, 2 service, 3 client, 4 comanda, 5 items of the open order as
     * "id|qty*id|qty*", 6 quantity (IN/OUT: promotional quantity), 7 unit price (IN/OUT:
     * promotional price), 8 OUT promotion description (null: no promotion), 9 OUT promotion id,
     * 10 OUT discount, 11 OUT promotional total, 12 OUT quantity sold outside the promotion,
     * 13 OUT maximum quantity when it was exceeded, 14 pre-sale, 15 company.
     * The promotion has a maximum per comanda (priQtdeMaxima / prsQtdeMaxima, counting what the
     * comanda and the open order already hold); past it, a promotion with prmExcedenteSemPromocao
     * = 1 sells the excess at the normal price in a second line (12), another refuses the sale
     * (13, which only operators with privilege 47 may pass, selling without the promotion).
     */
    public static ResultSet spc_valida_promocao(Connection c, Long idProduto, Long idServico, Long idCliente, Long idComanda,
                                                String itensVendidos, Double quantidade, Double valorUnitario, String descricao,
                                                Integer idPromocao, Double desconto, Double valorTotal, Double qtdExcedida,
                                                Double qtdMaximaExcedida, Integer preVenda, Integer empresa) throws SQLException {
        double qtd = quantidade == null ? 0 : quantidade;
        double valor = valorUnitario == null ? 0 : valorUnitario;
        boolean servico = idProduto == null;
        Long idItem = servico ? idServico : idProduto;
        Object[] saida = {idProduto, idServico, idCliente, idComanda, itensVendidos, qtd, valor, null, 0, 0d, 0d, 0d, 0d, preVenda, empresa};
        if (idItem == null)
            return Saida(saida);
        String tabela = servico ? "PromocaoServico" : "PromocaoItem";
        String p = servico ? "prs" : "pri";
        try (PreparedStatement ps = c.prepareStatement("SELECT TOP 1 idPromocao, prmDescricao, " + p + "ValorUnitario, "
                + "COALESCE(" + p + "QtdeMaxima, 0), COALESCE(prmExcedenteSemPromocao, 0) FROM " + tabela
                + " INNER JOIN Promocao ON idPromocao = " + p + "Promocao"
                + " WHERE " + p + (servico ? "Servico" : "Produto") + " = ? AND " + p + "Status = 1 AND prmStatus = 1"
                + " AND (prmEmpresa IS NULL OR prmEmpresa = ?)"
                + " AND (prmDataInicio IS NULL OR prmDataInicio <= CURRENT_TIMESTAMP)"
                + " AND (prmDataFim IS NULL OR prmDataFim >= CURRENT_TIMESTAMP) ORDER BY idPromocao")) {
            ps.setLong(1, idItem);
            ps.setObject(2, empresa);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return Saida(saida);
            double precoPromocao = rs.getDouble(3);
            double maxima = rs.getDouble(4);
            double qtdPromocao = qtd;
            double excedente = 0;
            if (maxima > 0) {
                double disponivel = maxima - JaVendido(c, servico, idItem, idComanda, itensVendidos);
                if (qtd > disponivel) {
                    if (rs.getInt(5) != 1) {
                        saida[12] = maxima;
                        saida[7] = rs.getString(2);
                        saida[8] = rs.getInt(1);
                        return Saida(saida);
                    }
                    if (disponivel <= 0)
                        return Saida(saida);
                    excedente = qtd - disponivel;
                    qtdPromocao = disponivel;
                }
            }
            saida[5] = qtdPromocao;
            saida[6] = precoPromocao;
            saida[7] = rs.getString(2);
            saida[8] = rs.getInt(1);
            saida[9] = Math.max(0, Math.round((valor - precoPromocao) * qtdPromocao * 100) / 100d);
            saida[10] = Math.round(precoPromocao * qtdPromocao * 100) / 100d;
            saida[11] = excedente;
            return Saida(saida);
        }
    }

    /** Quantity of the item already on the comanda plus in the open order's list. */
    private static double JaVendido(Connection c, boolean servico, long idItem, Long idComanda, String itensVendidos) throws SQLException {
        double total = 0;
        if (idComanda != null && idComanda > 0) {
            try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(SUM(copQuantidade), 0) FROM ComandaProduto"
                    + " WHERE copComanda = ? AND " + (servico ? "copServico" : "copProduto") + " = ?"
                    + " AND COALESCE(copTipo, 0) = ? AND COALESCE(copStatus, 0) = 0")) {
                ps.setLong(1, idComanda);
                ps.setLong(2, idItem);
                ps.setInt(3, servico ? 1 : 0);
                ResultSet rs = ps.executeQuery();
                rs.next();
                total += rs.getDouble(1);
            }
        }
        if (itensVendidos != null) {
            for (String item : itensVendidos.split("\\*")) {
                String[] partes = item.split("\\|");
                if (partes.length == 2 && partes[0].trim().equals(String.valueOf(idItem)))
                    total += Double.parseDouble(partes[1].trim());
            }
        }
        return total;
    }

    /**
     * Checks in a reservation item on a comanda: a new comanda line with the item's product, the
     * quantity given and the item's (adjusted) unit price, tied to the item; the comanda is tied
     * to the reservation, which takes the table description given. With @VerificaComandaReserva
     * = 1 the comanda must be open and tied to no other reservation.
     */
    public static void spc_VinculaProdutoReservaComanda(Connection c, Integer empresa, Long idComanda, Long idReserva,
                                                        Long idReservaProduto, Double quantidade, Integer pda, Integer pdv,
                                                        String descricaoMesa, Integer verificaComandaReserva,
                                                        Integer idOperadorCheckin) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT comNumero, COALESCE(comStatus, 0), comOcorrenciaReserva FROM Comanda WHERE idComanda = ?")) {
            ps.setObject(1, idComanda);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new SQLException("Comanda " + idComanda + " não encontrada.");
            if (verificaComandaReserva != null && verificaComandaReserva == 1) {
                if (rs.getInt(2) != 0)
                    throw new SQLException("A comanda " + rs.getLong(1) + " não está aberta.");
                if (rs.getObject(3) != null && rs.getLong(3) != idReserva)
                    throw new SQLException("A comanda " + rs.getLong(1) + " já está vinculada à reserva " + rs.getLong(3) + ".");
            }
        }
        long id;
        try (ResultSet rs = spc_geraID(c, "ComandaProduto", null)) {
            rs.next();
            id = rs.getLong(2);
        }
        int n = Executa(c, "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copTipo, copProduto, copQuantidade,"
                + " copValorUnitario, copValorTotal, copDesconto, copDataHora, copStatus, copOcorrenciaReservaItem, copPDA, copPDV, copOperador)"
                + " SELECT ?, ?, 0, oriProduto, ?, COALESCE(oriValorUnitarioAjustado, oriValorUnitario),"
                + " ROUND(? * COALESCE(oriValorUnitarioAjustado, oriValorUnitario), 2), 0, CURRENT_TIMESTAMP, 0, idOcorrenciaReservaItem, ?, ?, ?"
                + " FROM OcorrenciaReservaItem WHERE idOcorrenciaReservaItem = ? AND oriOcorrenciaReserva = ?",
                id, idComanda, quantidade, quantidade, pda, pdv, idOperadorCheckin, idReservaProduto, idReserva);
        if (n == 0)
            throw new SQLException("Item " + idReservaProduto + " não encontrado na reserva " + idReserva + ".");
        Executa(c, "UPDATE Comanda SET comOcorrenciaReserva = ? WHERE idComanda = ?", idReserva, idComanda);
        if (descricaoMesa != null)
            Executa(c, "UPDATE OcorrenciaReserva SET oreMesa = ? WHERE idOcorrenciaReserva = ?", descricaoMesa, idReserva);
    }

    // H2 first calls a routine that returns a result set with this connection, only for its columns.
    private static boolean SoColunas(Connection c) throws SQLException {
        return c.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    // One row holding the final value of each parameter, read back by a CallableStatement.
    private static ResultSet Saida(Object... valores) {
        SimpleResultSet rs = new SimpleResultSet();
        for (int i = 0; i < valores.length; i++) {
            Object v = valores[i];
            rs.addColumn("P" + (i + 1), v instanceof Double ? Types.DOUBLE : v instanceof Number ? Types.BIGINT : Types.VARCHAR, 0, 0);
        }
        rs.addRow(valores);
        return rs;
    }

    private static String Valor(Connection c, String sql, Object... parametros) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parametros.length; i++)
                ps.setObject(i + 1, parametros[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static long Numero(Connection c, String sql, Object... parametros) throws SQLException {
        String v = Valor(c, sql, parametros);
        return v == null ? 0 : new BigDecimal(v).longValue();
    }

    private static int Executa(Connection c, String sql, Object... parametros) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parametros.length; i++)
                ps.setObject(i + 1, parametros[i]);
            return ps.executeUpdate();
        }
    }
}
