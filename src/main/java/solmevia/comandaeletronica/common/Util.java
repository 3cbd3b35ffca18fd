package solmevia.comandaeletronica.common;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

public class Util {

	/**
	 * Deep copy, field by field, so it also serves classes that are not Serializable. Collections,
	 * maps and arrays are copied with their elements; other java.* objects and enums are shared, as
	 * they are not changed in place (a Date is copied). Each object of the graph is copied once.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T Clone(T objeto) {
		try {
			return (T) copia(objeto, new IdentityHashMap<Object, Object>());
		} catch (Exception e) {
			throw new Excecao(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object copia(Object o, Map<Object, Object> copias) throws Exception {
		if (o == null)
			return null;
		if (copias.containsKey(o))
			return copias.get(o);

		Class<?> classe = o.getClass();
		Object copia;
		if (classe.isArray()) {
			int tamanho = Array.getLength(o);
			copia = Array.newInstance(classe.getComponentType(), tamanho);
			copias.put(o, copia);
			for (int i = 0; i < tamanho; i++)
				Array.set(copia, i, copia(Array.get(o, i), copias));
		} else if (o instanceof Collection) {
			Collection<Object> lista = (Collection<Object>) novaInstancia(classe);
			copias.put(o, lista);
			for (Object item : (Collection<Object>) o)
				lista.add(copia(item, copias));
			copia = lista;
		} else if (o instanceof Map) {
			Map<Object, Object> mapa = (Map<Object, Object>) novaInstancia(classe);
			copias.put(o, mapa);
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet())
				mapa.put(copia(e.getKey(), copias), copia(e.getValue(), copias));
			copia = mapa;
		} else if (o instanceof Date) {
			copia = new Date(((Date) o).getTime());
		} else if (classe.isEnum() || classe.getName().startsWith("java.") || classe.getName().startsWith("android.")) {
			copia = o;
		} else {
			copia = novaInstancia(classe);
			copias.put(o, copia);
			for (Class<?> c = classe; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()))
						continue;
					f.setAccessible(true);
					f.set(copia, copia(f.get(o), copias));
				}
			}
		}
		return copia;
	}

	/**
	 * By the no-argument constructor; a class without one is allocated without running any
	 * constructor, as its fields are all copied afterwards.
	 */
	private static Object novaInstancia(Class<?> classe) throws Exception {
		try {
			Constructor<?> construtor = classe.getDeclaredConstructor();
			construtor.setAccessible(true);
			return construtor.newInstance();
		} catch (NoSuchMethodException semConstrutor) {
			Class<?> unsafe = Class.forName("sun.misc.Unsafe");
			Field instancia = unsafe.getDeclaredField("theUnsafe");
			instancia.setAccessible(true);
			return unsafe.getMethod("allocateInstance", Class.class).invoke(instancia.get(null), classe);
		}
	}
}
