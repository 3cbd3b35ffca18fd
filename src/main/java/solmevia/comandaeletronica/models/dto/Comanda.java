/*
 * Gson body for the comanda section of an order. The camelCase fields map to the snake_case keys
 * given in SerializedName, so renaming a Java field leaves the JSON unchanged. @Expose only
 * matters when Gson is built to skip unannotated fields.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The comanda part of an order. ambiente and cliente are nested objects and stay out of the JSON
 * while null.
 */
public class Comanda {

    /**
     * The numeric and boolean fields are primitives, so they are always sent, as 0 or false when
     * never set.
     */
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("numero")
    @Expose
    private long numero;

    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("mesa_bloqueada")
    @Expose
    private boolean mesaBloqueada;

    @SerializedName("mesa_descricao")
    @Expose
    private String mesaDescricao;

    @SerializedName("mesa_id")
    @Expose
    private long mesaId;

    /**
     * Sent independently of mesaBloqueada; nothing in this class keeps the two consistent.
     */
    @SerializedName("numero_mesa_bloqueio")
    @Expose
    private long numeroMesaBloqueio;

    @SerializedName("pessoas")
    @Expose
    private int pessoas;

    @SerializedName("ambiente")
    @Expose
    private Ambiente ambiente;

    @SerializedName("cliente")
    @Expose
    private Cliente cliente;

    public void setId(long id) {
        this.id = id;
    }

    public void setNumero(long numero) {
        this.numero = numero;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMesaBloqueada(boolean mesaBloqueada) {
        this.mesaBloqueada = mesaBloqueada;
    }

    public void setMesaDescricao(String mesaDescricao) {
        this.mesaDescricao = mesaDescricao;
    }

    public void setMesaId(long mesaId) {
        this.mesaId = mesaId;
    }

    public void setNumeroMesaBloqueio(long numeroMesaBloqueio) {
        this.numeroMesaBloqueio = numeroMesaBloqueio;
    }

    public void setPessoas(int pessoas) {
        this.pessoas = pessoas;
    }

    /**
     * Each setter only stores its value, with no validation here.
     */
    public void setAmbiente(Ambiente ambiente) {
        this.ambiente = ambiente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }
}
