/*
 * Converts a date or time value to another java.time or legacy date type. It first turns the value
 * into a ZonedDateTime in the system default zone, then projects that onto the target. Results for
 * local and legacy types therefore depend on the JVM default zone. An unsupported source or target
 * type raises an IllegalArgumentException.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

@ApplicationScoped
public class TimeHelper {

	public Object convert(Object value,Class<?> type) {
		ZonedDateTime zoned = toZonedDateTime(value);
		if(Instant.class.equals(type))
			return zoned.toInstant();
		if(Timestamp.class.equals(type))
			return Timestamp.from(zoned.toInstant());
		// Only the calendar date in the default zone is kept, so the time of day is dropped.
		if(java.sql.Date.class.equals(type))
			return java.sql.Date.valueOf(zoned.toLocalDate());
		if(Date.class.equals(type))
			return Date.from(zoned.toInstant());
		if(LocalDateTime.class.equals(type))
			return zoned.toLocalDateTime();
		if(LocalDate.class.equals(type))
			return zoned.toLocalDate();
		if(LocalTime.class.equals(type))
			return zoned.toLocalTime();
		if(OffsetDateTime.class.equals(type))
			return zoned.toOffsetDateTime();
		if(ZonedDateTime.class.equals(type))
			return zoned;
		throw new IllegalArgumentException(String.format("Impossible de convertir la date %s en %s", value, type.getName()));
	}
	
	ZonedDateTime toZonedDateTime(Object value) {
		ZoneId zone = ZoneId.systemDefault();
		// This is checked before Date because Timestamp extends it, and its toInstant keeps the
		// nanoseconds that getTime would cut to milliseconds.
		if(value instanceof Timestamp timestamp)
			return timestamp.toInstant().atZone(zone);
		// java.sql.Date lands here as well; going through getTime avoids its toInstant, which
		// throws UnsupportedOperationException.
		if(value instanceof Date date)
			return Instant.ofEpochMilli(date.getTime()).atZone(zone);
		if(value instanceof Instant instant)
			return instant.atZone(zone);
		if(value instanceof LocalDateTime localDateTime)
			return localDateTime.atZone(zone);
		// A bare date becomes the start of that day in the default zone.
		if(value instanceof LocalDate localDate)
			return localDate.atStartOfDay(zone);
		// The offset is replaced by the default zone while the same instant is kept, so the clock
		// time may shift.
		if(value instanceof OffsetDateTime offsetDateTime)
			return offsetDateTime.atZoneSameInstant(zone);
		if(value instanceof ZonedDateTime zonedDateTime)
			return zonedDateTime;
		throw new IllegalArgumentException(String.format("La valeur %s n'est pas une date", value));
	}
}
