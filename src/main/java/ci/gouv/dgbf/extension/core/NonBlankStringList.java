/*
 * Collects strings in insertion order and silently drops null, empty or whitespace-only ones.
 */
package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class NonBlankStringList {

	@Getter List<String> strings = new ArrayList<>();
	
	public void add(String string) {
		if(!Core.isStringBlank(string))
			strings.add(string);
	}
}
