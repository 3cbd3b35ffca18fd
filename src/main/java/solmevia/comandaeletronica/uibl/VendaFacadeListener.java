package solmevia.comandaeletronica.uibl;

import solmevia.comandaeletronica.models.PedidoItem;

/**
 * Receives sale actions such as SOLICITA_OBSERVACAO with the current item.
 */
public interface VendaFacadeListener {
    /**
     * Chamado quando a venda notifica uma ação.
     *
     * @param action ação notificada
     * @param data   item do pedido envolvido
     */
    void onReceive(String action, PedidoItem data);
}
