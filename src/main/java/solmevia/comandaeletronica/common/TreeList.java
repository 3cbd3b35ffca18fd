/*
 * Stores product groups as a tree in which each node wraps one GrupoProduto and keeps its children
 * in a list. The root made by the no-argument constructor has no group. Lookups walk the tree
 * depth-first by group id, and child lists are returned sorted by group name.
 */
package solmevia.comandaeletronica.common;

import solmevia.comandaeletronica.data.GrupoProduto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeList implements Comparable<TreeList> {

	public TreeList() {

	}

	public TreeList(GrupoProduto nodo, TreeList parent) {
		this.nodo = nodo;
		this.parent = parent;
	}

	private GrupoProduto nodo;
	private TreeList parent;
	/**
	 * Children go into this list. The parent argument of add is only stored on the new child.
	 */
	private List<TreeList> nodos = new ArrayList<TreeList>();

	public void add(GrupoProduto nodo) {
		// Children added through this overload get a null parent.
		TreeList item = new TreeList(nodo, null);
		nodos.add(item);
	}

	public void add(GrupoProduto nodo, TreeList parent) {
		TreeList grupo = new TreeList(nodo, parent);
		nodos.add(grupo);
	}

	public GrupoProduto getGrupoProduto() {
		return nodo;
	}

	public TreeList getParent() {
		return parent;
	}

	public List<TreeList> getNodos() {
		// The list is sorted in place on every call. The caller gets the live child list in name
		// order, so any change made through it changes this node.
		Collections.sort(nodos);
		return nodos;
	}

	public TreeList findNodo(long idGrupoProduto) {
		return this.findNodo(this, idGrupoProduto);
	}
	
	//Metodo para percorrer a arvore e achar o nodo com o id informado
	private TreeList findNodo(TreeList treeList, long idGrupoProduto) {
		// Pre-order search: a node is checked before its children, and the first match in list
		// order wins. Returns null when nothing in the subtree has the id.
		TreeList retorno = null;
		if (treeList.nodo != null && treeList.nodo.IdGrupoProduto == idGrupoProduto) {
				return treeList;
		} else if (treeList.nodos != null) {
			for (TreeList tree : treeList.nodos) {
				retorno = this.findNodo(tree, idGrupoProduto);
				if (retorno != null){
					break;
				}
			}
		}
		return retorno;
	}

	@Override
	public int compareTo(TreeList treeList) {
		// A node without a group, such as the root, compares equal to anything. Other nodes use
		// the case-sensitive String order of Nome.
		if (nodo == null) {
			return 0;
		} else {
			return this.nodo.Nome.compareTo(treeList.nodo.Nome);
		}
	}

}
