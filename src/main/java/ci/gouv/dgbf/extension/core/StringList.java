package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Gathers only the messages whose condition holds, in insertion order, and joins them with
 * newlines so that several checks can report together.
 */
public class StringList {

	@Getter List<String> list = new ArrayList<>();
	
	public void addIfTrue(boolean condition,String message) {
		if(condition)
			list.add(message);
	}
	
	public void addIfBlank(String value,String message) {
		addIfTrue(Core.isStringBlank(value), message);
	}
	
	public void addIfNull(Object value,String message) {
		addIfTrue(value == null, message);
	}
	
	/**
	 * This is the opposite of addIfNull: the message is added when the value is present.
	 */
	public void addIfNotNull(Object value,String string) {
		addIfTrue(value != null, string);
	}
	
	public boolean isListEmpty() {
		return list.isEmpty();
	}
	
	public String stringify() {
		return String.join("\n", list);
	}
}
