/*
 * Keeps one order in memory, with its table, client, counters and running totals, and writes some
 * of its fields back through ComandaDB. An id_comanda above zero marks the order as stored. Until
 * then, the methods that would touch the database do nothing or return 0. GravaNroPessoas and
 * GravaCliente also depend on Global flags, so setting NumeroPessoas or IdCliente changes only the
 * object until one of them is called with those flags enabled.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumNumeroPessoas;
import solmevia.comandaeletronica.models.Servico;

import java.util.ArrayList;
import java.util.Date;

public class Comanda
{

    /**
     * Unique ID for Table
     */
    public long id_comanda;
    public long no_comanda;
    public double ValorConsumo;
    public Date hr_abertura;
    public int st_comanda;
    public int ic_eletronica;
    public int posicao;
    private ArrayList<ComandaProduto> _Pedidos;
    
    //Propriedades de mesa
    public long idMesa;
    public String DescrMesa;
    public long MesNumero;

    public int PrivilegioMinimo;
    public int NumeroPessoas;
    public String NomeCliente;
    public long IdCliente;
    public ArrayList<Servico> Servicos;
    public Global.TipoDoCartao TipoCartao;

    
    public Comanda()
    {
        Inicializa(0, 0);
    }

    public Comanda(long idMesa, long mesNumero)
    {
        Inicializa(idMesa, mesNumero);
    }

    /**
     * Both constructors pass through here, so a new order starts unsaved with id 0, status 0, the
     * electronic flag 1, opening time set to now and every total at zero. _Pedidos stays null.
     */
    private void Inicializa(long idMesa, long mesNumero)
    {
        hr_abertura = new Date();
        ic_eletronica = 1;
        st_comanda = 0;
        id_comanda = 0;
        _Pedidos = null;
        this.idMesa = idMesa;
        DescrMesa = "";
        NomeCliente = "";
        MesNumero = mesNumero;
        IdCliente = 0;
        DescontoComanda = 0.0f;
        TotalTxServicoCalculado = 0.0f;
        TotalDescCalculado = 0.0f;
        PrivilegioMinimo = 0;
        TotalValorConsumo = 0.0f;
        TotalValorConsumoRestam = 0.0f;
    }

    /**
     * Diz se a comanda foi gravada no Banco de Dados
     */
    public final boolean getGravadoNoDB()
    {
        return id_comanda > 0;
    }

    public final void GravaNroPessoas()
    {
        // Nothing is written when the order is unsaved or when Global.PedirPessoas is Nao.
        if (getGravadoNoDB() && Global.PedirPessoas != EnumNumeroPessoas.Nao)
        {
            ComandaDB cdb = new ComandaDB();
            cdb.SetNroPessoas(id_comanda, NumeroPessoas);
        }
    }

    public final void GravaCliente()
    {
        // The client link is written only for a stored order while Global.VinculaCliente is true.
        if (getGravadoNoDB() && Global.VinculaCliente == true)
        {
            ComandaDB cdb = new ComandaDB();
            cdb.SetCliente(id_comanda, IdCliente);
        }
    }

    public float DescontoComanda;
    // variaveis calculadas
    private float TotalTxServicoCalculado;
    private float TotalDescCalculado;
    public final float getValorConsumo()
    {
        return (float) ValorConsumo;
    }

    private float TotalValorConsumo;
    private float TotalValorConsumoRestam;
    

    /**
     * The operation code is read from the database on every call; an unsaved order returns 0
     * without any query.
     */
    public final int getOperacao()
    {
        int operacao = 0;
        if (this.id_comanda > 0)
        {
            ComandaDB cdb = new ComandaDB();
            operacao = cdb.GetOperacao(this.id_comanda);
        }

        return operacao;
    }

}
