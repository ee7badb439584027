/*
 * Holds one public static int constant, _all, fixed at zero.
 */
package org.zalvatec.component.weblist;

public class BR {
    public static final int _all = 0;
}
