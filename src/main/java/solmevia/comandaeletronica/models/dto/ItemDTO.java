/*
 * Gson body for one order line. It holds prices, quantity and status codes, plus optional
 * promotion and service fields and nested observation, composition and assembly lists. Everything
 * is set field by field from outside. No method derives one value from another, so valor_total and
 * valor_desconto are sent exactly as given.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One order item: a product (tipo 0) or a service (tipo 1). The fields that only one of them
 * fills, and the lists, are objects that stay null, and out of the JSON, until set.
 */
public class ItemDTO {

    /**
     * A Long, so an item without an id is omitted instead of being sent as 0.
     */
    @SerializedName("item_id")
    @Expose
    private Long itemId;

    /**
     * 0 and 1 are the only values the class comment names; nothing here rejects other values.
     */
    @SerializedName("tipo")
    @Expose
    private int tipo;

    @SerializedName("descricao")
    @Expose
    private String descricao;

    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("situacao")
    @Expose
    private int situacao;

    /**
     * The doubles from here to valor_desconto are primitives, so they are always sent, as 0 when
     * unset.
     */
    @SerializedName("quantidade")
    @Expose
    private double quantidade;

    @SerializedName("valor_unitario")
    @Expose
    private double valorUnitario;

    @SerializedName("valor_total")
    @Expose
    private double valorTotal;

    @SerializedName("valor_desconto")
    @Expose
    private double valorDesconto;

    @SerializedName("observacao_geral")
    @Expose
    private String observacaoGeral;

    /**
     * The boxed fields from here to valor_consumo are sent only when set, so a product line can
     * leave the service fields null.
     */
    @SerializedName("promocao_id")
    @Expose
    private Integer promocaoId;

    @SerializedName("percentual")
    @Expose
    private Double percentual;

    @SerializedName("tipo_servico")
    @Expose
    private Integer tipoServico;

    @SerializedName("valor_consumo")
    @Expose
    private Double valorConsumo;

    @SerializedName("observacoes")
    @Expose
    private List<ObservacaoDTO> observacoes;

    @SerializedName("composicoes")
    @Expose
    private List<ComposicaoDTO> composicoes;

    @SerializedName("montagens")
    @Expose
    private List<MontagemDTO> montagens;

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSituacao(int situacao) {
        this.situacao = situacao;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public void setValorUnitario(double valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public void setValorTotal(double valorTotal) {
        this.valorTotal = valorTotal;
    }

    public void setValorDesconto(double valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public void setObservacaoGeral(String observacaoGeral) {
        this.observacaoGeral = observacaoGeral;
    }

    public void setPromocaoId(Integer promocaoId) {
        this.promocaoId = promocaoId;
    }

    public void setPercentual(Double percentual) {
        this.percentual = percentual;
    }

    public void setTipoServico(Integer tipoServico) {
        this.tipoServico = tipoServico;
    }

    public void setValorConsumo(Double valorConsumo) {
        this.valorConsumo = valorConsumo;
    }

    /**
     * The list getters return the stored list, or null before its setter has run, so a caller that
     * adds items must set a list first.
     */
    public List<ObservacaoDTO> getObservacoes() {
        return observacoes;
    }

    /**
     * Stores the reference it is given, so later changes to that list show up in what is
     * serialised.
     */
    public void setObservacoes(List<ObservacaoDTO> observacoes) {
        this.observacoes = observacoes;
    }

    public List<ComposicaoDTO> getComposicoes() {
        return composicoes;
    }

    public void setComposicoes(List<ComposicaoDTO> composicoes) {
        this.composicoes = composicoes;
    }

    public List<MontagemDTO> getMontagens() {
        return montagens;
    }

    public void setMontagens(List<MontagemDTO> montagens) {
        this.montagens = montagens;
    }
}
