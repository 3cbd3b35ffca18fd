/*
 * Wraps a single item list, created empty with the object so AddItem never meets null; duplicates
 * are kept.
 */
package solmevia.comandaeletronica.models;

import java.util.ArrayList;

/**
 * The device's default order (table PedidoPadrao), filled by ConfigDB.loadPedidoPadrao into
 * Global.PrePedido.
 */
public class PedidoPadrao {
	private ArrayList<PedidoItem> itens = new ArrayList<PedidoItem>();

	/**
	 * Appends, so the items keep the order in which they were read.
	 */
	public void AddItem(PedidoItem item) {
		itens.add(item);
	}
}
