/*
 * Describes an assembly item: its full and short descriptions, whether it takes observations, free
 * extra text, and two lists of observations, one for those available and one for those selected.
 * The available list is filled only through addObservacao. Readers receive a fresh list whose
 * entries have each passed through Util.Clone. The selected list is handed out and replaced
 * directly.
 */
package solmevia.comandaeletronica.models;

import solmevia.comandaeletronica.common.Util;

import java.util.ArrayList;

public class MontagemItem {
	private int id;
	private String descricao;
	private String descricaoReduzida;
	private EnumNaoSim possuiObservacao;
	private String observacaoExtra;
	/**
	 * Stored order is kept. There is no setter, so addObservacao is the only way to add entries.
	 */
	private ArrayList<MontagemItemObservacao> observacoes = new ArrayList<MontagemItemObservacao>();
	private ArrayList<MontagemItemObservacao> observacoesSelecionadas = new ArrayList<MontagemItemObservacao>();
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public String getDescricaoReduzida() {
		// A null short description falls back to the full description. An empty string is returned
		// as it is.
		return descricaoReduzida == null ? descricao : descricaoReduzida;
	}	
	public void setDescricaoReduzida(String value) {
		this.descricaoReduzida = value;
	}
	public EnumNaoSim getPossuiObservacao() {
		return possuiObservacao;
	}
	public void setPossuiObservacao(EnumNaoSim possuiObservacao) {
		this.possuiObservacao = possuiObservacao;
	}
	public ArrayList<MontagemItemObservacao> getObservacoes() {
		// Each call builds a new list, so adding to or removing from the returned list leaves the
		// stored one untouched. The null check recreates the stored list before it is iterated.
		ArrayList<MontagemItemObservacao> retorno = new ArrayList<MontagemItemObservacao>();
		
		if (observacoes == null)
			observacoes = new ArrayList<MontagemItemObservacao>();
		
		for (MontagemItemObservacao obs : observacoes) {
			retorno.add(Util.Clone(obs));
		}	
		
		return retorno;
	}	
	public void addObservacao(MontagemItemObservacao observacao) {
		// Appends at the end with no duplicate check.
		observacoes.add(observacao);
	}	
	public String getObservacaoExtra() {
		return observacaoExtra;
	}
	public void setObservacaoExtra(String observacaoExtra) {
		this.observacaoExtra = observacaoExtra;
	}
	public ArrayList<MontagemItemObservacao> getObservacoesSelecionadas() {
		// Returns the live list, so any change the caller makes alters this item's selection.
		return observacoesSelecionadas;
	}
	public void setObservacoesSelecionadas(ArrayList<MontagemItemObservacao> observacoesSelecionadas) {
		this.observacoesSelecionadas = observacoesSelecionadas;
	}
}
