/*
 * Applies optional paging to a query; a null page, or a null first or size, leaves that part of
 * the query unchanged.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.persistence.TypedQuery;

public class PersistenceHelper {

	public static void page(TypedQuery<?> query,PageDto page) {
		if(page == null)
			return;
		if(page.getFirst() != null)
			query.setFirstResult(page.getFirst());
		if(page.getSize() != null)
			query.setMaxResults(page.getSize());
	}
}
