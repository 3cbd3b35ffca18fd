/*
 * Static helpers for three independent tasks: checking a number against a code derived from the
 * current date, XOR-ing text with a repeated key, and producing an MD5 hex digest. No state is
 * shared; each method works only from its arguments and, for the daily code, from Global.Now().
 */
package solmevia.comandaeletronica.common;

import solmevia.comandaeletronica.BuildConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Criptografia {
    private static int senhaDiaria;

    /**
     * Debug builds accept any number. Otherwise the input must equal the value computed for today,
     * so the accepted code changes whenever the date does.
     */
    public static boolean checkSenhaDiaria(int input) {
        return (BuildConfig.DEBUG) ||  (input == getSenhaDiaria());
    }

    /**
     * Adds the date read as a ddMMyy integer to 37*d - 2, 11*m and 13*y. For example, day 5
     * contributes 185 - 2 = 183 and month 3 contributes 33 on top of the other two terms.
     */
    private static int getSenhaDiaria() {
        SimpleDateFormat sdfDD = new SimpleDateFormat("dd");
        SimpleDateFormat sdfMM = new SimpleDateFormat("MM");
        SimpleDateFormat sdfYYYY = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdfDDMMYY = new SimpleDateFormat("ddMMyy");
        int lngCalc = 0;
        Date dt = Global.Now();
        String strDD = sdfDD.format(dt);
        String strMM = sdfMM.format(dt);
        String strYYYY = sdfYYYY.format(dt);
        String strDDMMYY = sdfDDMMYY.format(dt);
        int d = Global.getInt(strDD);
        int m = Global.getInt(strMM);
        int y = Global.getInt(strYYYY);
        lngCalc += Global.getInt(strDDMMYY);
        lngCalc += (d*37) - 2;
        lngCalc += (m*11);
        lngCalc += (y*13);
        return lngCalc;
    }

    /**
     * Repeats the key whole, then adds a prefix, until it is as long as the text. Text "hello"
     * with key "ab" gives diff 3, cont 1, rest 1 and key "ababa". Output length equals input
     * length, and running it again with the same key restores the text.
     */
    public static String cypher(String texto, String chave){
        String textoNovo = "";
        int diff = texto.length() - chave.length();
        if(diff>0) {
            int cont = diff / chave.length();
            int rest = diff % chave.length();
            StringBuilder chaveAux = new StringBuilder(chave);
            for(int i=0;i<cont;i++)
                chaveAux.append(chave);
            for(int i=0;i<rest;i++)
                chaveAux.append(chave.charAt(i));

            chave = chaveAux.toString();
        }
        for(int i=0;i<texto.length();i++){
            char t = texto.charAt(i);
            char c = chave.charAt(i);
            int valorChar = (int) t;
            int charKey = (int) c;
            valorChar = valorChar ^ charKey;
            textoNovo += String.valueOf( Character.toChars(valorChar) );
        }

        return textoNovo;
    }

    /**
     * Each byte becomes two lowercase hex digits (0x0A gives "0a"), for 32 characters in all. The
     * bytes come from the platform default charset. An empty string is returned only when MD5 is
     * unavailable.
     */
    public static String md5(String s)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
