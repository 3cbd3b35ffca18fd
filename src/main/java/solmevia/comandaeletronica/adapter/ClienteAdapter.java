/*
 * Shows a list of clients as inflated rows with name, phone and document. A view holder is stored
 * in each row's tag so that recycled rows skip the findViewById lookups. The list given to the
 * constructor is kept by reference, so later changes to it appear after notifyDataSetChanged. Row
 * ids are the client's IdCliente, and rows alternate between two background colors by position.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.data.Cliente;

import java.util.ArrayList;

public class ClienteAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<Cliente> listCliente = null;

    private static final class ViewHolder {
        protected TextView nomeCliente;
        protected TextView documento;
        protected TextView telefone;
    }

    public ClienteAdapter(Activity context, ArrayList<Cliente> lstCliente){
        this.context = context;
        this.listCliente = lstCliente;
    }

    @Override
    public int getCount() {
        if (listCliente != null) return listCliente.size(); else return 0;
    }

    @Override
    public Object getItem(int position) {
        return listCliente.get(position);
    }

    public Cliente getCliente(int position)
    {
        return listCliente.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the client record, so item click listeners receive IdCliente directly.
        return getCliente(position).IdCliente;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            rowView = inflator.inflate(R.layout.menuclienteitem, null);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.nomeCliente = (TextView) rowView.findViewById(R.id.lblNomeCliente);
            viewHolder.telefone = (TextView) rowView.findViewById(R.id.lblTelefoneCliene);
            viewHolder.documento = (TextView) rowView.findViewById(R.id.lblDocumentoCliente);
            rowView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) rowView.getTag();
        Cliente cliente = getCliente(position);

        viewHolder.nomeCliente.setText( cliente.getNome() );

        // A missing phone or document hides its label with INVISIBLE rather than GONE, so the row
        // keeps its layout. When the value exists the label is set VISIBLE again, in case the
        // recycled row had it hidden.
        if (cliente.Fone == null)
            viewHolder.telefone.setVisibility(View.INVISIBLE);
        else {
            viewHolder.telefone.setVisibility(View.VISIBLE);
            viewHolder.telefone.setText( String.format("Fone: %s", cliente.Fone) );
        }

        if (cliente.Documento == null)
            viewHolder.documento.setVisibility(View.INVISIBLE);
        else {
            viewHolder.documento.setVisibility(View.VISIBLE);
            viewHolder.documento.setText( String.format("Doc.: %s", cliente.Documento));
        }

        // Even-position test: position / 2 is integer division and position / 2.0 is not, so the
        // two match only for even positions. For example, 4 gives 2 == 2.0 (first color), while 5
        // gives 2 against 2.5 (second color).
        if (Math.floor(position / 2) == position / 2.0)
            rowView.setBackgroundColor( context.getResources().getColor(R.color.listview_background_cor_sim) );
        else
            rowView.setBackgroundColor( context.getResources().getColor(R.color.listview_background_cor_nao) );

        return rowView;
    }
}
