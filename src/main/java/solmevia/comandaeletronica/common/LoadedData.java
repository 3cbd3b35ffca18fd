/*
 * Keeps database-loaded catalogs in memory (products, product groups, services and ambientes) so
 * screens can read them without querying again. Each field starts empty or null and is filled
 * lazily by its getter on first use. fullCacheLoad decides which getters to run from
 * Global.Perfil. clearLoaded resets most caches so the next access reloads them. The product-group
 * tree is built separately from the flat group map and then kept for later lookups by id.
 */
package solmevia.comandaeletronica.common;

import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.data.AmbienteDB;
import solmevia.comandaeletronica.data.ConfigDB;
import solmevia.comandaeletronica.data.GrupoProduto;
import solmevia.comandaeletronica.data.GrupoProdutoDB;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.ProdutoDB;
import solmevia.comandaeletronica.data.ServicoDB;
import solmevia.comandaeletronica.listeners.ProgressListener;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumStatus;
import solmevia.comandaeletronica.models.MontagemGrupo;
import solmevia.comandaeletronica.models.ProdutoObs;
import solmevia.comandaeletronica.models.Servico;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
* Classe que carrega dados do banco de dados
* para um único local, evitando vários acesso
* ao banco de dados
* */
public class LoadedData
{

    /**
     * Set only by fullCacheLoad after one of its three profile branches finishes; if Global.Perfil
     * matches none of them, it stays false and getProduto tries the load again on every call.
     */
    private boolean fullLoaded;

    public boolean isFullLoaded()
    {
        return fullLoaded;
    }

    public LoadedData()
    {
    }

    /**
     * Starts as an empty map rather than null and is replaced by a new empty map in clearLoaded,
     * so getProduto and getTodosProdutos never see null here; getProduto searches this map first.
     */
    public LinkedHashMap<Long, Produto> todosProdutos = new LinkedHashMap<Long, Produto>();
    /**
     * Filled by getListaProdutosGeral with the result of ProdutoDB.LoadByIdGrupoProduto(0, 0),
     * keyed by IdProduto.
     */
    public LinkedHashMap<Long, Produto> todosProdutosGeral = null;
    /**
     * Filled only on the CheckIn profile path through LoadProdutosReserva; getProduto does not
     * search it.
     */
    public LinkedHashMap<Long, Produto> todosProdutosReserva = null;
    private LinkedHashMap<Long, GrupoProduto> todosGrupoProdutos = null;
    /**
     * Root-group caches for getGruposProdutosPai_Old, one without a filter and one limited to
     * DentroPerfilConsumo; each is built against the ambiente current at build time.
     */
    private LinkedHashMap<Long, GrupoProduto> gruposProdutoPai = null;
    private LinkedHashMap<Long, GrupoProduto> gruposProdutoPaiPerfil = null;
    /**
     * Root of the group hierarchy built by getGruposProduto(long).
     */
    private TreeList gruposProduto = null;
    private ArrayList<Servico> todosServicos = null;
    /**
     * Services of a single ambiente, loaded either for the configured current ambiente in
     * getServicos() or for the argument of getServicos(Ambiente).
     */
    private ArrayList<Servico> servicosAmbiente = null;
    private ArrayList<Ambiente> ambientes = null;
    private ArrayList<MontagemGrupo> montagemGrupos = null;

    /**
     * The gruposProduto tree is not reset and keeps the groups it was built from.
     */
    public final void clearLoaded()
    {
        // A new map instead of null keeps the containsKey call in getProduto from throwing after a
        // reset.
        todosProdutos = new LinkedHashMap<Long, Produto>();
        todosProdutosGeral = null;
        todosProdutosReserva = null;
        todosGrupoProdutos = null;
        gruposProdutoPai = null;
        gruposProdutoPaiPerfil = null;
        montagemGrupos = null;
        todosServicos = null;
        servicosAmbiente = null;
        ambientes = null;
        // Clearing the flag makes the next getProduto call run fullCacheLoad again.
        fullLoaded = false;
    }

    /**
     * progress may be null. Each step goes through a lazy getter, so data that is already cached
     * is not queried again. An exception from any step propagates and leaves fullLoaded false.
     */
    public final void fullCacheLoad(ProgressListener progress) throws Exception
    {
        if (Global.Perfil == Global.AndroidPerfil.Portaria)
        {
            if (progress != null) progress.onProgressUpdate("Carregando serviços...", 0); getServicos();
            if (progress != null) progress.onProgressUpdate("Carregando ambientes...", 0); getAmbientes();
            fullLoaded = true;
        }
        else
            if (Global.Perfil == Global.AndroidPerfil.ComandaEletronica)
            {
                if (progress != null) progress.onProgressUpdate("Carregando grupos...", 0); getListaTodosSubGrupos();
                if (progress != null) progress.onProgressUpdate("Carregando produtos...", 0); getListaProdutosGeral();
                if (progress != null) progress.onProgressUpdate("Carregando observações...", 0); FillProdutosComProdutoObs(todosProdutos);
                // Loads both the full service list and the services of the current ambiente; no
                // progress message is sent for this step.
                getServicos();
                if (progress != null) progress.onProgressUpdate("Carregando ambientes...", 0); getAmbientes();
                // The flag is set before loadPedidoPadrao, so the cache counts as full even if
                // that call throws.
                fullLoaded = true;
                ConfigDB cfgDb = new ConfigDB();
                cfgDb.loadPedidoPadrao();
            } else
                if (Global.Perfil == Global.AndroidPerfil.CheckIn)
                {
                    if (progress != null) progress.onProgressUpdate("Carregando produtos...", 0); LoadProdutosReserva();
                    fullLoaded = true;
                }
    }

    public final LinkedHashMap<Long, GrupoProduto> getListaTodosSubGrupos_old() throws Exception
    {
        if (todosGrupoProdutos == null)
        {
            LinkedHashMap<Long, GrupoProduto> lista = new LinkedHashMap<Long, GrupoProduto>();
            GrupoProdutoDB gpdb = new GrupoProdutoDB();
            for (GrupoProduto gp : gpdb.loadAll())
            {
                lista.put(gp.IdGrupoProduto, gp);
            }
            todosGrupoProdutos = lista;
        }
        return todosGrupoProdutos;
    }

    /*
    * Recupera todos os grupos para memória
    * só executa 1 vez quando cria o objeto em memória
    * */
    public final LinkedHashMap<Long, GrupoProduto> getListaTodosSubGrupos() throws Exception //todos os grupos
    {
        // Loaded once until clearLoaded. If two rows share an id, the later row replaces the value
        // but the key keeps the position of the first one, because LinkedHashMap keeps insertion
        // order.
        if (todosGrupoProdutos == null)
        {
            LinkedHashMap<Long, GrupoProduto> lista = new LinkedHashMap<Long, GrupoProduto>();
            GrupoProdutoDB gpdb = new GrupoProdutoDB();
            for (GrupoProduto gp : gpdb.loadAll())
            {
                lista.put(gp.IdGrupoProduto, gp);
            }
            todosGrupoProdutos = lista;
        }
        return todosGrupoProdutos;

    }


    /**
     * Failures from the automatic load are only printed; the lookup then runs against whatever was
     * cached. Both maps are read through Global.DBLoadedData rather than this instance. When the
     * id is found in neither map, Excecao is thrown without a throws clause.
     */
    public final Produto getProduto(long IdProduto)
    {
        if (!fullLoaded)
            try
            {
                fullCacheLoad(null);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        if (Global.DBLoadedData.todosProdutos.containsKey(IdProduto))
            return Global.DBLoadedData.todosProdutos.get(IdProduto);
        else
            if (Global.DBLoadedData.todosProdutosGeral != null && Global.DBLoadedData.todosProdutosGeral.containsKey(IdProduto))
                return Global.DBLoadedData.todosProdutosGeral.get(IdProduto);

        throw new Excecao("Produto não encontrado na base de dados.");
    }


    public LinkedHashMap<Long, Produto> getTodosProdutos()
    {
        return todosProdutos;
    }

    public LinkedHashMap<Long, Produto> getTodosProdutosReserva()
    {
        return todosProdutosReserva;
    }

    /**
     * Observations are cleared on every product first, so calling this again does not add the same
     * entries twice. Each ProdutoObs is then appended to its product. Observations whose IdProduto
     * is not in the map are dropped.
     */
    private void FillProdutosComProdutoObs(LinkedHashMap<Long, Produto> produtos)
    {
        ProdutoDB pdb = new ProdutoDB();
        ArrayList<ProdutoObs> obss = pdb.LoadAllProdutoOBS();
        if (produtos != null)
        {
            for (Iterator<Map.Entry<Long, Produto>> it = produtos.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<Long, Produto> pairs = it.next();
                Produto p = pairs.getValue();
                p.setObservacoes(null);
            }
        }

        for (ProdutoObs obs : obss)
        {
            if (produtos.containsKey(obs.getIdProduto()))
            {
                produtos.get(obs.getIdProduto()).addObservacao(obs);
            }
        }
    }

    /**
     * Behaves like getGrupoProduto and reads the same cached group map.
     */
    public final GrupoProduto getGrupoProduto_old(long IdGrupoProduto) throws Exception
    {
        if (!Global.DBLoadedData.getListaTodosSubGrupos().containsKey(IdGrupoProduto))
            throw new Exception("Grupo não encontrado na base de dados.");

        return Global.DBLoadedData.getListaTodosSubGrupos().get(IdGrupoProduto);
    }

    /**
     * The flag chooses which of two caches is built and returned. A root group must have no
     * parent, belong to the current ambiente, be Ativo and have PermiteVender set to Sim. The
     * filtered cache also requires DentroPerfilConsumo. Both caches are built once, so a later
     * ambiente change shows up only after clearLoaded.
     */
    public final LinkedHashMap<Long, GrupoProduto> getGruposProdutosPai_Old(boolean FiltraPerfilConsumo) throws Exception
    {
        if (!FiltraPerfilConsumo)
        {
            if (gruposProdutoPai == null)
            {
                gruposProdutoPai = new LinkedHashMap<Long, GrupoProduto>();
                for (GrupoProduto gp : getListaTodosSubGrupos().values())
                {
                    if (!gp.getPossuiPai() && gp.hasAmbiente(Global.Configuracoes.getControleAmbiente().getAmbienteAtual())
                            && gp.getStatus().equals(EnumStatus.Ativo)
                            && gp.getPermiteVender().equals(EnumNaoSim.Sim))
                        gruposProdutoPai.put(gp.IdGrupoProduto, gp);
                }
            }
            return gruposProdutoPai;
        }

        if (gruposProdutoPaiPerfil == null)
        {
            gruposProdutoPaiPerfil = new LinkedHashMap<Long, GrupoProduto>();
            for (GrupoProduto gp : getListaTodosSubGrupos().values())
            {
                if (gp.DentroPerfilConsumo && !gp.getPossuiPai() && gp.hasAmbiente(Global.Configuracoes.getControleAmbiente().getAmbienteAtual())
                        && gp.getStatus().equals(EnumStatus.Ativo)
                        && gp.getPermiteVender().equals(EnumNaoSim.Sim))
                    gruposProdutoPaiPerfil.put(gp.IdGrupoProduto, gp);
            }
        }
        return gruposProdutoPaiPerfil;
    }

    /**
     * Both lists are reloaded when either one is null; the ambiente list always uses the
     * configured current ambiente. Only the full list is returned.
     */
    public final ArrayList<Servico> getServicos() throws Exception
    {
        if ((todosServicos == null) || (servicosAmbiente == null))
        {
            ServicoDB sdb = new ServicoDB();
            todosServicos = sdb.loadServicos();
            servicosAmbiente = sdb.loadServicosByAmbiente(Global.Configuracoes.getControleAmbiente().getAmbienteAtual());
        }
        return todosServicos;
    }

    /**
     * Loads only the full list if needed, then does a linear search by id; returns null when no
     * service has that id.
     */
    public final Servico getServico(long idServico) throws Exception
    {
        if (todosServicos == null)
        {
            ServicoDB sdb = new ServicoDB();
            todosServicos = sdb.loadServicos();
        }
        if (todosServicos != null)
        {
            for (Servico srv : todosServicos)
            {
                if (srv.getId() == idServico)
                {
                    return srv;
                }
            }
        }
        return null;
    }

    /**
     * The argument is used only when the cache is empty. Later calls return the cached list
     * whatever ambiente is passed.
     */
    public final ArrayList<Servico> getServicos(Ambiente ambiente) throws Exception
    {
        if (servicosAmbiente == null)
        {
            ServicoDB sdb = new ServicoDB();
            servicosAmbiente = sdb.loadServicosByAmbiente(ambiente);
        }
        return servicosAmbiente;
    }

    /**
     * Loaded once and then kept until clearLoaded sets it back to null.
     */
    public final ArrayList<Ambiente> getAmbientes() throws Exception
    {
        if (ambientes == null)
        {
            AmbienteDB ambienteDB = new AmbienteDB();
            ambientes = ambienteDB.load();
        }
        return ambientes;
    }

    /**
     * Loads only when the map is null: on a new instance and after clearLoaded.
     */
    private void LoadProdutosReserva()
    {
        if (todosProdutosReserva == null)
        {
            todosProdutosReserva = new LinkedHashMap<>();

            ProdutoDB pdb = new ProdutoDB();
            ArrayList<Produto> pres = pdb.LoadAllProdutosReserva();
            for (Produto p : pres)
                todosProdutosReserva.put(p.IdProduto, p);
        }
    }

    /**
     * Filled once; products with a repeated IdProduto keep the last row read.
     */
    private void getListaProdutosGeral() throws Exception
    {
        if (todosProdutosGeral == null)
        {
            todosProdutosGeral = new LinkedHashMap<Long, Produto>();

            ProdutoDB pdb = new ProdutoDB();
            ArrayList<Produto> pres = pdb.LoadByIdGrupoProduto(0, 0);
            for (Produto p : pres)
                todosProdutosGeral.put(p.IdProduto, p);
        }
    }

    /**
     * Throws a checked Exception when the id is missing. The group map is loaded on demand through
     * Global.DBLoadedData.
     */
    public final GrupoProduto getGrupoProduto(long IdGrupoProduto) throws Exception
    {
        if (!Global.DBLoadedData.getListaTodosSubGrupos().containsKey(IdGrupoProduto))
            throw new Exception("Grupo não encontrado na base de dados.");

        return Global.DBLoadedData.getListaTodosSubGrupos().get(IdGrupoProduto);
    }

    /**
     * Localiza o grupo de produto pelo ID
     *
     * @param idGrupoProduto id do grupo de produto
     */
    public final GrupoProduto findGrupoProduto(long idGrupoProduto) throws Exception
    {
        // If the tree has not been built yet, it is built here; the returned list is ignored. A
        // missing id gives null, not an exception. Any error is rethrown as a new Exception whose
        // message includes the id and the original message, without the original cause attached.
        try
        {
            if (gruposProduto == null)
                getGruposProduto(idGrupoProduto);

            TreeList grupos = gruposProduto.findNodo(idGrupoProduto); //localiza o grupo

            if (grupos == null)
                return null;

            return grupos.getGrupoProduto();
        } catch (Exception e)
        {
            String s = String.format("Erro ao localizar grupo de produto [%d]: %s", idGrupoProduto, e.getMessage());
            throw new Exception(s);
        }
    }

    /**
     * Recupera a lista com os grupos de produtos
     */
    public final List<TreeList> getGruposProduto() throws Exception
    {
        // An id of 0 selects the top level of the tree.
        return getGruposProduto(0);
    }

    /**
     * Recupera a lista com os grupos de produtos
     *
     * @param idGrupoProduto id do grupo de produto desejado
     *                       somente este grupo será retornado dentro da lista
     */
    public final List<TreeList> getGruposProduto(long idGrupoProduto) throws Exception
    {
        // Each group is removed in the pass that first visits it, so the while loop ends after one
        // pass. A child is kept only if its parent was attached earlier in the map's order. For
        // example, with parent 5 (pai 0) followed by child 7 (pai 5), both are attached; if 7 came
        // first, it would be discarded.
        if (gruposProduto == null) //se a lista de grupos de produtos é null ainda, então
        {
            gruposProduto = new TreeList(); //cria a lista

            // Copies the map's values so that removeAll does not change the cached map.
            Collection<GrupoProduto> grupos = new ArrayList<GrupoProduto>(this.getListaTodosSubGrupos().values());
            while (grupos.size() > 0) //enquanto o número de grupos for maior que 0
            {

                // Handled groups are collected here and removed after the loop, because removing
                // them from grupos inside the for-each would throw
                // ConcurrentModificationException.
                List<GrupoProduto> gruposToRemove = new ArrayList<GrupoProduto>();
                for (GrupoProduto gp : grupos)
                { //adiciona um a um

                    // Groups with pai 0 become top-level nodes without a parent lookup.
                    if (gp.IdGrupoProdutoPai == 0)  //se o grupo não tem pai, obviamente ele é o principal
                    {
                        gruposProduto.add(gp, null);    //adiciona direto sem procurar o pai
                        gruposToRemove.add(gp);
                        continue;
                    }

                    TreeList parent = gruposProduto.findNodo(gp.IdGrupoProdutoPai);   //localiza o pai do grupo de produto
                    if (parent == null) //se não encontrou o pai, descarta o grupo
                    {
                        gruposToRemove.add(gp);
                        continue;   //passa para o próximo grupo
                    }

                    parent.add(gp, parent); //adiciona o grupo em lista ao pai do grupo

                    gruposToRemove.add(gp); //vai remover o item
                }

                //Remove da lista de grupos os itens já adicionados aos pais
                grupos.removeAll(gruposToRemove);
            }
        }

        //Se o grupoproduto preenchido, então retornar apenas este grupo que encontrar
        if (idGrupoProduto <= 0)
            return gruposProduto.getNodos();

        // An id of zero or less returns the top-level nodes. Otherwise the children of that group
        // are returned, or null if the id is not in the tree.
        TreeList grupos = gruposProduto.findNodo(idGrupoProduto);

        if (grupos == null)
            return null;

        return grupos.getNodos();
    }
}
