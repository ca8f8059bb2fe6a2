/*
 * Checks the dynamic query against example data shared by every test. One CDI container is started
 * before the tests and closed after them, and it stores two sections and four activities once.
 * Each test builds parameters through a helper, then checks results, counts, the generated JPQL
 * and the builder error messages. A second query nested here groups activities by section and sums
 * their amounts; it covers grouping, HAVING predicates and a join disabled for unfiltered counts.
 * No test writes data, so they can share it in any order.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci.gouv.dgbf.extension.example.Activity;
import ci.gouv.dgbf.extension.example.ActivityQuery;
import ci.gouv.dgbf.extension.example.Example;
import ci.gouv.dgbf.extension.example.Section;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractDynamicQueryTest {

	/**
	 * Opened in start and closed in stop, and reused by every test.
	 */
	static WeldContainer container;
	static ActivityQuery query;
	static SectionAmountQuery sectionAmountQuery;
	
	@BeforeAll
	static void start() {
		container = new Weld().initialize();
		Example.store(container.select(EntityManager.class).get());
		query = container.select(ActivityQuery.class).get();
		sectionAmountQuery = container.select(SectionAmountQuery.class).get();
	}
	
	@AfterAll
	static void stop() {
		container.close();
	}
	
	/**
	 * Builds parameters with an optional result mode, the given projection names, and one
	 * criterion added only when its name is non-null; the value of that criterion may be null.
	 */
	static DynamicQueryParameters<Activity> parameters(ResultMode resultMode,String criteriaName,Object criteriaValue,String ...projectionsNames) {
		DynamicQueryParameters<Activity> parameters = new DynamicQueryParameters<>();
		parameters.setResultMode(resultMode);
		parameters.projection().getNames().addAll(List.of(projectionsNames));
		if(criteriaName != null)
			parameters.filter().getCriterias().add(new FilterDto.CriteriaDto(criteriaName, criteriaValue));
		return parameters;
	}
	
	static List<String> codes(List<Activity> activities) {
		return activities.stream().map(Activity::getCode).toList();
	}
	
	@Test
	void getMany_selectsTheProjectionsFiltersOrdersAndPages() {
		// A null mode keeps the default collection mode. SAN holds A1, A2 and A3 in code order, so
		// first 1 and size 1 give A2.
		DynamicQueryParameters<Activity> parameters = parameters(null, "sectionCode", "SAN", "sectionCode", "code");
		parameters.page().setFirst(1);
		parameters.page().setSize(1);
		List<Activity> activities = query.getMany(parameters);
		assertEquals(1, activities.size());
		assertEquals("A2", activities.get(0).getCode());
		assertEquals("SAN", activities.get(0).getSectionCode());
		// The name was not projected, so the result leaves it null.
		assertNull(activities.get(0).getName());
		parameters.page().setFirst(2);
		// Moving first to 2 with the same size gives the last SAN row.
		assertEquals(List.of("A3"), codes(query.getMany(parameters)));
		// With no filter and no paging, all four activities come back ordered by code.
		assertEquals(List.of("A1", "A2", "A3", "B1"), codes(query.getMany(parameters(null, null, null, "code"))));
	}
	
	@Test
	void getOne_returnsTheMatchingRowOrNull() {
		Activity activity = query.getOne(parameters(ResultMode.ONE, "code", "B1", "code", "name", "amount"));
		assertEquals("Écoles", activity.getName());
		assertEquals(300, activity.getAmount());
		// No activity has code Z9, so getOne gives null and does not throw.
		assertNull(query.getOne(parameters(ResultMode.ONE, "code", "Z9", "code")));
	}
	
	@Test
	void count_countsTheFilteredRows() {
		assertEquals(3, query.count(parameters(ResultMode.COUNT, "sectionCode", "SAN")));
		// A criterion whose value is null applies no filter, so all four rows are counted.
		assertEquals(4, query.count(parameters(ResultMode.COUNT, "sectionCode", null)));
	}
	
	@Test
	void join_isAddedOnlyWhenNamedAndNotDisabled() {
		// t is the root alias and section is the join alias, as they appear in the generated JPQL.
		String join = "JOIN Section section ON section = t.section";
		// Only code is projected and filtered on, so no join is added.
		assertFalse(query.buildQueryString(parameters(null, "code", "A1", "code")).contains(join));
		assertTrue(query.buildQueryString(parameters(null, null, null, "sectionCode")).contains(join));
		// A count filtered on sectionCode still needs the join for its predicate.
		assertTrue(query.buildQueryString(parameters(ResultMode.COUNT, "sectionCode", "EDU")).contains(join));
		assertTrue(sectionAmountQuery.buildQueryString(parameters(null, null, null, "sectionCode")).contains(join));
		// The grouped query disables its join for a count with no filter, even though sectionCode
		// is named.
		assertFalse(sectionAmountQuery.buildQueryString(parameters(ResultMode.COUNT, null, null, "sectionCode")).contains(join));
	}
	
	@Test
	void addPredicate_addsTheCallersPredicateUnlessItsValueIsNull() {
		DynamicQueryParameters<Activity> parameters = parameters(null, null, null, "code");
		// Adds an ad hoc predicate with its JPQL and parameter value; the amounts 250, 400 and 300
		// pass and 150 does not.
		parameters.addPredicate("minimum", 250, "t.amount >= :minimum");
		assertEquals(List.of("A2", "A3", "B1"), codes(query.getMany(parameters)));
		parameters = parameters(null, null, null, "code");
		// A null value drops the predicate, so all four rows come back.
		parameters.addPredicate("minimum", null, "t.amount >= :minimum");
		assertEquals(4, query.getMany(parameters).size());
	}
	
	@Test
	void groupedQuery_groupsHasHavingAndCountsDistinct() {
		List<Activity> sections = sectionAmountQuery.getMany(parameters(null, null, null, "sectionCode", "amount"));
		// The groups are ordered by section code: EDU sums to 300, and SAN sums 150 + 250 + 400 =
		// 800.
		assertEquals(List.of("EDU", "SAN"), sections.stream().map(Activity::getSectionCode).toList());
		assertEquals(List.of(300, 800), sections.stream().map(Activity::getAmount).toList());
		// A Long is used because SUM over an integer field yields Long in JPQL.
		DynamicQueryParameters<Activity> parameters = parameters(null, "minimum", 500L, "sectionCode", "amount");
		assertEquals("SELECT section.code,SUM(t.amount) FROM Activity t JOIN Section section ON section = t.section GROUP BY section.code HAVING SUM(t.amount) >= :minimum ORDER BY section.code ASC"
				, sectionAmountQuery.buildQueryString(parameters));
		assertEquals(List.of("SAN"), sectionAmountQuery.getMany(parameters(null, "minimum", 500L, "sectionCode", "amount")).stream().map(Activity::getSectionCode).toList());
		// The count ignores grouping and counts distinct roots, so it gives four activities and
		// not two groups.
		assertEquals("SELECT COUNT(DISTINCT(t)) FROM Activity t", sectionAmountQuery.buildQueryString(parameters(ResultMode.COUNT, null, null)));
		assertEquals(4, sectionAmountQuery.count(parameters(ResultMode.COUNT, null, null)));
		// With the HAVING filter the count is 3, for the activities of SAN, the only group whose
		// sum reaches 500.
		assertEquals(3, sectionAmountQuery.count(parameters(ResultMode.COUNT, "minimum", 500L)));
		// Only SAN passes the filter, so getOne returns its sum, 800.
		assertEquals(800, sectionAmountQuery.getOne(parameters(ResultMode.ONE, "minimum", 500L, "sectionCode", "amount")).getAmount());
	}
	
	@Test
	void errors() {
		// The parameters keep the default collection mode, which getOne refuses.
		IllegalStateException exception = assertThrows(IllegalStateException.class, () -> query.getOne(parameters(null, null, null)));
		assertEquals("Le mode de résultat doit être ONE et non COLLECTION", exception.getMessage());
		// Section declares no ENTITY_NAME constant, unlike Activity, and running this bare query
		// fails on the entity name.
		AbstractDynamicQuery<Section> sectionQuery = new AbstractDynamicQuery<>(Section.class) {
			@Override
			protected EntityManager getEntityManager() {
				return container.select(EntityManager.class).get();
			}
		};
		exception = assertThrows(IllegalStateException.class, () -> sectionQuery.getMany(new DynamicQueryParameters<>()));
		assertEquals("Le nom de l'entité ne doit pas être nul", exception.getMessage());
		// Each builder reports every missing part at once, one per line, in a single exception
		// message.
		assertEquals("Le nom de la projection est obligatoire\nL'expression de la projection null est obligatoire\nLe consommateur du resultat de la projection null est obligatoire"
				, assertThrows(IllegalArgumentException.class, () -> query.projectionBuilder().build()).getMessage());
		assertEquals("Le nom du critère est obligatoire\nLa valeur du paramètre du prédicat null est obligatoire"
				, assertThrows(IllegalArgumentException.class, () -> query.predicateBuilder().build()).getMessage());
		// A join needs at least one projection or predicate name that ties it to the query.
		assertEquals("Une projection ou un predicat de la jointure est obligatoire"
				, assertThrows(IllegalArgumentException.class, () -> query.joinBuilder().with(Section.class).build()).getMessage());
		assertEquals("L'expression de l'ordre est obligatoire", assertThrows(IllegalArgumentException.class, () -> query.orderBuilder().build()).getMessage());
	}
	
	@Test
	void buildQueryString_returnsTheJpqlOfTheRun() {
		DynamicQueryParameters<Activity> parameters = parameters(null, "sectionCode", "EDU", "code", "sectionCode");
		String queryString = query.buildQueryString(parameters);
		// The projected sectionCode reads from the join alias, and the declared ordering on code
		// is appended.
		assertEquals("SELECT t.code,section.code FROM Activity t JOIN Section section ON section = t.section WHERE section.code = :sectionCode ORDER BY t.code ASC", queryString);
		// Running the string directly with the parameter bound shows it is valid JPQL and returns
		// B1.
		assertEquals(List.of("B1"), container.select(EntityManager.class).get().createQuery(queryString, Object[].class).setParameter("sectionCode", "EDU")
				.getResultList().stream().map(array -> array[0]).toList());
	}
	
	/* Sums the amounts by section */
	@ApplicationScoped
	static class SectionAmountQuery extends AbstractDynamicQuery<Activity> {
		
		@Inject EntityManager entityManager;
		
		public SectionAmountQuery() {
			super(Activity.class);
		}
		
		@PostConstruct
		void declare() {
			// The same section code projection as in ActivityQuery, read through the join alias
			// into sectionCode.
			projectionBuilder().name("sectionCode").tupleVariableName("section").fieldName("code").nameFieldName("sectionCode").build();
			// An explicit aggregate expression takes the place of a field path, and the sum fills
			// amount.
			projectionBuilder().name("amount").expression("SUM(t.amount)").fieldName("amount").build();
			joinBuilder().with(Section.class).projectionsNames("sectionCode").predicatesNames("minimum")
				.disabledFunction(parameters -> ResultMode.COUNT.equals(parameters.getResultMode()) && FilterDto.isEmpty(parameters.getFilter())).build();
			// having(true) places this predicate in HAVING and not in WHERE, as the expected JPQL
			// shows.
			predicateBuilder().name("minimum").expression("SUM(t.amount) >= :minimum").having(true).valueFunction(filter -> filter.getFieldByName("minimum")).build();
			// Orders by a raw expression that matches the group key instead of by a field name.
			orderBuilder().expression("section.code").build();
		}
		
		@Override
		protected EntityManager getEntityManager() {
			return entityManager;
		}
		
		@Override
		protected boolean isGrouped(DynamicQueryParameters<Activity> parameters) {
			// Grouping applies to every run of this query, whatever the parameters.
			return true;
		}
		
		@Override
		protected void buildGroups(DynamicQueryParameters<Activity> parameters,Set<String> groups) {
			// Groups by the same expression that the section code projection selects.
			groups.add("section.code");
		}
	}
}
