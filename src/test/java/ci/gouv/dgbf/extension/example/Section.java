/*
 * A persisted section with a generated identifier, a code that the queries join and filter on, and
 * a name.
 */
package ci.gouv.dgbf.extension.example;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity @Getter @Setter @NoArgsConstructor
public class Section {

	@Id @GeneratedValue Long identifier;
	String code;
	String name;
	
	public Section(String code,String name) {
		this.code = code;
		this.name = name;
	}
}
