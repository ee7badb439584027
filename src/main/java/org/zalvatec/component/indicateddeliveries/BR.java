/*
 * Holds one int constant, _all, set to 0.
 */
package org.zalvatec.component.indicateddeliveries;

public class BR {
    public static final int _all = 0;
}
