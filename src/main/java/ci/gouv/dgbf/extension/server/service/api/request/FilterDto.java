/*
 * Carries named filter criteria from a request. Lookups by name return the first match, or null
 * when there is none, so getFieldByName gives the same null for a missing criterion and for one
 * whose value is null.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import ci.gouv.dgbf.extension.core.Core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
public class FilterDto {

	List<CriteriaDto> criterias = new ArrayList<>();
	
	public CriteriaDto getCriteriaByName(String name) {
		// Objects.equals lets a null name match a criterion whose name is null.
		return criterias.stream().filter(criteria -> Objects.equals(name, criteria.name)).findFirst().orElse(null);
	}
	
	public Object getFieldByName(String name) {
		CriteriaDto criteria = getCriteriaByName(name);
		return criteria == null ? null : criteria.value;
	}
	
	public static boolean isEmpty(FilterDto filter) {
		return filter == null || Core.isCollectionEmpty(filter.criterias);
	}
	
	@Getter @Setter @NoArgsConstructor @AllArgsConstructor
	public static class CriteriaDto {
		String name;
		Object value;
	}
}
