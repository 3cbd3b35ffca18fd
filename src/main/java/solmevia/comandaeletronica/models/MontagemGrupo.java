/*
 * Pairs a group's id and description with its item list. The list is created with the object, so
 * it is never null, and addItem appends without checking for duplicates.
 */
package solmevia.comandaeletronica.models;

import java.util.ArrayList;

/**
 * An assembly group (table MontagemGrupo) with the items that can be chosen in it, in the order
 * they were added.
 */
public class MontagemGrupo {
	private int id;
	private String descricao;
	private ArrayList<MontagemGrupoItem> montagemItems = new ArrayList<MontagemGrupoItem>();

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
	/**
	 * The stored list itself, not a copy.
	 */
	public ArrayList<MontagemGrupoItem> getMontagemItems() {
		return montagemItems;
	}
	public void addItem(MontagemGrupoItem item) {
		montagemItems.add(item);
	}
}
