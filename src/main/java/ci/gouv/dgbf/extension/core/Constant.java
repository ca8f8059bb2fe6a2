/*
 * Holds shared string constants; SPACE is one blank character.
 */
package ci.gouv.dgbf.extension.core;

public class Constant {

	public static final String SPACE = " ";
}
