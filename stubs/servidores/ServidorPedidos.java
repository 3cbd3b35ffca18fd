// Stand-in for the back office's order API (http://<ServidorAPI>/devices/order), which cannot be
// had here. It takes the order JSON that PedidoRepository and PedidoTask POST (PedidoDTO), records
// it in the SQL Server stand-in's database (jdbc:jtds:sqlserver:// with the database settings
// given to inicia, as DBCon.Conecta connects) and answers as PedidoRetornoDTO reads it: the
// comanda's id, or id 0 and a message when it refuses (unknown table, comanda not open).
// A comanda without id is opened (Comanda); each item becomes a line of ComandaProduto, a product
// (tipo 0) or a service (tipo 1). An item's unit price and total already carry the value of its
// compositions and assembled items; their details and the observations are not kept, as nothing
// reads them back. A comanda sent on a locked table (mesa_bloqueada) is recorded on that table for
// the sending device (ComandaTablet).
package servidores;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

public class ServidorPedidos {

    private static HttpServer http;
    private static Properties banco;

    /**
     * Starts the server on this machine, on the port given or on a free one (porta 0), for the
     * database given, and returns its port: ServidorAPI is then "127.0.0.1:<port>". Called again,
     * the running server takes the new database and keeps its port unless another is given.
     */
    public static synchronized int inicia(int porta, String servidor, String bancoDados, String usuario, String senha) throws IOException {
        Properties p = new Properties();
        p.setProperty("servername", servidor);
        p.setProperty("databasename", bancoDados);
        if (usuario != null)
            p.setProperty("user", usuario);
        if (senha != null)
            p.setProperty("password", senha);
        banco = p;
        if (http != null && (porta == 0 || porta == http.getAddress().getPort()))
            return http.getAddress().getPort();
        if (http != null)
            http.stop(0);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/devices/order", ServidorPedidos::recebe);
        http.start();
        return http.getAddress().getPort();
    }

    private static void recebe(HttpExchange troca) throws IOException {
        int status = 200;
        String resposta;
        try {
            if (!"POST".equalsIgnoreCase(troca.getRequestMethod())) {
                status = 405;
                resposta = "Método não permitido: " + troca.getRequestMethod();
            } else {
                String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                resposta = grava(JsonParser.parseString(corpo).getAsJsonObject());
            }
        } catch (SQLException e) {
            status = 500;
            resposta = "Erro gravando o pedido: " + e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            resposta = "Pedido inválido: " + e.getMessage();
        }
        byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    /** Records the order in one transaction and returns the answer's JSON. */
    private static synchronized String grava(JsonObject pedido) throws SQLException {
        JsonObject comanda = pedido.getAsJsonObject("comanda");
        JsonObject device = objeto(pedido, "device");
        JsonObject operador = device == null ? null : objeto(device, "operador");
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        try (Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://", banco)) {
            c.setAutoCommit(false);
            long id = valor(comanda, "id") == null ? 0 : valor(comanda, "id").longValue();
            if (id == 0) {
                BigDecimal mesa = valor(comanda, "mesa_id");
                if (mesa == null || consulta(c, "SELECT idMesa FROM Mesas WHERE idMesa = ?", mesa) == null)
                    return recusa(String.format("Mesa %s não cadastrada!", mesa));
                JsonObject cliente = objeto(comanda, "cliente");
                JsonObject ambiente = objeto(comanda, "ambiente");
                id = novoId(c, "Comanda");
                executa(c, "INSERT INTO Comanda (idComanda, comNumero, comMesa, comDescricaoMesa, comStatus, comOperacao, comAbertura,"
                                + " comCliente, comNomeCliente, comPessoas, comAmbiente) VALUES (?, ?, ?, ?, 0, 0, CURRENT_TIMESTAMP, ?, ?, ?, ?)",
                        id, valor(comanda, "numero"), mesa, texto(comanda, "mesa_descricao"),
                        cliente == null ? null : valor(cliente, "id"), cliente == null ? null : texto(cliente, "nome"),
                        valor(comanda, "pessoas"), ambiente == null ? null : valor(ambiente, "id"));
            } else {
                Object situacao = consulta(c, "SELECT COALESCE(comStatus, 0) FROM Comanda WHERE idComanda = ?", id);
                if (situacao == null)
                    return recusa(String.format("Comanda %d não encontrada!", valor(comanda, "numero").longValue()));
                if (((Number) situacao).intValue() != 0)
                    return recusa(String.format("Comanda %d está fechada!", valor(comanda, "numero").longValue()));
            }
            if (pedido.has("itens") && pedido.get("itens").isJsonArray()) {
                for (JsonElement elemento : pedido.getAsJsonArray("itens")) {
                    JsonObject item = elemento.getAsJsonObject();
                    boolean servico = valor(item, "tipo") != null && valor(item, "tipo").intValue() == 1;
                    executa(c, "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copTipo, copProduto, copServico, copQuantidade,"
                                    + " copValorUnitario, copValorTotal, copDesconto, copValorConsumo, copDataHora, copStatus, copPDA, copPDV, copOperador)"
                                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?)",
                            novoId(c, "ComandaProduto"), id, servico ? 1 : 0,
                            servico ? null : valor(item, "item_id"), servico ? valor(item, "item_id") : null,
                            valor(item, "quantidade"), valor(item, "valor_unitario"), valor(item, "valor_total"),
                            valor(item, "valor_desconto"), servico ? valor(item, "valor_consumo") : null, valor(item, "situacao"),
                            device == null ? null : valor(device, "id"), device == null ? null : valor(device, "pdv_id"),
                            operador == null ? null : valor(operador, "id"));
                }
            }
            // A comanda sent on a table the device holds locked is grouped on it, once
            if (comanda.has("mesa_bloqueada") && comanda.get("mesa_bloqueada").getAsBoolean()
                    && consulta(c, "SELECT cotComanda FROM ComandaTablet WHERE cotComanda = ?", id) == null)
                executa(c, "INSERT INTO ComandaTablet (cotTablet, cotMesa, cotComanda) VALUES (?, ?, ?)",
                        valor(device, "id"), valor(comanda, "numero_mesa_bloqueio"), id);
            c.commit();
            JsonObject retorno = new JsonObject();
            retorno.addProperty("id", id);
            return retorno.toString();
        }
    }

    private static String recusa(String mensagem) {
        JsonObject retorno = new JsonObject();
        retorno.addProperty("id", 0);
        retorno.addProperty("message", mensagem);
        return retorno.toString();
    }

    // The next id of a table, as DBCon.GetIdentity takes it.
    private static long novoId(Connection c, String tabela) throws SQLException {
        try (CallableStatement st = c.prepareCall("{ call spc_geraID(?, ?) }")) {
            st.setString(1, tabela);
            st.registerOutParameter(2, Types.BIGINT);
            st.execute();
            return st.getLong(2);
        }
    }

    private static Object consulta(Connection c, String sql, Object parametro) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, parametro);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static void executa(Connection c, String sql, Object... parametros) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parametros.length; i++)
                ps.setObject(i + 1, parametros[i]);
            ps.executeUpdate();
        }
    }

    private static JsonObject objeto(JsonObject o, String nome) {
        return o.has(nome) && o.get(nome).isJsonObject() ? o.getAsJsonObject(nome) : null;
    }

    private static BigDecimal valor(JsonObject o, String nome) {
        return o.has(nome) && !o.get(nome).isJsonNull() ? o.get(nome).getAsBigDecimal() : null;
    }

    private static String texto(JsonObject o, String nome) {
        return o.has(nome) && !o.get(nome).isJsonNull() ? o.get(nome).getAsString() : null;
    }
}
