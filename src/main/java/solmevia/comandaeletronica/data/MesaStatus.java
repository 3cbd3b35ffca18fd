/*
 * Enum whose only declared constant is Inexistente.
 */
package solmevia.comandaeletronica.data;

/**
 * Situação de uma Mesa_backup.
 */
public enum MesaStatus {
	Inexistente
}
