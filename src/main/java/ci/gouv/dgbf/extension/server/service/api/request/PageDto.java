/*
 * Paging bounds; either one may be null to leave that bound unset.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class PageDto {

	Integer first;
	Integer size;
}
