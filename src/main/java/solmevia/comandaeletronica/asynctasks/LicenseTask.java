/*
 * Checks with a license server, off the UI thread, that this device may use the app.
 * doInBackground builds a MobileInfo with the device id, serial, build description and current
 * time. It POSTs that as JSON through Volley to the configured license host and blocks on a
 * RequestFuture until the reply comes. Any failure ends up in the error field. onPostExecute then
 * calls the listener on the UI thread: onPreExecute first, then progress messages, then exactly
 * one of onError or onSuccess, and finally onPostExecute.
 */
package solmevia.comandaeletronica.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import solmevia.comandaeletronica.ComandaEletronicaApplication;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.license.LicenseResult;
import solmevia.comandaeletronica.listeners.HandlerListener;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class LicenseTask extends AsyncTask<Void, String, Void> {
    /**
     * Written only by doInBackground and read in onPostExecute; AsyncTask runs the two in order,
     * so the UI thread sees the stored exception.
     */
    private Exception error;
    private Context context;
    private HandlerListener listener;

    public LicenseTask(HandlerListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first published string is forwarded to the listener.
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            publishProgress("Validando licença de uso...");

            String requestUrl = "http://%s:24444/license/mobile/validate";
            String url = String.format(requestUrl, Global.getConfig().ServidorLicencas);
            final MobileInfo mobile = this.loadMobileInfo();
            // The future acts as both success and error listener. get() blocks this background
            // thread, and a Volley failure comes out as an exception whose cause is the
            // VolleyError, which the catch below unwraps.
            RequestFuture<String> future = RequestFuture.newFuture();
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, future, future) {

                @Override
                public String getBodyContentType() {
                    // Declares JSON in the same encoding that getBody uses to turn the JSON text
                    // into bytes.
                    return String.format("application/json; charset=%s", getParamsEncoding());
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // Only @Expose fields are written, and all four MobileInfo fields carry
                        // it, so the JSON keys are Id, GUID, DeviceInfo and DateTime.
                        return ((new GsonBuilder())
                                .excludeFieldsWithoutExposeAnnotation()
                                .create()
                                .toJson(mobile)
                                .toString().getBytes(getParamsEncoding()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // If the encoding is not supported, the request is sent with no body.
                        return null;
                    }
                }

            };

            // Timeout of 15000 ms with a backoff multiplier of 0; the negative retry count leaves
            // no retry attempts after the first failure.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    15000,
                    -1,
                    0));

            RequestQueue requestQueue = ComandaEletronicaApplication.getRequestQueueInstance();
            requestQueue.add(stringRequest);

            try {
                // The wait has no timeout of its own; it ends when Volley delivers a response or a
                // timeout error to the future.
                String retornoServidor = future.get();

                LicenseResult<Boolean> licenseResult = new LicenseResult<>();
                // The empty instance only supplies the Class object that Gson parses the reply
                // into.
                LicenseResult<Boolean> retorno = new Gson().fromJson(retornoServidor, licenseResult.getClass());

                // Three refusals: an empty reply (Gson returns null), a non-null error field whose
                // text becomes the message, or a false result whose data becomes the message.
                if (retorno == null) {
                    throw new Exception("Nenhuma informação retornada pelo SolmeviaGo.");
                } else if (retorno.getError() != null) {
                    throw new Exception(String.format("%s", retorno.getError()));
                } else if (!retorno.getResult()) {
                    throw new Exception(retorno.getData());
                }

            } catch (Exception err) {
                // Only a wrapped VolleyError has a cause of that type. The refusals thrown just
                // above have none, so they take the else branch, for example becoming "Falha ao
                // validar licença: " followed by the server's error text.
                if ((err.getCause() != null) && VolleyError.class.isAssignableFrom(err.getCause().getClass())) {
                    VolleyError ve = (VolleyError) err.getCause();

                    System.err.println("ve = " + ve.toString());
                    // A network response exists when the server answered with an HTTP error; its
                    // body, decoded with the platform default charset, becomes the message shown
                    // to the user.
                    if (ve.networkResponse != null) {
                        System.err.println("ve.networkResponse = " + ve.networkResponse.toString());
                        System.err.println("ve.networkResponse.statusCode = " + ve.networkResponse.statusCode);
                        System.err.println("ve.networkResponse.data = " + new String(ve.networkResponse.data));

                        throw new Exception(String.format("Falha ao validar licença: %s", new String(ve.networkResponse.data)));
                    } else {
                        throw new Exception(String.format("Falha ao validar licença: %s", err.getMessage()));
                    }

                } else {
                    throw new Exception(String.format("Falha ao validar licença: %s", err.getMessage()));
                }
            }

        } catch (Exception e) {
            // Every failure, including the rethrown ones, is kept here instead of crashing the
            // background thread.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess();
            }

            listener.onPostExecute();
        }
    }

    /**
     * Collects what the server receives: the configured IdPDA, the device serial from Global and a
     * readable device description. It also adds the current time formatted day first, down to the
     * minute.
     */
    private MobileInfo loadMobileInfo() {
        MobileInfo mobileInfo = new MobileInfo();
        mobileInfo.setId(Global.getConfig().IdPDA);
        mobileInfo.setGUID(Global.SerialDispositivo());

        // Build.VERSION.SDK is the API level as a string.
        String deviceName = String.format("Manufact: %s Model: %s SDK %s",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
        mobileInfo.setDeviceInfo(deviceName);

        mobileInfo.setDateTime(Global.FormatDateTime(new Date(System.currentTimeMillis()),
                "dd/MM/yyyy HH:mm"));

        return mobileInfo;
    }

    /**
     * Inner class holding the request body; Gson uses field names as JSON keys, which is why the
     * fields are capitalized.
     */
    class MobileInfo implements Serializable {
        @Expose
        private int Id;
        @Expose
        private String GUID;
        @Expose
        private String DeviceInfo;
        @Expose
        private String DateTime;

        public int getId() {
            return Id;
        }

        public void setId(int pId) {
            Id = pId;
        }

        public String getGUID() {
            return GUID;
        }

        public void setGUID(String guid) {
            GUID = guid;
        }

        public String getDeviceInfo() {
            return DeviceInfo;
        }

        public void setDeviceInfo(String deviceInfo) {
            DeviceInfo = deviceInfo;
        }

        public String getDateTime() {
            return DateTime;
        }

        public void setDateTime(String dateTime) {
            DateTime = dateTime;
        }
    }
}
