/*
 * Sends an order to the server API and blocks until it answers. gravarPedidoAPI copies the client,
 * people count and table from the order onto its comanda, maps the order to a PedidoDTO, and posts
 * it as JSON through the shared Volley queue while waiting on a RequestFuture. It returns true
 * only when the reply carries a non-zero id. Every other outcome, including server messages and
 * network failures, surfaces as an Exception whose message starts with "Falha ao gravar pedido: ".
 */
package solmevia.comandaeletronica.repository;

import solmevia.comandaeletronica.ComandaEletronicaApplication;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.mapper.PedidoMapper;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.Pedido;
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

public class PedidoRepository {

    public final boolean gravarPedidoAPI(Pedido pedido) throws Exception {
        // The comanda is changed in place before the request, and these changes remain even if the
        // request later fails.
        Comanda comanda = pedido.getComanda();
        comanda.setCliente(pedido.getCliente());
        comanda.setNumeroPessoas(pedido.getNumeroPessoas());
        comanda.setMesa(pedido.getMesa());

        PedidoMapper mapper = new PedidoMapper();
        final PedidoDTO pedidoDTO = mapper.map(pedido);
        new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(pedidoDTO);

        String url = String.format("http://%s/devices/order", Global.getConfig().ServidorAPI);
        RequestFuture<String> future = RequestFuture.newFuture();
        // The same future acts as the success and the error listener, so get() below either
        // returns the body or throws with the VolleyError as its cause.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, future, future) {

            @Override
            public String getBodyContentType()
            {
                return "application/json; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody()
            {
                try {
                    return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(pedidoDTO).getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };
        // 15000 ms timeout; a retry count of -1 with zero backoff means a timed-out post is not
        // resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));

        RequestQueue requestQueue = ComandaEletronicaApplication.getRequestQueueInstance();
        requestQueue.add(stringRequest);

        try {
            // Blocks the calling thread until Volley delivers the response or an error.
            String response = future.get();
            final PedidoRetornoDTO retorno =
                    new Gson().fromJson(response, PedidoRetornoDTO.class);

            if(retorno.getMessage() != null && retorno.getId() == 0)
                throw new Exception(retorno.getMessage());

            // These exceptions are caught by the block below and rewrapped, so the caller sees
            // them with the failure prefix.
            if(retorno.getId() == 0)
                throw new Exception("Nenhum pedido foi gravado! Tente novamente...");

            return true;

        } catch (Exception e) {
            // future.get() wraps a Volley failure in an exception whose cause is the VolleyError;
            // a null networkResponse means no HTTP reply arrived, otherwise the server's body text
            // becomes the message.
            if(e.getCause() != null && VolleyError.class.isAssignableFrom(e.getCause().getClass())) {
                final VolleyError ve = (VolleyError) e.getCause();

                System.err.println("ve = " + ve.toString());

                // Não houve resposta, não conseguiu conectar.
                if(ve.networkResponse == null)
                    throw new Exception(String.format("Falha ao gravar pedido: %s", e.getMessage()));

                System.err.println("ve.networkResponse = " + ve.networkResponse.toString());
                System.err.println("ve.networkResponse.statusCode = " + ve.networkResponse.statusCode);
                System.err.println("ve.networkResponse.data = " + new String(ve.networkResponse.data));
                throw new Exception(String.format("Falha ao gravar pedido: %s", new String(ve.networkResponse.data)));
            }

            throw new Exception(String.format("Falha ao gravar pedido: %s", e.getMessage()));
        }
    }
}
