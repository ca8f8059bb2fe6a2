/*
 * Builds JPQL query text from named parts that subclasses register (projections, joins,
 * predicates, default orders), runs it on the EntityManager a subclass supplies, and maps each
 * result row onto a new instance of the result class. Subclasses get a builder from
 * projectionBuilder(), joinBuilder(), predicateBuilder() or orderBuilder(), set its fields, and
 * call build(), which adds the part to the shared Projections, Joins, Predicates or defaultOrders.
 * At query time buildQueryString turns filter fields into entries in the parameters' predicates
 * and then assembles SELECT, FROM, joins, WHERE, GROUP BY, HAVING and ORDER BY. Each projection
 * used is recorded in parameters.processedProjectionsNames, and map later replays those names so
 * each result consumer reads its value from the row.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.ArrayContainer;
import ci.gouv.dgbf.extension.core.ArrayHelper;
import ci.gouv.dgbf.extension.core.ClassHelper;
import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.core.NonBlankStringList;
import ci.gouv.dgbf.extension.core.NumberHelper;
import ci.gouv.dgbf.extension.core.StringList;
import ci.gouv.dgbf.extension.core.TimeHelper;
import ci.gouv.dgbf.extension.core.throwable.Thrower;
import ci.gouv.dgbf.extension.server.persistence.PersistenceHelper;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * @param <R> is the result class
 */
public abstract class AbstractDynamicQuery<R> {

	/**
	 * Shared by the nested classes, which log at FINEST both the built query text and each join's
	 * eligibility decision.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractDynamicQuery.class.getName());

	@Getter @Setter protected String entityName;
	@Getter @Setter protected String variableName;
	@Inject protected ArrayHelper arrayHelper;
	@Inject protected NumberHelper numberHelper;
	@Inject protected ClassHelper classHelper;
	@Inject protected TimeHelper timeHelper;
	@Inject protected Thrower thrower;
	
	protected Class<R> resultClass;
	protected Projections projections;
	protected ProjectionBuilder projectionBuilder;
	protected Joins joins;
	protected JoinBuilder joinBuilder;
	protected Predicates predicates;
	protected PredicateBuilder predicateBuilder;
	protected Map<String,Boolean> defaultOrders;
	protected OrderBuilder orderBuilder;
	
	protected AbstractDynamicQuery(Class<R> resultClass) {
		this.resultClass = resultClass;
		try {
			// ENTITY_NAME is read as a public static field, hence get(null); if it is missing only
			// a warning is logged, and validate then rejects the blank entity name before any
			// query is built.
			entityName = (String) this.resultClass.getField("ENTITY_NAME").get(null);
		} catch (Exception exception) {
			Logger.getLogger(getClass().getName()).warning("Could not compute entity name");
		}
		// The root alias "t" matches the default tupleVariableName and parentTupleVariableName of
		// the builders below, so parts built with defaults refer to the root entity.
		variableName = "t";
		projections = new Projections();
		joins = new Joins();
		predicates = new Predicates();
		defaultOrders = new LinkedHashMap<>();
	}
	
	protected abstract EntityManager getEntityManager();
	
	/**
	 * Accepts only COLLECTION mode; the query is paged by buildQuery, each row goes through the
	 * transform hook, then one result object is built per row.
	 */
	public List<R> getMany(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters,DynamicQueryParameters.ResultMode.COLLECTION);
		TypedQuery<Object[]> query = buildQuery(parameters);
		List<Object[]> arrays = query.getResultList();
		arrays = transform(arrays,parameters);
		return map(arrays,parameters);
	}
	
	void validateResultMode(DynamicQueryParameters<R> parameters,DynamicQueryParameters.ResultMode expected) {
		// The mode comes from the parameters, or their default when they carry none; a mismatch
		// fails before any query text is built.
		DynamicQueryParameters.ResultMode resultMode = DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters);
		if(!expected.equals(resultMode))
			throw new IllegalStateException("Le mode de résultat doit être "+expected+" et non "+resultMode);
	}
	
	protected List<Object[]> transform(List<Object[]> arrays,DynamicQueryParameters<R> parameters) {
		// A null result list becomes an empty one, so the mapping step always receives a list.
		return Optional.ofNullable(arrays).orElse(Collections.emptyList()).stream().map(array -> transform(array, parameters)).toList();
	}
	
	/**
	 * Hook for subclasses to reshape a raw row before mapping; the default returns it unchanged.
	 */
	protected Object[] transform(Object[] array,DynamicQueryParameters<R> parameters) {
		return array;
	}
	
	/**
	 * Accepts only ONE mode; a null row from the single-result getter maps to a null result.
	 */
	public R getOne(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters,DynamicQueryParameters.ResultMode.ONE);
		TypedQuery<Object[]> query = buildQuery(parameters);
		Object[] array = new SingleResultGetter<Object[]>(query).get();
		array = transform(array,parameters);
		return map(array,parameters);
	}
	
	protected List<R> map(List<Object[]> arrays,DynamicQueryParameters<R> parameters) {
		return arrays.stream().map(array -> map(array,parameters)).toList();
	}
	
	protected R map(Object[] array,DynamicQueryParameters<R> parameters) {
		if(array == null)
			return null;
		ArrayContainer arrayContainer = new ArrayContainer(array, arrayHelper, numberHelper, timeHelper);
		return map(arrayContainer,parameters);
	}
	
	protected R map(ArrayContainer arrayContainer,DynamicQueryParameters<R> parameters){
		// A fresh instance is made for every row, so mapping never carries values from one row to
		// the next.
		R r = classHelper.instantiate(resultClass, null, null);
		map(arrayContainer,parameters,r);
		return r;
	}
	
	protected void map(ArrayContainer arrayContainer,DynamicQueryParameters<R> parameters,R r){
		// Names are replayed in the order buildProjections recorded them, which is the order of
		// the expressions in the SELECT clause, so each consumer reads the next value of the row
		// in step; a name only gets recorded when its projection exists, so the map lookup finds
		// it.
		DynamicQueryParameters.getProcessedProjectionsNames(parameters)
			.forEach(name -> projections.map.get(name).resultConsumer.accept(r,arrayContainer));
	}
	
	protected void mapIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		// Runs the action only when the requested projection contains the given name.
		if(ProjectionDto.hasName(parameters.projection, name))
			runnable.run();
	}
	
	public long count(DynamicQueryParameters<R> parameters) {
		TypedQuery<Long> query = buildCountQuery(parameters);
		// All returned counts are summed: without grouping there is one row, while a grouped count
		// query with a HAVING clause returns one count per group.
		return query.getResultList().stream().mapToLong(Long::longValue).sum();
	}
	
	public TypedQuery<Long> buildCountQuery(DynamicQueryParameters<R> parameters) {
		// COUNT mode makes buildQueryString emit a COUNT select and skip ORDER BY; this query is
		// never paged.
		validateResultMode(parameters,DynamicQueryParameters.ResultMode.COUNT);
		validate(parameters);
		String queryString = buildQueryString(parameters);
		TypedQuery<Long> query = getEntityManager().createQuery(queryString,Long.class);
		setParameters(query, parameters);
		return query;
	}
	
	public TypedQuery<Object[]> buildQuery(DynamicQueryParameters<R> parameters) {
		// Validation runs first so a missing entity name, alias or EntityManager fails with one
		// combined message instead of during query creation.
		validate(parameters);
		String queryString = buildQueryString(parameters);
		TypedQuery<Object[]> query = getEntityManager().createQuery(queryString,Object[].class);
		setParameters(query, parameters);
		// Paging applies only in COLLECTION mode; in ONE mode the query is left unpaged.
		setPage(query, parameters);
		return query;
	}
	
	protected void setPage(TypedQuery<Object[]> query,DynamicQueryParameters<R> parameters) {
		if(DynamicQueryParameters.ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)))
			PersistenceHelper.page(query, DynamicQueryParameters.getPage(parameters));
	}
	
	protected void validate(DynamicQueryParameters<R> parameters) {
		// Collects every problem before throwing, so one exception lists them all.
		StringList messages = new StringList();
		messages.addIfBlank(entityName, "Le nom de l'entité ne doit pas être nul");
		messages.addIfBlank(variableName, "Le nom de la variable ne doit pas être nul");
		messages.addIfNull(getEntityManager(), "Le gestionnaire d'entité ne doit pas être nul");
		if(!messages.isListEmpty())
			throw new IllegalStateException(messages.stringify());
	}
	
	public String buildQueryString(DynamicQueryParameters<R> parameters) {
		NonBlankStringList tokens = new NonBlankStringList();
		
		// The group-by text is computed before the select text because, in COUNT mode, the select
		// depends on whether grouping applies.
		String fromString = buildFromString(parameters);
		String groupByString = buildGroupByString(parameters);
		
		// The default FROM text is never blank; a subclass that returns a blank FROM gets an empty
		// query string.
		if(!Core.isStringBlank(fromString)) {
			
			tokens.add(buildSelectString(parameters, groupByString));
			
			tokens.add(fromString);
			
			// Predicates must be added to the parameters before both the WHERE text and the join
			// text are built, since join eligibility checks the predicate names present in the
			// parameters.
			buildPredicates(parameters);
			
			String whereString = buildWhereString(parameters);
			tokens.add(buildJoinString(parameters));
			tokens.add(whereString);
			
			addGroupBy(parameters, tokens, groupByString);
			tokens.add(buildHavingString(parameters));

			// ORDER BY is added only in COLLECTION mode; counts and single results skip it.
			runIfResultModeCollection(parameters, () -> tokens.add(buildOrderByString(parameters)));
			
		}
		
		// Clauses are joined by single spaces, for example "SELECT t.code,t.name FROM Entity t
		// JOIN Other other ON other = t.other WHERE ... ORDER BY t.code ASC".
		String string = tokens.getStrings().stream().collect(Collectors.joining(" "));
		LOGGER.log(Level.FINEST, "Query built. {0}",string);
		return string;
	}
		
	protected void addGroupBy(DynamicQueryParameters<R> parameters,NonBlankStringList tokens,String groupByString) {
		// In COUNT mode GROUP BY is dropped unless a HAVING clause exists, so a plain count yields
		// one row; with HAVING the groups are kept and count sums the per-group rows.
		if(!DynamicQueryParameters.ResultMode.COUNT.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)) || !Core.isStringBlank(buildHavingString(parameters)))
			tokens.add(groupByString);
	}
	
	void runIfResultModeCollection(DynamicQueryParameters<R> parameters,Runnable runnable) {
		if(DynamicQueryParameters.ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)))
			runnable.run();
	}
	
	/* Select */
	
	protected String buildSelectString(DynamicQueryParameters<R> parameters,String groupByString) {
		// In COUNT mode the result is COUNT(t), or COUNT(DISTINCT(t)) when a GROUP BY applies;
		// otherwise the projection expressions are joined with commas, or t.identifier when none
		// is produced.
		String string;
		if(DynamicQueryParameters.ResultMode.COUNT.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters))) {
			if(Core.isStringBlank(groupByString))
				string = String.format("COUNT(%s)", variableName);
			else
				string = String.format("COUNT(DISTINCT(%s))", variableName);
		} else {
			// Blank expressions are filtered out so they add no empty item between commas.
			Collection<String> projectionsStrings = Optional.ofNullable(buildProjections(parameters))
					.orElse(Collections.emptyList())
					.stream()
					.filter(s -> !Core.isStringBlank(s))
					.toList();
			
			if(Core.isCollectionEmpty(projectionsStrings))
				string = fieldName(variableName, "identifier");
			else
				string = projectionsStrings.stream().collect(Collectors.joining(","));
		}
		
		return "SELECT " + string;
	}
	
	protected ProjectionBuilder projectionBuilder() {
		// Each call replaces the stored builder; callers configure the returned instance and call
		// build() to register it.
		projectionBuilder = new ProjectionBuilder();
		return projectionBuilder;
	}
	
	protected Collection<String> buildProjections(DynamicQueryParameters<R> parameters) {
		Collection<String> projections = new ArrayList<>();
		buildProjections(parameters,projections);
		return projections;
	}
	
	protected void buildProjections(DynamicQueryParameters<R> parameters,Collection<String> projections) {
		// Unknown names are logged and skipped without being recorded, so map never calls a
		// consumer for a column that was never selected.
		DynamicQueryParameters.getProjectionNames(parameters).forEach(name -> {
			Projection projection = this.projections.getMap().get(name);
			if(projection == null)
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "La projection nommée {0} pas encore été définie.", name);
			else {
				projections.add(projection.buildExpression(parameters));
				parameters.processedProjectionsNames.add(name);
			}
		});
	}
	
	@Deprecated
	protected void addVariableProjection(Set<String> projections, String fieldName,String variableName) {
		projections.add(String.format("%s.%s", variableName,fieldName));
	}
	
	@Deprecated
	protected void addVariableProjection(Set<String> projections, String fieldName) {
		addVariableProjection(projections,fieldName,variableName);
	}
	
	@Deprecated
	protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames,String variableName) {
		fieldsNames.forEach(fieldName -> addVariableProjection(projections, fieldName, variableName));
	}
	
	@Deprecated
	protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames) {
		addVariableProjections(projections, fieldsNames,variableName);
	}
	
	@Deprecated
	protected void addVariableProjections(Set<String> projections,String ...fieldsNames) {
		addVariableProjections(projections, new LinkedHashSet<>(Arrays.asList(fieldsNames)));
	}
	
	@Deprecated
	protected void projectIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		if(ProjectionDto.hasName(parameters.projection, name))
			runnable.run();
	}
	
	@Deprecated
	public void addProjection(String name,Supplier<String> expressionSupplier,BiConsumer<R,ArrayContainer> resultConsumer) {
		this.projections.add(name, expressionSupplier,resultConsumer);
	}
	
	/* From */
	
	protected String buildFromString(DynamicQueryParameters<R> parameters) {
		// The entity name and alias together form the root range variable, e.g. "FROM Entity t".
		return String.format("FROM %s %s", entityName,variableName);
	}
	
	/* Joins */
	
	protected JoinBuilder joinBuilder() {
		// Same pattern as projectionBuilder(): the returned builder registers into joins on
		// build().
		joinBuilder = new JoinBuilder();
		return joinBuilder;
	}
	
	protected String buildJoinString(DynamicQueryParameters<R> parameters) {
		// Joins are kept in registration order and joined with spaces after the FROM clause.
		Set<String> joinSet = Optional.ofNullable(buildJoins(parameters)).orElse(Collections.emptySet());
		return joinSet.stream().collect(Collectors.joining(" "));
	}
	
	protected Set<String> buildJoins(DynamicQueryParameters<R> parameters) {
		Set<String> set = new LinkedHashSet<>();
		buildJoins(parameters,set);
		return set;
	}
	
	protected void buildJoins(DynamicQueryParameters<R> parameters,Set<String> set) {
		// Only joins whose projection or predicate names match the current parameters, and which
		// are not disabled, are included.
		set.addAll(joins.set.stream().filter(join -> join.isEligible(parameters)).map(Join::getExpression).toList());
	}

	/* Filter */
	
	String buildFilterString(DynamicQueryParameters<R> parameters,Function<DynamicQueryParameters.Predicates, String> function) {
		// Null parameters or a null predicates container yield an empty clause, which the token
		// list then leaves out.
		return parameters == null || parameters.predicates == null ? "" : function.apply(parameters.predicates);
	}
	
	/* Where */
	
	protected PredicateBuilder predicateBuilder() {
		// Same pattern as projectionBuilder(): the returned builder registers into predicates on
		// build().
		predicateBuilder = new PredicateBuilder();
		return predicateBuilder;
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters) {
		FilterDto filter = DynamicQueryParameters.getFilter(parameters);
		// An empty filter adds no predicates, so WHERE and HAVING stay as the parameters already
		// had them.
		if(!FilterDto.isEmpty(filter))
			buildPredicates(parameters,filter);
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters,FilterDto filter) {
		// Each registered predicate whose name is a field of the filter is added with its name
		// reused as the parameter name, the value taken from the filter, the expression built from
		// that field's criteria, and its having flag.
		predicates.set.forEach(predicate -> {
			if(filter.getFieldByName(predicate.name) != null)
				parameters.addPredicate(predicate.name, predicate.name,predicate.valueFunction.apply(filter),predicate.expressionFunction.apply(filter.getCriteriaByName(predicate.name)), predicate.having);
		});
	}
	
	protected String buildWhereString(DynamicQueryParameters<R> parameters) {
		return buildFilterString(parameters, p -> p.buildWhere());
	}
	
	@Deprecated
	protected void addPredicateIfNotNull(StringList predicates,Object value,String predicate) {
		predicates.addIfNotNull(value, predicate);
	}
	
	/* Group by */
	
	protected String buildGroupByString(DynamicQueryParameters<R> parameters) {
		// Empty groups produce no clause; otherwise e.g. {t.code, t.name} becomes "GROUP BY
		// t.code,t.name".
		Set<String> set = buildGroups(parameters);
		if(Core.isCollectionEmpty(set))
			return "";
		else
			return "GROUP BY " + set.stream().collect(Collectors.joining(","));
	}
	
	protected Set<String> buildGroups(DynamicQueryParameters<R> parameters) {
		// Grouping is off by default; subclasses override both isGrouped and
		// buildGroups(parameters, groups) to enable it.
		boolean isGrouped = isGrouped(parameters);
		if(!isGrouped)
			return Collections.emptySet();
		Set<String> set = new LinkedHashSet<>();
		buildGroups(parameters,set);	
		return set;
	}
	
	/**
	 * Empty hook: subclasses add group expressions here.
	 */
	protected void  buildGroups(DynamicQueryParameters<R> parameters,Set<String> groups) {};
	
	protected boolean isGrouped(DynamicQueryParameters<R> parameters) {
		return false;
	}
	
	/* Having */
	
	protected String buildHavingString(DynamicQueryParameters<R> parameters) {
		// The HAVING text comes from the predicates held by the parameters, the same source as the
		// WHERE text.
		return buildFilterString(parameters, p -> p.buildHaving());
	}
	
	/* Order by */
	
	protected String buildOrderByString(DynamicQueryParameters<R> parameters) {
		// For example defaultOrders {t.code→true, t.name→false} becomes "ORDER BY t.code
		// ASC,t.name DESC".
		Set<String> set = buildOrders(parameters);
		if(Core.isCollectionEmpty(set))
			return "";
		else
			return "ORDER BY " + set.stream().collect(Collectors.joining(","));
	}	
	
	protected Set<String> buildOrders(DynamicQueryParameters<R> parameters) {
		// Ordering applies only when default orders are registered unless a subclass overrides
		// isOrdered.
		boolean isOrdered = isOrdered(parameters);
		if(!isOrdered)
			return Collections.emptySet();
		Set<String> set = new LinkedHashSet<>();
		buildOrders(parameters,set);	
		return set;
	}
	
	protected void buildOrders(DynamicQueryParameters<R> parameters,Set<String> orders) {
		// A null or true flag means ascending and false means descending; entries keep their
		// insertion order.
		orders.addAll(defaultOrders.entrySet().stream().map(entry -> entry.getKey()+(entry.getValue() == null || entry.getValue() == true ? " ASC":" DESC") ).toList());
	}
	
	protected OrderBuilder orderBuilder() {
		// Same pattern as projectionBuilder(): the returned builder writes into defaultOrders on
		// build().
		orderBuilder = new OrderBuilder();
		return orderBuilder;
	}
	
	protected boolean isOrdered(DynamicQueryParameters<R> parameters) {
		return !defaultOrders.isEmpty();
	}
	
	/* Parameters  */
	
	protected void setParameters(TypedQuery<?> query,DynamicQueryParameters<R> parameters) {
		// Parameter values come from the predicates held by the parameters, so buildPredicates
		// must already have run on the same parameters, which buildQueryString does first.
		if(parameters != null && parameters.predicates != null)
			parameters.predicates.setParameters(query);
	}
	
	protected void setParameterIfValueNotNull(Query query,String name,Object value) {
		// A null value is never bound, so the query must not reference that parameter in that
		// case.
		if(value != null)
			query.setParameter(name, value);
	}
	
	/* Query string helper */
	
	protected String fieldName(String ...names) {
		// Joins path parts with dots, e.g. fieldName("t","identifier") gives "t.identifier".
		return Arrays.asList(names).stream().collect(Collectors.joining("."));
	}
	
	protected String formatValueOrZeroIfNull(String variableName,String valueFieldName) {
		return formatValueOrZeroIfNull(String.format("%s.%s", variableName,valueFieldName));
	}
	
	protected String formatValueOrZeroIfNull(String value) {
		// Wraps the expression as COALESCE(x,0), so a null value reads as zero.
		return String.format("COALESCE(%s,0)", value);
	}
	
	protected String formatSum(String value) {
		return String.format("SUM(%s)", value);
	}
	
	protected String formatCase(String condition,String whenTrue,String whenFalse) {
		// formatCase("a > 0","a","0") gives "CASE WHEN a > 0 THEN a ELSE 0 END".
		return String.format("CASE WHEN %1$s THEN %2$s ELSE %3$s END", condition,whenTrue,whenFalse);
	}
	
	protected String formatConcat(String ...strings) {
		return String.format("CONCAT(%s)", Arrays.asList(strings).stream().collect(Collectors.joining(",")));
	}
	
	protected String formatConcatName(String tupleVariableName) {
		// Concatenates the tuple's name path with an empty string literal, e.g.
		// "CONCAT(x.name,'')".
		return formatConcat(fieldName(tupleVariableName,"name"),"''");
	}
	
	protected String formatConcatCode(String tupleVariableName) {
		return formatConcat(fieldName(tupleVariableName,"code"),"''");
	}
	
	protected String formatConcatCodeName(String tupleVariableName) {
		// Produces "CONCAT(x.code,' ',x.name)", code and name separated by a space.
		return formatConcat(fieldName(tupleVariableName,"code"),"' '",fieldName(tupleVariableName,"name"));
	}
	
	protected String formatSubQuery(String string) {
		return String.format("(%s)", string);
	}
	
	/**
	 * Registry of projections by name; adding a name that exists replaces the earlier projection.
	 */
	@Getter @Setter
	class Projections {
		Map<String,Projection> map = new HashMap<>();
		
		public Projections() {}
		
		Projections add(String name,Projection projection) {
			map.put(name, projection);
			return this;
		}
		
		public Projections add(String name,Supplier<String> expressionSupplier,BiConsumer<R,ArrayContainer> resultConsumer) {
			return add(name, new Projection().expressionSupplier(expressionSupplier).resultConsumer(resultConsumer));
		}
	}

	/**
	 * A registered projection: the SQL expression source, an optional alias, and the consumer that
	 * copies its value from a row onto a result object.
	 */
	@Accessors(fluent = true,chain = true) @Getter @Setter
	class Projection {
		Function<DynamicQueryParameters<?>, String> expressionFunction;
		Supplier<String> expressionSupplier;
		String alias;
		Boolean grouped;
		BiConsumer<R,ArrayContainer> resultConsumer;
		
		String buildExpression(DynamicQueryParameters<?> parameters) {
			String expression = null;
			// A function of the parameters takes precedence over the fixed supplier.
			if(expressionFunction != null) {
				expression = expressionFunction.apply(parameters);
			} else {
				expression = expressionSupplier.get();
			}			
			// A non-null alias appends " AS alias", e.g. "t.code" with alias "code" becomes
			// "t.code AS code".
			return expression + Optional.ofNullable(alias).map(value -> " AS "+alias).orElse("");
		}
	}
	
	/**
	 * Fluent builder for projections: set at least a name and either an expression, a supplier, a
	 * function, or a fieldName, then call build().
	 */
	@Accessors(fluent = true, chain = true) @Getter @Setter
	protected class ProjectionBuilder {
		String name;
		String nameFieldName;
		Supplier<String> expressionSupplier;
		Function<DynamicQueryParameters<?>, String> expressionFunction;
		String expression;
		String tupleVariableName = "t";
		String alias;
		Boolean grouped;
		String fieldName;
		BiConsumer<R,ArrayContainer> resultConsumer;
		
		public ProjectionBuilder() {}
		
		public ProjectionBuilder alias() {
			// Copies the current name, so call it after name(...); called earlier it copies
			// whatever name holds at that moment.
			alias = name;
			return this;
		}
		
		public void build() {
			name = buildName();
			
			Projection projection = new Projection();
			projection.expressionSupplier = buildExpressionSupplier();
			projection.expressionFunction = expressionFunction;
			projection.alias = alias;
			projection.grouped = grouped;
			projection.resultConsumer = buildResultConsumer();
			
			StringList messages = new StringList();
			messages.addIfBlank(name, "Le nom de la projection est obligatoire");
			messages.addIfNull(projection.expressionSupplier, String.format("L'expression de la projection %s est obligatoire",name));
			messages.addIfNull(projection.resultConsumer, String.format("Le consommateur du resultat de la projection %s est obligatoire",name));
			// Missing name, expression or result consumer is reported through thrower as an
			// IllegalArgumentException with messages joined by newlines, before anything is
			// registered.
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			
			projections.add(name, projection);
		}
		
		String buildName() {
			return name;
		}
		
		Supplier<String> buildExpressionSupplier(){
			// An explicit supplier wins; otherwise the supplier is this builder's buildExpression,
			// evaluated when the query is built, and it is null only when there is no function and
			// no derivable expression.
			return Optional.ofNullable(expressionSupplier).orElse(expressionFunction == null && buildExpression() == null ? null : this::buildExpression);
		}
		
		String buildExpression() {
			// Falls back to tupleVariableName.fieldName, e.g. "t" and "amount" give "t.amount".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s", tupleVariableName,fieldName));
		}
		
		BiConsumer<R,ArrayContainer> buildResultConsumer(){
			// Without an explicit consumer and with a fieldName, a reflective consumer is made: it
			// looks up the field named nameFieldName (or fieldName) on the result object's class
			// and sets it to the container's next value read as that field's type.
			return Optional.ofNullable(resultConsumer).orElse(Core.isStringBlank(fieldName) ? null : (object, container) -> {
				Field field = Core.getField(object.getClass(), Optional.ofNullable(nameFieldName).orElse(fieldName));
				Core.setFieldValue(object, field, container.getNext(field.getType()));	
			});
		}
	}
	
	/**
	 * Joins in registration order; since Join equality uses only the expression, adding an
	 * existing expression leaves the first registration in place.
	 */
	class Joins {
		@Getter @Setter Set<Join> set = new LinkedHashSet<>();
		
		public Joins() {}
		
		Joins add(String expression,Set<String> projectionsNames,Set<String> predicatesNames,Function<DynamicQueryParameters<?>, Boolean> disabledFunction) {
			Join join = new Join();
			join.expression = expression;
			join.projectionsNames=projectionsNames;
			join.predicatesNames=predicatesNames;
			join.disabledFunction = disabledFunction;
			set.add(join);
			return this;
		}
		
		Joins add(String expression,Set<String> projectionsNames,Set<String> predicatesNames) {
			return add(expression, projectionsNames, predicatesNames,null);
		}
		
		String getExpressionByProjectionName(String name) {
			// Returns the expression of the first join, in registration order, that lists the
			// name, or null when none does.
			for(Join join : set)
				if(join.projectionsNames.contains(name))
					return join.expression;
			return null;
		}
		
		String getExpressionByPredicateName(String name) {
			for(Join join : set)
				if(join.predicatesNames.contains(name))
					return join.expression;
			return null;
		}
	}
	
	/**
	 * A join expression and the projection and predicate names that require it; equality and
	 * hashing use only the expression.
	 */
	@Getter @Setter @EqualsAndHashCode(onlyExplicitlyIncluded=true)
	class Join {
		@EqualsAndHashCode.Include String expression;
		Set<String> projectionsNames = new HashSet<>();
		Set<String> predicatesNames = new HashSet<>();
		Function<DynamicQueryParameters<?>, Boolean> disabledFunction;
		
		public Join() {}
		
		boolean isEligible(DynamicQueryParameters<R> parameters) {
			boolean projectionsHasOneOfNames = ProjectionDto.hasOneOfNames(parameters.projection,projectionsNames);
			boolean predicatesHasOneOfNames = DynamicQueryParameters.Predicates.hasOneOfNames(parameters.predicates, predicatesNames);
			boolean isDisabled = isDisabled(parameters);
			// A join is used when the requested projection or the parameters' predicates include
			// one of its names, and it is not disabled.
			boolean isEligible = Core.or(projectionsHasOneOfNames,predicatesHasOneOfNames) && isDisabled == false;
			LOGGER.log(Level.FINEST, "éligibilité. expression={0}, projections={1}, prédicats={2}, projections contient={3}, predicats contient={4}, désactivé={5} -> éligible={6}"
					,new Object[]{expression,projectionsNames,predicatesNames,projectionsHasOneOfNames,predicatesHasOneOfNames,isDisabled,isEligible});
			return isEligible;
		}
		
		boolean isDisabled(DynamicQueryParameters<R> parameters) {
			// Only a TRUE result disables the join; a missing function or a null or false result
			// keeps it enabled.
			return disabledFunction != null && Boolean.TRUE.equals(disabledFunction.apply(parameters));
		}
	}
	
	/**
	 * Fluent builder for joins; without an explicit expression it produces "[LEFT |RIGHT ]JOIN
	 * Entity alias ON alias.field = t.parentField", defaulting both fields to identifier.
	 */
	@Accessors(fluent = true, chain = true) @Getter @Setter
	protected class JoinBuilder {
		@Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) Set<String> projectionsNames = new LinkedHashSet<>();
		@Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) Set<String> predicatesNames = new LinkedHashSet<>();
		String expression;
		String parentTupleVariableName = "t";
		String parentFieldName = "identifier";
		Boolean leftInnerOrRight;
		Class<?> entityClass;
		String entityName;
		String tupleVariableName;
		String fieldName = "identifier";
		Function<DynamicQueryParameters<?>, Boolean> disabledFunction;
		
		public JoinBuilder() {}
		
		public JoinBuilder addProjectionsNames(Set<String> strings) {
			projectionsNames.addAll(strings);
			return this;
		}
		
		public JoinBuilder projectionsNames(String ...strings) {
			// Set.of rejects duplicate or null names with an exception.
			return addProjectionsNames(Set.of(strings));
		}
		
		public JoinBuilder addPredicatesNames(Set<String> strings) {
			predicatesNames.addAll(strings);
			return this;
		}
		
		public JoinBuilder predicatesNames(String ...strings) {
			return addPredicatesNames(Set.of(strings));
		}
		
		public JoinBuilder with(Class<?> entityClass) {
			entityClass(entityClass);
			// The alias and parent field become the uncapitalized class name, e.g. class Budget
			// gives alias budget joined on t.budget.
			on(StringUtils.uncapitalize(entityClass.getSimpleName()));
			return this;
		}
		
		public JoinBuilder with(String entityName) {
			entityName(entityName);
			on(StringUtils.uncapitalize(entityName));
			return this;
		}
		
		public JoinBuilder on(String parentFieldName) {
			// Clearing fieldName makes the join compare the joined alias itself, e.g. on("budget")
			// with name Budget gives "JOIN Budget budget ON budget = t.budget".
			fieldName = null;
			parentFieldName(parentFieldName);
			tupleVariableName(parentFieldName);
			return this;
		}
		
		public void build() {
			StringList messages = new StringList();
			// The entity and alias are resolved before the expression, so one of entityName or
			// entityClass must be set even when an explicit expression is given, or
			// buildEntityName throws.
			String computedEntityName = buildEntityName();
			String computedTupleVariableName = buildTupleVariableName();
			String computedExpression = buildExpression(computedEntityName,computedTupleVariableName);
			messages.addIfNull(computedExpression, "L'expression de la jointure est obligatoire");
			// A join with neither projection nor predicate names is rejected, since isEligible
			// could never select it.
			messages.addIfTrue(Core.and(Core.isCollectionEmpty(projectionsNames),Core.isCollectionEmpty(predicatesNames)),
					"Une projection ou un predicat de la jointure est obligatoire");
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			// The builder's own name sets are handed to the join, not copies of them.
			joins.add(computedExpression, projectionsNames, predicatesNames, disabledFunction);
		}
		
		String buildExpression(String entityName,String tupleVariableName) {
			// Blank fieldName or parentFieldName drop the dotted suffix; with defaults and entity
			// Item, alias item: "JOIN Item item ON item.identifier = t.identifier".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%1$sJOIN %2$s %3$s ON %3$s%4$s = %5$s%6$s"
					, leftInnerOrRight(),entityName,tupleVariableName,Core.isStringBlank(fieldName) ? "" : "."+fieldName
					,parentTupleVariableName,Core.isStringBlank(parentFieldName) ? "" : "."+parentFieldName));
		}
		
		String buildEntityName() {
			if(!Core.isStringBlank(entityName))
				return entityName;
			if(entityClass != null)
				return getEntityManager().getEntityManagerFactory().getMetamodel().entity(entityClass).getName();	
			throw new IllegalStateException("Le nom de l''entité est obligatoire");
		}
		
		String buildTupleVariableName() {
			if(!Core.isStringBlank(tupleVariableName))
				return tupleVariableName;
			if(entityClass != null)
				return StringUtils.uncapitalize(entityClass.getSimpleName());	
			throw new IllegalStateException("Le nom de variable de l''entité est obligatoire");
		}
		
		String leftInnerOrRight() {
			// Null gives a plain (inner) JOIN, true LEFT, false RIGHT.
			if(leftInnerOrRight == null)
				return "";
			return leftInnerOrRight.booleanValue() ? "LEFT " : "RIGHT ";
		}
	}
	
	/**
	 * Predicates in registration order; since Predicate equality uses only the name,
	 * re-registering a name leaves the first one in place.
	 */
	class Predicates {
		@Getter @Setter Set<Predicate> set = new LinkedHashSet<>();
		
		public Predicates() {}
		
		Predicates add(Predicate predicate) {
			set.add(predicate);
			return this;
		}
	}
	
	/**
	 * A filter predicate: its name is both the filter field name and the query parameter name;
	 * having is passed along when it is added to the parameters.
	 */
	@Accessors(fluent = true, chain = true) @Getter @Setter @EqualsAndHashCode(onlyExplicitlyIncluded = true)
	class Predicate {
		@EqualsAndHashCode.Include String name;
		Function<FilterDto.CriteriaDto, String> expressionFunction;
		Function<FilterDto, Object> valueFunction;
		boolean having;
	}
	
	/**
	 * Fluent builder for predicates: a name and a valueFunction are required, and the expression
	 * defaults from tupleVariableName, fieldName and name.
	 */
	@Accessors(fluent = true, chain = true) @Getter @Setter
	protected class PredicateBuilder {
		String name;
		Function<FilterDto.CriteriaDto, String> expressionFunction;
		String expression;
		String tupleVariableName = "t";
		String fieldName;
		boolean having;
		Function<FilterDto, Object> valueFunction;
		
		public PredicateBuilder() {}
		
		public void build() {
			Predicate predicate = new Predicate();
			predicate.name = buildName();
			predicate.expressionFunction = buildExpressionFunction();
			predicate.valueFunction = buildValueFunction();
			predicate.having = buildHaving();
			
			StringList messages = new StringList();
			messages.addIfBlank(predicate.name, "Le nom du critère est obligatoire");
			messages.addIfNull(predicate.expressionFunction, String.format("L'expression du prédicat %s est obligatoire", name));
			messages.addIfNull(predicate.valueFunction, String.format("La valeur du paramètre du prédicat %s est obligatoire", name));
			// Any missing name, expression or value function is reported before the predicate is
			// registered.
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			predicates.add(predicate);
		}
		
		String buildName() {
			return name;
		}
		
		Function<FilterDto.CriteriaDto, String> buildExpressionFunction(){
			// Without an explicit function the expression ignores the criteria and uses
			// buildExpression.
			return Optional.ofNullable(expressionFunction).orElse(this::buildExpression);
		}
		
		String buildExpression(FilterDto.CriteriaDto criteria) {
			// For example name "code" and fieldName "code" give "t.code = :code"; an explicit
			// expression overrides this.
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s = :%s",tupleVariableName,fieldName,name));
		}
		
		Function<FilterDto, Object> buildValueFunction(){
			// No default: a predicate without a value function fails validation in build().
			return valueFunction;
		}
		
		boolean buildHaving() {
			return having;
		}
	}

	/**
	 * Fluent builder for default orders: an explicit expression or tupleVariableName.fieldName,
	 * ascending unless told otherwise.
	 */
	@Accessors(fluent = true, chain = true) @Getter @Setter
	protected class OrderBuilder {
		String expression;
		String tupleVariableName = "t";
		String fieldName;
		boolean ascending = true;
		
		public OrderBuilder() {}
		
		public void build() {
			String expression = buildExpression();
			StringList messages = new StringList();
			messages.addIfNull(expression, "L'expression de l'ordre est obligatoire");
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			// Keyed by expression, so building the same expression again changes its direction but
			// keeps its first position in the order.
			defaultOrders.put(expression,ascending);
		}
		
		String buildExpression() {
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s", tupleVariableName,fieldName));
		}
	}
}
