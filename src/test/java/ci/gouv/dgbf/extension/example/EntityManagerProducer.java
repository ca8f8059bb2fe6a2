/*
 * Produces one application-wide entity manager from the persistence unit named example. On
 * disposal it closes the manager and then the factory the manager came from.
 */
package ci.gouv.dgbf.extension.example;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Produces;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

@Dependent
public class EntityManagerProducer {

	@Produces @ApplicationScoped
	EntityManager produce() {
		return Persistence.createEntityManagerFactory("example").createEntityManager();
	}
	
	void close(@Disposes EntityManager entityManager) {
		// The factory is fetched first because a closed entity manager no longer hands it out.
		EntityManagerFactory entityManagerFactory = entityManager.getEntityManagerFactory();
		entityManager.close();
		entityManagerFactory.close();
	}
}
