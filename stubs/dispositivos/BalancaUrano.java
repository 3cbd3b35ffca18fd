// Stand-in for the Bluetooth scale (an Urano scale on the paired device's serial port), a device
// that cannot be had here. It sits on the two ends of the device's socket: it answers the weight
// request (byte 0x04) with a reading of the weight on its plate, the last price received and their
// total, in the text data.RetornoBalancaUrano parses, and records each price frame (byte 7 and the
// ten bytes after it) that the app writes.
package dispositivos;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BalancaUrano {

    private final List<byte[]> precos = Collections.synchronizedList(new ArrayList<>());
    private volatile double peso;
    private volatile double preco;

    /** Reads what the app writes to the socket and answers on the socket's other end. */
    public BalancaUrano(InputStream recebido, OutputStream resposta) {
        Thread t = new Thread(() -> atende(new DataInputStream(recebido), resposta), "BalancaUrano");
        t.setDaemon(true);
        t.start();
    }

    /** Puts a weight (kg) on the plate. */
    public void pesa(double kg) {
        peso = kg;
    }

    public List<byte[]> precos() {
        return precos;
    }

    private void atende(DataInputStream recebido, OutputStream resposta) {
        try {
            int b;
            while ((b = recebido.read()) != -1) {
                if (b == 0x04) {
                    Locale br = new Locale("pt", "BR");
                    String leitura = String.format(br, "PESO L: %.3fkg TARA: 0,000kg PRECO R$/kg: %.2f TOTAL R$: %.2f\r\n",
                            peso, preco, peso * preco);
                    resposta.write(leitura.getBytes(StandardCharsets.US_ASCII));
                    resposta.flush();
                } else if (b == 7) {
                    byte[] quadro = new byte[11];
                    quadro[0] = 7;
                    recebido.readFully(quadro, 1, 10);
                    precos.add(quadro);
                    preco = Integer.parseInt(new String(quadro, 1, 6, StandardCharsets.US_ASCII)) / 100.0;
                }
            }
        } catch (IOException fechado) {
            // the socket's other end went away
        }
    }
}
