// Stand-in for the licence server, which cannot be had here. It always refuses: HTTP on 24444
// (/license/mobile/validate, LicenseTask) answers result false, and TCP on 20333 (License,
// LicenseMonitorService) sends a refusal message in the protocol's encoding. No key, setting or
// date gets a licence from it.
package servidores;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import solmevia.comandaeletronica.common.Criptografia;

public class ServidorLicencas {

    public static final String RECUSA = "Licença de uso não concedida a este dispositivo.";

    private static HttpServer http;
    private static ServerSocket tcp;

    /**
     * Starts both ports on this machine, once. The TCP refusal is encoded with the key the
     * clients derive from the company's CNPJ (digits 3 to 8).
     */
    public static synchronized void inicia(String cnpj) throws IOException {
        if (http != null)
            return;
        final String chave = cnpj.substring(2, 8);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 24444), 0);
        http.createContext("/license/mobile/validate", troca -> {
            troca.getRequestBody().readAllBytes();
            byte[] resposta = ("{\"result\":false,\"data\":\"" + RECUSA + "\"}").getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            troca.sendResponseHeaders(200, resposta.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(resposta);
            }
        });
        http.start();

        tcp = new ServerSocket(20333, 50, InetAddress.getLoopbackAddress());
        Thread aceita = new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket cliente = tcp.accept()) {
                    cliente.getOutputStream().write(Criptografia.cypher("MSG-" + RECUSA, chave).getBytes(StandardCharsets.UTF_8));
                    cliente.getOutputStream().flush();
                    cliente.getInputStream().read();
                } catch (IOException fechado) {
                    // the client went away or the server was stopped
                }
            }
        }, "ServidorLicencas");
        aceita.setDaemon(true);
        aceita.start();
    }
}
