/*
 * A table record. The constructor fixes id and descricao, which have no setters, while numero, the
 * mode flags, status and operacao stay mutable. A new table starts with every flag false, status
 * Inativa and operation Nenhum until the setters change them.
 */
package solmevia.comandaeletronica.models;

public class Mesa {

    private long id;
    private String descricao;
    private long numero;
    private boolean teleEntrega = false;
    private boolean microTerminal = false;
    private boolean encomendas = false;
    private boolean filaEspera = false;
    private boolean bloqueioPedido = false;
    /**
     * The starting state Inativa carries code 9 in EnumStatusMesa, not 3.
     */
    private EnumStatusMesa status = EnumStatusMesa.Inativa;
    private EnumOperacaoMesa operacao = EnumOperacaoMesa.Nenhum;

    /**
     * Only sets the three identifying values; the flags, status and operation keep the defaults
     * declared above.
     */
    public Mesa(long id, String descricao, long numero){
        this.id = id;
        this.descricao = descricao;
        this.numero = numero;
    }

    public long getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public long getNumero() {
        return numero;
    }
    public void setNumero(long value) {
        this.numero = value;
    }

    public boolean isTeleEntrega() {
        return teleEntrega;
    }
    public void setTeleEntrega(boolean value) {
        this.teleEntrega = value;
    }

    public boolean isMicroTerminal() {
        return microTerminal;
    }
    public void setMicroTerminal(boolean value) {
        this.microTerminal = value;
    }

    public boolean isEncomendas() {
        return encomendas;
    }
    public void setEncomendas(boolean value) {
        this.encomendas = value;
    }

    public boolean isFilaEspera() {
        return filaEspera;
    }
    public void setFilaEspera(boolean value) {
        this.filaEspera = value;
    }

    public EnumStatusMesa getStatus() {
        return status;
    }
    public void setStatus(EnumStatusMesa value) {
        this.status = value;
    }

    public EnumOperacaoMesa getOperacao() {
        return operacao;
    }
    public void setOperacao(EnumOperacaoMesa value) {
        this.operacao = value;
    }

    public boolean isBloqueioPedido() { return bloqueioPedido; }
    public void setBloqueioPedido(boolean bloqueioPedido) {
        this.bloqueioPedido = bloqueioPedido;
    }
}
