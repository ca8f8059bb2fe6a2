/*
 * Runs a small demonstration. It starts a CDI container, stores two sections and four activities,
 * and then uses the activity query in three ways: a paged list filtered on a section code, a
 * single row by activity code, and a count by section code. It prints each result. The
 * try-with-resources closes the container, which disposes the entity manager.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class Example {

	public static void main(String[] arguments) {
		try (WeldContainer container = new Weld().initialize()) {
			store(container.select(EntityManager.class).get());
			ActivityQuery query = container.select(ActivityQuery.class).get();
			
			DynamicQueryParameters<Activity> parameters = new DynamicQueryParameters<>();
			// sectionCode comes from the joined section and fills the transient field printed
			// below.
			parameters.projection().getNames().addAll(List.of("code", "name", "sectionCode"));
			parameters.filter().getCriterias().add(new FilterDto.CriteriaDto("sectionCode", "SAN"));
			// First 0 and size 2 keep the first two of the three SAN activities in code order,
			// which are A1 and A2.
			parameters.page().setFirst(0);
			parameters.page().setSize(2);
			System.out.println("getMany (section SAN, 2 premières) :");
			query.getMany(parameters).forEach(activity -> System.out.printf("  %s %s %s%n", activity.getCode(), activity.getName(), activity.getSectionCode()));
			
			parameters = new DynamicQueryParameters<>();
			// This must be set before getOne, because the default collection mode is refused.
			parameters.setResultMode(DynamicQueryParameters.ResultMode.ONE);
			parameters.projection().getNames().addAll(List.of("code", "name", "amount"));
			parameters.filter().getCriterias().add(new FilterDto.CriteriaDto("code", "B1"));
			// B1 exists in the stored data, so the result is not null here; an unknown code would
			// give null and fail on the next line.
			Activity activity = query.getOne(parameters);
			System.out.printf("getOne (code B1) : %s %s %d%n", activity.getCode(), activity.getName(), activity.getAmount());
			
			parameters = new DynamicQueryParameters<>();
			parameters.setResultMode(DynamicQueryParameters.ResultMode.COUNT);
			parameters.filter().getCriterias().add(new FilterDto.CriteriaDto("sectionCode", "SAN"));
			// This prints 3, for A1, A2 and A3.
			System.out.printf("count (section SAN) : %d%n", query.count(parameters));
		}
	}
	
	public static void store(EntityManager entityManager) {
		Section health = new Section("SAN", "Santé");
		Section education = new Section("EDU", "Éducation");
		// All six entities are persisted in one transaction, and the activities refer to the two
		// sections in the same list.
		entityManager.getTransaction().begin();
		List.of(health, education
				, new Activity("A1", "Vaccination", 150, health)
				, new Activity("A2", "Dépistage", 250, health)
				, new Activity("A3", "Hôpital", 400, health)
				, new Activity("B1", "Écoles", 300, education)).forEach(entityManager::persist);
		entityManager.getTransaction().commit();
	}
}
