/*
 * Builds one comanda of a reservation split from the order that VendaFacade currently holds, and
 * collects the reservation items assigned to it. The comanda is fixed at construction. Items only
 * grow through AddItem. The people count is derived from those items rather than stored.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.models.Mesa;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.uibl.VendaFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Uma das comandas na divisão de uma reserva (ReservaDividirComandas), com a parte dos itens da
 * reserva que vai para ela.
 */
public class ReservaComanda {

    /**
     * Stays null when there was no current order or it had no comanda, so callers of getComanda
     * must handle null.
     */
    private Comanda comanda;
    private List<ReservaItem> itensReserva = new ArrayList<ReservaItem>();

    /**
     * A comanda é a que acabou de ser informada no pedido atual (ReservaFacade.SolictaNumeroComanda
     * a coloca em VendaFacade antes de avisar a tela).
     */
    public ReservaComanda() {
        Pedido pedido = VendaFacade.getPedido();
        solmevia.comandaeletronica.models.Comanda c = pedido == null ? null : pedido.getComanda();
        if (c != null) {
            // The comanda's own table wins, and the order's table is the fallback; with neither,
            // the no-argument Comanda is used.
            Mesa mesa = c.getMesa() != null ? c.getMesa() : pedido.getMesa();
            comanda = mesa == null ? new Comanda() : new Comanda(mesa.getId(), mesa.getNumero());
            comanda.id_comanda = c.getId();
            comanda.no_comanda = c.getNumero();
            comanda.NumeroPessoas = c.getNumeroPessoas();
            if (c.getDescricaoMesa() != null)
                comanda.DescrMesa = c.getDescricaoMesa();
            if (c.getCliente() != null) {
                comanda.IdCliente = c.getCliente().getId();
                if (c.getCliente().getNome() != null)
                    comanda.NomeCliente = c.getCliente().getNome();
            }
        }
    }

    public Comanda getComanda() {
        return comanda;
    }

    public List<ReservaItem> getItensReserva() {
        return itensReserva;
    }

    public void AddItem(ReservaItem item) {
        itensReserva.add(item);
    }

    /**
     * Paxs da comanda: soma das quantidades dos itens da reserva atribuídos a ela.
     */
    public double getNumeroPessoas() {
        // Example: items with quantities 2 and 1.5 give 3.5; with no items the result is 0.
        double total = 0;
        for (ReservaItem ri : itensReserva)
            total += ri.getQuantidade();
        return total;
    }
}
