/*
 * Combines the net values of assembly items into one price, grouping the items by calculation
 * type. CalculaValorMontagem adds four parts: the sum of SomaValorMontagens items, the largest
 * UsaMaiorValorMontagens item, the product's sale price plus the AdicionaValorMontagem sum when
 * that sum is positive, and the average of MediaMontagens items. Each part is built from
 * BigDecimal values at 4 decimals and passed through Global.Round with 4 places. The list given to
 * the constructor is kept by reference and read on every call.
 */
package solmevia.comandaeletronica.models.montagem;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.models.EnumTipoCalculoMontagem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe exclusiva para fazer o cálculo entre montagens
 */
public class MontagemCalculo {

    private final List<? extends IMontagemItem> _montagemItems;

    public MontagemCalculo(List<? extends IMontagemItem> montagemItems)
    {
        _montagemItems = montagemItems;
    }

    public double CalculaValorMontagem(Produto produto)
    {
        BigDecimal valor = BigDecimal.ZERO;
        valor = valor.setScale(4, RoundingMode.HALF_UP);

        valor = valor.add(new BigDecimal(getSomaValoresMontagem(EnumTipoCalculoMontagem.SomaValorMontagens)));

        valor = valor.add(new BigDecimal(getMaiorValorMontagemItem()));

        BigDecimal valorAdicionaMontagem =
                new BigDecimal(getSomaValoresMontagem(EnumTipoCalculoMontagem.AdicionaValorMontagem));
        valorAdicionaMontagem = valorAdicionaMontagem.setScale(4, RoundingMode.HALF_UP);
        // The sale price counts only when some AdicionaValorMontagem total is positive; e.g. items
        // of 1.5 and 1.0 with PrecoVenda 10 add 10 + 2.5 = 12.5.
        if (valorAdicionaMontagem.doubleValue() > 0) {
            BigDecimal valorItem = new BigDecimal(Global.Round(produto.PrecoVenda, 4));
            BigDecimal valorItemEscalado = valorItem.setScale(4, RoundingMode.HALF_UP);
            valor = valor.add(valorItemEscalado).add(valorAdicionaMontagem);
        }

        return valor.add(new BigDecimal(getValorMediaMontagemItem())).doubleValue();
    }

    private double getSomaValoresMontagem(EnumTipoCalculoMontagem tipoCalculoMontagem)
    {
        return getSomaValoresMontagem(tipoCalculoMontagem.getValue());
    }

    private double getSomaValoresMontagem()
    {
        return getSomaValoresMontagem(-1);
    }

    private double getSomaValoresMontagem(int filtro)
    {
        BigDecimal valor = BigDecimal.ZERO;
        for (IMontagemItem mi : _montagemItems)
        {
            // A filter of -1 sums every item regardless of type; any other value keeps only items
            // whose type value matches it.
            if(filtro != -1)
            {
                if(mi.getTipoCalculo().getValue() != filtro) continue;
            }

            BigDecimal valorMontagem = new BigDecimal(mi.getValorLiquido().doubleValue());
            BigDecimal valorMontagemEscalado = valorMontagem.setScale(4, RoundingMode.HALF_UP);
            valor = valor.add(valorMontagemEscalado);
        }
        return Global.Round(valor.doubleValue(), 4);
    }

    private double getMaiorValorMontagemItem()
    {
        // Starting at 0 means an empty group, or one holding only zero or negative values, yields
        // 0.
        double maior = 0;
        List<IMontagemItem> montagemItems = getMontagens(EnumTipoCalculoMontagem.UsaMaiorValorMontagens);
        for (IMontagemItem mi : montagemItems)
        {
            if (mi.getValorLiquido().doubleValue() > maior)
                maior = mi.getValorLiquido().doubleValue();
        }
        return Global.Round(maior, 4);
    }

    private List<IMontagemItem> getMontagens(EnumTipoCalculoMontagem tipoCalculoMontagem) {
        List<IMontagemItem> montagems = new ArrayList<>();
        for (IMontagemItem mi : _montagemItems) {
            if (mi.getTipoCalculo().equals(tipoCalculoMontagem))
                montagems.add(mi);
        }
        return montagems;
    }

    private double getValorMediaMontagemItem()
    {
        BigDecimal valor = new BigDecimal(getSomaValoresMontagem(EnumTipoCalculoMontagem.MediaMontagens));

        // The division runs only when the sum is positive, so an empty group returns 0 without
        // dividing by a zero count; e.g. values 3 and 4 give 7 / 2 = 3.5000, with ties rounded
        // half down.
        if(valor.compareTo(BigDecimal.ZERO) > 0)
        {
            int quantidadeMontagens = getMontagens(EnumTipoCalculoMontagem.MediaMontagens).size();
            valor = valor.divide(new BigDecimal(quantidadeMontagens), 4, BigDecimal.ROUND_HALF_DOWN);
        }
        return Global.Round(valor.doubleValue(), 4);
    }
}
