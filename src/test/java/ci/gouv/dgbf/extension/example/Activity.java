/*
 * A persisted activity that belongs to a section; the dynamic query also uses it as its result
 * class and fills it from the selected columns.
 */
package ci.gouv.dgbf.extension.example;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The entity, and the result class of {@link ActivityQuery}.
 */
@Entity @Getter @Setter @NoArgsConstructor
public class Activity {

	public static final String ENTITY_NAME = "Activity";
	
	@Id @GeneratedValue Long identifier;
	String code;
	String name;
	Integer amount;
	@ManyToOne Section section;
	/**
	 * This is not persisted; it holds the section code a query projects, so a result carries it
	 * without loading the section.
	 */
	@Transient String sectionCode;
	
	public Activity(String code,String name,Integer amount,Section section) {
		this.code = code;
		this.name = name;
		this.amount = amount;
		this.section = section;
	}
}
