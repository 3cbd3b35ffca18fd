/*
 * Gson body for the operator's id and seller id. Both are Integer, so either can be left unset and
 * is then absent from the JSON.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The operator sending the order, nested in Device.
 */
public class Operador {

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("vendedor_id")
    @Expose
    private Integer vendedorId;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setVendedorId(Integer vendedorId) {
        this.vendedorId = vendedorId;
    }
}
