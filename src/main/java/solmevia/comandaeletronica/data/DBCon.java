/*
 * Keeps one JDBC connection to a SQL Server database, opened through the jTDS driver, and runs SQL
 * text, parameterised inserts and a stored-procedure ID generator over it. Most entry points first
 * call VerificaConexao, which reconnects through Conecta with a bounded number of retries and
 * reports progress as one-letter status messages to StateHandler. The Async variants run the same
 * work inside an AsyncTask and block on get(), so the caller still receives the result directly
 * while the JDBC calls run on the task's thread. Statements are closed by the helpers, but query
 * ResultSets are returned open for the caller to read and close, as GetValoresCampos does.
 */
package solmevia.comandaeletronica.data;

import android.os.AsyncTask;
import android.os.Handler;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

public class DBCon {
    /**
     * Shared by every method and by the inner task classes; Conecta replaces it, and IsDBConnected
     * sets it to null when it finds it closed.
     */
    private Connection _DBConnection = null;
    public int DelayEntreCadaTentativaConexao = 1;
    /**
     * VerificaConexao stops retrying once its attempt counter, starting at 1, exceeds this value,
     * so the default 5 allows up to six calls to Conecta.
     */
    public int NroTentativaReconexaoParaExcecao = 5;
    /**
     * Seconds, used both as the query timeout on each statement and as the DriverManager login
     * timeout in Conecta. The task classes copy it in their constructors, so a later change does
     * not reach a task already created.
     */
    public int Timeout = 5;
    /**
     * Receives messages with what 1 and a one-letter string: R before each reconnect attempt, O
     * once connected, F on failure.
     */
    public Handler StateHandler;

    private long WorkStart;

    /**
     * Runs the update on an ExecuteDbAsync task and waits with get(), returning the affected row
     * count; an Excecao thrown inside the task arrives as the cause of ExecutionException and is
     * wrapped again.
     */
    public final int ExecuteSqlAsync(String sql) {

        try {
            ExecuteDbAsync executeDbAsync = new ExecuteDbAsync(Timeout);
            return executeDbAsync.execute(sql).get();
        } catch (ExecutionException e) {
            throw new Excecao(e);
        } catch (InterruptedException e) {
            throw new Excecao(e);
        }
    }

    /**
     * Same blocking pattern as ExecuteSqlAsync for a SELECT; the ResultSet comes back open and
     * belongs to the caller.
     */
    public final ResultSet ExecuteQueryAsync(String sql) {
        try {
            ExecuteQueryDbAsync executeDbAsync = new ExecuteQueryDbAsync(Timeout);
            return executeDbAsync.execute(sql).get();
        } catch (ExecutionException e) {
            throw new Excecao(e);
        } catch (InterruptedException e) {
            throw new Excecao(e);
        }
    }

    /**
     * Runs update or DDL text on the calling thread and returns executeUpdate's count. It calls
     * VerificaConexao with throwing enabled, so a failed reconnect raises Excecao before any
     * statement is created.
     */
    public final int ExecutaSql(String sql){
        int i = 0;
        VerificaConexao();
        Statement st = null;
        try
        {
            StartWorking();
            // Create a Statement object, and set its query timeout
            st = _DBConnection.createStatement();
            st.setQueryTimeout(Timeout);

            // Run a query, save the results
            i = st.executeUpdate(sql);
        }
        catch (SQLException er) {
            StopWorking();

            // Only SQL errors are logged together with the query; runtime errors carry the SQL in
            // the Excecao message instead.
            Logger.Error("Erro executando query: " + er.getMessage() + "\n\tQuery: " + sql);
            throw new Excecao(er.getMessage());
        }
        catch (RuntimeException er) {
            StopWorking();
            throw new Excecao(er.getMessage() + "\n" + sql);
        }
        finally
        {
            StopWorking();
            // Runs whether the update succeeded or threw, so the statement is always closed.
            CloseStatementWithoutErrors(st);
        }
        return i;
    }

    /**
     * Runs a SELECT and returns the open ResultSet. VerificaConexao(true) does not throw when
     * reconnecting fails, so any problem surfaces through the statement calls below and the catch
     * branches that wrap it.
     */
    public final ResultSet ExecutaQuery(String sql){
        VerificaConexao(true);
        ResultSet dr = null;
        Statement st = null;
        try
        {
            // passo records the last step reached and goes into every error message; for example a
            // message with /5 means the first executeQuery failed and the old connection was being
            // closed for a retry.
            int passo = 1;
            try {
                StartWorking();
                passo = 2;
                st = _DBConnection.createStatement();
                passo = 3;
                st.setQueryTimeout(Timeout);
                passo = 4;
                try {
                    dr = st.executeQuery(sql);
                } catch (SQLException e) {
                    passo = 5;
                    _DBConnection.close();
                    passo = 6;
                    Conecta(false);
                    passo = 7;
                    st = _DBConnection.createStatement();
                    passo = 8;
                    st.setQueryTimeout(Timeout);
                    passo = 9;
                    dr = st.executeQuery(sql);
                }
            } catch (SQLException e) {
                // IsDBConnected in the message gives 1, -1, -2 or -3 for the connection state at
                // the moment of failure.
                String err = e.getMessage() + "/ St " + e.getSQLState() + "/" + passo + " (ExecutaQuery:1)(" + IsDBConnected() + "/T " + Timeout + ")";
                CloseDataReaderWithoutErrors(dr);

                StopWorking();
                throw new Excecao(err);
            } catch (Excecao e) {
                String err = e.getMessage() + " (ExecutaQuery:2)(" + IsDBConnected() + "/" + passo + ":T " + Timeout + ")";
                CloseDataReaderWithoutErrors(dr);

                StopWorking();
                throw new Excecao(err);
            } catch (RuntimeException e) {
                String err = e.getMessage() + " (ExecutaQuery:3)(" + IsDBConnected() + "/" + passo + ":T " + Timeout + ")";
                CloseDataReaderWithoutErrors(dr);

                StopWorking();
                throw new Excecao(err);
            }
        }
        finally
        {
            // Runs on success too; on failure StopWorking has already run in the catch branch.
            StopWorking();
        }
        return dr;
    }

    /**
     * Builds a SELECT of campos from tabela with one equality test per key joined by AND, and
     * returns the first row's values keyed by column name in campos order; an empty map means no
     * row matched. keys and key_values are paired by index. Example: campos {a, b}, keys {id},
     * values {O'X} gives select a, b from T where id = 'O''X'.
     */
    public final LinkedHashMap<String, Object> GetValoresCampos(String tabela, String[] campos, String[] keys, String[] key_values){
        String sql;

        ResultSet dr = null;
        LinkedHashMap<String, Object> ret = new LinkedHashMap<String, Object>();

        try
        {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(" select ");
            for(String cp : campos) {
                sqlBuilder.append(cp);
                sqlBuilder.append(", ");
            }

            // Removes the comma and space left after the last column.
            sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

            sqlBuilder.append(" from ");
            sqlBuilder.append(tabela);
            sqlBuilder.append(" where  ");
            for(int idx = 0 ; idx < keys.length; idx++){
                String key = keys[idx];
                String key_value = key_values[idx];

                if(idx != 0){
                    sqlBuilder.append(" and ");
                }

                sqlBuilder.append(key);
                sqlBuilder.append(" = ");
                // Every key value is sent as a quoted literal with single quotes doubled by
                // EscapaAspas, so numeric keys are compared as string literals too.
                sqlBuilder.append("'"+ EscapaAspas(key_value) +"'");
            }

            sql = sqlBuilder.toString();
            dr = ExecutaQuery(sql);

            // Only the first row is read; further matching rows are ignored.
            if (dr.next())
            {
                for(String cp : campos) {
                    ret.put(cp, dr.getObject(cp));
                }
            }

            CloseDataReaderWithoutErrors(dr);
            dr = null;

        }catch(Excecao e){
            CloseDataReaderWithoutErrors(dr);
            dr = null;
            throw e;
        }catch (SQLException e) {
            CloseDataReaderWithoutErrors(dr);
            dr = null;
            throw new Excecao(e);
        }
        return ret;
    }

    /**
     * Single-key form that wraps key and key_value in one-element arrays.
     */
    public final LinkedHashMap<String, Object> GetValoresCampos(String tabela, String[] campos, String key, String key_value){
        String[] keys = new String[] {key} ;
        String[] key_values = new String[] {key_value};

       return GetValoresCampos(tabela, campos, keys, key_values);
    }

    /**
     * Builds an INSERT whose columns follow camposValores' insertion order and runs it as a
     * PreparedStatement in an AsyncTask, blocking on get() for the row count. Null becomes a
     * literal null, a value whose text is getdate() in any case becomes the server function, and
     * everything else is bound. Example: {id=5, nome=null, data="GETDATE()"} gives insert into T (
     * id, nome, data ) values (?, null, getdate() ); with only 5 bound.
     */
    public final int GravaRegistro(String tabela, LinkedHashMap<String, Object> camposValores)
    {
        String sql;
        ArrayList<Object> valores = new ArrayList<>();

        try
        {
            StringBuilder sqlBuilder = new StringBuilder();
            StringBuilder sqlvalues = new StringBuilder();

            sqlBuilder.append(" insert into ");
            sqlBuilder.append(tabela);
            sqlBuilder.append(" ( ");


            for (String key : camposValores.keySet()) {
                sqlBuilder.append(key);
                sqlBuilder.append(", ");

                if (camposValores.get(key) == null){
                    sqlvalues.append("null");
                }else{
                    // Detecta a operação direta getdate(); os demais valores vão como parâmetros
                    if(String.valueOf(camposValores.get(key)).equalsIgnoreCase("getdate()")){
                        sqlvalues.append("getdate()");
                    }else{
                        sqlvalues.append("?");
                        // valores keeps the same order as the ? markers, which lets the task bind
                        // them by position.
                        valores.add(camposValores.get(key));
                    }
                }

                sqlvalues.append(", ");
            }

            sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
            // Trims the final comma and space from both the column list and the value list.
            sqlvalues.delete(sqlvalues.length() - 2, sqlvalues.length());

            sqlBuilder.append(" ) values (");
            sqlBuilder.append(sqlvalues.toString());
            sqlBuilder.append(" ); ");

            sql = sqlBuilder.toString();

        }
        catch (Excecao e ){
            throw e;
        }

        AsyncTask<Void, Void, Integer> gravaAsync = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                PreparedStatement st = null;
                try {
                    // preparedStatement runs VerificaConexao first, so any reconnect also happens
                    // on the task's thread.
                    st = preparedStatement(sql);
                    st.setQueryTimeout(Timeout);
                    for (int i = 0; i < valores.size(); i++)
                        st.setObject(i + 1, valores.get(i));
                    return st.executeUpdate();
                } catch (SQLException e) {
                    Logger.Error("Erro executando query: " + e.getMessage() + "\n\tQuery: " + sql);
                    throw new Excecao(e.getMessage());
                } finally {
                    CloseStatementWithoutErrors(st);
                }
            }
        };

        try {
            // Blocks until the task ends; an Excecao from doInBackground arrives as the cause of
            // ExecutionException.
            return gravaAsync.execute().get();
        } catch (ExecutionException e) {
            throw new Excecao(e);
        } catch (InterruptedException e) {
            throw new Excecao(e);
        }
    }

    /**
     * Builds an UPDATE setting each entry of camposValores, as a quoted literal or null, on the
     * rows where key equals key_value, runs it through ExecuteSqlAsync and returns true when at
     * least one row changed. No value is bound as a parameter and getdate() gets no special
     * handling here, so it is written as the text getdate().
     */
    public final boolean GravaValoresCampos(String tabela, LinkedHashMap<String, Object> camposValores, String key, Object key_value)
    {
        int ret;
        String sql;

        try
        {
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append(" update ");
            sqlBuilder.append(tabela);
            sqlBuilder.append(" set ");

            for (String chave : camposValores.keySet()) {
                sqlBuilder.append(chave);

                if (camposValores.get(chave) == null){
                    sqlBuilder.append(" = null");
                }else{
                    sqlBuilder.append(" = '"+ EscapaAspas(camposValores.get(chave)) +"'");
                }

                sqlBuilder.append(", ");
            }

            sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
            sqlBuilder.append(" where  ");
            sqlBuilder.append(key);
            sqlBuilder.append(" = ");
            sqlBuilder.append("'"+ EscapaAspas(key_value) +"'");

            sql = sqlBuilder.toString();

            ret = ExecuteSqlAsync(sql);
        }catch (Excecao e){
            throw e;
        }

        // A key that matches no row gives 0 and so false, not an exception.
        return ret > 0;
    }

    /**
     * Returns 1 for an open connection, -1 when there is none, -2 when it was closed, and -3 when
     * isClosed itself failed. On -2 the field is cleared, so the next check gives -1. Callers
     * treat only 1 as connected.
     */
    public final int IsDBConnected() {
        int resp = 1;
        if (_DBConnection == null){
            resp = -1;
        }else {
            try {
                if (_DBConnection.isClosed()) {
                    _DBConnection = null;
                    resp = -2;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                resp = -3;
            }
        }
        return resp;
    }

    /**
     * Opens a new connection from the Global configuration into _DBConnection and returns whether
     * IsDBConnected then gives 1. With MostraMsgErro false, driver and SQL errors are printed and
     * false is returned; with true they are thrown as Excecao.
     */
    public final boolean Conecta(boolean MostraMsgErro) {
        boolean isConn = false;
        if (Global.getConfig().getStringConexaoSqlServerUrl() == null)
        {
            throw new Excecao("Servidor SQL não configurado");
        }

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");

            // DriverManager's login timeout is process-wide and takes the same seconds value as
            // the query timeouts.
            DriverManager.setLoginTimeout(Timeout);

            Properties prop = new Properties();
            prop.setProperty("bufferDir", Global.getTempPath());
            prop.setProperty("servername", Global.getConfig().StringConexaoSqlServerServer);
            prop.setProperty("databasename", Global.getConfig().StringConexaoSqlServerDatabase);
            prop.setProperty("user", Global.getConfig().StringConexaoSqlServerUsername);
            prop.setProperty("password", Global.getConfig().StringConexaoSqlServerPassword);
            // When neither port nor instance name is set, the default SQL Server port 1433 is
            // written back into the shared configuration; otherwise each non-empty one of the two
            // is passed.
            if ("".equals(Global.getConfig().PortNumber) && "".equals(Global.getConfig().InstanceName)) {
                Global.getConfig().PortNumber = "1433";
            }
            if (!"".equals(Global.getConfig().PortNumber))
                prop.setProperty("portnumber", Global.getConfig().PortNumber);
            if (!"".equals(Global.getConfig().InstanceName))
                prop.setProperty("instance", Global.getConfig().InstanceName);

            prop.setProperty("appName", "Dispositivo Movel (Tablet, PDA, Celular)");

            String urlConn = Global.getConfig().getStringConexaoSqlServerUrl();

            // Overwrites any earlier connection reference; ExecutaQuery closes the old one itself
            // before calling this on its retry path.
            _DBConnection = DriverManager.getConnection(urlConn, prop);

            isConn = (IsDBConnected() == 1);

        } catch (ClassNotFoundException ex) {
            if (MostraMsgErro) {

                throw new Excecao(ex.getMessage() + "(Conecta " + isConn + " - 1)");

            } else {
                ex.printStackTrace();
            }
        } catch (SQLException e) {
            if (MostraMsgErro) {
                throw new Excecao(e.getMessage() + "(Conecta " + isConn + " - 2)");
            } else {
                e.printStackTrace();
            }
        }
        return isConn;
    }

    /**
     * Closes the connection if it is open but leaves the field set, so a later IsDBConnected
     * reports -2 and clears it. The result is true on every path.
     */
    public final boolean FechaConexao() {

        boolean conectado = true;

        if (_DBConnection != null) {
            try {
                if (!_DBConnection.isClosed()) {
                    _DBConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        return conectado;
    }
    public final boolean VerificaConexao(){
        return VerificaConexao(false);
    }
    /**
     * Reconnects when IsDBConnected is not 1, calling Conecta(false) up to
     * NroTentativaReconexaoParaExcecao + 1 times with 300 ms pauses. It then sends O on success or
     * F on failure, and throws unless NoThrowExcecao is true. With the default 5, a lasting
     * failure takes six attempts and five sleeps, about 1.5 s.
     */
    public final boolean VerificaConexao(boolean NoThrowExcecao) {

        boolean isConn = IsDBConnected() == 1;

        Excecao erro = null;

        if (!isConn) {
            try {
                for (int i = 1; ; i++) {

                    if (i == 0) {
                        AcionaEventoStatus("C");
                    } else {
                        AcionaEventoStatus("R");
                    }

                    // Conecta(false) throws only when the server URL is missing; that Excecao
                    // leaves the loop at once and is rethrown below with its message.
                    isConn = Conecta(false);

                    if (i > NroTentativaReconexaoParaExcecao || isConn) {
                        break;
                    }

                    try {
                        // An interrupt is printed and the loop goes on to the next attempt.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Excecao e) {
                AcionaEventoStatus("F");
                erro = new Excecao(e.getMessage() + " (VerificaConexao)");
            }
        }

        if (!isConn) {
            if (!NoThrowExcecao) {
                if (erro != null) {
                    AcionaEventoStatus("F");
                    throw erro;
                } else {
                    AcionaEventoStatus("F");
                    throw new Excecao("Erro ao conectar ao banco de dados");
                }
            }
        }else{
            AcionaEventoStatus("O");
        }

        return isConn;
    }

    // Util
    public static void CloseDataReaderWithoutErrors(ResultSet rs){
        // Accepts null so callers can pass a ResultSet that was never assigned.
        if(rs != null) {
            try{
                rs.close();
            }catch (RuntimeException | SQLException ex){
                // Erros ao fechar são ignorados
            }
        }
    }

    public static void CloseStatementWithoutErrors(Statement st){
        // Used in finally blocks, where a close error must not replace an exception already being
        // thrown.
        if(st != null) {
            try{
                st.close();
            }catch (RuntimeException | SQLException ex){
                // Erros ao fechar são ignorados
            }
        }
    }

    // Duplica aspas simples para que o valor não encerre o literal SQL
    private static String EscapaAspas(Object valor){
        // A null valor becomes the text null, so callers test for null first when they want SQL
        // NULL.
        return String.valueOf(valor).replace("'", "''");
    }

    // Registra o início e o fim de cada operação no banco
    private void StartWorking(){
        WorkStart = System.currentTimeMillis();
    }

    private void StopWorking(){
        WorkStart = 0;
    }

    /**
     * Posts to the handler's thread, so status can be sent from task threads; nothing is sent
     * while StateHandler is null.
     */
    public final void AcionaEventoStatus(String s){
        if (StateHandler != null) {
            StateHandler.sendMessage(StateHandler.obtainMessage(1, s));
        }
    }

    public class ExecuteProcedureDbAsync extends AsyncTask<CallableStatement, Void, CallableStatement> {

        @Override
        protected CallableStatement doInBackground(CallableStatement... callableStatements) {

            return null;
        }
    }

    /**
     * Background form of ExecutaQuery using the timeout captured at construction; it shares
     * _DBConnection, the single retry and the error texts that name ExecutaQuery.
     */
    public class ExecuteQueryDbAsync extends AsyncTask<String, Void, ResultSet> {
        private final int timeout;

        public ExecuteQueryDbAsync(int timeout) {
            this.timeout = timeout;
        }

        @Override
        protected ResultSet doInBackground(String... strings) {
            String sql = strings[0];
            VerificaConexao(true);
            ResultSet dr = null;
            Statement st = null;
            try
            {
                int passo = 1;
                try {
                    StartWorking();
                    passo = 2;
                    st = _DBConnection.createStatement();
                    passo = 3;
                    st.setQueryTimeout(timeout);
                    passo = 4;
                    try {
                        dr = st.executeQuery(sql);
                    } catch (SQLException e) {
                        passo = 5;
                        _DBConnection.close();
                        passo = 6;
                        Conecta(false);
                        passo = 7;
                        st = _DBConnection.createStatement();
                        passo = 8;
                        st.setQueryTimeout(timeout);
                        passo = 9;
                        dr = st.executeQuery(sql);
                    }
                } catch (SQLException e) {
                    String err = e.getMessage() + "/ St " + e.getSQLState() + "/" + passo + " (ExecutaQuery:1)(" + IsDBConnected() + "/T " + timeout + ")";
                    CloseDataReaderWithoutErrors(dr);

                    StopWorking();
                    throw new Excecao(err);
                } catch (Excecao e) {
                    String err = e.getMessage() + " (ExecutaQuery:2)(" + IsDBConnected() + "/" + passo + ":T " + timeout + ")";
                    CloseDataReaderWithoutErrors(dr);

                    StopWorking();
                    throw new Excecao(err);
                } catch (RuntimeException e) {
                    String err = e.getMessage() + " (ExecutaQuery:3)(" + IsDBConnected() + "/" + passo + ":T " + timeout + ")";
                    CloseDataReaderWithoutErrors(dr);

                    StopWorking();
                    throw new Excecao(err);
                }
            }
            finally
            {
                StopWorking();
            }
            return dr;
        }

    }

    /**
     * Background form of ExecutaSql using the captured timeout; it reconnects with throwing
     * enabled before the update.
     */
    public class ExecuteDbAsync extends AsyncTask<String, Void, Integer> {
        private final int timeout;

        public ExecuteDbAsync(int timeout) {
            this.timeout = timeout;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            String sql = strings[0];
            VerificaConexao();
            int i = 0;
            Statement st = null;
            try
            {
                StartWorking();
                // Create a Statement object, and set its query timeout
                st = _DBConnection.createStatement();
                st.setQueryTimeout(timeout);

                // Run a query, save the results
                i = st.executeUpdate(sql);
            }
            catch (SQLException er) {
                StopWorking();

                Logger.Error("Erro executando query: " + er.getMessage() + "\n\tQuery: " + sql);
                throw new Excecao(er.getMessage());
            }
            catch (RuntimeException er) {
                StopWorking();
                throw new Excecao(er.getMessage() + "\n" + sql);
            }
            finally
            {
                StopWorking();
                CloseStatementWithoutErrors(st);
            }
            return i;
        }

    }

    /**
     * Asks the stored procedure spc_geraID for the next ID of table through a BIGINT output
     * parameter, inside an AsyncTask awaited with get(). SQL errors become RuntimeException in the
     * task and reach the caller wrapped in Excecao.
     */
    public final long GetIdentityAsync(String table) throws SQLException {

        AsyncTask<Void, Void, Long> getIdAsync = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                VerificaConexao();

                long ret = 0;
                CallableStatement st = null;
                try {
                    st = _DBConnection.prepareCall("{ call spc_geraID(?, ?) }");
                    st.setString(1, table);
                    st.registerOutParameter(2, Types.BIGINT);
                    st.execute();
                    // Read after execute from parameter 2, the one registered as output above.
                    ret = st.getLong(2);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    CloseStatementWithoutErrors(st);
                }
                return ret;
            }
        };

        try {
            return getIdAsync.execute().get();
        } catch (ExecutionException e) {
            throw new Excecao(e);
        } catch (InterruptedException e) {
            throw new Excecao(e);
        }
    }

    /**
     * Same procedure call on the calling thread; SQL errors surface as RuntimeException rather
     * than SQLException.
     */
    public final long GetIdentity(String table) throws SQLException {
        VerificaConexao();
        long ret;
        CallableStatement st = null;
        try {
            st = _DBConnection.prepareCall("{ call spc_geraID(?, ?) }");
            st.setString(1, table);
            st.registerOutParameter(2, Types.BIGINT);
            st.execute();
            ret = st.getLong(2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            CloseStatementWithoutErrors(st);
        }

        return ret;
    }

    /**
     * Reconnects if needed and prepares on the shared connection; closing the statement is left to
     * the caller.
     */
    public CallableStatement callableStatement(String sql) throws SQLException {
        VerificaConexao();

        return _DBConnection.prepareCall(sql);
    }

    /**
     * Same as callableStatement for a PreparedStatement; GravaRegistro closes it after use.
     */
    public PreparedStatement preparedStatement(String sql) throws SQLException {
        VerificaConexao();
        return _DBConnection.prepareStatement(sql);
    }
}
