// Stand-in for the jTDS JDBC driver and the back office's Microsoft SQL Server, which cannot be
// had here. Takes "jdbc:jtds:sqlserver:" connections for this machine only and hands each on to an
// in-memory H2 database in MSSQLServer mode named after databasename. A new database gets the
// tables of src/main/sql/schema.sql (read from the working directory) and the server's functions
// and procedures (Rotinas), all in schema dbo. The connection and its statements rewrite the T-SQL
// that H2 cannot run (TSql) before handing it on.
package net.sourceforge.jtds.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

    static final String ESQUEMA = "src/main/sql/schema.sql";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only the sqlserver subprotocol is taken here, where jTDS also accepts jdbc:jtds:sybase:
        // URLs.
        return url != null && url.toLowerCase().startsWith("jdbc:jtds:sqlserver:");
    }

    /** jdbc:jtds:sqlserver://[server][:port][/database][;property=value...], Properties first. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties p = new Properties();
        for (String nome : info.stringPropertyNames())
            p.setProperty(nome.toLowerCase(), info.getProperty(nome));
        String[] partes = url.substring("jdbc:jtds:sqlserver:".length()).replaceFirst("^//", "").split(";");
        String[] servidor = partes[0].split("/", 2);
        if (!servidor[0].isEmpty())
            p.setProperty("servername", servidor[0].split(":")[0]);
        if (servidor.length > 1 && !servidor[1].isEmpty())
            p.setProperty("databasename", servidor[1]);
        for (int i = 1; i < partes.length; i++)
            if (partes[i].contains("="))
                p.setProperty(partes[i].split("=", 2)[0].toLowerCase(), partes[i].split("=", 2)[1]);

        String host = p.getProperty("servername", "");
        // Any host but this machine is refused with SQL state 08S01, and the port in the URL is
        // dropped, where jTDS opens a TCP connection to the named server and port.
        if (!host.equalsIgnoreCase("localhost") && !host.equals("127.0.0.1"))
            throw new SQLException("Network error IOException: Connection refused: connect to " + host, "08S01");
        String banco = p.getProperty("databasename", "master");
        // A name made of anything but letters, digits and underscores fails here as a login error,
        // where jTDS hands the name on to the server.
        if (!banco.matches("\\w+"))
            throw new SQLException("Cannot open database \"" + banco + "\" requested by the login. The login failed.", "S1000");

        // No server and no login are involved, so user and password are never checked, unlike
        // jTDS. Each database name is one in-memory H2 database, kept until the JVM ends
        // (DB_CLOSE_DELAY=-1) and shared by all connections to that name.
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + banco + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;NON_KEYWORDS=VALUE", new Properties());
        Prepara(h2);
        return Envolve(h2, Connection.class, null);
    }

    // On first use of a database: schema dbo, the tables and the routines.
    private static synchronized void Prepara(Connection h2) throws SQLException {
        Statement st = h2.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE UPPER(SCHEMA_NAME) = 'DBO'");
        rs.next();
        if (rs.getInt(1) == 0) {
            if (!new File(ESQUEMA).isFile())
                throw new SQLException("Schema file not found: " + new File(ESQUEMA).getAbsolutePath());
            st.execute("CREATE SCHEMA dbo");
            h2.setSchema("dbo");
            try {
                st.execute("RUNSCRIPT FROM '" + ESQUEMA + "' CHARSET 'UTF-8'");
                Rotinas.Registra(h2);
            } catch (SQLException e) {
                st.execute("DROP SCHEMA dbo CASCADE");
                throw e;
            }
        }
        h2.setSchema("dbo");
    }

    // A proxy that rewrites the SQL handed to the H2 object it wraps.
    @SuppressWarnings("unchecked")
    private static <T> T Envolve(Object alvo, Class<T> tipo, Connection conexao) {
        return (T) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{tipo}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
                try {
                    return Trata(proxy, metodo, args);
                } catch (SQLException e) {
                    throw Erro(e);
                }
            }

            private Object Trata(Object proxy, Method metodo, Object[] args) throws Throwable {
                String nome = metodo.getName();
                Connection con = conexao == null ? (Connection) proxy : conexao;
                if (nome.equals("createStatement"))
                    return Envolve(Chama(alvo, metodo, args), Statement.class, con);
                if (nome.equals("prepareStatement")) {
                    args[0] = TSql.Traduz((String) args[0]);
                    return Envolve(Chama(alvo, metodo, args), PreparedStatement.class, con);
                }
                if (nome.equals("prepareCall"))
                    return Chamada((Connection) alvo, (String) args[0], con);
                if (nome.equals("getConnection"))
                    return con;
                if (nome.equals("setString") && alvo instanceof PreparedStatement && args[1] != null)
                    args[1] = DataParametro((PreparedStatement) alvo, (Integer) args[0], (String) args[1]);
                if (args != null && args.length > 0 && args[0] instanceof String && alvo instanceof Statement
                        && nome.matches("executeQuery|executeUpdate|execute|addBatch")) {
                    String sql = (String) args[0];
                    if (TSql.EhLote(sql) && !nome.equals("addBatch")) {
                        int[] contagem = {0};
                        boolean temResultado = TSql.ExecutaLote((Statement) alvo, sql, contagem);
                        if (nome.equals("executeQuery")) {
                            if (!temResultado)
                                throw new SQLException("The executeQuery method must return a result set.", "07000");
                            return ((Statement) alvo).getResultSet();
                        }
                        return nome.equals("execute") ? (Object) temResultado : (Object) contagem[0];
                    }
                    args[0] = TSql.Traduz(sql);
                }
                return Chama(alvo, metodo, args);
            }
        });
    }

    // An error raised by a routine (Rotinas) reaches the app with its own message, as RAISERROR's.
    private static SQLException Erro(SQLException e) {
        return e.getCause() != null && e.getCause().getClass() == SQLException.class ? (SQLException) e.getCause() : e;
    }

    // A string set for a date parameter is read as SQL Server reads it for a Portuguese login.
    private static String DataParametro(PreparedStatement ps, int indice, String valor) {
        String iso = TSql.DataIso(valor.trim());
        try {
            if (iso != null) {
                ParameterMetaData pm = ps.getParameterMetaData();
                int t = pm.getParameterType(indice);
                if (t == Types.DATE || t == Types.TIMESTAMP || t == Types.TIME)
                    return iso;
            }
        } catch (SQLException e) {
            // no type known: the value goes as it is
        }
        return valor;
    }

    // { call proc(?, ?) } with OUT parameters: the routine returns one row holding the final value
    // of every parameter (see Rotinas), and get*(i) reads column i of that row.
    private static CallableStatement Chamada(Connection h2, String sql, Connection con) throws SQLException {
        PreparedStatement ps = h2.prepareStatement(TSql.Traduz(sql));
        int n = ps.getParameterMetaData().getParameterCount();
        boolean[] definido = new boolean[n];
        Object[][] saida = {new Object[n]};
        boolean[] nulo = {false};
        return (CallableStatement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{CallableStatement.class},
                (proxy, metodo, args) -> {
                    String nome = metodo.getName();
                    boolean porIndice = args != null && args.length > 0 && args[0] instanceof Integer;
                    // Registration is ignored here, and get* reads any parameter's final value
                    // from the routine's row. JDBC, and jTDS with it, returns OUT values only for
                    // parameters registered with registerOutParameter.
                    if (nome.equals("registerOutParameter"))
                        return null;
                    if (nome.equals("getConnection"))
                        return con;
                    if (nome.equals("wasNull"))
                        return nulo[0];
                    if (nome.startsWith("set") && porIndice) {
                        definido[(Integer) args[0] - 1] = true;
                        return Chama(ps, metodo, args);
                    }
                    if (nome.matches("execute|executeQuery|executeUpdate") && args == null) {
                        for (int i = 0; i < n; i++)
                            if (!definido[i])
                                ps.setNull(i + 1, Types.NULL);
                        ResultSet rs;
                        try {
                            rs = ps.executeQuery();
                        } catch (SQLException e) {
                            throw Erro(e);
                        }
                        if (rs.next() && rs.getMetaData().getColumnCount() == n)
                            for (int i = 0; i < n; i++)
                                saida[0][i] = rs.getObject(i + 1);
                        return nome.equals("execute") ? (Object) false : nome.equals("executeUpdate") ? (Object) 0 : rs;
                    }
                    if (nome.startsWith("get") && porIndice && args.length == 1) {
                        Object v = saida[0][(Integer) args[0] - 1];
                        nulo[0] = v == null;
                        return Converte(v, metodo.getReturnType());
                    }
                    return Chama(ps, metodo, args);
                });
    }

    private static Object Converte(Object v, Class<?> tipo) throws SQLException {
        if (tipo == Object.class)
            return v;
        if (tipo == String.class)
            return v == null ? null : v.toString();
        if (tipo == Timestamp.class)
            return v == null || v instanceof Timestamp ? v : Timestamp.valueOf(v.toString());
        BigDecimal n = v == null ? BigDecimal.ZERO : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
                : new BigDecimal(v.toString().trim());
        if (tipo == BigDecimal.class) return v == null ? null : n;
        if (tipo == int.class) return n.intValue();
        if (tipo == long.class) return n.longValue();
        if (tipo == double.class) return n.doubleValue();
        if (tipo == float.class) return n.floatValue();
        if (tipo == short.class) return n.shortValue();
        if (tipo == byte.class) return n.byteValue();
        if (tipo == boolean.class) return n.signum() != 0;
        throw new SQLFeatureNotSupportedException("Output parameter as " + tipo.getSimpleName());
    }

    private static Object Chama(Object alvo, Method metodo, Object[] args) throws Throwable {
        try {
            return metodo.invoke(alvo, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // This stub describes no properties, where jTDS describes each of its connection
        // properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
