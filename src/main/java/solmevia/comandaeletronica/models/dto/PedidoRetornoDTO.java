/*
 * Read-only Gson target for the order reply. With only getters, its fields come from
 * deserialisation, and a missing message stays null.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The API's answer to an order: the comanda's id, or id 0 with a message when it refuses. A
 * primitive long, so an absent "id" reads as 0.
 */
public class PedidoRetornoDTO {

    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("message")
    @Expose
    private String message;

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
