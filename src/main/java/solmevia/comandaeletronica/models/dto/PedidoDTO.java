/*
 * Top-level order body that groups the device, comanda and item list under the keys device,
 * comanda and itens. Each part is set whole, and a part never set is null and left out.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The order POSTed to http://<ServidorAPI>/devices/order, built by PedidoMapper.
 */
public class PedidoDTO {

    @SerializedName("device")
    @Expose
    private Device device;

    @SerializedName("comanda")
    @Expose
    private Comanda comanda;

    @SerializedName("itens")
    @Expose
    private List<ItemDTO> itens;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setComanda(Comanda comanda) {
        this.comanda = comanda;
    }

    public void setItens(List<ItemDTO> itens) {
        this.itens = itens;
    }
}
