/*
 * Lists Bluetooth devices with single selection. setSelectedIndex stores an index and redraws,
 * getView paints that row with a distinct background, and getSelectedItem returns its device. The
 * list starts empty, and replaceItems swaps in the caller's list by reference while keeping the
 * selected index as it is. Each row shows name and address. An icon appears only on the row whose
 * address matches the global scale's Bluetooth address while the scale reports a connection.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.IBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class ListaBluetoothAdapter extends BaseAdapter
{
    private Context context;
    private int selectedIndex;
    private int selectedColor = Color.parseColor("#abcdef");
 
    private List<IBluetoothDevice> _listaBT;
 
    public ListaBluetoothAdapter(Context ctx)
    {
        context = ctx;
        _listaBT = new ArrayList<IBluetoothDevice>();
        // -1 means nothing is selected, and getSelectedItem returns null for it.
        selectedIndex = -1;
    }
 
    public void setSelectedIndex(int ind)
    {
        selectedIndex = ind;
        notifyDataSetChanged();
    }
 
    public IBluetoothDevice getSelectedItem()
    {
        // Returns null for a missing or empty list or when no row is selected; otherwise it
        // returns the device at the stored index.
        if ( _listaBT == null || _listaBT.size() == 0 || selectedIndex < 0)
            return null;
        else
            return _listaBT.get(selectedIndex);
    }
 
    public int getCount()
    {
        return _listaBT .size();
    }
    public IBluetoothDevice getItem(int i)
    {
        return _listaBT.get(i);
    }
    public long getItemId(int i)
    {
        // The position doubles as the id, since the devices have no numeric key here.
        return i;
    }
 
    public void replaceItems(List<IBluetoothDevice> list )
    {
        _listaBT = list;
        notifyDataSetChanged();
    }
 
    public List<IBluetoothDevice> getEntireList()
    {
        return _listaBT;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi=convertView;
        ViewHolder holder;
 
        if(convertView==null)
        {
            vi = LayoutInflater.from(context).inflate(R.layout.list_bt_device_item, null);
        
            holder = new ViewHolder();
            
            holder.tv = (TextView) vi.findViewById(R.id.lstContent);
            holder.iv = (ImageView) vi.findViewById(R.id.wifi_icon);
            
            vi.setTag( holder );
        }
        else 
        {
        	holder = (ViewHolder) vi.getTag();
        }
 
        // Text color and background are reset on every bind, so a recycled row does not carry
        // another row's state.
        holder.tv.setTextColor( context.getResources().getColor(R.color.WHITE) );
        holder.tv.setBackgroundColor( context.getResources().getColor(R.color.TRANSPARENT) );
        
        highLight(position, vi);
        
        IBluetoothDevice device = _listaBT.get(position);
        holder.tv.setText(device.getBluetoothDevice().getName() + "\n   " + device.getBluetoothDevice().getAddress());
        
        // The icon shows only when a scale is set, its address equals this device's address and it
        // reports connected. In any other case the icon is hidden with GONE, so it takes no space.
        if (Global.Balanca != null && device.getBluetoothDevice() != null && 
	        		device.getBluetoothDevice().getAddress().equals(Global.Balanca.EnderecoBluetooth) &&
	        		Global.Balanca.getIsConnected()) 
        {
            holder.iv.setVisibility(View.VISIBLE);
        } 
        else 
        {
            holder.iv.setVisibility(View.GONE);
        }
        
        return vi;
    }
 
    private void highLight(int position, View v)
    {
        // Sets the whole row's background: the dark orange drawable for the selected position, and
        // the normal selector drawable for every other row.
        if (position == selectedIndex)
        	v.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
        else
        	v.setBackgroundResource(R.drawable.listitem_selector);
    }
    
    private class ViewHolder 
    {
        TextView tv;
        ImageView iv;
    }
}
