/*
 * Whether a service charge applies, and whether it also applies to the discount.
 */
package solmevia.comandaeletronica.models;

public enum EnumIncideServico {
    Nao,
    Sim,
    Sim_Inclusive_Desconto
}
