/*
 * Activity that receives Bluetooth device search callbacks; all three have empty bodies, so search
 * start, results and errors are ignored.
 */
package solmevia.comandaeletronica.activities;

import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.BluetoothSearchDevices;
import solmevia.comandaeletronica.data.IBluetoothDevice;

import java.util.List;

public class Principal_backup extends BaseActivity implements BluetoothSearchDevices.ISearchBluetoothListener {
	
	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onSearchFinished(List<IBluetoothDevice> pairedDevices) {
		
	}

	@Override
	public void onErrorOccurred(Exception ex) {
		
	}
}
