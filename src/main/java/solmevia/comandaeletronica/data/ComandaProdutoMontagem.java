/*
 * Holds one assembly item on an order line and works out its net value from quantity and unit
 * price. The constructor stores the Montagem that supplies the calculation type. getValorLiquido
 * reads the unit price from the public MontagemGrupoItem field, so that field must be set before
 * the value is requested.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.models.EnumTipoCalculoMontagem;
import solmevia.comandaeletronica.models.Montagem;
import solmevia.comandaeletronica.models.MontagemGrupoItem;
import solmevia.comandaeletronica.models.MontagemItemObservacao;
import solmevia.comandaeletronica.models.montagem.IMontagemItem;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ComandaProdutoMontagem implements IMontagemItem
{
    public MontagemGrupoItem Montagem;
    public ArrayList<MontagemItemObservacao> MontagemObservacoes = new ArrayList<>();
    public String Observacao;

    public ComandaProdutoMontagem(Montagem montagem) {
        this.montagem = montagem;
    }

    public EnumTipoCalculoMontagem getTipoCalculo() { return montagem.getFormaCalculo(); }
    public BigDecimal getValorLiquido()
    {
        // Quantity times unit price, computed in BigDecimal: quantity 3 at 0.10 gives exactly 0.3.
        return BigDecimal.valueOf(this.getQuantidade()).multiply(this.Montagem.getValorUnitario());
    }

    private double _Quantidade;
    private final Montagem montagem;

    public void setQuantidade(double value)
    {
        _Quantidade = value;
    }

    public double getQuantidade()
    {
        // A quantity of zero or below is stored back as 1, so getValorLiquido never multiplies by
        // zero or a negative; for example, setQuantidade(-2) followed by getQuantidade() returns
        // 1.
        if (_Quantidade <= 0)
        {
            _Quantidade = 1;
        }

        return _Quantidade;
    }
}
