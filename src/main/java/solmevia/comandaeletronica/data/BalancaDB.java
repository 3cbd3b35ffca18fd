/*
 * Loads one scale's configuration row by id into a new Balanca. It returns null when no row
 * matches.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BalancaDB {

	public final Balanca Load(int idBalanca) {
		Balanca b = null;
		ResultSet dr = null;
		try {
			String fromBalanca = " FROM Balanca WHERE idBalanca = " + idBalanca + " \n";
	
			// The column list has no trailing space, but fromBalanca starts with one. That keeps
			// balEnderecoBluetooth and FROM apart.
			dr = Global.getDB().ExecutaQuery(
					" SELECT \n" +
					"    idBalanca     " +
					",balDescricao    " +
					",balTipo    " +
					",balBaudRate    " +
					",balPorta    " +
					",balIntervaloLeitura    " +
					",balMascara    " +
					",balMascaraEnvioValor    " +
					",balEnderecoBluetooth" +
					fromBalanca);
	
			// If no row matches, b stays null. If several match, the last one wins, and each pass
			// constructs a Balanca that registers its own receivers.
			while (dr.next()) {
				b = new Balanca();
				b.Id = dr.getInt("idBalanca");
				// String.valueOf turns a null column into the text "null" rather than null. The
				// same holds for every string field below.
				b.Descricao = String.valueOf(dr.getString("balDescricao"));
				b.Protocolo =  dr.getInt("balTipo");
				b.Baudrate = dr.getInt("balBaudRate");
				b.Porta = String.valueOf(dr.getString("balPorta"));
				b.IntervaloLeituraMS = dr.getInt("balIntervaloLeitura");
				b.MascaraLeitura = String.valueOf(dr.getString("balMascara"));
				b.MascaraEnvioValor = String.valueOf(dr.getString("balMascaraEnvioValor"));
				b.EnderecoBluetooth = String.valueOf(dr.getString("balEnderecoBluetooth"));
			}
			DBCon.CloseDataReaderWithoutErrors(dr);
		} catch (Excecao e) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw e;
		} catch (SQLException e) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Excecao(e);
		}
		return b;
	}
}
