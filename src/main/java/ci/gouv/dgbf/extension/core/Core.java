/*
 * Static shortcuts over Apache Commons Lang for blank and empty checks, conditional formatting,
 * folding boolean arrays and reflective field access.
 */
package ci.gouv.dgbf.extension.core;

import java.lang.reflect.Field;
import java.util.Collection;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class Core {

	public static boolean isStringBlank(String string) {
		return StringUtils.isBlank(string);
	}
	
	public static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
	
	/**
	 * Returns null instead of a partly filled string when any argument is null; for example,
	 * "%s-%s" with "A" and null gives null.
	 */
	public static String formatStringIfAllNotNull(String format,Object ...arguments) {
		return ObjectUtils.allNotNull(arguments) ? String.format(format, arguments) : null;
	}
	
	public static boolean and(boolean ...values) {
		return BooleanUtils.and(values);
	}
	
	public static boolean or(boolean ...values) {
		return BooleanUtils.or(values);
	}
	
	/**
	 * Searches the class and its superclasses with access forced, and returns null when no field
	 * has that name.
	 */
	public static Field getField(Class<?> klass,String name) {
		return FieldUtils.getField(klass, name, true);
	}
	
	public static void setFieldValue(Object object,Field field,Object value) {
		try {
			// The checked IllegalAccessException is rethrown unchecked, so callers need no try
			// block.
			FieldUtils.writeField(field, object, value, true);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(String.format("Impossible d'affecter le champ %s", field.getName()), exception);
		}
	}
}
