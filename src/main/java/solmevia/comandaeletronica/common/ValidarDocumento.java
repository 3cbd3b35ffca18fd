package solmevia.comandaeletronica.common;

/**
 * Check digits of a CPF (11 digits) or a CNPJ (14 digits). Anything but digits is ignored, so a
 * masked document is accepted.
 */
public class ValidarDocumento {

	public static boolean check(String documento) {
		String numeros = documento.replaceAll("[^0-9]", "");
		if (numeros.length() == 11)
			return digitosConferem(numeros, new int[] {10, 9, 8, 7, 6, 5, 4, 3, 2}, new int[] {11, 10, 9, 8, 7, 6, 5, 4, 3, 2});
		if (numeros.length() == 14)
			return digitosConferem(numeros, new int[] {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, new int[] {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2});
		return false;
	}

	private static boolean digitosConferem(String numeros, int[] pesos1, int[] pesos2) {
		// A document of one repeated digit passes the arithmetic but is not valid.
		if (numeros.matches("(\\d)\\1*"))
			return false;
		return digito(numeros, pesos1) == numeros.charAt(pesos1.length) - '0'
			&& digito(numeros, pesos2) == numeros.charAt(pesos2.length) - '0';
	}

	private static int digito(String numeros, int[] pesos) {
		int soma = 0;
		for (int i = 0; i < pesos.length; i++)
			soma += (numeros.charAt(i) - '0') * pesos[i];
		int resto = soma % 11;
		return resto < 2 ? 0 : 11 - resto;
	}
}
