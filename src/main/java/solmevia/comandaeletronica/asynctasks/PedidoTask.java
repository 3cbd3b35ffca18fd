/*
 * Posts one order to the configured API as JSON and reports the outcome to an optional listener.
 * doInBackground copies table data onto the order's comanda, maps the order to a DTO, sends it
 * through Volley and blocks until the reply comes back. The id the server returns is written into
 * the comanda. Failures are stored in the error field rather than thrown, and onPostExecute uses
 * that field to choose between onError and onSuccess.
 */
package solmevia.comandaeletronica.asynctasks;

import android.os.AsyncTask;

import solmevia.comandaeletronica.ComandaEletronicaApplication;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.mapper.PedidoMapper;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.Pedido;
import solmevia.comandaeletronica.models.ProcessOrder;
import solmevia.comandaeletronica.models.dto.PedidoDTO;
import solmevia.comandaeletronica.models.dto.PedidoRetornoDTO;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

public class PedidoTask extends AsyncTask<ProcessOrder, String, ProcessOrder>
{
	/**
	 * Callbacks run on the UI thread in this order: onPreExecute, then any onProgress calls, then
	 * exactly one of onError or onSuccess, then onPostExecute.
	 */
	public interface ProcessOrderListener
	{
		void onPreExecute();

		void onPostExecute();

		void onProgress(String message);

		void onError(Exception ex);

		void onSuccess(ProcessOrder data);
	}

	private ProcessOrderListener listener;
	/**
	 * Set only by the outer catch in doInBackground; when it is non-null, onPostExecute reports an
	 * error instead of the result.
	 */
	private Exception error;

	public PedidoTask(ProcessOrderListener l)
	{
		listener = l;
	}

	@Override
	protected void onPreExecute()
	{
		if (listener != null)
		{
			listener.onPreExecute();
		}
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		if (listener != null)
		{
			listener.onProgress(values[0]);
		}
	}

	@Override
	protected ProcessOrder doInBackground(ProcessOrder... pedidos)
	{
		try
		{
			publishProgress("Processando pedido...");

			ProcessOrder pedidoRequest = pedidos[0];

			final Pedido pedido = pedidoRequest.getPedido();


			Comanda comanda = pedido.getComanda();
			// These writes change the caller's Comanda object and stay in place even if the
			// request later fails.
			comanda.setCliente(pedido.getCliente());
			comanda.setNumeroPessoas(pedido.getNumeroPessoas());
			comanda.setMesa(pedido.getMesa());

			PedidoMapper mapper = new PedidoMapper();
			final PedidoDTO pedidoDTO = mapper.map(pedido);

			new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(pedidoDTO);

			String url = String.format("http://%s/devices/order", Global.getConfig().ServidorAPI);
			// The future is both the success and the error listener, so get() below blocks this
			// background thread until Volley answers. A Volley error comes out as the cause of the
			// thrown exception.
			RequestFuture<String> future = RequestFuture.newFuture();
			// Request a string response from the provided URL.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, future, future)
			{
				@Override
				public String getBodyContentType()
				{
					return "application/json; charset=" + getParamsEncoding();
				}

				@Override
				public byte[] getBody()
				{
					try
					{
						// Only fields marked @Expose go into the body, encoded with the request's
						// params encoding, which getBodyContentType also declares.
						String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(pedidoDTO);
						return json.getBytes(getParamsEncoding());
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					return null;
				}
			};

			// Set the retry policy on the StringRequest
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));

			// Add the request to the RequestQueue.
			RequestQueue requestQueue = ComandaEletronicaApplication.getRequestQueueInstance();
			// The request runs with a 15-second timeout and no retry, because the policy above has
			// a negative max retry count.
			requestQueue.add(stringRequest);

			try
			{
				String response = future.get();

				PedidoRetornoDTO retorno = (new Gson()).fromJson(response, PedidoRetornoDTO.class);
				// An id of 0 means nothing was saved. The server's message is used when present,
				// otherwise a generic text. Both are caught just below and prefixed, so a message
				// "X" becomes "Falha ao gravar pedido: X".
				if (retorno.getMessage() != null && retorno.getId() == 0)
					throw new Exception(retorno.getMessage());
				else if (retorno.getId() == 0)
					throw new Exception("Nenhum pedido foi gravado! Tente novamente...");

				pedidoRequest.getComanda().setId(retorno.getId());
				return pedidoRequest;
			} catch (Exception ex)
			{
				// A VolleyError cause that carries a networkResponse means the server answered
				// with an HTTP error, and its body becomes the message. Without a response, as
				// with a timeout, the wrapping exception's message is used.
				if (ex.getCause() != null && VolleyError.class.isAssignableFrom(ex.getCause().getClass()))
				{
					// error callback
					VolleyError ve = (VolleyError) ex.getCause();
					System.err.println("ve = " + ve.toString());
					if (ve.networkResponse != null)
					{
						System.err.println("ve.networkResponse = " + ve.networkResponse.toString());
						System.err.println("ve.networkResponse.statusCode = " + ve.networkResponse.statusCode);
						System.err.println("ve.networkResponse.data = " + new String(ve.networkResponse.data));
						throw new Exception(String.format("Falha ao gravar pedido: %s", new String(ve.networkResponse.data)));
					}

					throw new Exception(String.format("Falha ao gravar pedido: %s", ex.getMessage()));
				}
				throw new Exception(String.format("Falha ao gravar pedido: %s", ex.getMessage()));
			}
		} catch (Exception ex)
		{
			// The method then returns null, and onPostExecute reads this field to call onError.
			error = ex;
		}

		return null;
	}

	@Override
	protected void onPostExecute(ProcessOrder result)
	{
		if (listener != null)
		{
			if (error != null)
			{
				listener.onError(error);
			} else
			{
				listener.onSuccess(result);
			}

			listener.onPostExecute();
		}
	}
}
