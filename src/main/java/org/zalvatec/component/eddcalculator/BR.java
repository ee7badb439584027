/*
 * Holds one constant, _all, whose value is zero.
 */
package org.zalvatec.component.eddcalculator;

public class BR {
    public static final int _all = 0;
}
