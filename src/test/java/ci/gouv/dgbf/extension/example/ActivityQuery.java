/*
 * Declares, once after injection, the projections, the section join, the filters and the ordering
 * that the dynamic query over activities may use, and supplies the injected entity manager. The
 * builders are called on the query itself, so these declarations define every later run.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.query.AbstractDynamicQuery;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

@ApplicationScoped
public class ActivityQuery extends AbstractDynamicQuery<Activity> {

	@Inject EntityManager entityManager;
	
	public ActivityQuery() {
		super(Activity.class);
	}
	
	@PostConstruct
	void declare() {
		projectionBuilder().name("code").fieldName("code").build();
		projectionBuilder().name("name").fieldName("name").build();
		projectionBuilder().name("amount").fieldName("amount").build();
		// Reads code through the section alias; the tests expect it to land in the transient
		// sectionCode field.
		projectionBuilder().name("sectionCode").tupleVariableName("section").fieldName("code").nameFieldName("sectionCode").build();
		// The join to Section is added only when sectionCode is projected or filtered on, which
		// the join test checks.
		joinBuilder().with(Section.class).projectionsNames("sectionCode").predicatesNames("sectionCode").build();
		// The value comes from the request filter, and a null value leaves the predicate out, as
		// the count test shows.
		predicateBuilder().name("code").fieldName("code").valueFunction(filter -> filter.getFieldByName("code")).build();
		predicateBuilder().name("sectionCode").tupleVariableName("section").fieldName("code").valueFunction(filter -> filter.getFieldByName("sectionCode")).build();
		orderBuilder().fieldName("code").build();
	}
	
	@Override
	protected EntityManager getEntityManager() {
		return entityManager;
	}
}
