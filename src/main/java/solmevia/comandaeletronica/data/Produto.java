/*
 * Holds a sale product's catalogue data as public fields, plus its observations and assembly
 * entries, and answers small checks used when selling it. The quantity checks read
 * QuantidadeMaximaPermitida and PermiteFracao. isExibirObservacoes decides whether an observation
 * list should be shown. It looks at the observations only for composed products, and only when
 * Global.UtilizaComposicaoComoObs is set.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.models.EnumIncideServico;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.Montagem;
import solmevia.comandaeletronica.models.ProdutoObs;

import java.util.ArrayList;
import java.util.Iterator;

public class Produto implements Comparable{

	public String AmbientesGrupo;
	public boolean Composicao;
	public int CorExibicaoFundo;
	public int CorExibicaoTexto;
	public boolean DentroPerfilAviso;
	public boolean GrupoVende;
	public int IdGrupoProduto;
	public long IdProduto;
	public EnumIncideServico IncideServico;
	public boolean LePesoBalanca;
	public String Nome;
	public boolean PedeObservacoes;
	public boolean PedeQuantidade;
	public boolean PermiteFracao;
	public float Peso;
	public boolean PossuiMontagem;
	public boolean PossuiPromocao;
	public float PrecoVenda;
	public int QtdMaxItensMontagem;
	public double QuantidadeMaximaPermitida;
	public boolean Vende;
	public int proPedeValor;
	/**
	 * MontagemDB.fillMontagensProduto sets this to null when no assembly entry matches the
	 * product.
	 */
	private ArrayList<Montagem> montagens;
	private EnumNaoSim permiteVenderMenorIdade = EnumNaoSim.Nao;
	private ArrayList<ProdutoObs> _Observacoes = new ArrayList<ProdutoObs>();
	private boolean dentroPerfilConsumo = false;

	public Produto() {
	}
	
	public final void addObservacao(ProdutoObs obs){
		if (_Observacoes == null) _Observacoes = new ArrayList<ProdutoObs>();
		
		_Observacoes.add(obs);
	}
	
	public final void setObservacoes(ArrayList<ProdutoObs> obs){
		_Observacoes = obs;
	}
	
	/**
	 * Returns a new list holding each observation passed through Util.Clone, never null. A null
	 * backing list is first replaced by an empty one.
	 */
	public final ArrayList<ProdutoObs> getObservacoes(){
		ArrayList<ProdutoObs> retorno = new ArrayList<ProdutoObs>();
		ProdutoObs obs;
		if (_Observacoes == null) _Observacoes = new ArrayList<ProdutoObs>();

		for (Iterator<ProdutoObs> iterator = _Observacoes.iterator(); iterator.hasNext();) {
			obs = iterator.next();
			retorno.add(Util.Clone(obs));
		}
		
		return retorno;
	}
	
	public final String getPrecoFormatado(){
		return Global.FormatNumber(PrecoVenda, "0.00");
	}

	/**
	 * Every argument compares as equal, so a stable sort leaves products in their input order.
	 */
	@Override
	public int compareTo(Object another) {

		if (another != null && another instanceof Produto) {
			Produto produto = (Produto)another;

		}

		return 0;
	}

	public boolean ValidarQuantidadeMaxima (double quantidade )
	{
		// A limit of 0 or less means no limit. With a limit of 5, a quantity of 5 passes and 5.5
		// fails.
		return !(QuantidadeMaximaPermitida > 0) || !(quantidade > QuantidadeMaximaPermitida);
	}
	
	public boolean ValidarProdutoFracionado (double quantidade )
	{
		// Whole quantities always pass. With PermiteFracao false, 2.5 fails because floor gives 2.
		return PermiteFracao || Math.floor(quantidade) == quantidade;
	}
	
	/**
	 * True when PedeObservacoes is set. Otherwise, for a composed product with
	 * Global.UtilizaComposicaoComoObs on, it is true when any observation is flagged for quick
	 * sale, and the loop stops at the first such observation.
	 */
	public boolean isExibirObservacoes()
	{
		ProdutoObs pobs;
		boolean exibeLista = this.PedeObservacoes;
		if (!exibeLista && this.Composicao){
			if (Global.UtilizaComposicaoComoObs){
				if (this.getObservacoes() != null){
					for (Iterator<ProdutoObs> iterator = this.getObservacoes().iterator(); iterator.hasNext() && !exibeLista;) {
						pobs = iterator.next();
						
						if (pobs.getExibeVendaFacil()){
							exibeLista = true;
						}
					}
				}
			}
		}
		return exibeLista;
	}

	public ArrayList<Montagem> getMontagens() {
		return montagens;
	}

	public void setMontagens(ArrayList<Montagem> montagens) {
		this.montagens = montagens;
	}

	public EnumNaoSim getPermiteVenderMenorIdade() {
		return permiteVenderMenorIdade;
	}

	public void setPermiteVenderMenorIdade(EnumNaoSim permiteVenderMenorIdade) {
		this.permiteVenderMenorIdade = permiteVenderMenorIdade;
	}

	public boolean isDentroPerfilConsumo() {
		return dentroPerfilConsumo;
	}

	public void setDentroPerfilConsumo(boolean dentroPerfilConsumo) {
		this.dentroPerfilConsumo = dentroPerfilConsumo;
	}
}
