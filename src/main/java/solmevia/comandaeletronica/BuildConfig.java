package solmevia.comandaeletronica;

/**
 * Build flags. DEBUG stays false: when true, Criptografia.checkSenhaDiaria accepts any key.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
