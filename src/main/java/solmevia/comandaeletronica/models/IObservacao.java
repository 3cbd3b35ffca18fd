/*
 * Contract for an observation that can be selected: an id, a full text and a short text, a marked
 * state, and a default marked flag given as EnumNaoSim. Setting the marked state may throw.
 */
package solmevia.comandaeletronica.models;

public interface IObservacao {
    int getId() ;

    void setId(int id) ;

    String getDescricao() ;

    void setDescricao(String descricao) ;

    String getDescricaoReduzida();

    void setDescricaoReduzida(String descricaoReduzida);

    boolean IsMarcado();

    void setMarcado(boolean isMarcado) throws Exception;

    EnumNaoSim isMarcadoDefault();

    void setMarcadoDefault(EnumNaoSim marcarPadrao);
}
