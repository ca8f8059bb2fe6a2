/*
 * Creates an instance of a class through the constructor with the given parameter types by
 * reflection, and wraps any reflective failure in an IllegalStateException that names the class.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.lang.reflect.Constructor;

@ApplicationScoped
public class ClassHelper {

	/**
	 * @param parameterTypes null for the constructor without parameters
	 */
	public <T> T instantiate(Class<T> klass,Class<?>[] parameterTypes,Object[] arguments) {
		try {
			Constructor<T> constructor = klass.getDeclaredConstructor(parameterTypes);
			// This lets private or package-private constructors be called too.
			constructor.setAccessible(true);
			return constructor.newInstance(arguments);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(String.format("Impossible d'instancier %s", klass.getName()), exception);
		}
	}
}
