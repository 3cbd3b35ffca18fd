package solmevia.comandaeletronica.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import solmevia.comandaeletronica.data.GenericBluetoothDevice;
import solmevia.comandaeletronica.data.IBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists only devices already paired with the phone and does no discovery scan. Results reach every
 * listener through onSearchFinished.
 */
public class BluetoothSearchDevices extends AsyncTask<Void, Void, List<IBluetoothDevice>>
{
	public interface ISearchBluetoothListener
	{
		void onPreExecute();

		void onSearchFinished(List<IBluetoothDevice> devices);

		void onErrorOccurred(Exception ex);
	}

	List<IBluetoothDevice> _listDevices;
	List<ISearchBluetoothListener> _listeners;
	Exception _erro;

	public List<IBluetoothDevice> getListDevices()
	{
		return this._listDevices;
	}

	public BluetoothSearchDevices()
	{
	}

	/**
	 * Listeners are called in the order added. The same listener added twice is called twice.
	 */
	public void AddListener(ISearchBluetoothListener l)
	{
		if (this._listeners == null)
		{
			this._listeners = new ArrayList<ISearchBluetoothListener>();
		}

		this._listeners.add(l);
	}

	/**
	 * Procura pelo dispositivo bluetooth com o mac address informado.
	 * 
	 * @param address - mac adress do bluetooth usado como filtro de busca.
	 * @return o objeto que representa o dispositivo bluetooth caso ele tenho sido encontrado ou nulo caso contrário.
	 */
	public BluetoothDevice searchDeviceByAddress(String address) throws Exception
	{
		// Address match is an exact, case-sensitive String.equals. Returns null when no paired
		// device matches.
		BluetoothDevice btDevice = null;
		try
		{
			// procura nos dispositivos bluetooth pareados com o aparelho
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

			for (BluetoothDevice b : pairedDevices)
			{
				if (b.getAddress().equals(address)) // encontrou o device
				{
					btDevice = b;
					break;
				}
			}
		} catch (Exception ex)
		{
			throw ex;
		}

		return btDevice;
	}

	/**
	 * Same listing as the task, but run on the caller's thread, with listeners called directly.
	 */
	public void executeSync()
	{
		try
		{
			// recupera os dispositivos bluetooth pareados com o aparelho
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			this._listDevices= new ArrayList<IBluetoothDevice>();
			for (BluetoothDevice btd : pairedDevices)
			{
				GenericBluetoothDevice gbd = new GenericBluetoothDevice(btd);
				this._listDevices.add(gbd);
			}

			this.OnSearchFinished(this._listDevices);
		} catch (Exception ex)
		{
			this.OnErrorOccurred(ex);
		}
	}

	@Override
	protected List<IBluetoothDevice> doInBackground(Void... params)
	{
		try
		{
			// recupera os dispositivos bluetooth pareados com o aparelho
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			this._listDevices = new ArrayList<IBluetoothDevice>();
			for (BluetoothDevice btd : pairedDevices)
			{
				GenericBluetoothDevice gbd = new GenericBluetoothDevice(btd);
				this._listDevices.add(gbd);
			}

			return this._listDevices;

		} catch (Exception ex)
		{
			// Kept for onPostExecute, which reports it to the listeners on the UI thread instead
			// of onSearchFinished.
			this._erro = ex;

			return null;
		}
	}

	@Override
	protected void onPostExecute(List<IBluetoothDevice> listBT)
	{
		super.onPostExecute(listBT);

		if (this._erro != null)
			this.OnErrorOccurred(this._erro);
		else
			this.OnSearchFinished(listBT);
	}

	/**
	 * Listeners receive the _listDevices field, not the devices argument.
	 */
	private void OnSearchFinished(List<IBluetoothDevice> devices)
	{
		if (this._listeners != null)
		{
			for (ISearchBluetoothListener l : this._listeners)
			{
				l.onSearchFinished(this._listDevices);
			}
		}
	}

	private void OnErrorOccurred(Exception ex)
	{
		if (this._listeners != null)
		{
			for (ISearchBluetoothListener l : this._listeners)
			{
				l.onErrorOccurred(ex);
			}
		}
	}
}
