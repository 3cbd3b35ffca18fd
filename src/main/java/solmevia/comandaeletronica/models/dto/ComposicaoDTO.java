/*
 * Carries one composition entry as a Gson-mapped object, with each field bound to the snake_case
 * JSON key in its @SerializedName and marked @Expose so a Gson built with
 * excludeFieldsWithoutExposeAnnotation still reads and writes it.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ComposicaoDTO {

    /**
     * The boxed Integer and Boolean fields stay null when their key is absent from the JSON, so
     * callers that unbox id, produtoCompostoId or marcado must handle null.
     */
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("produto_composto_id")
    @Expose
    private Integer produtoCompostoId;

    /**
     * The double fields are primitives, so an absent key leaves them at 0.0 rather than null, and
     * a missing quantidade, divisor, quantidade_original or valor cannot be told apart from an
     * explicit zero.
     */
    @SerializedName("quantidade")
    @Expose
    private double quantidade;

    @SerializedName("marcado")
    @Expose
    private Boolean marcado;

    @SerializedName("divisor")
    @Expose
    private double divisor;

    @SerializedName("unidade")
    @Expose
    private String unidade;

    @SerializedName("quantidade_original")
    @Expose
    private double quantidadeOriginal;

    @SerializedName("valor")
    @Expose
    private double valor;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getProdutoCompostoId() {
        return produtoCompostoId;
    }

    public void setProdutoCompostoId(Integer produtoCompostoId) {
        this.produtoCompostoId = produtoCompostoId;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public Boolean getMarcado() {
        return marcado;
    }

    public void setMarcado(Boolean marcado) {
        this.marcado = marcado;
    }

    public double getDivisor() {
        return divisor;
    }

    public void setDivisor(double divisor) {
        this.divisor = divisor;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public double getQuantidadeOriginal() {
        return quantidadeOriginal;
    }

    public void setQuantidadeOriginal(double quantidadeOriginal) {
        this.quantidadeOriginal = quantidadeOriginal;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }
}
