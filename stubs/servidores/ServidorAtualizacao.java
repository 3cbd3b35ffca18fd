// Stand-in for the update server UpdateApp reads (http://update-server.example:8080/), which
// cannot be had here: it serves on port 8080 of this machine the files of a folder, the version
// file (vr-comandaEletronica.txt) and the APK (ComandaEletronica.apk). The run maps the host name
// to 127.0.0.1.
package servidores;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServidorAtualizacao {

    private static HttpServer http;
    private static File publicados;

    /** Starts the port on this machine once; later calls only change the folder served. */
    public static synchronized void inicia(File pasta) throws IOException {
        publicados = pasta;
        if (http != null)
            return;

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        http.createContext("/", troca -> {
            File arquivo = new File(publicados, new File(troca.getRequestURI().getPath()).getName());
            if (!arquivo.isFile()) {
                troca.sendResponseHeaders(404, -1);
                troca.close();
                return;
            }
            byte[] conteudo = Files.readAllBytes(arquivo.toPath());
            troca.sendResponseHeaders(200, conteudo.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(conteudo);
            }
        });
        http.start();
    }
}
