/*
 * Represents a product group in a tree linked by IdGrupoProdutoPai and lazily builds, from the
 * lists in Global.DBLoadedData, its sellable child groups and the products of the group and all
 * its descendants. Children are filtered by the current ambiente, active status and permission to
 * sell, and are cached separately per filter flag, while the product map is cached once built.
 * Adding a child copies this group's DentroPerfilAviso onto it, so that flag spreads down the tree
 * as it is walked.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class GrupoProduto {
    public boolean DentroPerfilAviso;
    public long IdGrupoProduto;
    public int IdGrupoProdutoPai;
    public String Nome;
    public int OrdemProduto;
    public boolean DentroPerfilConsumo;

    /**
     * Null until getTodosProdutos builds it; getProdutosNaMemoria reports whether that has
     * happened.
     */
    private LinkedHashMap<Long, Produto> produtos = null;
    private EnumNaoSim permiteVenderMenorIdade = EnumNaoSim.Nao;
    private EnumStatus status = EnumStatus.Ativo;
    private EnumNaoSim permiteVender = EnumNaoSim.Sim;
    private List<Ambiente> ambientes = null;

    /**
     * Caches for getFilhos(false) and getFilhos(true); each is filled on its first call and reused
     * afterwards, so later changes to the loaded subgroups or the current ambiente are not
     * reflected.
     */
    private ArrayList<GrupoProduto> _filhos = null;
    private ArrayList<GrupoProduto> _filhosPerfilConsumo = null;

    public GrupoProduto(){
        this.produtos = null;
    }

    /**
     * Collects this group's own products that are inside the consumption profile, then recursively
     * adds those of each unfiltered child, keeping the first entry seen for each IdProduto. On any
     * failure the cache goes back to null, so the next call rebuilds it rather than returning a
     * partial map.
     */
    public final LinkedHashMap<Long, Produto> getTodosProdutos() throws Exception {
        if (produtos == null)
            try
            {
                produtos = new LinkedHashMap<>();

                LinkedHashMap<Long, Produto> hashProdutos = Global.DBLoadedData.todosProdutosGeral;
                List<Produto> proGrupos = new ArrayList<>();
                Set<Long> keys = hashProdutos.keySet();
                for(Long k : keys){
                    Produto p = hashProdutos.get(k);
                    if(p.IdGrupoProduto == IdGrupoProduto && p.isDentroPerfilConsumo()){
                        proGrupos.add(p);
                    }
                }
                for(Produto p : proGrupos) {
                    if(produtos.containsKey(p.IdProduto) == false) {
                        produtos.put(p.IdProduto, p);
                    }
                }
                // Uses getFilhos(false), so children outside the consumption profile still
                // contribute their own in-profile products.
                for(GrupoProduto gp : getFilhos(false)){
                    for(Produto p : gp.getTodosProdutos().values()){
                        if(produtos.containsKey(p.IdProduto) == false) {
                            produtos.put(p.IdProduto, p);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                produtos = null;
                throw e;
            }
        return produtos;
    }

    public final boolean getProdutosNaMemoria() {
        return (produtos != null);
    }

    /**
     * Both branches pick active, sellable subgroups whose parent is this group and that pass
     * hasAmbiente for the current ambiente; the true branch also requires DentroPerfilConsumo.
     */
    public final ArrayList<GrupoProduto> getFilhos(boolean FiltraPerfilConsumo) throws Exception {
        if (FiltraPerfilConsumo)
        {
            if (_filhosPerfilConsumo == null)
            {
                _filhosPerfilConsumo = new ArrayList<GrupoProduto>();
                for(GrupoProduto gp : Global.DBLoadedData.getListaTodosSubGrupos().values()){
                    if(gp.IdGrupoProdutoPai == IdGrupoProduto && gp.hasAmbiente(Global.Configuracoes.getControleAmbiente().getAmbienteAtual()) && gp.getStatus().equals(EnumStatus.Ativo) && gp.getPermiteVender().equals(EnumNaoSim.Sim) && gp.DentroPerfilConsumo){
                        adicionaGrupo(_filhosPerfilConsumo, gp);
                    }
                }
            }

            return _filhosPerfilConsumo;
        }
        else
        {
            if (_filhos == null)
            {
                _filhos = new ArrayList<GrupoProduto>();

                for(GrupoProduto gp : Global.DBLoadedData.getListaTodosSubGrupos().values()){
                    if(gp.IdGrupoProdutoPai == IdGrupoProduto && gp.hasAmbiente(Global.Configuracoes.getControleAmbiente().getAmbienteAtual()) && gp.getStatus().equals(EnumStatus.Ativo) && gp.getPermiteVender().equals(EnumNaoSim.Sim)){
                        // FiltraPerfilConsumo is false in this branch, so this test always passes.
                        if(FiltraPerfilConsumo && gp.DentroPerfilConsumo || !FiltraPerfilConsumo){
                            adicionaGrupo(_filhos, gp);
                        }
                    }
                }
            }

            return _filhos;
        }
    }

    public final boolean getPossuiPai()
    {
        // A parent id of 0 or less marks a top-level group.
        return IdGrupoProdutoPai > 0;
    }

    public EnumNaoSim getPermiteVenderMenorIdade() {
        return permiteVenderMenorIdade;
    }

    public void setPermiteVenderMenorIdade(EnumNaoSim permiteVenderMenorIdade) {
        this.permiteVenderMenorIdade = permiteVenderMenorIdade;
    }

    private void adicionaGrupo(ArrayList<GrupoProduto> lista, GrupoProduto grupo) {
        // The child takes this group's DentroPerfilAviso, replacing its own value.
        grupo.DentroPerfilAviso = this.DentroPerfilAviso;
        lista.add(grupo);

    }

    public EnumStatus getStatus() {
        return status;
    }

    public void setStatus(EnumStatus status) {
        this.status = status;
    }

    public EnumNaoSim getPermiteVender() {
        return permiteVender;
    }

    public void setPermiteVender(EnumNaoSim permiteVender) {
        this.permiteVender = permiteVender;
    }

    public List<Ambiente> getAmbiente() {
        return ambientes;
    }

    public void addAmbiente(Ambiente ambiente) {
        // Null is ignored, so the list holds only real entries and stays null until the first one.
        if(ambiente == null){
            return;
        }
        if(ambientes == null) {
            ambientes = new ArrayList<>();
        }
        ambientes.add(ambiente);
    }

    /**
     * True when no ambiente is given, when this group has no ambientes, or when
     * Global.PossuiPerfilConsumoTablet is set; otherwise only if some entry has the same id.
     * Example: ambientes with ids 2 and 4 against ambiente id 3 gives false unless that flag is
     * set.
     */
    public boolean hasAmbiente(Ambiente ambiente){
        if(ambiente == null){
            return true;
        }

        if(ambientes != null && ambientes.size() != 0) {
            if(Global.PossuiPerfilConsumoTablet){
                return true;
            }

            for (Ambiente amb : ambientes){
                if(amb.getId() == ambiente.getId()){
                    return true;
                }
            }

            return false;
        }else{
            return true;
        }
    }
}
