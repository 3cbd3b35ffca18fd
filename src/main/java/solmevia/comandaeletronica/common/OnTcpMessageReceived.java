package solmevia.comandaeletronica.common;

import java.net.InetAddress;

public interface OnTcpMessageReceived {
    void messageReceived(String message, InetAddress enderecoDispRemoto);
}
