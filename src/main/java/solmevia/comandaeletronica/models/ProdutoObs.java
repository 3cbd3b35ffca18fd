/*
 * Models one observation option on a product. It tracks whether the option is checked and, for
 * options tied to a composed product, how many extra portions were added and what they cost.
 * setMarcado and AdicionaRetira call each other: checking a composed option restores its quantity
 * and reruns AdicionaRetira with zero, while AdicionaRetira can check or uncheck the option as the
 * portion counter moves. Both end by rebuilding the auxiliary description, which
 * getDescricaoAuxiliar also rebuilds on every read. The first checked state and quantity set are
 * kept as originals that later recalculations start from.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.CheckBoxItemBase;
import solmevia.comandaeletronica.common.Global;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProdutoObs extends CheckBoxItemBase implements IObservacao, Serializable {

    /**
     * Net number of portions added through AdicionaRetira. It is clamped so it never stays below
     * zero, and it is multiplied by the portion size and by the increment value to get the extra
     * quantity and the extra price.
     */
    private BigDecimal contadorQuantidade = new BigDecimal(0);

    /**
     * Indica se o estado de marcação original já foi registrado
     */
    private boolean isMarcadoSet = false;

    public ProdutoObs() {
        contadorQuantidade = BigDecimal.ZERO;
    }

    private int idObservacao = 0;

    public int getIdObservacao() {
        return idObservacao;
    }

    public void setIdObservacao(int value) {
        idObservacao = value;
    }

    private long idProduto = 0;

    public long getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(long value) {
        idProduto = value;
    }

    /**
     * The id from the base type maps onto idObservacao, so getId and setId read and write the same
     * field as getIdObservacao.
     */
    @Override
    public int getId() {
        return this.idObservacao;
    }

    @Override
    public void setId(int id) {
        this.idObservacao = id;
    }

    private String descricao = "";

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String value) {
        descricao = value;
    }

    private String descricaoReduzida = "";
    public String getDescricaoReduzida() {
        return descricaoReduzida;
    }

    public void setDescricaoReduzida(String descricaoReduzida) {
        this.descricaoReduzida = descricaoReduzida;
    }
    private String unidade = "";

    /**
     * Reports the recorded original checked state as Sim or Nao.
     */
    public EnumNaoSim isMarcadoDefault() {

        if (isMarcadoOriginal) {
            return EnumNaoSim.Sim;
        } else {
            return EnumNaoSim.Nao;
        }

    }

    /**
     * Only Nao and Sim change the original state; any other value, including null, leaves it as it
     * is. isMarcadoSet is not touched here, so the first setMarcado call still overwrites what is
     * set here.
     */
    public void setMarcadoDefault(EnumNaoSim marcado) {

        if (marcado == EnumNaoSim.Nao) {
            isMarcadoOriginal = false;
        } else if (marcado == EnumNaoSim.Sim) {
            isMarcadoOriginal = true;
        }

    }


    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String value) {
        unidade = value;
    }

    private String descricaoAuxiliar = "";

    /**
     * Rebuilds the text from the current quantity, unit and counter before returning it, so it
     * never lags behind those fields.
     */
    public String getDescricaoAuxiliar() {
        AtualizaDescricaoComplementar();
        return descricaoAuxiliar;
    }

    /**
     * Size of one added portion; when it is zero, AdicionaRetira uses the original quantity as the
     * portion.
     */
    private BigDecimal quantidadeManipulacao = BigDecimal.ZERO;

    public BigDecimal getQuantidadeManipulacao() {
        return quantidadeManipulacao;
    }

    public void setQuantidadeManipulacao(BigDecimal value) {
        quantidadeManipulacao = value;
    }

    private BigDecimal quantidade = BigDecimal.ZERO;

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal value) {
        quantidade = value;
        // Compares by reference with the BigDecimal.ZERO constant, so the original is captured by
        // a call made while the stored original is still that constant. Passing BigDecimal.ZERO
        // itself leaves it open for the next call.
        if (getQuantidadeOriginal() == BigDecimal.ZERO){
            setQuantidadeOriginal(quantidade);
        }
        AtualizaDescricaoComplementar();
    }

    private BigDecimal quantidadeOriginal = BigDecimal.ZERO;
    public BigDecimal getQuantidadeOriginal() {
        return quantidadeOriginal;
    }

    private void setQuantidadeOriginal(BigDecimal value) {
        quantidadeOriginal = value;
    }


    /**
     * Price added for each portion counted in contadorQuantidade.
     */
    private BigDecimal valorIncrementoComposicao = BigDecimal.ZERO;

    public BigDecimal getValorIncrementoComposicao() {
        return valorIncrementoComposicao;
    }

    public void setValorIncrementoComposicao(BigDecimal value) {
        valorIncrementoComposicao = value;
    }

    private BigDecimal valorComposicao = BigDecimal.ZERO;

    public BigDecimal getValorComposicao() {
        return valorComposicao;
    }

    public void setValorComposicao(BigDecimal value) {
        valorComposicao = value;
    }

    private boolean exibeVendaFacil = false;

    private int idProdutoComposto = 0;

    public int getIdProdutoComposto() {
        return idProdutoComposto;
    }

    public void setIdProdutoComposto(int value) {
        idProdutoComposto = value;
    }

    private int idProdutoComposicao = 0;

    public int getIdProdutoComposicao() {
        return idProdutoComposicao;
    }

    public void setIdProdutoComposicao(int value) {
        idProdutoComposicao = value;
    }

    public boolean getExibeVendaFacil() {
        return exibeVendaFacil;
    }

    public void setExibeVendaFacil(boolean value) {
        exibeVendaFacil = value;
    }

    private boolean isMarcado = false;

    private boolean isMarcadoOriginal = false;

    public boolean IsMarcado() {
        return isMarcado;
    }

    /**
     * The first checked value is recorded as the original. The quantity follows the mark only when
     * idProdutoComposto is positive: checking an option with no quantity restores the original
     * quantity and recomputes it from the counter, and unchecking zeroes the quantity and the
     * extra price. The base checkbox state is updated last in every case.
     */
    public void setMarcado(boolean value) throws Exception {
        isMarcado = value;
        if (!isMarcadoSet) {
            setMarcadoOriginal(isMarcado );
            isMarcadoSet = true;
        }

        if (getIdProdutoComposto() > 0) {

            if (isMarcado) {
                if (getQuantidade().compareTo( BigDecimal.ZERO) <= 0) {
                    setQuantidade(getQuantidadeOriginal());
                    setValorAdicional(BigDecimal.ZERO);
                    // The option is already checked here, so AdicionaRetira takes its counting
                    // branch and sets quantity to the original plus counter times portion; for
                    // example, original 0.2 with counter 0 stays 0.2.
                    AdicionaRetira(BigDecimal.ZERO);
                }

            } else {
                setQuantidade(BigDecimal.ZERO);
                setValorAdicional(BigDecimal.ZERO);
            }

            AtualizaDescricaoComplementar();

        }
        setChecked(isMarcado);

    }

    private BigDecimal valorAdicional = BigDecimal.ZERO;

    private BigDecimal valorAdicionalOriginal = BigDecimal.ZERO;

    public BigDecimal getValorAdicional() {
        return valorAdicional;
    }

    private void setValorAdicional(BigDecimal value) {
        valorAdicional = value;
    }

    /**
     * Moves the portion counter by unidade, where positive values add and negative values remove.
     * For example, with original 0.2, quantidadeManipulacao 0 and increment 1.50, moving the
     * counter from 1 to 2 gives quantity 0.2 + 0.2 × 2 = 0.6 and extra price 3.00.
     */
    public void AdicionaRetira(BigDecimal unidade) throws Exception {


        //Esse IF é para, caso o user possua o produto desmarcado ao adicionar, marca ele.
        if (!IsMarcado() && unidade.compareTo(BigDecimal.ZERO) > 0 ) {

            // Adding to an unchecked option only checks it; the counter does not move on this
            // call.
            setMarcado(true);
        }
        else {
            contadorQuantidade = contadorQuantidade.add(unidade);

            // Removing past zero clamps the counter to zero and unchecks the option, which for a
            // composed option zeroes the quantity and the extra price.
            if (contadorQuantidade.compareTo(BigDecimal.ZERO) < 0) {
                contadorQuantidade = BigDecimal.ZERO;
                setMarcado(false);
            }
            else {
                BigDecimal qtPorcao = getQuantidadeManipulacao();

                // A zero portion size falls back to the original quantity, so each step adds one
                // original amount.
                if (qtPorcao.compareTo(BigDecimal.ZERO) == 0) {
                    qtPorcao = getQuantidadeOriginal();
                }

                BigDecimal qtAdicional = qtPorcao.multiply(contadorQuantidade);
                BigDecimal novaQuantidade = getQuantidadeOriginal().add(qtAdicional);
                setValorAdicional(getValorIncrementoComposicao().multiply(contadorQuantidade));
                setQuantidade(novaQuantidade);
            }
        }
        AtualizaDescricaoComplementar();
    }

    /**
     * Builds text such as "+2(" followed by the quantity formatted with pattern 0.000, the
     * lower-cased trimmed unit and ")". The "+count" prefix appears only for a positive counter,
     * and a zero or negative quantity gives an empty string.
     */
    private void AtualizaDescricaoComplementar() {
        if (getQuantidade().compareTo( BigDecimal.ZERO) > 0) {
            String desc = "";
            String cnt = "";
            String un = getUnidade().toLowerCase().trim();
            String qtd = Global.FormatNumber(getQuantidade().floatValue(), "0.000");

            if (un.length() <= 0) {
                un = "";
            }
            desc = String.format("(%s%s)", qtd, un);

            if (contadorQuantidade.compareTo(BigDecimal.ZERO) > 0) {
                cnt = contadorQuantidade.toString();
                desc = String.format("+%s%s", cnt, desc);
            }
            descricaoAuxiliar = desc;
        }
        else {
            descricaoAuxiliar = "";
        }
    }


    /**
     * Equal only to another object whose class is exactly ProdutoObs, with subclasses excluded,
     * and that has the same idObservacao; all other fields are ignored.
     */
    @Override
    public boolean equals (Object o){

        if (o == null) {
            return false;
        }

        Class c = o.getClass();

        if (c != ProdutoObs.class) {
            return false;
        }

        ProdutoObs po = (ProdutoObs)o;

        return getIdObservacao() == po.getIdObservacao();
    }


    /**
     * Called only from setMarcado, on its first call.
     */
    private void setMarcadoOriginal(boolean value) {
        isMarcadoOriginal = value;
    }
}
