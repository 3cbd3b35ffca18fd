/*
 * Parses the scale's whole reply once, in the constructor, into six strings that the getters
 * return unchanged. Each field goes through campo, which takes the first match of its pattern. The
 * four weight and money fields also go through numero, while the two dates are kept as read.
 * Because the text is upper-cased before matching, the patterns only need upper-case labels.
 */
package solmevia.comandaeletronica.data;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reply of an Urano scale to the weight request (byte 0x04 sent by Balanca.CapturaInfoPeso).
 *
 * The scale answers in ASCII text, one labelled field after another, separated by blanks or
 * CR/LF and possibly framed by STX/ETX:
 *
 *   PESO L:  1,250kg  TARA:  0,000kg  PRECO R$/kg:  12,50  TOTAL R$:  15,63  DATA: 01/02/24  VALIDADE: 05/02/24
 *
 * "PESO:" may stand for "PESO L:", and the labels may come in any order. Each value is the first
 * run of non-blank characters after its label; units ("kg", "R$") are dropped and numbers come
 * out with a dot as decimal mark ("1,250" gives "1.250"). A field missing from the reply is an
 * empty string. An unstable or negative weight comes with marks in place of digits (e.g.
 * "IIIII" or "NNNNN"), which is kept as it is, so it fails to parse as a number.
 */
public class RetornoBalancaUrano implements IRetornoBalanca {

    /**
     * The optional group accepts both "PESO L:" and "PESO:". Since \S+ stops at the first blank, a
     * unit glued to the number is captured too and is stripped later by numero.
     */
    private static final Pattern P_PESO = Pattern.compile("PESO(?: L)?:\\s*(\\S+)");
    private static final Pattern P_TARA = Pattern.compile("TARA:\\s*(\\S+)");
    // The cedilla may arrive in any code page, so any character stands for it.
    private static final Pattern P_VALOR_UNITARIO = Pattern.compile("PRE.O(?: R\\$/KG)?:\\s*(\\S+)");
    private static final Pattern P_VALOR_TOTAL = Pattern.compile("TOTAL(?: R\\$)?:\\s*(\\S+)");
    /**
     * The word boundary keeps "DATA:" from matching when it ends a longer word.
     */
    private static final Pattern P_DATA = Pattern.compile("\\bDATA:\\s*(\\S+)");
    private static final Pattern P_DATA_VALIDADE = Pattern.compile("VALIDADE:\\s*(\\S+)");

    private String _peso;
    private String _tara;
    private String _valorUnitario;
    private String _valorTotal;
    private String _data;
    private String _dataValidade;

    public RetornoBalancaUrano(String retorno) {
        // control characters (STX, ETX, CR, LF, NUL) count as blanks
        String texto = (retorno == null ? "" : retorno.replaceAll("[\\x00-\\x1F]", " ").toUpperCase(Locale.ROOT));

        this._peso = numero(campo(P_PESO, texto));
        this._tara = numero(campo(P_TARA, texto));
        this._valorUnitario = numero(campo(P_VALOR_UNITARIO, texto));
        this._valorTotal = numero(campo(P_VALOR_TOTAL, texto));
        this._data = campo(P_DATA, texto);
        this._dataValidade = campo(P_DATA_VALIDADE, texto);
    }

    private static String campo(Pattern p, String texto) {
        Matcher m = p.matcher(texto);
        // A missing label gives "" instead of null, so numero can always run on the result.
        return m.find() ? m.group(1) : "";
    }

    /**
     * Drops the unit and turns the decimal comma into a dot. Example: "1.234,50" gives "1234.50".
     */
    private static String numero(String valor) {
        // Both units are matched in upper case, since the text was upper-cased first: "1,250KG"
        // becomes "1,250".
        String v = valor.replace("KG", "").replace("R$", "");
        // Only when a comma is present are dots taken as thousands separators; "12.50", which has
        // no comma, is returned as it is.
        if (v.contains(",")) {
            v = v.replace(".", "").replace(',', '.');
        }
        return v;
    }

    @Override
    public String getPeso() {
        return this._peso;
    }

    public String getTara() {
        return this._tara;
    }

    public String getValorUnitario() {
        return this._valorUnitario;
    }

    public String getValorTotal() {
        return this._valorTotal;
    }

    public String getData() {
        return this._data;
    }

    public String getDataValidade() {
        return this._dataValidade;
    }
}
