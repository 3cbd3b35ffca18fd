package solmevia.comandaeletronica.data;

/**
 * Reply of a scale to a weight request, already split into its fields.
 */
public interface IRetornoBalanca {

    /**
     * Weight in kg with a dot as decimal mark (e.g. "1.250"), ready for Double.parseDouble, or an
     * empty string when the reply has no weight.
     */
    String getPeso();
}
