/*
 * Contract for objects that compute a single double value through CalculaValor.
 */
package solmevia.comandaeletronica.models.montagem;

public interface IMontagemCalculo {
    double CalculaValor();
}
