/*
 * Keeps a static reference to the running Application, set in onCreate, so that
 * getRequestQueueInstance can build the shared Volley queue from its application context without
 * callers passing a Context.
 */
package solmevia.comandaeletronica;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application. Holds the one Volley queue that PedidoTask, PedidoRepository and
 * LicenseTask send their requests through.
 */
public class ComandaEletronicaApplication extends Application {

    private static ComandaEletronicaApplication mInstance;
    private static RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any request is queued, because getRequestQueueInstance reads the
        // application context from it.
        mInstance = this;
    }

    /**
     * Created on first use, from the application context, and shared from then on.
     */
    public static synchronized RequestQueue getRequestQueueInstance() {
        // Because the method is synchronized, the check and the creation happen together, so
        // concurrent first callers still end up sharing one queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mInstance.getApplicationContext());
        }
        return mRequestQueue;
    }
}
