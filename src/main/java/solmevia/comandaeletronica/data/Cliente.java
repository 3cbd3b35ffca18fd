package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.models.EnumExibeObsCliente;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumTipoPessoa;

import java.io.Serializable;

/**
 * Cliente lido e gravado por ClienteDB. Serializable porque a lista de clientes vai num Intent
 * (ClienteFacade.ShowListaClientes).
 */
public class Cliente implements Serializable
{
    private static final long serialVersionUID = 1L;

    public long IdCliente;
    /**
     * CPF/CNPJ, ou RG/IE quando não há CPF/CNPJ. Null quando o cliente não tem documento.
     */
    public String Documento;
    /**
     * Telefone, ou celular quando não há telefone.
     */
    public String Fone;
    /**
     * 1 quando hoje é o aniversário do cliente.
     */
    public int Aniversariante;

    private String nome;
    private String rgIe;
    private String observacao = "";
    /**
     * Data de nascimento no formato dd/MM/yyyy.
     */
    private String dataNascimento;
    private String numeroCartao;
    private EnumTipoPessoa tipoPessoa = EnumTipoPessoa.Fisica;
    private EnumExibeObsCliente exibeObs = EnumExibeObsCliente.NaoExibe;
    private EnumNaoSim possuiRestricao = EnumNaoSim.Nao;

    public String getNome()
    {
        return nome;
    }

    public void setNome(String nome)
    {
        this.nome = nome;
    }

    public String getRgIe()
    {
        return rgIe;
    }

    public void setRgIe(String rgIe)
    {
        this.rgIe = rgIe;
    }

    public String getObservacao()
    {
        return observacao;
    }

    public void setObservacao(String observacao)
    {
        this.observacao = observacao;
    }

    public String getDataNascimento()
    {
        return dataNascimento;
    }

    public void setDataNascimento(String dataNascimento)
    {
        this.dataNascimento = dataNascimento;
    }

    public String getNumeroCartao()
    {
        return numeroCartao;
    }

    public void setNumeroCartao(String numeroCartao)
    {
        this.numeroCartao = numeroCartao;
    }

    public EnumTipoPessoa getTipoPessoa()
    {
        return tipoPessoa;
    }

    public void setTipoPessoa(EnumTipoPessoa tipoPessoa)
    {
        this.tipoPessoa = tipoPessoa;
    }

    public EnumExibeObsCliente getExibeObs()
    {
        return exibeObs;
    }

    public void setExibeObs(EnumExibeObsCliente exibeObs)
    {
        this.exibeObs = exibeObs;
    }

    public EnumNaoSim getPossuiRestricao()
    {
        return possuiRestricao;
    }

    public void setPossuiRestricao(EnumNaoSim possuiRestricao)
    {
        this.possuiRestricao = possuiRestricao;
    }
}
