/*
 * Shows a checkable list of observation entries for an assembled item; tapping a row flips the
 * entry's marked flag and its checkbox together. The adapter works directly on the list it is
 * given, so the marked state lives in the MontagemItemObservacao objects themselves, and
 * getCheckedItems later reads those same objects to collect the selection. Each row view is
 * inflated once and reused, with a ViewHolder kept in its tag. getView rebinds the text, the
 * checkbox and a fresh click listener for the row's current entry.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.models.MontagemItemObservacao;

import java.util.ArrayList;

public class ListaObsMontagemAdapter extends BaseAdapter {

	private Activity context;
	private ArrayList<MontagemItemObservacao> listObs;
	private View.OnClickListener clickevent;

	public ListaObsMontagemAdapter(Activity context,
			ArrayList<MontagemItemObservacao> listObs) {
		this.context = context;
		this.listObs =  listObs;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view requests no rows at all.
		if (listObs == null)
			return 0;
		else
			return listObs.size();
	}

	@Override
	public Object getItem(int i) {
		if (listObs == null)
			return null;
		else
			return listObs.get(i);
	}
	
	private MontagemItemObservacao getMontagemItemObservacao(int position){
		if (listObs == null)
			return null;
		else
			return listObs.get(position);
	}

	@Override
	public long getItemId(int i) {
		// Row ids come from the entry's own id, not from its position.
		if (listObs == null)
			return 0;
		else
			return listObs.get(i).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		View rowView = view;
		ViewHolder viewHolder;

		if (rowView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.observacoes_row, null);

			viewHolder = new ViewHolder();
			viewHolder.Chk = (CheckBox) rowView.findViewById(R.id.observacoes_row_checkbox);
			viewHolder.descricao = (TextView) rowView.findViewById(R.id.observacoes_row_descricao);
			viewHolder.descricaoComplementar = (TextView) rowView.findViewById(R.id.observacoes_row_descricao_complementar);
			viewHolder.layButtonAdd = (FrameLayout) rowView.findViewById(R.id.observacoes_row_add_layout);
			viewHolder.layButtonMinus = (FrameLayout) rowView.findViewById(R.id.observacoes_row_minus_layout);
			viewHolder.layClickItem = (LinearLayout) rowView.findViewById(R.id.observacoes_row_click_layout);
			viewHolder.layClickItem.setOnClickListener(clickevent);
			
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		MontagemItemObservacao mob = (MontagemItemObservacao) getItem(position);

		// Setando atributos
		viewHolder.Chk.setChecked(mob.IsMarcado());
		// This list shows only the checkbox and the short description. The add, minus and
		// complementary-description views of the shared row layout are hidden on every bind.
		viewHolder.layButtonMinus.setVisibility(View.GONE);
		viewHolder.layButtonAdd.setVisibility(View.GONE);
		viewHolder.descricaoComplementar.setVisibility(View.GONE);
		viewHolder.descricao.setText(mob.getDescricaoReduzida());

		// evento
		viewHolder.layClickItem.setOnClickListener(new ClickItem(viewHolder, mob));

		return rowView;
	}
	
	/**
	 * Returns a new list with the same objects whose marked flag is set, in list order. It returns
	 * an empty list, not null, when there is no backing list.
	 */
	public ArrayList<MontagemItemObservacao> getCheckedItems(){
		ArrayList<MontagemItemObservacao> selecteds = new ArrayList<MontagemItemObservacao>();
		if (listObs == null)
			return selecteds;
		for(MontagemItemObservacao mob: listObs){
			if(mob.IsMarcado()){
				selecteds.add(mob);
			}
		}
		return selecteds;
	}

	/**
	 * Controle importante para carregar o item
	 */
	static class ViewHolder {

		protected CheckBox Chk;
		protected TextView descricao;
		protected TextView descricaoComplementar;
		protected FrameLayout layButtonMinus;
		protected FrameLayout layButtonAdd;
		protected LinearLayout layClickItem;
	}

	/**
	 * Tap handler bound to one row holder and one entry. It gives the key-vibration feedback first
	 * and then toggles the entry; an Excecao from either step is shown as a long toast.
	 */
	private class ClickItem implements View.OnClickListener {

		private ViewHolder viewHolder;
		private MontagemItemObservacao montagemItemObservacao;

		public ClickItem(ViewHolder viewHolder, MontagemItemObservacao montagemItemObservacao) {
			this.montagemItemObservacao = montagemItemObservacao;
			this.viewHolder = viewHolder;
		}

		@Override
		public void onClick(View v) {
			try {
				Global.VibraTecla();
				Mark(viewHolder, montagemItemObservacao);
			} catch (Excecao err) {
				Toast.makeText(context, "Erro selecionando observação: "+err.getMessage(), Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Flips the entry's flag and then reads the flag back into the checkbox, so the checkbox
	 * mirrors the model value. Any other exception is reported through an error dialog instead of
	 * propagating to the click handler.
	 */
	private void Mark(ViewHolder viewHolder, MontagemItemObservacao montagemItemObservacao){
		try{
			montagemItemObservacao.setMarcado(!montagemItemObservacao.IsMarcado());
			viewHolder.Chk.setChecked(montagemItemObservacao.IsMarcado());
		}catch(Exception ex){
			Dialogs.MostraMensagemErro(context, ex);
		}
	}

}
