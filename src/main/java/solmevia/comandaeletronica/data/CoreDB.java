/*
 * Writes a one-line status text for this tablet into the pdaVersao column of its PDA row. The text
 * combines the IP address, the app version, the current environment and the current date and time,
 * each part separated by a slash.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;

import java.sql.PreparedStatement;
import java.util.Date;

public class CoreDB {
    public void SetInfoTablet() {
        try {

            String appVersion = Global.Configuracoes.getCore().getVersionName();
            String tabletIP = Global.Configuracoes.getCore().getIpAddress();

            Ambiente ambiente = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();
            String tabletAmbiente = ambiente == null ? "" : ambiente.getDescricao();

            String dataAtual = Global.FormatDateTime(new Date(), "dd-MM-yyyy HH:mm:ss");

            StringBuilder val = new StringBuilder();
            StringBuilder sql = new StringBuilder();

            val.append("IP: " + tabletIP);
            val.append("/ Vr.: " + appVersion);

            // The environment part is left out when there is no current Ambiente or its
            // description is empty, giving text such as "IP: <ip>/ Vr.: <version>/ Dt.:<date>".
            if(tabletAmbiente != null && tabletAmbiente.length() > 0) {
                val.append("/ Amb.: " + tabletAmbiente);
            }

            val.append("/ Dt.:" + dataAtual);

            sql.append("UPDATE PDA SET");
            // The leading spaces keep SET and pdaVersao apart, because the fragments are joined
            // without separators.
            sql.append("    pdaVersao = ? ");
            sql.append("WHERE idPDA = ?");

            PreparedStatement preparedStatement = Global.getDB().preparedStatement(sql.toString());
            try {
                preparedStatement.setString(1, val.toString());
                preparedStatement.setInt(2, Global.IdPDA);
                preparedStatement.executeUpdate();
            } finally {
                DBCon.CloseStatementWithoutErrors(preparedStatement);
            }

        } catch (Exception e) {
            // failing to record the tablet info must not interrupt the app
        }
    }
}
