/*
 * Holds the settings of one sale service: its fixed price or percentage, its type, whether
 * quantity and value are asked for, its consumption data, a promotion flag and a group
 * description. All state sits in fields with plain getters and setters and no initial values, so
 * anything not set stays null, or 0 for id. ServicoView treats an id of zero or less as a group
 * heading and shows descricaoGrupo for it.
 */
package solmevia.comandaeletronica.models;

import java.math.BigDecimal;

public class Servico {
    private long id;
    private String descricao;
    private BigDecimal valorUnitario;
    private BigDecimal percentual;
    private EnumTipoServico tipo;
    private EnumNaoSim pedeQuantidade;
    private EnumNaoSim pedeValor;
    /**
     * Holds an EnumAcaoVendaServico action value rather than a boolean checked flag.
     */
    private EnumAcaoVendaServico marcado;
    private EnumNaoSim consumo;
    private BigDecimal valorConsumo;
    private String descricaoGrupo;
    private EnumNaoSim possuiPromocao;

    public Servico() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getPercentual() {
        return percentual;
    }

    public void setPercentual(BigDecimal percentual) {
        this.percentual = percentual;
    }

    public EnumTipoServico getTipo() {
        return tipo;
    }

    public void setTipo(EnumTipoServico tipo) {
        this.tipo = tipo;
    }

    public EnumNaoSim getPedeQuantidade() {
        return pedeQuantidade;
    }

    public void setPedeQuantidade(EnumNaoSim pedeQuantidade) {
        this.pedeQuantidade = pedeQuantidade;
    }

    public EnumNaoSim getPedeValor() {
        return pedeValor;
    }

    public void setPedeValor(EnumNaoSim pedeValor) {
        this.pedeValor = pedeValor;
    }

    public EnumAcaoVendaServico getMarcado() {
        return marcado;
    }

    public void setMarcado(EnumAcaoVendaServico marcado) {
        this.marcado = marcado;
    }

    public EnumNaoSim getConsumo() {
        return consumo;
    }

    public void setConsumo(EnumNaoSim consumo) {
        this.consumo = consumo;
    }

    public BigDecimal getValorConsumo() {
        return valorConsumo;
    }

    public void setValorConsumo(BigDecimal valorConsumo) {
        this.valorConsumo = valorConsumo;
    }

    public String getDescricaoGrupo() {
        return descricaoGrupo;
    }

    public void setDescricaoGrupo(String descricaoGrupo) {
        this.descricaoGrupo = descricaoGrupo;
    }

    /**
     * The service is percentage-based only when percentual is strictly greater than zero; zero or
     * a negative value means a fixed value. A percentual that was never set is null and makes this
     * throw NullPointerException.
     */
    public boolean isPercentual() {
        return getPercentual().compareTo(BigDecimal.ZERO) > 0;
    }

    public EnumNaoSim getPossuiPromocao() {
        return possuiPromocao;
    }

    public void setPossuiPromocao(EnumNaoSim possuiPromocao) {
        this.possuiPromocao = possuiPromocao;
    }
}
