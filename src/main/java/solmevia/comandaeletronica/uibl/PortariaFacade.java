/*
 * Keeps the comanda of the current entrance operation in a static field shared by all callers, and
 * wraps the database lookup and check-in/out confirmation.
 */
package solmevia.comandaeletronica.uibl;

import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.models.Comanda;

import java.sql.SQLException;

public class PortariaFacade {
	private static Comanda comanda;
	
	public static Comanda getComanda() {
		return comanda;
	}		
	
	/**
	 * Clears the stored comanda and resets the sales order before a new entrance operation.
	 */
	public static void inicializaPortaria(){
		comanda = null;
		VendaFacade.inicializaPedido();		
	}
	
	
	public static Comanda getComandaPortaria(long numeroComanda) throws SQLException {
		ComandaDB cDB = new ComandaDB();		
		return cDB.getComandaPortaria(numeroComanda);
		
	}
	
	public static void setFlagCheckInOut(long numeroComanda) {
		ComandaDB cDB = new ComandaDB();
		cDB.confirmaCheckInOut(numeroComanda);
	}	
	

	public static void setComanda(Comanda comanda) {
		PortariaFacade.comanda = comanda;
	}		
}
