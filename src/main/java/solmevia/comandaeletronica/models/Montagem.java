/*
 * A montagem entry tied to the MontagemGrupo given at construction, which cannot be replaced
 * afterwards. Every other value is set through setters: the int fields start at 0, and status,
 * obrigaQuantidadeExata and formaCalculo stay null until assigned, so callers reading them early
 * must handle null. formaCalculo picks one of the EnumTipoCalculoMontagem rules, such as sum,
 * highest value or average.
 */
package solmevia.comandaeletronica.models;

public class Montagem {

    private MontagemGrupo montagemGrupo;
    private int id;
    private int ordem;
    private EnumStatus status;// 0=Inativo e 1=Ativo
    private int quantidadeItens;
    private EnumNaoSim obrigaQuantidadeExata;
    private int idProduto;
    private int itensVendidos;
    private EnumTipoCalculoMontagem formaCalculo;

    /**
     * Stores the parent group reference as given, null included; there is no setter to change it
     * later.
     */
    public Montagem(MontagemGrupo montagemGrupo){
        this.montagemGrupo = montagemGrupo;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public MontagemGrupo getMontagemGrupo() {
        return montagemGrupo;
    }
    public int getOrdem() {
        return ordem;
    }
    public void setOrdem(int value) {
        this.ordem = value;
    }
    public EnumStatus getStatus() {
        return status;
    }
    public void setStatus(EnumStatus status) {
        this.status = status;
    }
    public int getQuantidadeItens() {
        return quantidadeItens;
    }
    public void setQuantidadeItens(int value) {
        this.quantidadeItens = value;
    }
    public EnumNaoSim getObrigaQuantidadeExata() {
        return obrigaQuantidadeExata;
    }
    public void setObrigaQuantidadeExata(EnumNaoSim obrigaQuantidadeExata) {
        this.obrigaQuantidadeExata = obrigaQuantidadeExata;
    }
    public int getIdProduto() {
        return idProduto;
    }
    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }
    public int getItensVendidos() {
        return itensVendidos;
    }
    public void setItensVendidos(int itensVendidos) {
        this.itensVendidos = itensVendidos;
    }
    public void setFormaCalculo(EnumTipoCalculoMontagem value) {
        this.formaCalculo = value;
    }
    public EnumTipoCalculoMontagem getFormaCalculo() {
        return this.formaCalculo;
    }
}
