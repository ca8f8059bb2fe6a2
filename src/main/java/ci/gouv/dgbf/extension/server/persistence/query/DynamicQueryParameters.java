/*
 * Gathers the inputs for building a JPA query at run time: a projection, a filter, a page, a
 * result mode and a list of predicates. Callers register predicates with addPredicate, each
 * pairing a named parameter and its value with a query fragment. Predicates can later join those
 * fragments into a WHERE or HAVING clause and bind the values on a TypedQuery. The fluent
 * accessors create empty DTOs on first use, while the static getters accept a null parameters
 * object and return null or an empty set.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.Constant;
import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

public class DynamicQueryParameters<T> {
	
	@Getter @Setter ProjectionDto projection;
	/**
	 * Keeps insertion order; read through getProcessedProjectionsNames, which returns an empty set
	 * when the parameters object is null.
	 */
	Set<String> processedProjectionsNames = new LinkedHashSet<>();
	@Getter @Setter FilterDto filter;
	@Getter @Setter PageDto page;
	@Getter @Setter ResultMode resultMode;
	Predicates predicates;

	/**
	 * Unlike getProjection, which may return null, this never returns null because it stores a new
	 * empty DTO on first call.
	 */
	public ProjectionDto projection() {
		if(projection == null)
			projection = new ProjectionDto();
		return projection;
	}

	public FilterDto filter() {
		if(filter == null)
			filter = new FilterDto();
		return filter;
	}
	
	/**
	 * Predicates.add drops the predicate silently when parameterValue is null, since nullable is
	 * left false here; for example addPredicate("code", null, "t.code = :code") registers nothing.
	 */
	public void addPredicate(String name,String parameterName,Object parameterValue,String expression,boolean having) {
		var predicate = new Predicate();
		predicate.name(name).parameterName(parameterName).parameterValue(parameterValue).expression(expression).having(having);
		predicates().add(predicate);
	}
	
	public void addPredicate(String name,String parameterName,Object parameterValue,String expression) {
		addPredicate(name, parameterName, parameterValue, expression, false);
	}
	
	/**
	 * The name doubles as the parameter name, and having is false, so the expression lands in the
	 * WHERE clause.
	 */
	public void addPredicate(String parameterName,Object parameterValue,String expression) {
		addPredicate(parameterName, parameterName, parameterValue, expression);
	}
	
	Predicates predicates() {
		if(predicates == null)
			predicates = new Predicates();
		return predicates;
	}
	
	public PageDto page() {
		if(page == null)
			page = new PageDto();
		return page;
	}
	
	/**
	 * Shared null guard for the static getters: a null parameters object yields null without
	 * calling the function.
	 */
	static <T> T get(DynamicQueryParameters<?> parameters,Function<DynamicQueryParameters<?>, T> function) {
		return parameters == null ? null : function.apply(parameters);
	}
	
	public static ProjectionDto getProjection(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.getProjection());
	}
	
	public static Set<String> getProjectionNames(DynamicQueryParameters<?> parameters) {
		var projection = getProjection(parameters);
		return projection == null ? Collections.emptySet() : projection.getNames();
	}
	
	static Set<String> getProcessedProjectionsNames(DynamicQueryParameters<?> parameters) {
		var names = get(parameters, p -> p.processedProjectionsNames);
		return names == null ? Collections.emptySet() : names;
	}
	
	public static FilterDto getFilter(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.getFilter());
	}
	
	public static PageDto getPage(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.getPage());
	}
	
	public static ResultMode getResultMode(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.getResultMode());
	}
	
	/**
	 * A null parameters object or an unset mode both resolve to COLLECTION.
	 */
	public static ResultMode getResultModeOrDefaultIfNull(DynamicQueryParameters<?> parameters) {
		return Optional.ofNullable(getResultMode(parameters)).orElseGet(() -> ResultMode.COLLECTION);
	}
	
	public static enum ResultMode {COLLECTION,ONE,COUNT}
	
	@ToString
	static class Predicates {
		List<Predicate> list;
		
		void add(Predicate predicate) {
			if(predicate == null || !predicate.addable())
				return;
			list().add(predicate);
		}
		
		List<Predicate> list() {
			if(list == null)
				list = new ArrayList<>();		
			return list;
		}
		
		String buildWhere() {
			return buildFilter(false);
		}
		
		String buildHaving() {
			return buildFilter(true);
		}
		
		/**
		 * For two WHERE expressions "a = :a" and "b = :b" this gives "WHERE", Constant.SPACE, then
		 * "a = :a AND b = :b"; with none it returns an empty string, so callers can append it
		 * unconditionally.
		 */
		String buildFilter(boolean having) {
			var expressions = getExpressions(having);
			if(expressions.isEmpty())
				return "";
			return (having ? "HAVING" : "WHERE") + Constant.SPACE + expressions.stream().collect(Collectors.joining(" AND "));
		}
		
		/**
		 * The LinkedHashSet keeps registration order and collapses identical expressions into one.
		 */
		Set<String> getExpressions(boolean having) {
			return list == null ? Collections.emptySet() : list.stream().filter(p -> p.havingEquals(having)).map(p -> p.expression()).collect(
					Collectors.toCollection(LinkedHashSet::new));
		}
		
		void setParameters(TypedQuery<?> query) {			
			getParametersValues().entrySet().forEach(entry -> query.setParameter(entry.getKey(), entry.getValue()));			
		}
		
		/**
		 * Values from WHERE and HAVING predicates share one map, so when two predicates use the
		 * same parameter name the later one's value wins.
		 */
		Map<String, Object> getParametersValues() {
			return Optional.ofNullable(list).orElse(List.of()).stream().collect(HashMap::new, (map, p) -> map.put(p.parameterName(), p.parameterValue()), Map::putAll);
		}
		
		/**
		 * Returns true at the first predicate whose name is in names, and false when Core reports
		 * either collection empty.
		 */
		boolean hasOneOfNames(Collection<String> names) {
			if(Core.or(Core.isCollectionEmpty(names),Core.isCollectionEmpty(list)))
				return false;
			for(var predicate : list)
				if(names.contains(predicate.name()))
					return true;
			return false;
		}
		
		static boolean hasOneOfNames(Predicates predicates,Collection<String> names) {
			return predicates != null && predicates.hasOneOfNames(names);
		}
	}
	
	@ToString @Getter @Setter @Accessors(fluent = true)
	static class Predicate {
		String name;
		String parameterName;
		Object parameterValue;
		String expression;
		boolean nullable;
		boolean having;
		
		boolean addable() {
			// Equivalent to parameterValue != null || nullable: a null value is kept only when the
			// predicate is marked nullable.
			return (parameterValue == null && nullable) || parameterValue != null;
		}
		
		boolean havingEquals(boolean value) {
			return having == value;
		}
	}
}
