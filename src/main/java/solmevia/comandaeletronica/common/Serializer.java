/*
 * Saves and loads the app's settings: Grava writes every ConfigData field to a private
 * SharedPreferences file named by Global.ConfigurationFileName, each under a key equal to the
 * field's name. Busca reads them back into a new ConfigData. For any key that was never stored,
 * Busca keeps the default value that the new ConfigData already holds. Busca also derives one
 * value: the license server address.
 */
package solmevia.comandaeletronica.common;

import android.content.SharedPreferences;

public class Serializer {

    public void Grava(ConfigData cd) {
        SharedPreferences settings = Global.AppContext.getSharedPreferences(Global.ConfigurationFileName,
                android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("StringConexaoSqlServerDatabase", cd.StringConexaoSqlServerDatabase);
        editor.putString("StringConexaoSqlServerPassword", cd.StringConexaoSqlServerPassword);
        editor.putString("StringConexaoSqlServerServer", cd.StringConexaoSqlServerServer);
        editor.putString("StringConexaoSqlServerUsername", cd.StringConexaoSqlServerUsername);
        editor.putString("UltimoUsuario", cd.UltimoUsuario);
        editor.putInt("IdPDA", cd.IdPDA);
        editor.putString("InstanceName", cd.InstanceName);
        editor.putString("PortNumber", cd.PortNumber);
        editor.putString("ServidorLicencas", cd.ServidorLicencas);
        editor.putString("ServidorLicencasConfigurado", cd.ServidorLicencasConfigurado);
        editor.putString("SerialDispositivo", cd.SerialDispositivo);
        editor.putString("ServidorAPI", cd.ServidorAPI);
        // commit writes synchronously before returning, so a Busca called right after Grava reads
        // the new values.
        editor.commit();
    }

    public ConfigData Busca() {
        SharedPreferences settings = Global.AppContext.getSharedPreferences(Global.ConfigurationFileName,
                android.content.Context.MODE_PRIVATE);
        // The fresh object's field values act as the fallbacks in every getString and getInt call
        // below.
        ConfigData cd = new ConfigData();
        cd.StringConexaoSqlServerDatabase = settings.getString("StringConexaoSqlServerDatabase", cd.StringConexaoSqlServerDatabase);

        cd.InstanceName = settings.getString("InstanceName", cd.InstanceName);
        cd.PortNumber = settings.getString("PortNumber", cd.PortNumber);

        cd.StringConexaoSqlServerPassword = settings.getString("StringConexaoSqlServerPassword", cd.StringConexaoSqlServerPassword);
        cd.StringConexaoSqlServerServer = settings.getString("StringConexaoSqlServerServer", cd.StringConexaoSqlServerServer);
        cd.StringConexaoSqlServerUsername = settings.getString("StringConexaoSqlServerUsername", cd.StringConexaoSqlServerUsername);
        cd.UltimoUsuario = settings.getString("UltimoUsuario", cd.UltimoUsuario);
        cd.IdPDA = settings.getInt("IdPDA", cd.IdPDA);
        cd.ServidorLicencas = settings.getString("ServidorLicencas", cd.ServidorLicencas);
        cd.ServidorLicencasConfigurado = settings.getString("ServidorLicencasConfigurado", cd.ServidorLicencasConfigurado);

        // A stored flag of "0" makes the license server follow the database server: whatever
        // ServidorLicencas was saved as, it is replaced by StringConexaoSqlServerServer. Any other
        // flag value keeps the saved ServidorLicencas.
        if (cd.ServidorLicencasConfigurado.equals("0")) {
            cd.ServidorLicencas = cd.StringConexaoSqlServerServer;
        }

        cd.SerialDispositivo = settings.getString("SerialDispositivo", cd.SerialDispositivo);
        cd.ServidorAPI = settings.getString("ServidorAPI", cd.ServidorAPI);
        return cd;
    }
}
