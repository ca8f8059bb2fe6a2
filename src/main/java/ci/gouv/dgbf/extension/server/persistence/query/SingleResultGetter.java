package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.TypedQuery;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SingleResultGetter<T> {

	final TypedQuery<T> query;
	
	/**
	 * @return the single result, or null when the query returns no row
	 */
	public T get() {
		// Still throws when more than one row matches.
		return query.getSingleResultOrNull();
	}
}
