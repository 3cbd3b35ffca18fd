/*
 * Serializable settings holder with public, mutable fields and defaults: database connection
 * fields, license and API server hosts, date and time formats for database writes, device identity
 * and the last user.
 */
package solmevia.comandaeletronica.common;

import java.io.Serializable;

public class ConfigData implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps stored instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -501461054578217014L;

	private static final boolean DEBUG = false;

	public ConfigData()
	{
	}

	// instancia de conexão
	public String StringConexaoSqlServerServer = "192.168.1.100";
	public String StringConexaoSqlServerUsername = "sa";
	public String StringConexaoSqlServerPassword = "CHANGE_ME";
	public String StringConexaoSqlServerDatabase = "SolmeviaDB";
	public String InstanceName = "";
	public String PortNumber = "";
	// fim instancia de conexão

	public String ServidorLicencas = "192.168.1.100";
	public String ServidorLicencasConfigurado = "0";
	public String ServidorAPI = "";

	// formatos gravação Banco de Dados
	public String FormatoGravarDataBancoDados = "dd/MM/yyyy";
	public String FormatoGravarHoraBancoDados = "HH:mm:ss";

	// dados do PDA
	public String SerialDispositivo = null;
	public int IdPDA = 1;

	public String UltimoUsuario = null;

	/**
	 * Joins the two formats with a space; with the defaults this gives "dd/MM/yyyy HH:mm:ss".
	 */
	public final String getFormatoGravarDataHoraBancoDados()
	{
		return String.format("%s %s", FormatoGravarDataBancoDados, FormatoGravarHoraBancoDados);
	}

	public String getStringConexaoSqlServerUrl()
	{
		StringBuilder sb = new StringBuilder("jdbc:jtds:sqlserver://");

		return sb.toString();
	}
}
