package solmevia.comandaeletronica.common;

public enum MessageBoxIcon {
	Asterisk,
	Error,
	Exclamation
}
