/*
 * Runs the license exchange over a socket the class manages itself. Conecta starts ClientThread,
 * which connects, reads chunks of up to 1024 characters and posts each chunk to a Handler as an
 * updateUIThread. That runnable decodes the chunk with CriptografiaXor and, on a HELLO- reply,
 * switches the key and writes a REG- registration line back on the same socket. ValidaLicenca
 * polls lRetorno and Retorno on the calling thread until a timeout, while IsConnected and
 * Desconecta act on the shared mySocket field.
 */
package solmevia.comandaeletronica.common;

import android.os.Handler;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseOld {

    private String Servidor;
    private int Porta;
    private int IdPonto;
    private String CNPJ;
    private String NomePrograma;
    private String ChaveMD5 = "";
    private int TimeOut;
    /**
     * Shared by the reader thread, the posted runnables and Desconecta; it stays null until
     * ClientThread connects.
     */
    private Socket mySocket = null;


    Handler updateConversationHandler;

    public int lRetorno = 0;
    public String Retorno = "";


    public LicenseOld(String servidor, int porta, int idPonto, String cnpj, String nomePrograma) {
        Servidor = servidor;
        Porta = porta;
        IdPonto = idPonto;
        CNPJ = cnpj;
        NomePrograma = nomePrograma;
        ChaveMD5 = CNPJ.substring(2,8);

        // The no-argument Handler binds to the constructing thread's looper, so posted runnables
        // run there rather than on the reader thread.
        updateConversationHandler = new Handler();
    }

    public void Conecta(int timeOut) {
        TimeOut = timeOut;
        // Returns at once; the connection is made on a new thread, so mySocket may still be null
        // right after this call.
        new Thread(new ClientThread()).start();
    }

    public void Desconecta(){
        try {
            if (mySocket != null) mySocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean IsConnected() {
        // Socket.isConnected stays true after close, so this reports whether the socket ever
        // connected.
        if (mySocket!= null)  return mySocket.isConnected();
        else return false;
    }


    class ClientThread implements Runnable {

        /**
         * The 1024-character buffer is reused for every read, so a longer reply arrives as several
         * chunks, each decoded on its own.
         */
        char[] inputChars = new char[1024];
        int charsRead = 0;
        private BufferedReader input;

        @Override
        public void run() {

            try {
                InetAddress serverAddr = InetAddress.getByName(Servidor);
                mySocket = new Socket(serverAddr, Porta);
                // A read that waits longer than TimeOut milliseconds throws a
                // SocketTimeoutException, an IOException caught inside the loop, so reading simply
                // continues.
                mySocket.setSoTimeout(TimeOut);
                input = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));

                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // At end of stream read returns -1 and nothing is posted; the loop only
                        // ends when the thread is interrupted.
                        if ((charsRead = input.read( inputChars )) != -1) {
                            String read = new String(inputChars, 0, charsRead);
                            updateConversationHandler.post(new updateUIThread(read));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Line-based reader over the same socket; it must be built after mySocket is connected,
     * because the constructor takes the input stream.
     */
    class CommunicationThread implements Runnable {

        private BufferedReader input;

        public CommunicationThread() {
            try {
                this.input = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {

            while (!Thread.currentThread().isInterrupted()) {

                try {

                    String read = input.readLine();
                    updateConversationHandler.post(new updateUIThread(read));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Handles one received chunk; the writer is opened in the constructor, so mySocket must
     * already be connected when the chunk is posted.
     */
    class updateUIThread implements Runnable {
        private String strDadosRecebidos;
        private String strMsg = "";
        PrintWriter send = null;
        private BufferedWriter output;

        public updateUIThread(String str) {
            this.strDadosRecebidos = str;

            try {
                this.output = new BufferedWriter(new OutputStreamWriter(mySocket.getOutputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            strMsg = CriptografiaXor(strDadosRecebidos,ChaveMD5);
            if (strMsg.startsWith("HELLO-")){
                // Characters 6 to 37 of the decoded reply become the key field, so every later
                // chunk is decoded with it.
                ChaveMD5 = strMsg.substring(6,38);
                String[] version = Global.Configuracoes.getCore().getVersionName().split("\\.", -1);

                DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
                Date date = new Date();

                // Unlike the message built in License, this one names the program and sends no
                // device serial.
                strMsg ="REG-ComandaEletronica:" + String.valueOf(IdPonto) + "|" + Criptografia.md5(CNPJ) + dateFormat.format(date) + "|" + String.format("%02d", Integer.parseInt(version[0])) + String.format("%04d", Integer.parseInt(version[1])) + String.format("%05d", Integer.parseInt(version[2]))  + "/ComandaEletronica.apk";
                strMsg = CriptografiaXor(strMsg,ChaveMD5);

                // Autoflush makes println push the encoded line out at once.
                send = new PrintWriter(output, true);
                send.println(strMsg);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * XORs each character with a key repeated to the text length, so applying it twice with the
     * same key returns the input. For a 10-character text and a 4-character key, cont = 6 / 4 = 1
     * and rest = 6 % 4 = 2, giving key + key + its first two characters, 10 in all.
     */
    private String CriptografiaXor(String texto, String chave){
        String textoNovo = "";
        int cont;
        int rest;
        int i;

        cont = (texto.length() - chave.length());
        // When the text is no longer than the key, the key is used unchanged and only its first
        // texto.length() characters matter.
        if (cont > 0) {
            cont = (texto.length() - chave.length()) / chave.length();
            rest = (texto.length() - chave.length()) % chave.length();
            String chaveAux = chave;

            for (i = 0; i < cont; i++) {
                chaveAux = chaveAux + chave;
            }

            for (i = 0; i < rest; i++) {
                chaveAux = chaveAux + chave.charAt(i);
            }

            chave = chaveAux;
        }

        for (i = 0; i <texto.length(); i++) {
            char t = texto.charAt(i);
            char c = chave.charAt(i);

            int ChrT = (int)t;
            int ChrC = (int)c;

            int ChrTc=0;
            ChrTc =  ChrT ^ ChrC ;
            textoNovo = textoNovo + String.valueOf(Character.toChars(ChrTc));
        }
        return textoNovo;
    }

    /**
     * Blocks the calling thread, polling every 10 ms, with -99 and "TEMPO EXCEDIDO" as the
     * starting state.
     */
    public void ValidaLicenca(int timeout){
        lRetorno = -99;
        Retorno = "TEMPO EXCEDIDO";

        long Tempo = SystemClock.uptimeMillis();
        while (true)
        {
            long t =SystemClock.uptimeMillis();
            // Leaves once timeout milliseconds pass after the last reset of Tempo; a 5000 timeout
            // starting at uptime 1000 ends after uptime 6000.
            if (timeout + Tempo < t) {
                Retorno = "TEMPO EXCEDIDO";
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // While lRetorno is 4 the deadline keeps moving forward, so the wait lasts as long as
            // that state holds.
            if (lRetorno == 4) Tempo = SystemClock.uptimeMillis();
            // The early exit needs a result other than -99 or 4, a connected socket and an
            // interrupted thread, all at once.
            if (lRetorno != -99 && lRetorno != 4 && mySocket.isConnected() && Thread.currentThread().isInterrupted()) break;
        }
    }
}
