package ci.gouv.dgbf.extension.core;

import java.lang.invoke.MethodType;

import lombok.RequiredArgsConstructor;

/**
 * Reads the elements of an array one after the other, each converted to the requested type.
 */
@RequiredArgsConstructor
public class ArrayContainer {

	final Object[] array;
	final ArrayHelper arrayHelper;
	final NumberHelper numberHelper;
	final TimeHelper timeHelper;
	int index;
	
	@SuppressWarnings("unchecked")
	public <T> T getNext(Class<T> type) {
		// The index advances even past the end of the array, and reads beyond the end return null.
		Object value = arrayHelper.get(array, index++);
		// Maps a primitive type to its wrapper, for example int to Integer, so isInstance also
		// accepts boxed values for primitive requests.
		Class<?> wrapperType = MethodType.methodType(type).wrap().returnType();
		if(value == null || wrapperType.isInstance(value))
			return (T) value;
		if(value instanceof Number number)
			return (T) numberHelper.convert(number, wrapperType);
		return (T) timeHelper.convert(value, wrapperType);
	}
}
