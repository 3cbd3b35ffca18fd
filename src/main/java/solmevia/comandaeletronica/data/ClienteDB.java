/*
 * Reads and writes rows of the Cliente table through the connection returned by Global.getDB().
 * Searches build a SQL text that selects active clients (cliStatus = 1), at most 50 of them,
 * sorted by name. Each row is mapped into a Cliente, with null columns skipped and stored codes
 * turned into enums. Saving chooses between update and insert from IdCliente; an insert first
 * takes a new id from GetIdentity and refuses a CPF/CNPJ already in the table. Readers and
 * statements are closed through the DBCon helpers on both the success and the failure paths.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.ClientePesquisa;
import solmevia.comandaeletronica.models.EnumExibeObsCliente;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumTipoPessoa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ClienteDB
{
    
    /**
     * Pesquisa clientes
     * @param clienteInfo Informações a serem pesquisadas
     * @return Lista de clientes encontrados
     */
    public final ArrayList<Cliente> pesquisarSync(ClientePesquisa clienteInfo)
    {
        // Passing id 0 makes pesquisar build its filter from the four search fields, and false
        // selects the blocking ExecutaQuery call; none of the four values may be null, because
        // pesquisar calls equals on each.
        return pesquisar(0, clienteInfo.getNome(), clienteInfo.getCpfCnpj(), clienteInfo.getTelefone(), clienteInfo.getRgIe(), false);
    }
    
    /**
     * A positive id matches only that client and ignores the other arguments. Otherwise each
     * non-empty term adds one OR condition, so a client that matches any single term is returned;
     * an empty string means the term is not used. With all four terms empty, only the cliStatus
     * filter remains and the first 50 active clients by name are returned.
     */
    public final ArrayList<Cliente> pesquisar(int id, String Nome, String Doc, String Fone, String RgIe, boolean async)
    {
        ResultSet dr = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append("  \n");
            sql.append(" SELECT top 50 \n");
            sql.append("        idCliente \n");
            sql.append("       ,cliNome \n");
            sql.append("       ,cliCpfCnpj  \n");
            sql.append("       ,cliRgIe  \n");
            sql.append("       ,cliTelefone \n");
            sql.append("       ,cliCelular  \n");
            sql.append("       ,cliNumeroCartao  \n");
            // ISNULL supplies 1 for a missing person type and 0 for a missing observation type or
            // restriction, so the enum conversions below always receive a number.
            sql.append("       ,ISNULL(cliPr_TipoPessoa, 1) cliTipoPessoa  \n");
            sql.append("       ,ISNULL(cliTipoObs, 0) cliTipoObs  \n");
            sql.append("       ,cliObservacao  \n");
            sql.append("       ,cliDataNasc  \n");
            // Aniversariante is 1 when the birth month and day equal today's on the database
            // server's clock, whatever the year; for example, a birth date of 1990-03-15 gives 1
            // on every March 15. A null birth date gives 0.
            sql.append("       ,case when month(getdate())=month(cliDataNasc) and day(getdate())=day(cliDataNasc) then 1 else 0 end as Aniversariante \n");
            sql.append("       ,ISNULL(cliRestricao, 0) cliRestricao \n");
            sql.append(" FROM Cliente \n");
            sql.append(" WHERE ");
            sql.append("       cliStatus = 1 ");
            // The conditions are gathered apart from the main text, so their length shows whether
            // an earlier term needs an "or " before the next one and whether the group must be
            // wrapped at the end.
            StringBuilder sqlWhere = new StringBuilder();
            if (id > 0)
            {
                // This text begins with "and" because it is appended directly after "cliStatus =
                // 1".
                sqlWhere.append("  and  idCliente = " + id);
            } else
            { 
                // The name is a substring match; the term is trimmed and its single quotes are
                // doubled before it goes inside the quoted literal.
                if (!Nome.equals(""))
                {
                    if (sqlWhere.length() > 0)
                        sqlWhere.append("or ");
                    sqlWhere.append("cliNome like '%" + Nome.trim().replace("'", "''") + "%' ");
                }
                
                // Doc must equal exactly the value of dbo.fn_GetOnlyInt applied to either cliRgIe
                // or cliCpfCnpj; a partial document finds nothing.
                if (!Doc.equals(""))
                {
                    if (sqlWhere.length() > 0)
                        sqlWhere.append("or ");
                    //Pesquisa nos dois campos
                    sqlWhere.append("(dbo.fn_GetOnlyInt(cliRgIe) = '" + Doc.trim().replace("'", "''") + "' or dbo.fn_GetOnlyInt(cliCpfCnpj) = '" + Doc.trim().replace("'", "''") + "')");
                }
                // The phone is a substring match against dbo.fn_GetOnlyInt of both the landline
                // and the mobile column, so a fragment of either number is enough.
                if (!Fone.equals(""))
                {
                    if (sqlWhere.length() > 0)
                        sqlWhere.append("or ");
                    sqlWhere.append("(dbo.fn_GetOnlyInt(cliTelefone) like '%" + Fone.trim().replace("'", "''") + "%' or dbo.fn_GetOnlyInt(cliCelular) like '%" + Fone.trim().replace("'", "''") + "%')");
                }
                if (!RgIe.equals(""))
                {
                    if (sqlWhere.length() > 0)
                        sqlWhere.append("or ");
                    sqlWhere.append("cliRgIe like '%" + RgIe.trim().replace("'", "''") + "%' ");
                }
                // Example: Nome "Ana" and Fone "9988" give "and (cliNome like '%Ana%' or
                // (dbo.fn_GetOnlyInt(cliTelefone) like '%9988%' or ...))". The parentheses keep
                // the OR group from loosening the cliStatus = 1 condition.
                if (sqlWhere.length() > 0)
                {
                    sqlWhere.insert(0, "and (");
                    sqlWhere.append(")");
                }
            }
            sql.append(sqlWhere.toString());
            sql.append(" ORDER BY cliNome ");
            ArrayList<Cliente> ret = new ArrayList<>();
            // Both branches return a ResultSet, and the loop below reads it the same way whichever
            // call produced it.
            if (async)
            {
                dr = Global.getDB().ExecuteQueryAsync(sql.toString());
            }
            else
            {
               dr = Global.getDB().ExecutaQuery(sql.toString());
            }
            while (dr.next())
            {
                Cliente p = new Cliente();
                p.IdCliente = dr.getInt("idCliente");
                p.setNome(dr.getString("cliNome"));
                // Documento takes CPF/CNPJ first and falls back to RG/IE only when CPF/CNPJ is
                // null; an empty CPF/CNPJ string still wins.
                if (dr.getString("cliCpfCnpj") != null)
                {
                    p.Documento = String.valueOf(dr.getString("cliCpfCnpj"));
                }
                else if (dr.getString("cliRgIe") != null)
                {
                    p.Documento = String.valueOf(dr.getString("cliRgIe"));
                }
                
                // Phone follows the same rule: the landline is used first, and the mobile only
                // when the landline is null.
                if (dr.getString("cliTelefone") != null)
                {
                    p.Fone = String.valueOf(dr.getString("cliTelefone"));
                }
                else if (dr.getString("cliCelular") != null)
                {
                    p.Fone = String.valueOf(dr.getString("cliCelular"));
                }
                
                if (dr.getString("cliObservacao") != null)
                {
                    p.setObservacao(String.valueOf(dr.getString("cliObservacao")));
                }
                
                if (dr.getString("Aniversariante") != null)
                {
                    p.Aniversariante = dr.getInt("Aniversariante");
                }
                
                if (dr.getString("cliNumeroCartao") != null)
                    p.setNumeroCartao(dr.getString("cliNumeroCartao"));

                // The date is read again as text in the form yyyy-MM-dd and rewritten as
                // dd/MM/yyyy, so "1990-03-15" becomes "15/03/1990". Text that does not start in
                // that form raises ParseException, which is rethrown as Excecao.
                if (dr.getDate("cliDataNasc") != null) {
                    Date dt = new SimpleDateFormat("yyyy-MM-dd").parse(dr.getString("cliDataNasc"));
                    p.setDataNascimento(new SimpleDateFormat("dd/MM/yyyy").format(dt));
                }
                
                // Person type goes through fromInt, while the observation and restriction codes
                // index values() directly, so they must be valid ordinal positions of those enums.
                p.setTipoPessoa(EnumTipoPessoa.fromInt(dr.getInt("cliTipoPessoa")));
                p.setExibeObs(EnumExibeObsCliente.values()[dr.getInt("cliTipoObs")]);
                p.setPossuiRestricao(EnumNaoSim.values()[dr.getInt("cliRestricao")]);
                ret.add(p);
            }
            // There is no finally block, so the reader is closed here on success and again in each
            // catch.
            DBCon.CloseDataReaderWithoutErrors(dr);
            return ret;
        }
        catch (Excecao e)
        {
            // Excecao passes through unchanged, while SQL and parse errors are wrapped in a new
            // Excecao, so callers see these failures as that one type.
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
        catch (SQLException e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
        catch (ParseException e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }
    
    public Cliente salvar(Cliente cliente) throws Exception
    {
        // A positive IdCliente means the row already exists and is updated; zero or a negative
        // value inserts a new row.
        if (cliente.IdCliente > 0)
            return salvarAlterar(cliente);
        else
            return salvarNovo(cliente);
    }
    
    private Cliente salvarNovo(Cliente cliente) throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            // Documento must not be null, since it is trimmed here; a blank document skips the
            // duplicate check entirely.
            if (!cliente.Documento.trim().equals(""))
            {
                // The check compares the raw Documento text with cliCpfCnpj only and ignores
                // cliStatus, so an inactive client with the same document also blocks the insert.
                boolean docJaExiste = documentoExiste(cliente.Documento);
                if (docJaExiste)
                {
                    String s = String.format("Já existe cliente cadastrado com o documento: '%s'", cliente.Documento);
                    throw new Exception(s);
                }
            }
            
            // The new id is written into the caller's object before the INSERT runs, which is how
            // the returned Cliente carries it.
            cliente.IdCliente = Global.getDB().GetIdentity("Cliente");
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO Cliente (");
            sql.append("     idCliente, ");
            sql.append("     cliNome, ");
            sql.append("     cliCpfCnpj, ");
            sql.append("     cliRgIe, ");
            sql.append("     cliTelefone, ");
            sql.append("     cliPr_TipoPessoa, ");
            sql.append("     sysInc, ");
            sql.append("     opeInc, ");
            sql.append("     cliStatus, ");
            sql.append("     nodeDest, ");
            sql.append("     cliNumeroCartao, ");
            sql.append("     cliDataNasc, ");
            sql.append("     cliLimite ");
            sql.append(" ) VALUES ( ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            // sysInc takes the database clock and cliStatus is fixed at 1, so a new client is
            // active and visible to pesquisar.
            sql.append("     getDate(), ");
            sql.append("     ?, ");
            sql.append("     1, ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            sql.append("     ?, ");
            sql.append("     ?) ");

            // Parameters in order: 1 id, 2 name, 3 Documento, 4 RG/IE, 5 phone, 6 person type, 7
            // current operator into opeInc, 8 Global.Empresa into nodeDest, 9 card number, 10
            // birth date, 11 credit limit.
            ps = Global.getDB().preparedStatement(sql.toString());
            ps.setLong(1, cliente.IdCliente);
            ps.setString(2, cliente.getNome());
            ps.setString(3, cliente.Documento);
            ps.setString(4, cliente.getRgIe());
            ps.setString(5, cliente.Fone);
            ps.setInt(6, cliente.getTipoPessoa().getValue());
            ps.setInt(7, Global.OperadorAtual);
            ps.setInt(8, Global.Empresa);
            // An empty card number is stored as NULL; any other value must parse as an int, so
            // non-digits or a number above 2147483647 throw NumberFormatException before the
            // insert runs.
            if(cliente.getNumeroCartao()== null || cliente.getNumeroCartao().length() == 0)
                ps.setNull(9, Types.INTEGER);
            else
                ps.setInt(9, Integer.parseInt(cliente.getNumeroCartao()));
            // A birth date is stored only for a client that is not Juridica. It is sent as text,
            // leaving the conversion to the database.
            if(cliente.getDataNascimento()== null || cliente.getDataNascimento().length() == 0 || cliente.getTipoPessoa().equals(EnumTipoPessoa.Juridica))
                ps.setNull(10, Types.DATE);
            else
                ps.setString(10, cliente.getDataNascimento());
            // The credit limit comes from the global client-registration settings, not from the
            // Cliente; a value of zero or less stores NULL.
            if(Global.Configuracoes.getCadastroCliente().getLimiteCredito() <= 0)
                ps.setNull(11, Types.DECIMAL);
            else
                ps.setFloat(11, Global.Configuracoes.getCadastroCliente().getLimiteCredito());
            
            ps.execute();
           
            return cliente;
        }
        catch (Exception e)
        {
            // Errors are rethrown unchanged; the finally block closes the statement whether or not
            // execute succeeded.
            throw e;
        }
        finally
        {
            DBCon.CloseStatementWithoutErrors(ps);
        }
    }
    
    /**
     * Updates the same columns as the insert except cliLimite and cliStatus, which keep their
     * stored values. sysRegistro is set to the database clock and opeAlt to the current operator.
     * An id with no row updates nothing, and the Cliente is still returned without error.
     */
    public Cliente salvarAlterar(Cliente cliente) throws Exception
    {
        PreparedStatement ps = null;
         try
        {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE Cliente SET ");
            sql.append("     cliNome = ?, ");
            sql.append("     cliCpfCnpj = ?, ");
            sql.append("     cliRgIe = ?, ");
            sql.append("     cliTelefone = ?, ");
            sql.append("     cliPr_TipoPessoa = ?, ");
            sql.append("     sysRegistro = getDate(), ");
            sql.append("     opeAlt = ?, ");
            sql.append("     nodeDest = ?, ");
            sql.append("     cliNumeroCartao = ?, ");
            sql.append("     cliDataNasc  = ?");
            sql.append(" WHERE idCliente = ? ");
            
            ps = Global.getDB().preparedStatement(sql.toString());
            ps.setString(1, cliente.getNome());
            ps.setString(2, cliente.Documento);
            ps.setString(3, cliente.getRgIe());
            ps.setString(4, cliente.Fone);
            ps.setInt(5, cliente.getTipoPessoa().getValue());
            ps.setInt(6, Global.OperadorAtual);
            ps.setInt(7, Global.Empresa);
            // Same card rule as on insert: empty gives NULL, and anything else must parse as an
            // int.
            if(cliente.getNumeroCartao()== null || cliente.getNumeroCartao().length() == 0)
                ps.setNull(8, Types.INTEGER);
            else
                ps.setInt(8, Integer.parseInt(cliente.getNumeroCartao()));
            // Saving a Juridica client, or one with an empty date, clears any stored birth date to
            // NULL.
            if(cliente.getDataNascimento()== null || cliente.getDataNascimento().length() == 0 || cliente.getTipoPessoa().equals(EnumTipoPessoa.Juridica))
                ps.setNull(9, Types.DATE);
            else
                ps.setString(9, cliente.getDataNascimento());
            // The id is the tenth placeholder because the WHERE clause comes after the nine SET
            // values.
            ps.setLong(10, cliente.IdCliente);
            ps.execute();
            
            return cliente;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            DBCon.CloseStatementWithoutErrors(ps);
        }
    }
    
    public void gravaNumeroCartao(long idCliente, long numeroCartao)
    {
        // Only the card number changes; both longs are joined into the SQL text, and the method
        // reads no result, so the caller is not told whether a row was found.
        String sql = "UPDATE CLIENTE SET  cliNumeroCartao = " + numeroCartao + " WHERE idCliente = " +  idCliente;
        Global.getDB().ExecuteSqlAsync(sql);
    }
    
    /**
     * Existence is decided by an exact match on cliCpfCnpj, whatever the cliStatus; TOP 1 is
     * enough because only whether a row exists matters.
     */
    private boolean documentoExiste(String cpfCnpj) throws SQLException{
        String sql = "SELECT TOP 1 idCliente FROM Cliente WHERE cliCpfCnpj = '" + cpfCnpj.replace("'", "''") + "'";
        
        ResultSet rs = null;
        try{
            rs = Global.getDB().ExecutaQuery(sql);
            // The first row means the document exists; the finally block closes the reader on both
            // returns and when an error is rethrown.
            if(rs.next())
                return true;
            return false;
        }catch(SQLException ex){
            throw ex;
        }finally{
            DBCon.CloseDataReaderWithoutErrors(rs);
        }
    }
    
}
