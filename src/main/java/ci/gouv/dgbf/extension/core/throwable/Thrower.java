/*
 * Throws one runtime exception of a caller-chosen class whose message is all the messages joined
 * by the separator; a null or empty list throws nothing.
 */
package ci.gouv.dgbf.extension.core.throwable;

import ci.gouv.dgbf.extension.core.ClassHelper;
import ci.gouv.dgbf.extension.core.Core;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.List;

@ApplicationScoped
public class Thrower {

	@Inject ClassHelper classHelper;
	
	public void doThrow(List<String> messages,Class<? extends RuntimeException> klass,String separator) {
		if(Core.isCollectionEmpty(messages))
			return;
		// The class must have a constructor that takes a single String.
		throw classHelper.instantiate(klass, new Class<?>[] {String.class}, new Object[] {String.join(separator, messages)});
	}
}
