// Stand-in part of the SQL Server (jTDS) driver: rewrites the T-SQL forms that the app sends and
// H2 cannot run (FOR XML PATH(''), CONVERT styles 103/108, CROSS APPLY, correlated fn_split,
// recursive WITH, dd/MM/yyyy date literals, { call }), and runs the app's multi-statement batches
// (DECLARE @t AS TABLE, BEGIN TRY/CATCH, BEGIN/COMMIT/ROLLBACK TRAN, EXEC) one statement at a time.
package net.sourceforge.jtds.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TSql {

    // Columns of the table functions that the app uses with CROSS APPLY, in order.
    private static final Map<String, String[]> COLUNAS_APPLY = Map.of(
            "fn_calcprodtempo", new String[]{"ProdTempo", "ValorTempo"});

    // Parameters of the procedures that the app calls with EXEC @nome = valor, in order.
    private static final Map<String, String[]> PARAMETROS_EXEC = Map.of(
            "spc_vinculaprodutoreservacomanda", new String[]{"Empresa", "idComanda", "idReserva", "idReservaProduto",
                    "QuantidadeDefinida", "PDA", "PDV", "DescricaoMesa", "VerificaComandaReserva", "idOperadorCheckin"});

    private static final Pattern DATA = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})(?: (\\d{2}):(\\d{2})(?::(\\d{2}))?)?");

    /** Rewrites one statement. */
    static String Traduz(String sql) {
        sql = sql.replaceFirst("^\\s*;+", "");
        Matcher chamada = Pattern.compile("(?is)^\\s*\\{\\s*call\\s+(.*)}\\s*$").matcher(sql);
        if (chamada.matches())
            sql = "CALL " + chamada.group(1);
        sql = IsNull(sql);
        sql = ForXml(sql);
        sql = Convert(sql);
        sql = CrossApply(sql);
        sql = Split(sql);
        sql = WithRecursivo(sql);
        return Datas(sql);
    }

    /** A date literal 'dd/MM/yyyy[ HH:mm[:ss]]', as SQL Server reads it for a Portuguese login. */
    static String DataIso(String texto) {
        Matcher d = DATA.matcher(texto);
        if (!d.matches())
            return null;
        String iso = d.group(3) + "-" + d.group(2) + "-" + d.group(1);
        return d.group(4) == null ? iso : iso + " " + d.group(4) + ":" + d.group(5) + ":" + (d.group(6) == null ? "00" : d.group(6));
    }

    // ISNULL(x, 0) -> ISNULL(x, '0'): SQL Server gives ISNULL the type of x, H2 the higher of the
    // two types; with a text literal H2 keeps x's type too (a text column stays text).
    private static String IsNull(String s) {
        Matcher x = Pattern.compile("(?i)\\bisnull\\s*\\(").matcher(Mascara(s));
        Deque<Integer> abre = new ArrayDeque<>();
        while (x.find())
            abre.push(x.end() - 1);
        for (int i : abre) {
            String m = Mascara(s);
            int fecha = Fecha(m, i);
            List<String> args = Divide(s.substring(i + 1, fecha), m.substring(i + 1, fecha));
            if (args.size() == 2 && args.get(1).trim().matches("-?\\d+(\\.\\d+)?"))
                s = s.substring(0, fecha - args.get(1).length()) + " '" + args.get(1).trim() + "'" + s.substring(fecha);
        }
        return s;
    }

    // (SELECT x [AS [text()]] FROM ... [ORDER BY o] FOR XML PATH('')[, TYPE])[.value(...)]
    //   -> (SELECT LISTAGG(x, '') WITHIN GROUP (ORDER BY o) FROM ...), or STRING_AGG(x, '')
    private static String ForXml(String s) {
        Pattern forXml = Pattern.compile("(?i)\\s*for\\s+xml\\s+path\\s*\\(\\s*''\\s*\\)(\\s*,\\s*type)?");
        for (Matcher x = forXml.matcher(Mascara(s)); x.find(); x = forXml.matcher(Mascara(s))) {
            String m = Mascara(s);
            int abre = AbreAntes(m, x.start());
            int fim = Fecha(m, abre) + 1;
            Matcher valor = Pattern.compile("(?i)^\\s*\\.value\\s*\\(\\s*'[^']*'\\s*,\\s*'[^']*'\\s*\\)").matcher(m.substring(fim));
            if (valor.find())
                fim += valor.end();
            String dentro = s.substring(abre + 1, x.start());
            String md = Mascara(dentro);
            Matcher select = Pattern.compile("(?i)^\\s*select\\s").matcher(md);
            select.find();
            int from = Topo(md, "from", 0);
            int ordem = Topo(md, "order\\s+by", from);
            String lista = dentro.substring(select.end(), from).trim()
                    .replaceFirst("(?i)\\s+as\\s+(\\[[^\\]]*]|\\w+)$", "");
            String resto = dentro.substring(from + 4, ordem < 0 ? dentro.length() : ordem);
            String agrega = ordem < 0 ? "STRING_AGG(" + lista + ", '')"
                    : "LISTAGG(" + lista + ", '') WITHIN GROUP (ORDER BY " + dentro.substring(ordem).replaceFirst("(?i)^order\\s+by", "") + ")";
            s = s.substring(0, abre) + "(SELECT " + agrega + " FROM " + resto + ")" + s.substring(fim);
        }
        return s;
    }

    // CONVERT(tipo(n), x, 103) -> LEFT(FORMATDATETIME(x, 'dd/MM/yyyy'), n); 108 gives 'HH:mm:ss'
    private static String Convert(String s) {
        Matcher x = Pattern.compile("(?i)\\bconvert\\s*\\(").matcher(Mascara(s));
        for (int de = 0; x.find(de); ) {
            String m = Mascara(s);
            int fecha = Fecha(m, x.end() - 1);
            List<String> args = Divide(s.substring(x.end(), fecha), m.substring(x.end(), fecha));
            String estilo = args.size() == 3 ? args.get(2).trim() : "";
            if (!estilo.equals("103") && !estilo.equals("108")) {
                de = fecha;
                continue;
            }
            Matcher n = Pattern.compile("\\((\\d+)\\)").matcher(args.get(0));
            String r = "FORMATDATETIME(" + args.get(1).trim() + ", '" + (estilo.equals("103") ? "dd/MM/yyyy" : "HH:mm:ss") + "')";
            if (n.find())
                r = "LEFT(" + r + ", " + n.group(1) + ")";
            s = s.substring(0, x.start()) + r + s.substring(fecha + 1);
            x = Pattern.compile("(?i)\\bconvert\\s*\\(").matcher(Mascara(s));
            de = 0;
        }
        return s;
    }

    // UPDATE t SET ... FROM t CROSS APPLY dbo.fn(args) WHERE ...: the FROM goes, and each column
    // of the function becomes ARRAY_GET(dbo.fn(args), i) (see Rotinas.fn_CalcProdTempo).
    private static String CrossApply(String s) {
        Matcher x = Pattern.compile("(?is)\\s+from\\s+\\w+(\\s+(as\\s+)?\\w+)?\\s+cross\\s+apply\\s+(dbo\\.)?(\\w+)\\s*\\(").matcher(Mascara(s));
        if (!s.trim().toLowerCase().startsWith("update") || !x.find() || !COLUNAS_APPLY.containsKey(x.group(4).toLowerCase()))
            return s;
        int fecha = Fecha(Mascara(s), x.end() - 1);
        String chamada = "dbo." + x.group(4) + s.substring(x.end() - 1, fecha + 1);
        String[] colunas = COLUNAS_APPLY.get(x.group(4).toLowerCase());
        s = s.substring(0, x.start()) + " " + s.substring(fecha + 1);
        for (int i = 0; i < colunas.length; i++)
            s = TrocaPalavra(s, colunas[i], "ARRAY_GET(" + chamada + ", " + (i + 1) + ")");
        return s;
    }

    // x IN (SELECT value FROM dbo.fn_split(lista, sep)) -> ARRAY_CONTAINS(dbo.fn_split(lista, sep), CAST(x AS VARCHAR))
    private static String Split(String s) {
        Pattern p = Pattern.compile("(?i)([\\w.@]+)\\s+in\\s*(\\()\\s*select\\s+value\\s+from\\s+(dbo\\.)?fn_split\\s*\\(");
        for (Matcher x = p.matcher(Mascara(s)); x.find(); x = p.matcher(Mascara(s))) {
            String m = Mascara(s);
            int fechaFn = Fecha(m, x.end() - 1);
            int fechaSub = Fecha(m, x.start(2));
            s = s.substring(0, x.start()) + "ARRAY_CONTAINS(dbo.fn_split" + s.substring(x.end() - 1, fechaFn + 1)
                    + ", CAST(" + x.group(1) + " AS VARCHAR))" + s.substring(fechaSub + 1);
        }
        return s;
    }

    // WITH a (cols) AS (... FROM a ...), b AS (...) -> WITH RECURSIVE, each CTE with its columns
    private static String WithRecursivo(String s) {
        String m = Mascara(s);
        Matcher w = Pattern.compile("(?i)^\\s*with\\s+").matcher(m);
        if (!w.find())
            return s;
        List<String[]> ctes = new ArrayList<>();
        boolean recursivo = false;
        int pos = w.end();
        Pattern cabeca = Pattern.compile("(?i)\\G\\s*(\\w+)\\s*(\\([^()]*\\))?\\s*as\\s*\\(");
        while (true) {
            Matcher c = cabeca.matcher(m);
            if (!c.find(pos))
                return s;
            int fecha = Fecha(m, c.end() - 1);
            String corpo = s.substring(c.end(), fecha);
            recursivo |= Pattern.compile("(?i)\\b" + c.group(1) + "\\b").matcher(Mascara(corpo)).find();
            ctes.add(new String[]{c.group(1), c.group(2), corpo});
            pos = fecha + 1;
            Matcher virgula = Pattern.compile("\\G\\s*,").matcher(m);
            if (!virgula.find(pos))
                break;
            pos = virgula.end();
        }
        if (!recursivo)
            return s;
        StringBuilder sb = new StringBuilder("WITH RECURSIVE ");
        for (String[] cte : ctes) {
            if (sb.length() > 15)
                sb.append(", ");
            sb.append(cte[0]).append(' ').append(cte[1] != null ? cte[1] : "(" + String.join(", ", Colunas(cte[2])) + ")")
                    .append(" AS (").append(cte[2]).append(')');
        }
        return sb.append(s.substring(pos)).toString();
    }

    // Names of the select list of a query: the last word of each item.
    private static List<String> Colunas(String consulta) {
        String m = Mascara(consulta);
        Matcher select = Pattern.compile("(?i)^\\s*select\\s+(distinct\\s+)?(top\\s+\\d+\\s+)?").matcher(m);
        select.find();
        int from = Topo(m, "from", 0);
        List<String> nomes = new ArrayList<>();
        for (String item : Divide(consulta.substring(select.end(), from), m.substring(select.end(), from))) {
            Matcher nome = Pattern.compile("(\\w+)\\s*$").matcher(item);
            nome.find();
            nomes.add(nome.group(1));
        }
        return nomes;
    }

    // 'dd/MM/yyyy[ HH:mm[:ss]]' -> 'yyyy-MM-dd[ HH:mm:ss]', except where compared with a formatted
    // date (CONVERT(...) = '15/12/2026'), which stays text.
    private static String Datas(String s) {
        StringBuilder sb = new StringBuilder();
        int de = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '\'')
                continue;
            int fim = FimTexto(s, i);
            String iso = DataIso(s.substring(i + 1, fim));
            String antes = s.substring(0, i).replaceAll("\\s+$", "");
            if (iso != null && !antes.replaceAll("\\s", "").endsWith(")=")) {
                sb.append(s, de, i + 1).append(iso);
                de = fim;
            }
            i = fim;
        }
        return sb.append(s.substring(de)).toString();
    }

    // ---------------------------------------------------------------- batches

    /** True for the batches the app sends: DECLARE ..., BEGIN TRY ..., EXEC .... */
    static boolean EhLote(String sql) {
        return Pattern.compile("(?is)^\\s*(declare|begin|exec|execute)\\b").matcher(sql).find();
    }

    /** Runs a batch on H2's statement; true when its last statement gave a result set. */
    static boolean ExecutaLote(Statement st, String sql, int[] contagem) throws SQLException {
        List<String> comandos = Separa(sql);
        return Executa(st, comandos, 0, comandos.size(), new HashMap<>(), contagem);
    }

    private static boolean Executa(Statement st, List<String> cmds, int de, int ate, Map<String, String> tabelas, int[] contagem) throws SQLException {
        Connection con = st.getConnection();
        boolean resultado = false;
        for (int i = de; i < ate; i++) {
            String cmd = cmds.get(i);
            String u = cmd.trim().toUpperCase().replaceAll("\\s+", " ");
            if (u.equals("BEGIN TRY")) {
                int fimTry = Procura(cmds, i, "BEGIN TRY", "END TRY");
                int fimCatch = Procura(cmds, fimTry + 1, "BEGIN CATCH", "END CATCH");
                try {
                    resultado = Executa(st, cmds, i + 1, fimTry, tabelas, contagem);
                } catch (SQLException e) {
                    String bloco = String.join("\n", cmds.subList(fimTry + 2, fimCatch)).toUpperCase();
                    if (bloco.contains("ROLLBACK") && !con.getAutoCommit()) {
                        con.rollback();
                        con.setAutoCommit(true);
                    }
                    if (bloco.contains("RAISERROR"))
                        throw e;
                }
                i = fimCatch;
            } else if (u.matches("BEGIN TRAN(SACTION)?")) {
                con.setAutoCommit(false);
            } else if (u.matches("COMMIT( TRAN(SACTION)?)?")) {
                con.commit();
                con.setAutoCommit(true);
            } else if (u.matches("ROLLBACK( TRAN(SACTION)?)?")) {
                con.rollback();
                con.setAutoCommit(true);
            } else if (u.matches("DECLARE @\\w+ AS TABLE.*")) {
                Matcher d = Pattern.compile("(?is)^\\s*declare\\s+@(\\w+)\\s+as\\s+table\\s*").matcher(cmd);
                d.find();
                String nome = "tv_" + d.group(1);
                tabelas.put(d.group(1), nome);
                st.execute("DROP TABLE IF EXISTS " + nome);
                st.execute("CREATE LOCAL TEMPORARY TABLE " + nome + " " + cmd.substring(d.end()));
            } else if (u.startsWith("EXEC ") || u.startsWith("EXECUTE ")) {
                resultado = st.execute(Exec(cmd));
            } else {
                for (Map.Entry<String, String> t : tabelas.entrySet())
                    cmd = TrocaPalavra(cmd, "@" + t.getKey(), t.getValue());
                resultado = st.execute(Traduz(cmd));
            }
            if (!resultado && st.getUpdateCount() > 0)
                contagem[0] += st.getUpdateCount();
        }
        return resultado;
    }

    // Index of the statement closing the block opened at de.
    private static int Procura(List<String> cmds, int de, String abre, String fecha) throws SQLException {
        int nivel = 0;
        for (int i = de; i < cmds.size(); i++) {
            String u = cmds.get(i).trim().toUpperCase().replaceAll("\\s+", " ");
            if (u.equals(abre)) nivel++;
            if (u.equals(fecha) && --nivel == 0) return i;
        }
        throw new SQLException("Incorrect syntax: " + abre + " without " + fecha);
    }

    // EXEC spc_x @a = 1, @b = 'x' -> CALL dbo.spc_x(1, 'x', ...) in the procedure's order.
    private static String Exec(String cmd) throws SQLException {
        Matcher e = Pattern.compile("(?is)^\\s*exec(ute)?\\s+(dbo\\.)?(\\w+)\\s*").matcher(cmd);
        e.find();
        String nome = e.group(3);
        String argumentos = cmd.substring(e.end()).trim();
        List<String> args = argumentos.isEmpty() ? new ArrayList<>() : Divide(argumentos, Mascara(argumentos));
        if (!args.isEmpty() && args.get(0).trim().startsWith("@")) {
            String[] ordem = PARAMETROS_EXEC.get(nome.toLowerCase());
            if (ordem == null)
                throw new SQLException("Procedure " + nome + " has no parameters named here");
            String[] valores = new String[ordem.length];
            for (String a : args) {
                Matcher na = Pattern.compile("(?s)^\\s*@(\\w+)\\s*=\\s*(.*?)\\s*$").matcher(a);
                if (!na.matches())
                    throw new SQLException("Incorrect syntax near '" + a.trim() + "'");
                int k = 0;
                while (k < ordem.length && !ordem[k].equalsIgnoreCase(na.group(1))) k++;
                if (k == ordem.length)
                    throw new SQLException("Procedure or function " + nome + " has too many arguments specified (@" + na.group(1) + ").");
                valores[k] = na.group(2);
            }
            args = new ArrayList<>();
            for (String v : valores)
                args.add(v == null ? "NULL" : v);
        }
        return "CALL dbo." + nome + "(" + String.join(", ", args).trim() + ")";
    }

    /** Splits a batch into statements: at ';' and at each keyword that starts a statement. */
    static List<String> Separa(String sql) {
        String m = Mascara(sql);
        List<String> ret = new ArrayList<>();
        int inicio = 0, nivel = 0, casos = 0;
        String primeira = "", anterior = "";
        boolean aguardaFonte = false;
        for (int i = 0; i < m.length(); i++) {
            char ch = m.charAt(i);
            if (ch == '(') nivel++;
            else if (ch == ')') nivel--;
            else if (ch == ';' && nivel == 0) {
                Junta(ret, sql.substring(inicio, i));
                inicio = i + 1;
                primeira = "";
            } else if (nivel == 0 && Character.isLetter(ch) && (i == 0 || !Palavra(m.charAt(i - 1)))) {
                int f = i;
                while (f < m.length() && Palavra(m.charAt(f))) f++;
                String p = m.substring(i, f).toUpperCase();
                boolean novo;
                if (p.equals("CASE")) { casos++; novo = false; }
                else if (p.equals("END") && casos > 0) { casos--; novo = false; }
                else if (p.equals("SELECT"))
                    novo = !(primeira.equals("INSERT") && aguardaFonte) && !anterior.matches("UNION|ALL|EXCEPT|INTERSECT|EXISTS");
                else if (p.equals("SET"))
                    novo = !primeira.equals("UPDATE");
                else
                    novo = p.matches("DECLARE|INSERT|UPDATE|DELETE|EXEC|EXECUTE|BEGIN|COMMIT|ROLLBACK|END|RAISERROR");
                if (p.equals("SELECT") || p.equals("VALUES")) aguardaFonte = false;
                if (novo) {
                    Junta(ret, sql.substring(inicio, i));
                    inicio = i;
                    primeira = p;
                    aguardaFonte = p.equals("INSERT");
                } else if (primeira.isEmpty()) {
                    primeira = p;
                }
                anterior = p;
                i = f - 1;
            }
        }
        Junta(ret, sql.substring(inicio));
        return ret;
    }

    private static void Junta(List<String> ret, String cmd) {
        if (!cmd.trim().isEmpty())
            ret.add(cmd.trim());
    }

    private static boolean Palavra(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '.';
    }

    // ---------------------------------------------------------------- text helpers

    // The SQL with the contents of its string literals blanked, so that searches skip them.
    private static String Mascara(String s) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '\'')
                continue;
            int fim = FimTexto(s, i);
            for (int k = i + 1; k < fim; k++)
                sb.setCharAt(k, '_');
            i = fim;
        }
        return sb.toString();
    }

    // Index of the quote that closes the literal opened at i ('' is a quote inside it).
    private static int FimTexto(String s, int i) {
        int k = i + 1;
        while (k < s.length()) {
            if (s.charAt(k) == '\'') {
                if (k + 1 < s.length() && s.charAt(k + 1) == '\'') k += 2;
                else return k;
            } else k++;
        }
        return s.length() - 1;
    }

    // Index of the ')' closing the '(' at abre, in a masked text.
    private static int Fecha(String m, int abre) {
        int nivel = 0;
        for (int i = abre; i < m.length(); i++) {
            if (m.charAt(i) == '(') nivel++;
            else if (m.charAt(i) == ')' && --nivel == 0) return i;
        }
        return m.length() - 1;
    }

    // Index of the '(' that encloses position pos, in a masked text.
    private static int AbreAntes(String m, int pos) {
        Deque<Integer> abertos = new ArrayDeque<>();
        for (int i = 0; i < pos; i++) {
            if (m.charAt(i) == '(') abertos.push(i);
            else if (m.charAt(i) == ')') abertos.pop();
        }
        return abertos.peek();
    }

    // First match of a keyword outside parentheses, from index de; -1 if none.
    private static int Topo(String m, String palavra, int de) {
        Matcher x = Pattern.compile("(?i)\\b" + palavra + "\\b").matcher(m);
        while (x.find(de)) {
            int nivel = 0;
            for (int i = 0; i < x.start(); i++)
                nivel += m.charAt(i) == '(' ? 1 : m.charAt(i) == ')' ? -1 : 0;
            if (nivel == 0)
                return x.start();
            de = x.end();
        }
        return -1;
    }

    // Splits at the commas outside parentheses and literals (m is s masked).
    private static List<String> Divide(String s, String m) {
        List<String> ret = new ArrayList<>();
        int nivel = 0, de = 0;
        for (int i = 0; i < m.length(); i++) {
            char c = m.charAt(i);
            if (c == '(') nivel++;
            else if (c == ')') nivel--;
            else if (c == ',' && nivel == 0) {
                ret.add(s.substring(de, i));
                de = i + 1;
            }
        }
        ret.add(s.substring(de));
        return ret;
    }

    // Replaces a whole word (case-insensitive) outside literals.
    private static String TrocaPalavra(String s, String palavra, String por) {
        Matcher x = Pattern.compile("(?i)(?<![\\w@.])" + Pattern.quote(palavra) + "(?!\\w)").matcher(Mascara(s));
        StringBuilder sb = new StringBuilder();
        int de = 0;
        while (x.find()) {
            sb.append(s, de, x.start()).append(por);
            de = x.end();
        }
        return sb.append(s.substring(de)).toString();
    }
}
