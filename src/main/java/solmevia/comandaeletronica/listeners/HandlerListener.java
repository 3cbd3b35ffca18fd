/*
 * Callbacks for a task's lifecycle: pre-execute, progress text or object, success with or without
 * a result, error, and post-execute.
 */
package solmevia.comandaeletronica.listeners;

public interface HandlerListener {

    void onProgress(String message);

    void onProgress(HandlerProgress handlerProgress);

    void onSuccess();

    <T> void onSuccess(T coisas);

    void onError(Exception e);

    void onPreExecute();

    void onPostExecute();

}
