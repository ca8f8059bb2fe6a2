/*
 * Names the projections a caller asks for, unique and in insertion order; the static checks treat
 * a null projection as naming nothing.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ProjectionDto {

	/* in the order of the select */
	Set<String> names = new LinkedHashSet<>();
	
	public static boolean hasName(ProjectionDto projection,String name) {
		return projection != null && projection.names.contains(name);
	}
	
	public static boolean hasOneOfNames(ProjectionDto projection,Collection<String> names) {
		// A null collection of names counts as no match.
		return projection != null && names != null && names.stream().anyMatch(projection.names::contains);
	}
}
