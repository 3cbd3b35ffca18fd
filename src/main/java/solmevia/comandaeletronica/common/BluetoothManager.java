/*
 * Keeps a single RFCOMM socket to a paired Bluetooth device, writes commands to it and reports
 * everything through broadcasts. Start fetches the adapter. ConnectBluetoothDevice opens the
 * socket off the UI thread with a timeout and, on success, starts a ReadData thread that polls the
 * input stream. The send methods write bytes and set timeReadData, which the reader turns into a
 * per-second "waiting" countdown. The socket, connection flag, countdown and reader reference are
 * shared by the UI thread, the AsyncTask workers and the reader thread. Receivers get a state code
 * in EXTRA_STATE and text in EXTRA_MESSAGE.
 */
package solmevia.comandaeletronica.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaBluetoothDevices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothManager
{
	// #defines para as varais de broadcast
	public final static String ACTION_CONNECTION_STATE_CHANGED = "solmevia.comandaeletronica.bt_balanca.ACTION_CONNECTION_STATE_CHANGED";
	/**
	 * Action names for the broadcasts sent by sendBroadcastNotify. EXTRA_STATE holds one of the
	 * int codes below and EXTRA_MESSAGE holds a readable text.
	 */
	public final static String ACTION_DATA_RECEIVED = "solmevia.comandaeletronica.bt_balanca.ACTION_DATA_RECEIVED";
	public final static String EXTRA_STATE = "solmevia.comandaeletronica.bt_balanca.EXTRA_STATE";
	public final static String EXTRA_MESSAGE = "solmevia.comandaeletronica.bt_balanca.EXTRA_MESSAGE";

	/**
	 * Codes 0–3 are sent with ACTION_CONNECTION_STATE_CHANGED. Codes 4–6 are sent by the reader
	 * thread with ACTION_DATA_RECEIVED.
	 */
	public final static int BT_STATE_CONNECTING = 0;
	public final static int BT_STATE_CONNECTED = 1;
	public final static int BT_STATE_DISCONNECTED = 2;
	public final static int BT_STATE_DISCONNECTING = 3;
	public final static int BT_DATA_RECEIVED = 4;
	public final static int BT_WAITING_DATA = 5;
	public final static int BT_NO_DATA_RECEIVED = 6;
	public final static int BT_DATA_ERROR = 7;

	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord for every connection.
	 */
	private UUID _deviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private boolean _isBluetoothConnected = false;
	private boolean _isInitialized = false;
	private BluetoothAdapter _btAdapter = null;

	/**
	 * Created in Start. A device is added on a successful connect and removed on a failed connect
	 * or a disconnect.
	 */
	private List<BluetoothDevice> _lstDevicesConnected;

	/**
	 * Replaced after each successful connect, and stopped and cleared on a failed connect or an
	 * asynchronous disconnect.
	 */
	private ReadData _ReadDataThread = null;

	/**
	 * Assigned in the connect task before connect() finishes, and nulled on failure or disconnect.
	 * A non-null value alone does not mean the link is up.
	 */
	private BluetoothSocket _BTSocket;

	/**
	 * Calling it again re-reads the default adapter and keeps an existing device list. The send
	 * methods call it first, so a device without Bluetooth reaches their catch blocks.
	 */
	public void Start() throws Exception
	{
		try
		{
			// verifica se a lisa de dispositivos conectados está inicializada
			if (this._lstDevicesConnected == null)
			{
				this._lstDevicesConnected = new ArrayList<BluetoothDevice>();
			}

			// recupera o adaptador bluetooth do aparelho
			this._btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (this._btAdapter == null)
			{
				throw new Exception("Dispositivo não suporta Bluetooth!");
			}

			this._isInitialized = true;
		} catch (Exception ex)
		{
			this._isInitialized = false;
			throw ex;
		}
	}

	public BluetoothAdapter getBTAdapter()
	{
		return this._btAdapter;
	}

	public boolean IsInitialized()
	{
		return this._isInitialized;
	}

	public boolean IsEnabled()
	{
		return (this._btAdapter == null ? false : this._btAdapter.isEnabled());
	}

	public boolean getIsConnected()
	{
		return this._isBluetoothConnected;
	}

	private void msg(Context context, String s)
	{
		Toast.makeText(context.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	public void ListDevices(Context context)
	{
		try
		{
			// The context must be an Activity. Otherwise the cast fails and the error is shown
			// through Dialogs. The layout id is used as the request code, so the result handler
			// has to match on it.
			Intent myIntent = new Intent(context, ListaBluetoothDevices.class);
			((Activity) context).startActivityForResult(myIntent, R.layout.list_bt_devices);
		} catch (Exception ex)
		{
			Dialogs.MostraMensagemErro(context, ex);
		}
	}

	public void ConnectToDevice(BluetoothDevice device)
	{
		new ConnectBluetoothDevice(device).execute();
	}

	public void DisconnectDevice(BluetoothDevice device)
	{
		new DisconnectBluetoothDevice(device).execute();
	}

	public void DisconnectDeviceSync(BluetoothDevice device)
	{
		// Runs on the calling thread and skips onPostExecute, so unlike DisconnectDevice it leaves
		// _ReadDataThread as it is.
		if (device != null)
			new DisconnectBluetoothDevice(device).executeSync();
	}

	/**
	 * Seconds the reader should wait for a reply; -1 means no countdown is pending. The send
	 * methods set it, and the reader consumes it and resets it to -1.
	 */
	private int timeReadData = -1;

	/**
	 * If not connected, a connect is started, but execute() returns at once, so the write below
	 * happens only if _BTSocket is already set by then. The return value is always 0; the reply
	 * arrives later as an ACTION_DATA_RECEIVED broadcast.
	 */
	public float CapturaPesoBalanca(BluetoothDevice device)
	{
		try
		{
			this.Start();
			if (this._BTSocket == null || this._isBluetoothConnected == false)
			{
				new ConnectBluetoothDevice(device).execute();
			}

			int TIME = 15;
			this.timeReadData = TIME;

			if (this._BTSocket != null)
			{
				OutputStream os = this._BTSocket.getOutputStream();

				// Single command byte sent to the device.
				byte[] data = new byte[]{0x05};

				os.write(data);
			}

			return 0;
		} catch (Exception ex)
		{
			// Any failure, including a failed Start, triggers an asynchronous disconnect and a
			// DISCONNECTED broadcast carrying the exception message.
			this.DisconnectDevice(device);
			this.sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_DISCONNECTED, "Dispositivo deconectado: " + ex.getMessage());

			return 0;
		}
	}

	public void SendInfo(byte[] info, BluetoothDevice device)
	{
		try
		{
			this.Start();
			if (this._BTSocket == null || this._isBluetoothConnected == false)
			{
				new ConnectBluetoothDevice(device).execute();
			}

			int TIME = 15;
			this.timeReadData = TIME;

			if (this._BTSocket != null)
			{
				OutputStream os = this._BTSocket.getOutputStream();
				os.write(info);
			}
		} catch (Exception ex)
		{
			this.DisconnectDevice(device);
			this.sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_DISCONNECTED, "Dispositivo deconectado: " + ex.getMessage());
		}
	}

	/**
	 * Writes and returns without waiting for a reply. Only the length of the reader's countdown
	 * comes from timeOut.
	 */
	public void SendInfoSync(byte[] info, BluetoothDevice device, int timeOut)
	{
		try
		{
			this.Start();
			if (this._BTSocket == null || this._isBluetoothConnected == false)
			{
				new ConnectBluetoothDevice(device).execute();
			}

			// Example: timeOut 0 or -5 gives 10 seconds, and timeOut 30 gives 30.
			this.timeReadData = (timeOut <= 0 ? 10 : timeOut);

			if (this._BTSocket != null)
			{
				OutputStream os = this._BTSocket.getOutputStream();
				os.write(info);
			}
		} catch (Exception ex)
		{
			this.DisconnectDevice(device);
			this.sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_DISCONNECTED, "Dispositivo deconectado: " + ex.getMessage());
		}
	}

	/**
	 * Background poller on the shared socket's input stream. It starts in its constructor and runs
	 * until bStop is set or a stream call fails.
	 */
	private class ReadData implements Runnable
	{
		private boolean bStop = false; // flag para encerrar a thread de leitura de dados
		private Thread t;

		public ReadData()
		{
			this.t = new Thread(this, "Read data from Bluetooth - Thread");
			this.t.start(); // inicia a thread na construção do objeto
		}


		public boolean isRunning()
		{
			return this.t.isAlive();
		}

		public void run()
		{
			try
			{
				// Throwing here sends control to the catch below, which ends the thread and clears
				// timeReadData.
				if (_BTSocket == null)
				{
					throw new InterruptedException("Sem conexão com dispositivo bluetooth! Tente reiniciar o aplicativo Comanda Eletrônica.");
				}

				InputStream ISMessage = _BTSocket.getInputStream();

				int count = -1;

				while (this.bStop == false)
				{
					// Example: with timeReadData 15, it broadcasts "Aguardando dados" from 15s
					// down to 0s, one per second. After 16 s it sends BT_NO_DATA_RECEIVED and both
					// counters go back to -1. If timeReadData is -1, count stays -1 and the loop
					// keeps polling with no countdown.
					if (count == -1)
					{
						count = timeReadData;
					}

					String strMessage = "";
					byte[] buffer = new byte[150];

					// Checking available() first keeps read() from blocking, so the loop can still
					// count down and see bStop.
					if (ISMessage.available() > 0)
					{
						// Reads at most 150 bytes per pass; the text is built from only the bytes
						// actually read, using the platform charset.
						int lidos = ISMessage.read(buffer);

						for (int i = 0; i < buffer.length; i++)
						{
							strMessage = new String(buffer, 0, lidos);
							System.out.println(strMessage);
						}

						// Reads that decode to empty text are not broadcast.
						if (!Global.isEmpty(strMessage))
						{
							sendBroadcastNotify(ACTION_DATA_RECEIVED, BT_DATA_RECEIVED, strMessage);
						}

						// reinicia o contador de tempo para a próxima leitura
						count = -1;
						// Clearing timeReadData keeps the next pass from starting a new countdown
						// until a send method sets it again.
						timeReadData = count;
						Thread.sleep(1000); // espera um pouco antes de ler os dados seguintes

						continue;
					} else if (count >= 0)
					{
						sendBroadcastNotify(ACTION_DATA_RECEIVED, BT_WAITING_DATA, "Aguardando dados: " + String.valueOf(count) + "s");
						Thread.sleep(1000);

						--count;

						if (count < 0)
						{
							sendBroadcastNotify(ACTION_DATA_RECEIVED, BT_NO_DATA_RECEIVED, "Nenhum dado recebido! Timeout expirado.");
							// The connection stays open, so the thread keeps reading with no countdown.
							timeReadData = count;
						}
					}
				}
			} catch (IOException ie)
			{
				System.out.println("IOException");
				ie.printStackTrace();
				ie.getMessage();
			} catch (InterruptedException ie)
			{
				System.out.println("InterruptedException");
				ie.printStackTrace();
				ie.getMessage();
			}

			// Any exit, normal or by exception, leaves no pending countdown.
			timeReadData = -1;
		}

		/**
		 * Only sets the flag. The thread ends at its next loop check, which can come after a
		 * one-second sleep.
		 */
		public void stop()
		{
			this.bStop = true;
		}
	}

	/**
	 * Opens the socket in doInBackground and publishes the outcome in onPostExecute on the UI
	 * thread. _ConnectSuccessful starts true and is cleared only by the catch blocks.
	 */
	private class ConnectBluetoothDevice extends AsyncTask<Void, Void, Void>
	{
		private BluetoothDevice _device;
		private boolean _ConnectSuccessful = true;
		private String _errorMessage = "";
		private int _timeOut = 20;

		public ConnectBluetoothDevice(BluetoothDevice device)
		{
			this._device = device;
		}

		@Override
		protected void onPreExecute()
		{
			sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_CONNECTING, "Conectando ao dispositivo: " + this._device.getName());
		}

		@Override
		protected Void doInBackground(Void... v)
		{

			try
			{
				_BTSocket = this._device.createRfcommSocketToServiceRecord(_deviceUUID);

				// Cancel Bluetooth device discovery
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

				// A one-element array lets the inner Runnable hand its IOException back, since it
				// can only capture final locals.
				final IOException[] errorOnConnect = {null};

				// connect() blocks, so it runs on its own thread while this one checks it once per
				// second.
				final Thread thConnect = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							_BTSocket.connect();
						} catch (IOException ioc)
						{
							errorOnConnect[0] = ioc;
						}
					}
				});

				thConnect.start();

				// With _timeOut 20, the loop sleeps up to 21 times. If connect returns after 3 s,
				// count ends at 17 and no timeout is raised. If it is still running, count reaches
				// -1 and "Tempo esgotado." is thrown.
				int count = _timeOut;
				while (thConnect.isAlive() && count >= 0)
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					count--;
				}

				if (thConnect.isAlive())
				{
					thConnect.interrupt();
				}

				if (count < 0)
				{
					throw new Exception("Tempo esgotado.");
				}

				// Rethrown so the IOException branch below handles it.
				if (errorOnConnect[0] != null)
				{
					throw errorOnConnect[0];
				}
			} catch (IOException ioc)
			{
				// Both catch branches close and clear the shared socket and record the text that
				// onPostExecute broadcasts.
				if (_BTSocket != null)
				{
					try
					{
						_BTSocket.close();
						_BTSocket = null;
					} catch (IOException e)
					{
					}
				}

				this._errorMessage = "Não foi possível conectar ao dispositivo bluetooth!\n" + ioc.getMessage();
				this._ConnectSuccessful = false;
			} catch (Exception ex)
			{
				if (_BTSocket != null)
				{
					try
					{
						_BTSocket.close();
						_BTSocket = null;
					} catch (IOException e)
					{
					}
				}

				this._errorMessage = "Não foi possível conectar ao dispositivo bluetooth!\n" + ex.getMessage();
				this._ConnectSuccessful = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// The reader is created only here, after the socket is connected, because ReadData
			// fails at once if _BTSocket is null.
			if (this._ConnectSuccessful)
			{
				sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_CONNECTED, "Conectado a " + this._device.getName());

				_lstDevicesConnected.add(this._device);

				// atualiza a variável que indica que um dispostivo Bluetooth
				// foi conectado
				// com sucesso
				_isBluetoothConnected = true;

				// monitora se tem alguma informação chegando do dispositivo,
				// pois a
				// operação
				// de leitura do serial é bloqueante
				_ReadDataThread = new ReadData();
			} else
			{
				// The failure path clears the socket, stops any reader and broadcasts DISCONNECTED
				// with the recorded message.
				if (this._device != null)
				{
					_lstDevicesConnected.remove(this._device);
				}

				_BTSocket = null;

				if (_ReadDataThread != null)
				{
					_ReadDataThread.stop();
					_ReadDataThread = null;
				}

				// atualiza a variável que indica que nenhum dispostivo Bluetooth
				// está conectado
				_isBluetoothConnected = false;

				sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_DISCONNECTED, this._errorMessage);
			}
		}
	}

	/**
	 * Also called from the reader thread. Global.PrincipalContext and Global.NotificadorAcoes must
	 * be set before any broadcast.
	 */
	private void sendBroadcastNotify(String action, int state, String message)
	{
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(EXTRA_STATE, state);
		intent.putExtra(EXTRA_MESSAGE, message);
		// The same intent goes out twice: as a system broadcast and through NotificadorAcoes keyed
		// by the action name.
		Global.PrincipalContext.sendBroadcast(intent);
		Global.NotificadorAcoes.sendBroadcast(action, intent);
	}

	/**
	 * When run with execute(), the socket is closed on a worker thread and the reader is stopped
	 * afterwards on the UI thread.
	 */
	private class DisconnectBluetoothDevice extends AsyncTask<Void, Void, Void>
	{
		private BluetoothDevice _btDevice;
		private String errorMessage = "";

		public DisconnectBluetoothDevice(BluetoothDevice device)
		{
			this._btDevice = device;
		}

		@Override
		protected void onPreExecute()
		{
			sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_DISCONNECTING, "Desconectando: " + (this._btDevice == null ? "Não identificado" : this._btDevice.getName()));
		}

		/**
		 * Close errors are ignored, including when the socket is already null. State is reset and
		 * DISCONNECTED is broadcast either way.
		 */
		public void executeSync()
		{
			try
			{
				_BTSocket.close();
			} catch (Exception ex)
			{
			}

			sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, BT_STATE_DISCONNECTED, "Desconectado: " + (this._btDevice == null ? "Não identificado" : this._btDevice.getName()));

			_BTSocket = null;
			_isBluetoothConnected = false;

			// atualiza a lista de dispositivos bluetooth conectados
			_lstDevicesConnected.remove(this._btDevice);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			this.executeSync();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Stopping the reader here runs only on the execute() path; executeSync callers skip
			// it.
			if (_ReadDataThread != null)
			{
				_ReadDataThread.stop();
				_ReadDataThread = null;
			}
		}
	}
}
