/*
 * Gson body for the client nested under "cliente" in the comanda JSON; a Long id keeps an unset id
 * apart from 0.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Both fields are objects, so one left unset is left out of the JSON.
 */
public class Cliente {

    @SerializedName("id")
    @Expose
    private Long id;

    @SerializedName("nome")
    @Expose
    private String nome;

    public void setId(Long id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
