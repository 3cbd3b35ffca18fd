/*
 * Loads the product assembly structure from the database once and keeps it in a static cache
 * shared by every instance. loadMontagens first builds the groups, and that step loads the items,
 * attaches each item's observations and links items to groups through the Montagem table. Only
 * after that does it read the product-to-group rows and turn each into a Montagem around its own
 * copy of the group. fillMontagensProduto gives a product the cached entries for its id, each
 * passed through Util.Clone. Each loader closes its reader and statement in finally and rethrows
 * failures with a context message.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.models.EnumAcaoVendaItemMontagem;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.EnumStatus;
import solmevia.comandaeletronica.models.EnumTipoCalculoMontagem;
import solmevia.comandaeletronica.models.Montagem;
import solmevia.comandaeletronica.models.MontagemGrupo;
import solmevia.comandaeletronica.models.MontagemGrupoItem;
import solmevia.comandaeletronica.models.MontagemItem;
import solmevia.comandaeletronica.models.MontagemItemObservacao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class MontagemDB {

	/**
	 * Process-wide cache filled by loadMontagens: null means not loaded yet, and an empty list
	 * means no groups exist.
	 */
	private static ArrayList<Montagem> montagens;

	/**
	 * Loads the cache on first use, then gives the product every cached entry whose product id
	 * matches, each passed through Util.Clone. A product with no matches ends with null, not an
	 * empty list.
	 */
	public final void fillMontagensProduto(Produto produto) throws Exception {
		if (montagens == null) {
			loadMontagens();
		}
		produto.setMontagens(null);
		ArrayList<Montagem> montagensAdicionar = null;
		if (MontagemDB.montagens != null) {
			for (Montagem montagem : MontagemDB.montagens) {
				if (montagem.getIdProduto() == produto.IdProduto) {
					if (montagensAdicionar == null) montagensAdicionar = new ArrayList<>();
					montagensAdicionar.add(Util.Clone(montagem));
				}
			}
			produto.setMontagens(montagensAdicionar);
		}
	}

	/**
	 * Returns the cache if present. Otherwise it reads the groups with their items, then the
	 * ProdutoMontagemGrupo rows. Those rows are ordered by product and order, so each product's
	 * entries are appended in display order.
	 */
	public final ArrayList<Montagem> loadMontagens() throws Exception {
		if (montagens != null)
			return montagens;

		ResultSet dr = null;
		try {
			ArrayList<MontagemGrupo> montagensGrupos = loadMontagemGrupos();
			// With no groups nothing could match, so an empty list is cached and the product query
			// is skipped.
			if (montagensGrupos == null || montagensGrupos.size() == 0) {
				MontagemDB.montagens = new ArrayList<>();
				return MontagemDB.montagens;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(" select");
			sb.append(" 	idProdutoMontagemGrupo,");
			sb.append(" 	pmgProduto,");
			sb.append(" 	pmgMontagemGrupo,");
			sb.append(" 	COALESCE(pmgOrdem, 0) Ordem,");
			sb.append(" 	COALESCE(pmgStatus, 0) Status,");
			sb.append(" 	COALESCE(pmgQtdeItens, 0) QtdeItens,");
			sb.append(" 	COALESCE(pmgObrigaQtdeExata, 0) ObrigaQtdeExata,");
            // The row's own calculation form wins; otherwise the value from the Parametro row is
            // used, otherwise 0, which maps to the first EnumTipoCalculoMontagem constant.
            sb.append("		COALESCE(pmgFormaCalculo, PAR.parMontagemFormaCalc, 0) FormaCalculo");
			sb.append(" from ProdutoMontagemGrupo");
			// Joining the single Parametro row on the constant id 1 puts that row's columns beside
			// every group row without a correlating key.
			sb.append("		inner join (SELECT TOP 1 1 as id, * FROM Parametro) PAR on PAR.id = 1");
			sb.append(" where");
			// A null status counts as active, so such rows are kept.
			sb.append(" 	coalesce(pmgStatus, 1) = 1");
			sb.append(" order by pmgProduto, COALESCE(pmgOrdem, 0)");

			dr = Global.getDB().ExecutaQuery(sb.toString());

			MontagemGrupo mg = null;

			while (dr.next()) {
				int idMontagemGrupo = dr.getInt("pmgMontagemGrupo");
				MontagemGrupo mgTmp;
				mg = null;
				// Linear search of the group list for this row's group; a row whose group is not
				// found is skipped.
				for (Iterator<MontagemGrupo> iterator = montagensGrupos.iterator(); iterator.hasNext(); ) {
					mgTmp = iterator.next();

					if (mgTmp.getId() ==  idMontagemGrupo) {
						mg = mgTmp;
						break;
					}
				}

				if (mg != null) {
					// Each product entry gets its own copy of the group, taken after fillMontagens
					// has already attached the group's items.
					MontagemGrupo grupo = Util.Clone(mg);
					Montagem montagem = new Montagem(grupo);
					montagem.setId(dr.getInt("idProdutoMontagemGrupo"));
					montagem.setIdProduto(dr.getInt("pmgProduto"));
					montagem.setOrdem(dr.getInt("Ordem"));
					// Integers are mapped by enum ordinal, so a stored value past the last
					// constant throws and the whole load fails with the wrapped message.
					montagem.setStatus(EnumStatus.values()[dr.getInt("Status")]);
					montagem.setQuantidadeItens(dr.getInt("QtdeItens"));
					montagem.setObrigaQuantidadeExata(EnumNaoSim.values()[dr.getInt("ObrigaQtdeExata")]);
					montagem.setFormaCalculo(EnumTipoCalculoMontagem.values()[dr.getInt("FormaCalculo")]);

					// The list is created only on the first matching row; if no row matches, the
					// cache stays null and the next call queries again.
					if (montagens == null) montagens = new ArrayList<>();

					montagens.add(montagem);
				}
			}

		} catch (Exception e) {
			// The caught exception is replaced by one whose message embeds the original message in
			// braces.
			String s = String.format("Erro carregando estrutura de montagens: {%s}", e.getMessage());
			throw new Exception(s);
		} finally {
			// The statement is reached through the reader, so it is closed only when the query
			// produced a reader.
			if (dr != null) DBCon.CloseStatementWithoutErrors(dr.getStatement());
			DBCon.CloseDataReaderWithoutErrors(dr);
		}

		return montagens;
	}

	/**
	 * Reads every group with its description, then loads the items and links them into these
	 * groups before returning. The local list shadows the static cache field of the same name.
	 */
	private final ArrayList<MontagemGrupo> loadMontagemGrupos() throws Exception {
		ArrayList<MontagemGrupo> montagens = new ArrayList<>();
		ResultSet dr = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select ");
			sb.append(" 	idMontagemGrupo,");
			sb.append(" 	mgrDescricao");
			sb.append(" from MontagemGrupo");

			dr = Global.getDB().ExecutaQuery(sb.toString());

			while (dr.next()) {
				MontagemGrupo montagemGrupo = new MontagemGrupo();
				montagemGrupo.setId(dr.getInt("idMontagemGrupo"));
				montagemGrupo.setDescricao(dr.getString("mgrDescricao"));

				montagens.add(montagemGrupo);
			}

		} catch (Exception e) {
			String s = String.format("Grupos de montagens: {%s}", e.getMessage());
			throw new Exception(s);
		} finally {
			if (dr != null) DBCon.CloseStatementWithoutErrors(dr.getStatement());
			DBCon.CloseDataReaderWithoutErrors(dr);
		}

		// Runs after the finally block has closed this reader, so the nested queries do not
		// overlap this one.
		loadItensMontagem(montagens);
		return montagens;
	}

	/**
	 * Reads all items in id order, attaches their observations, then links the items into the
	 * given groups.
	 */
	private final void loadItensMontagem(ArrayList<MontagemGrupo> montagens) throws Exception {
		ArrayList<MontagemItem> itens = new ArrayList<>();
		ResultSet dr = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select");
			sb.append(" 	idMontagemItem,");
			sb.append(" 	moiDescricao,");
			sb.append(" 	moiDescrReduzida,");
			sb.append(" 	COALESCE(moiPossuiMontagemObs, 0) possuiObs");
			sb.append(" from MontagemItem");
			sb.append(" order by idMontagemItem");

			dr = Global.getDB().ExecutaQuery(sb.toString());

			while (dr.next()) {
				MontagemItem montagemItem = new MontagemItem();
				montagemItem.setId(dr.getInt("idMontagemItem"));
				montagemItem.setDescricao(dr.getString("moiDescricao"));
				montagemItem.setDescricaoReduzida(dr.getString("moiDescrReduzida"));
				montagemItem.setPossuiObservacao(EnumNaoSim.values()[dr.getInt("possuiObs")]);

				itens.add(montagemItem);
			}

			loadObservacoesItensMontagem(itens);
		} catch (Exception e) {
			String s = String.format("Erro carregando estrutura de itens de montagens: {%s}", e.getMessage());
			throw new Exception(s);
		} finally {
			if (dr != null) DBCon.CloseStatementWithoutErrors(dr.getStatement());
			DBCon.CloseDataReaderWithoutErrors(dr);
		}

		fillMontagens(montagens, itens);
	}

	/**
	 * Reads every observation joined to its item link, ordered by item id and then by order, and
	 * adds a Util.Clone copy of each to the matching item.
	 */
	private final void loadObservacoesItensMontagem(ArrayList<MontagemItem> itensMontagem) throws Exception {
		ResultSet dr = null;

		try {

			StringBuilder sql = new StringBuilder();
			sql.append(" select");
			sql.append(" 	mobMontagemItem,");
			sql.append(" 	idObs,");
			sql.append(" 	COALESCE(obsMarcado, 0) obsMarcado,");
			sql.append(" 	obsDescricao,");
			sql.append(" 	obsDescrReduzida,");
			sql.append(" 	idMontagemObs,");
			sql.append(" 	COALESCE(mobOrdem, 0) Ordenacao");
			sql.append(" from Observacoes o");
			sql.append(" 	inner join MontagemObs mo on");
			sql.append(" 		o.idObs = mo.mobObs");
			sql.append(" order by");
			sql.append(" 	mobMontagemItem,");
			sql.append(" 	Ordenacao,");
			sql.append(" 	idMontagemObs,");
			sql.append(" 	obsDescricao");

			ArrayList<MontagemItemObservacao> observacoes = new ArrayList<>();

			dr = Global.getDB().ExecutaQuery(sql.toString());
			while (dr.next()) {
				MontagemItemObservacao miObs = new MontagemItemObservacao();
				miObs.setId(dr.getInt("idObs"));
				miObs.setIdMontagemItemObservacao(dr.getInt("idMontagemObs"));
				miObs.setIdMontagemItem(dr.getInt("mobMontagemItem"));
				miObs.setDescricao(dr.getString("obsDescricao"));
				miObs.setDescricaoReduzida(dr.getString("obsDescrReduzida"));
				miObs.setMarcadoDefault(EnumNaoSim.values()[dr.getInt("obsMarcado")]);
				miObs.setOrdem(dr.getInt("Ordenacao"));

				observacoes.add(miObs);
			}

			// Rows arrive grouped by item id, so the last matched item is reused for consecutive
			// rows, and the item list is searched only when the id changes. An id with no item
			// leaves mi null, so the next row searches again.
			MontagemItem mi = null;
			for (MontagemItemObservacao mio : observacoes) {
				if (mi != null && mi.getId() == mio.getIdMontagemItem()) {
					mi.addObservacao(Util.Clone(mio));
				} else {
					mi = null;

					for (MontagemItem moi : itensMontagem) {
						if (moi.getId() == mio.getIdMontagemItem()) {
							mi = moi;

							mi.addObservacao(Util.Clone(mio));
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			String s = String.format("Itens de montagem: {%s}", e.getMessage());
			// Unlike the other loaders, this one keeps the original exception as the cause.
			throw new Exception(s, e);
		} finally {
			// The reader and its statement are closed on both success and failure.
			if (dr != null) DBCon.CloseStatementWithoutErrors(dr.getStatement());
			DBCon.CloseDataReaderWithoutErrors(dr);
		}
	}

	/**
	 * Reads the active group-item links for the current company in group, order and name order,
	 * and appends a MontagemGrupoItem to the matching group for each row.
	 */
	private void fillMontagens(ArrayList<MontagemGrupo> montagens, ArrayList<MontagemItem> itens) throws Exception {
		ResultSet dr = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select");
			sb.append(" 	idMontagem,");
			sb.append(" 	monMontagemGrupo,");
			sb.append(" 	monMontagemItem,");
			sb.append(" 	COALESCE(monOrdem, 0) ordem,");
			sb.append(" 	COALESCE(monQuantidade, 0) quantidade,");
			// A company-specific unit price from MontagemEmpresa is used when present and
			// non-zero; a missing row or 0 falls back to the item's own price.
			sb.append("		coalesce(nullif(memValorUnitario,0), monValorUnitario) AS valor_unitario,");
			sb.append(" 	COALESCE(monPedeQtde, 0) pedeQuantidade,");
			sb.append(" 	COALESCE(monCorBotao, 0) corBotao,");
			sb.append(" 	COALESCE(monCorBotaoTexto, 0) corTexto,");
			sb.append(" 	COALESCE(monFontBold,0) fonte,");
			sb.append(" 	COALESCE(monAcaoVenda, 0) acaoVenda");
			sb.append(" from MontagemItem mi");
			sb.append(" 	inner join Montagem m on mi.idMontagemItem = m.monMontagemItem");
			// Global.Empresa is concatenated into the SQL text, so the left join only matches
			// price rows of the current company.
			sb.append(" 	left  join MontagemEmpresa mem on mem.memMontagem = m.idMontagem and mem.memEmpresa = " + Global.Empresa);
			sb.append(" where isnull(monStatus,1) = 1");
			sb.append(" order by monMontagemGrupo, isnull(monOrdem,0), isnull(moiDescrReduzida, moiDescricao)");
			dr = Global.getDB().ExecutaQuery(sb.toString());

			MontagemGrupo mg = null;
			MontagemItem mi;
			MontagemGrupoItem mgi;

			while (dr.next()) {
				mi = null;
				int idMontagemGrupo = dr.getInt("monMontagemGrupo");
				int idMontagemItem = dr.getInt("monMontagemItem");

				// Rows are ordered by group, so the group found for the previous row is reused
				// until the id changes. A row whose group is unknown is skipped.
				if (mg == null || mg.getId() != idMontagemGrupo) {
					mg = null;
					for (Iterator<MontagemGrupo> iterator = montagens.iterator(); iterator.hasNext(); ) {
						MontagemGrupo mgTmp = iterator.next();
						if (mgTmp.getId() == idMontagemGrupo) {
							mg = mgTmp;
							break;
						}
					}
					if (mg == null) {
						continue;
					}
				}

				MontagemItem miTmp;
				for (MontagemItem itenMontagem : itens) {
					miTmp = itenMontagem;
					if (miTmp.getId() == idMontagemItem) {
						mi = miTmp;
						break;
					}
				}

				mgi = new MontagemGrupoItem(mi);
				mgi.setId(dr.getInt("idMontagem"));
				mgi.setOrdem(dr.getInt("ordem"));
				mgi.setPedeQuantidade(EnumNaoSim.values()[dr.getInt("pedeQuantidade")]);

				double quantidadeD = dr.getDouble("quantidade");
				// The double is converted exactly and then rounded half down to 4 places; for
				// example, 1.5 becomes 1.5000 and 2.34567 becomes 2.3457.
				BigDecimal quantidade = new BigDecimal(quantidadeD).setScale(4, RoundingMode.HALF_DOWN);
				mgi.setQuantidade(quantidade);

				double valorUnitarioD = dr.getDouble("valor_unitario");
				// Unit price is kept at 3 places; for example, 12.3456 becomes 12.346.
				BigDecimal valorUnitario = new BigDecimal(valorUnitarioD).setScale(3, RoundingMode.HALF_DOWN);
				mgi.setValorUnitario(valorUnitario);

				mgi.setAcaoVenda(EnumAcaoVendaItemMontagem.values()[dr.getInt("acaoVenda")]);

				mg.addItem(mgi);
			}

		} catch (Exception e) {
			String s = String.format("Erro carregando vínculo de itens de montagens: {%s}", e.getMessage());
			throw new Exception(s);
		} finally {
			if (dr != null) DBCon.CloseStatementWithoutErrors(dr.getStatement());
			DBCon.CloseDataReaderWithoutErrors(dr);
		}
	}
}
