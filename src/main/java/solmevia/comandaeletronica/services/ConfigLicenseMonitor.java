/*
 * Immutable settings object: all five fields are final and set once in the constructor, so
 * changing any setting means building a new instance.
 */
package solmevia.comandaeletronica.services;

/**
 * Where and as whom LicenseMonitorService validates the licence: the licence server's host, port
 * and connect timeout (ms), the company's CNPJ (its digits 2 to 8 are the first key) and the
 * device's id.
 */
public class ConfigLicenseMonitor {

    private final String mHost;
    private final int mPort;
    private final int mTimeOut;
    private final String mCNPJ;
    private final int mIdPonto;

    /**
     * Values are stored as given; no range or null check is made here.
     */
    public ConfigLicenseMonitor(String host, int port, int timeOut, String cnpj, int idPonto) {
        mHost = host;
        mPort = port;
        mTimeOut = timeOut;
        mCNPJ = cnpj;
        mIdPonto = idPonto;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public String getCNPJ() {
        return mCNPJ;
    }

    public int getIdPonto() {
        return mIdPonto;
    }
}
