/*
 * Represents one item line of an order and works out its prices lazily. The unit price comes from
 * a value set directly, from the assembly calculation, or from the product's sale price. The gross
 * total is unit price times quantity, and the net total subtracts quantity times the per-unit
 * discount. Each derived value is cached in a field and recomputed only while that field is zero,
 * so changing the quantity or the discount after the first read leaves the cached totals
 * unchanged. The product is found by IdProduto in Global.DBLoadedData on first access.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.ProdutoObs;
import solmevia.comandaeletronica.models.Servico;
import solmevia.comandaeletronica.models.montagem.MontagemCalculo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class ComandaProduto
{

    /**
     * Unique ID for table id_pedido
     */
    public long id_pedido;
    /**
     * ID on table comanda id_comanda
     */
    public long id_comanda;
    public long idMesa;
    /**
     * Id do produto
     */
    public long IdProduto;
    public String DescrMesa;
    public int no_mesa;
    public Date hr_pedido;
    /**
     * Qtd comprada
     */
    public double quantidade;
    public long copNumeroPedido;
    public int copItemNo;
    public int copItemQt;
    private BigDecimal _valorAdicionalComposicao = BigDecimal.ZERO;
    public ArrayList<ComandaProdutoMontagem> Montagens;
    public boolean GravadoNoDB;
    private double ValorDesconto = 0;
    public double ValorItemAposDesconto = 0;
    private Produto _ProdutoPedido;
    public ArrayList<ProdutoObs> ProdutoObservacoes;
    public ArrayList<ProdutoObs> ProdutoObservacoesTodas;
    public int Tipo;
    public double TxServico;
    public double ValorConsumo;
    /**
     * * Valor total bruto (valor unitário x quantidade), calculado uma vez
     */
    private double _ValorTotalBruto;
    public final double getVlTotalBruto()
    {
        // A cached value is returned only when it is positive; a zero total is recomputed on every
        // call.
        if (_ValorTotalBruto > 0)
        {
            return _ValorTotalBruto;
        }
        double valorBruto = 0;
        // Only Tipo 0 with a product that can be found gets a value; any other line yields 0.
        // Example: a unit price of 12.50 and quantity 3 give 37.50, which goes through
        // Global.Trunc to 2 places.
        if ((Tipo == 0) && getProdutoPedido() != null)
        {
            double vlu = getValorUnitario();
            valorBruto = vlu * quantidade;
        }
        _ValorTotalBruto = Global.Trunc(valorBruto, 2);
        return _ValorTotalBruto;
    }
    /**
     * * Valor total líquido, descontado o desconto por unidade
     */
    private double _ValorTotalLiquido;

    public final double getVlTotalLiquido()
    {
        // A cached net total is returned while it is non-zero. Example: gross 37.50, quantity 3
        // and a discount of 1.25 per unit give 37.50 - 3.75 = 33.75.
        if (_ValorTotalLiquido == 0)
        {
            if (getValorDesconto() > 0)
            {
                // This reads the field directly, which the getValorDesconto call just above has
                // already filled in when it had to be derived.
                double descontoTotal = quantidade * ValorDesconto;
                _ValorTotalLiquido = Global.Trunc(getVlTotalBruto() - descontoTotal, 2);
            }
            else
            {
                _ValorTotalLiquido = getVlTotalBruto();
            }
        }
        return _ValorTotalLiquido;
    }

    public double getValorDesconto()
    {
        // With no discount set but a post-discount price present, the per-unit discount is derived
        // and stored. For example, a unit price of 12.50 and ValorItemAposDesconto of 11.25 give
        // 1.25. Once stored as non-zero, later changes to ValorItemAposDesconto are not picked up.
        if ((ValorDesconto == 0) && (ValorItemAposDesconto > 0))
        {
            ValorDesconto = getValorUnitario() - ValorItemAposDesconto;
        }
        return ValorDesconto;
    }

    public void setValorDesconto(double vl)
    {
        ValorDesconto = vl;
    }

    public final Produto getProdutoPedido()
    {
        // The lookup repeats on every call while it returns null.
        if (_ProdutoPedido == null)
        {
            _ProdutoPedido = Global.DBLoadedData.getProduto(IdProduto);
        }
        return _ProdutoPedido;
    }
    
    public final Servico getServicoPedido() throws Exception
    {
        // Linear search of the loaded service list for an id equal to IdProduto; returns null when
        // there is none.
        ArrayList<Servico> lstServicos = Global.DBLoadedData.getServicos();
        for(Servico srv: lstServicos){
            if(srv.getId() == this.IdProduto)
                return srv;
        }
        return null;
    }
    
    /**
     * Keeps IdProduto in step with the product, and null sets it to 0. The cached unit price and
     * totals are not reset here.
     */
    public final void setProdutoPedido(Produto value)
    {
        _ProdutoPedido = value;
        if (value == null)
        {
            IdProduto = 0;
        }
        else
        {
            IdProduto = value.IdProduto;
        }
    }
    /**
     * Comanda ao qual o produto pertence
     */
    public Comanda Comanda;
    /**
     * * Valor unitário; se não for definido é calculado pela montagem
     * ou pelo preço de venda do produto
     */
    private double _ValorUnitario;

    public final double getValorUnitario()
    {
            // The constructor creates an empty Montagens list, so unless that field is set to null
            // the assembly calculation is tried first. Its result is used only when positive;
            // otherwise the sale price is passed through Global.Trunc to 3 places.
            if ((_ValorUnitario == 0) && getProdutoPedido() != null)
            {
                if (Montagens != null)
                {
                    MontagemCalculo mc = new MontagemCalculo(Montagens);
                    double tmpValorUnitario = mc.CalculaValorMontagem(_ProdutoPedido);
                    if(tmpValorUnitario > 0)
                        _ValorUnitario = tmpValorUnitario;
                    else
                        _ValorUnitario = Global.Trunc(getProdutoPedido().PrecoVenda, 3);
                }
                else
                {
                    _ValorUnitario = Global.Trunc(getProdutoPedido().PrecoVenda, 3);
                }
            }

            return _ValorUnitario;
    }

    public final void setValorUnitario(double value)
    {
        _ValorUnitario = value;
    }

    private double getValorProporcionalMontagemItem()
    {
        // Average of the assembly net values with 4 decimals, rounded half down; for example,
        // 10.00 and 5.00 give 7.5. A sum of zero skips the division, which also keeps an empty
        // list from dividing by zero.
        BigDecimal valor = new BigDecimal(getSomaValoresMontagem());

        if (valor.compareTo(BigDecimal.ZERO) > 0)
        {
            valor = valor.divide((new BigDecimal(Montagens.size())), 4, BigDecimal.ROUND_HALF_DOWN);
        }

        return Global.Round(valor.doubleValue(), 4);
    }

    private double getMaiorValorMontagemItem()
    {
        // Returns the largest assembly net value, or 0 when the list is empty or no value is
        // positive.
        double maior = 0;
        for (ComandaProdutoMontagem cpm : Montagens)
        {
            if (cpm.getValorLiquido().doubleValue() > maior)
            {
                maior = cpm.getValorLiquido().doubleValue();
            }
        }
        return Global.Round(maior, 4);
    }

    private double getSomaValoresMontagem()
    {
        double valor = 0;
        for (ComandaProdutoMontagem cpm : Montagens)
        {
            valor = valor + cpm.getValorLiquido().doubleValue();
        }
        return Global.Round(valor, 4);
    }

    public void setValorTotalBruto(double vl)
    {
        _ValorTotalBruto = vl;
    }

    /**
     * The copy takes the product, table data, unit price, order time and quantity, but not ids,
     * discount, assemblies or Tipo, so it starts unsaved. The two observation lists are shared, so
     * a change to one line's list shows in the other.
     */
    public ComandaProduto Clone()
    {
        ComandaProduto nova = new ComandaProduto(this.Comanda);
        nova.setProdutoPedido(getProdutoPedido());
        nova.idMesa = this.idMesa;
        nova.setValorUnitario(getValorUnitario());
        nova.hr_pedido = this.hr_pedido;
        nova.DescrMesa = this.DescrMesa;
        nova.no_mesa = this.no_mesa;
        nova.quantidade = this.quantidade;
        nova.ProdutoObservacoes = this.ProdutoObservacoes;
        nova.ProdutoObservacoesTodas = this.ProdutoObservacoesTodas;
        return nova;
    }

    /**
     * The order may be null. Its id_comanda is copied only at construction, so saving the order
     * later does not update this line's copy.
     */
    public ComandaProduto(Comanda comanda)
    {
        _valorAdicionalComposicao = BigDecimal.ZERO;
        copItemNo = 0;
        Montagens = new ArrayList<ComandaProdutoMontagem>();
        GravadoNoDB = false;
        ProdutoObservacoes = new ArrayList<ProdutoObs>();
        ProdutoObservacoesTodas = new ArrayList<ProdutoObs>();
        Tipo = 0;
        ValorConsumo = 0;
        hr_pedido = new Date();
        quantidade = 1;
        setProdutoPedido(null);
        Comanda = comanda;
        if (comanda != null)
        {
            this.id_comanda = comanda.id_comanda;
        }
    }
}
