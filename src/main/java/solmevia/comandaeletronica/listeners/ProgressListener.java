/*
 * Progress callbacks: start, updates carrying a message and a long value, and finish.
 */
package solmevia.comandaeletronica.listeners;

public interface ProgressListener {

    void onPreExecute(String s);

    void onProgressUpdate(String s, long r);

    void onFinished(String s);

}
