/*
 * Holds one integer constant, _all, with value zero.
 */
package org.zalvatec.component.immunizations;

public class BR {
	public static final int _all = 0x00000000;

}
