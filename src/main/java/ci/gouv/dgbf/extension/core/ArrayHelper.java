/*
 * Returns null for a null array or an out-of-range index instead of throwing.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class ArrayHelper {

	public Object get(Object[] array,int index) {
		return array == null || index < 0 || index >= array.length ? null : array[index];
	}
}
