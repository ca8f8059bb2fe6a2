/*
 * Converts a number to a wrapper or big-number type; the wrapper targets use the narrowing Number
 * accessors, so 3.9 to Integer gives 3 and large values may wrap.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.math.BigDecimal;
import java.math.BigInteger;

@ApplicationScoped
public class NumberHelper {

	public Object convert(Number number,Class<?> type) {
		if(Long.class.equals(type))
			return number.longValue();
		if(Integer.class.equals(type))
			return number.intValue();
		if(Short.class.equals(type))
			return number.shortValue();
		if(Byte.class.equals(type))
			return number.byteValue();
		if(Double.class.equals(type))
			return number.doubleValue();
		if(Float.class.equals(type))
			return number.floatValue();
		// A BigInteger uses its own constructor and other numbers use their decimal text, so
		// Double 0.1 becomes exactly 0.1 and not its binary expansion.
		BigDecimal decimal = number instanceof BigInteger integer ? new BigDecimal(integer) : new BigDecimal(number.toString());
		if(BigDecimal.class.equals(type))
			return decimal;
		if(BigInteger.class.equals(type))
			return decimal.toBigInteger();
		throw new IllegalArgumentException(String.format("Impossible de convertir le nombre %s en %s", number, type.getName()));
	}
}
