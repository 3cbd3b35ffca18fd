/*
 * Generic holder whose result type is chosen by the caller. It has no setters and no constructor
 * arguments, so its three fields stay null unless filled by reflection, as a JSON parser does.
 */
package solmevia.comandaeletronica.license;

/**
 * The licence server's answer to LicenseTask (/license/mobile/validate): result tells whether the
 * licence is granted, data carries the server's message and error is set when the server failed.
 */
public class LicenseResult<T> {

    private T result;
    private String data;
    private String error;

    public T getResult() {
        return result;
    }

    public String getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
