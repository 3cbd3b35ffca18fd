/*
 * Gson body for one assembly choice inside an item's montagens list. It holds the choice's id,
 * description, extra note, quantity, unit value, net value and optional observations.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One chosen assembly item of an order item. observacoes stays null, and out of the JSON, until
 * the first one is added.
 */
public class MontagemDTO {

    /**
     * An Integer, so an unset id is omitted; the three doubles below are primitives and are always
     * sent.
     */
    @SerializedName("montagem_item_id")
    @Expose
    private Integer montagemItemId;

    @SerializedName("descricao")
    @Expose
    private String descricao;

    @SerializedName("observacao_extra")
    @Expose
    private String observacaoExtra;

    @SerializedName("quantidade")
    @Expose
    private double quantidade;

    @SerializedName("valor_unitario")
    @Expose
    private double valorUnitario;

    /**
     * valor_liquido is stored as given; nothing here derives it from quantidade and
     * valor_unitario.
     */
    @SerializedName("valor_liquido")
    @Expose
    private double valorLiquido;

    @SerializedName("observacoes")
    @Expose
    private List<ObservacaoDTO> observacoes;

    public void setMontagemItemId(Integer montagemItemId) {
        this.montagemItemId = montagemItemId;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setObservacaoExtra(String observacaoExtra) {
        this.observacaoExtra = observacaoExtra;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public void setValorUnitario(double valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public void setValorLiquido(double valorLiquido) {
        this.valorLiquido = valorLiquido;
    }

    /**
     * Returns the stored list itself, or null until setObservacoes has run, so adding an
     * observation needs a list set first.
     */
    public List<ObservacaoDTO> getObservacoes() {
        return observacoes;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setObservacoes(List<ObservacaoDTO> observacoes) {
        this.observacoes = observacoes;
    }
}
