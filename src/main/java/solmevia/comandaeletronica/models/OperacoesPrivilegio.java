/*
 * Maps each restricted operation, identified by a numeric code, to the minimum privilege level it
 * needs. The map is a single static map shared by every instance. addOperacao registers the
 * levels, and checkPrivilegio compares a user's level against them.
 */
package solmevia.comandaeletronica.models;

import java.util.HashMap;

public class OperacoesPrivilegio {
	public static enum EnumOperacoes {
		PermiteAlterarServicos(37),
		PermiteExcederQuantidadeMaximaPromocao(47), 
		PermiteVenderPreContaEmitida(51),
		PermiteVenderEmPagamento(52), 
		PermiteEmitirPreconta(54);
		
		private int value;
		
		private EnumOperacoes(int valor) {
			value = valor;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * A linear search over the constants. It returns null for a code that matches none.
		 */
		public static EnumOperacoes checkIsValid(int valor) {
			for(EnumOperacoes operacao : EnumOperacoes.values()) {
				if (operacao.value == valor)
					return operacao;
			}
			
			return null;
		}
	}
	
	private static HashMap<EnumOperacoes, Integer> operPrivilegio = new HashMap<EnumOperacoes, Integer>();

	public static void addOperacao(EnumOperacoes operacao, int privilegio) {
		// The first registration for an operation wins, and later calls with another level are
		// ignored.
		if (!operPrivilegio.containsKey(operacao))
			operPrivilegio.put(operacao, privilegio);
	}
	
	public boolean checkPrivilegio(EnumOperacoes operacao, int privilegio) {
		// An operation that was never registered is always denied. Example: with level 5
		// registered, privilege 5 or more passes and 4 fails.
		if (!operPrivilegio.containsKey(operacao))
			return false;
		
		int privAtual = operPrivilegio.get(operacao);
		return privilegio >= privAtual;		
	}
}
