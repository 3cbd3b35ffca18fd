/*
 * Shows, as one button per row, the product groups under the given parent group id, loaded from
 * the globally cached data when the adapter is built. The button takes the touch, so its own click
 * listener forwards the tap to the supplied item listener. It passes the row view, the position
 * and IdGrupoProduto, with null for the parent AdapterView. If loading throws, a message dialog
 * shows the error, the list stays null and the adapter reports zero rows.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.TreeList;
import solmevia.comandaeletronica.data.GrupoProduto;

import java.util.List;

public class GrupoProdutoAdapter extends BaseAdapter {

    private List<TreeList> gruposProduto = null;
    private Context context;
    private AdapterView.OnItemClickListener onClickListener = null;

    private boolean _tileStyle = false;

    public GrupoProdutoAdapter(Context context,  long idGrupoProduto,
                               AdapterView.OnItemClickListener clickListener) {
        this.context = context;
        this.onClickListener = clickListener;

        try {
            gruposProduto = Global.DBLoadedData.getGruposProduto( idGrupoProduto );
        } catch (Exception err) {
            Dialogs.MostraMensagem(context,
                    err.getMessage());
        }
    }


    @Override
    public int getCount() {
        return gruposProduto != null ? gruposProduto.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return gruposProduto.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the group's IdGrupoProduto, taken from the GrupoProduto held by each TreeList
        // entry.
        return gruposProduto.get(position).getGrupoProduto().IdGrupoProduto;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GrupoProduto item = gruposProduto.get(position).getGrupoProduto();

        View vi;
        ViewHolder holder;

        if (convertView == null) {
            vi = LayoutInflater.from(context).inflate(R.layout.menugrupositem,
                    null);

            holder = new ViewHolder();

            holder.btnGrupo = (Button) vi.findViewById(R.id.menugrupositem_tile);

            vi.setTag(holder);
        } else {
            vi = convertView;
            holder = (ViewHolder) vi.getTag();
        }

        // Final copy of the row view so the anonymous listener below can capture it.
        final View viBak = vi;

        if (holder != null) {
                holder.btnGrupo.setTag(item);
                holder.btnGrupo.setText(item.Nome);
                // A new listener is set on every bind, so a recycled button reports the current
                // position and group, not those of the row it showed before.
                holder.btnGrupo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickListener.onItemClick(null, viBak, position, item.IdGrupoProduto);
                    }
                });
        }
        return vi;
    }

    static class ViewHolder {
        Button btnGrupo;
    }

}
