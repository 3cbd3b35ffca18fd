/*
 * Gson body for one observation, its id and text, used in both the item and the assembly
 * observation lists. Fields left unset are omitted.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ObservacaoDTO {

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("descricao")
    @Expose
    private String descricao;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
