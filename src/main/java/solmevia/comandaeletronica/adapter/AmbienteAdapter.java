/*
 * Backs a list of environments with one bold TextView per row, built in code rather than inflated
 * from a layout. The constructor reads the current environment once from the global configuration
 * and copies the globally loaded environment list. getView compares each row's id with that stored
 * environment: the match is drawn green with " (ATUAL)" appended, and the other rows are white.
 * Because both values are read only once, a change of current environment shows only after a new
 * adapter is built.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Ambiente;

import java.util.ArrayList;

public class AmbienteAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Ambiente> listAmbiente = null;

	private Ambiente ambienteAtual;

	public AmbienteAdapter(Context context) throws Exception {
		this.context = context;

		ambienteAtual = Global.Configuracoes.getControleAmbiente().getAmbienteAtual();

        listAmbiente = new ArrayList<Ambiente>( Global.DBLoadedData.getAmbientes() );
	}

	@Override
	public int getCount() {
		if (listAmbiente != null) return listAmbiente.size(); else return 0;
	}

	@Override
	public Object getItem(int position) {
		return listAmbiente.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so click handlers must get the Ambiente from the position or
		// from the row's tag, not from the id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt = null;

		try {
			// Starts empty so that only the row matching the current environment gets the suffix.
			String strAtual = "";

			if (convertView == null) {
				txt = new TextView(context);
				txt.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				txt.setTextSize(18);
				txt.setTypeface(null, Typeface.BOLD);
				txt.setHeight(Global.DipToPixel(context, 40));
			} else {
				txt = (TextView) convertView;
			}

			if (ambienteAtual != null)
			{
				if (ambienteAtual.getId() == listAmbiente.get(position).getId())
				{
					txt.setTextColor( context.getResources().getColor(R.color.GREEN) );
					strAtual = " (ATUAL)";
				}
				else
				{
					txt.setTextColor( context.getResources().getColor(R.color.WHITE) );
				}
			}
			else
			{
				txt.setTextColor( context.getResources().getColor(R.color.WHITE) );
			}

			// The tag holds the Ambiente itself, so a click handler can take it straight from the
			// view.
			txt.setTag(listAmbiente.get(position));
			txt.setText(listAmbiente.get(position).getDescricao().toUpperCase() + strAtual);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return txt;
	}
}
