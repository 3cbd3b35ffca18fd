/*
 * Runs a text TCP client on a single socket. Start connects and then loops, reading up to 1024
 * chars at a time and passing each chunk, with the remote address, to the listener. The loop runs
 * until Stop clears isRunning or no data arrives for 10 seconds. SendMessage writes on the same
 * connection, opening one itself when there is no usable writer. Connect sets mSocket, out and in,
 * which all the other methods share. Abort closes the socket whenever Start exits.
 */
package solmevia.comandaeletronica.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPClient {

    private String serverAddress = "";
    private int serverPort = 0;
    private OnTcpMessageReceived mMessageListener = null;
    private Socket mSocket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private volatile boolean isRunning = false;

    /**
     * Constructor of the class. OnTcpMessageReceived listens for the messages received from server
     */
    public TCPClient(String serverAddress, int serverPort, OnTcpMessageReceived messageListener) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        mMessageListener = messageListener;
    }

    public void SendMessage(String message) throws Exception {

        // Até três tentativas: sem saída válida, reconecta; com saída válida, envia a mensagem
        for (int i = 1; i <= 3; i++) {
            try {
                if (out != null && !out.checkError()) {
                    if (message != null && message.trim().length() > 0) {
                        out.print(message);
                        out.flush();
                        return;
                    }
                } else {
                    Connect();
                }
            } catch (IOException e) {
                // Connect is what throws the IOException caught here. Failures on attempts 1 and 2
                // are retried; a failure on attempt 3 is wrapped and thrown to the caller.
                if (i == 3) {
                    throw new Exception(e);
                }
            }
        }
    }

    private void Connect() throws IOException {
        InetAddress serverAddr = InetAddress.getByName(serverAddress);
        mSocket = new Socket(serverAddr, serverPort);
        // With this timeout, a read that waits 10 seconds without data throws
        // SocketTimeoutException, which Start turns into "Tempo esgotado".
        mSocket.setSoTimeout(10 * 1000);

        // The PrintWriter's autoflush only acts on println, printf and format, so SendMessage
        // calls flush itself after print.
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
        in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
    }

    public void Start() throws IOException, Exception {

        try {

            Connect();
            isRunning = true;
            int charsRead;
            char[] inputChars = new char[1024];
            String messageReceived;

            while (isRunning) {

                try {
                    if ((charsRead = in.read(inputChars)) != -1) {
                        // A chunk is whatever one read returned. One sent message may arrive split
                        // over several calls to the listener, or several messages may arrive
                        // joined in one call.
                        messageReceived = new String(inputChars, 0, charsRead);

                        if (mMessageListener != null) {
                            mMessageListener.messageReceived(messageReceived, mSocket.getInetAddress());
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    // If Stop was called before the timeout fired, the loop just ends and Start
                    // returns normally, with no error.
                    if (isRunning) {
                        Stop();
                        throw new Exception("Tempo esgotado");
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("ERRO TCPClient -> Start!");
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every exit from Start, whether normal or by exception, so the socket is
            // always shut down.
            Abort();
        }
    }

    private void Abort() {
        if (mSocket == null) {
            return;
        }

        // Each step has its own try, so a failure in one shutdown still lets close run.
        try {
            mSocket.shutdownInput();
        } catch (IOException e) {
        }
        try {
            mSocket.shutdownOutput();
        } catch (IOException e) {
        }
        try {
            mSocket.close();
        } catch (IOException e) {
        }
    }

    public void Stop() {
        // isRunning is volatile, so a Stop called from another thread is seen by the loop. The
        // loop stops once the read in progress returns or times out.
        isRunning = false;
    }
}
