/*
 * Pairs a Pedido with a Comanda; both are fixed by the constructor and there are no setters.
 */
package solmevia.comandaeletronica.models;

public class ProcessOrder {
    private Pedido pedido;
    private Comanda comanda;

    public ProcessOrder(Pedido pedido, Comanda comanda) {
        this.pedido = pedido;
        this.comanda = comanda;
    }

    public Pedido getPedido() {
        return this.pedido;
    }

    public Comanda getComanda() {
        return this.comanda;
    }
}
