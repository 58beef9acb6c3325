/*
 * Stand-in of the Cydevia platform: math helpers.
 */
package com.cydevia.core.util.math;

import java.math.BigInteger;

public class MathExt {

    public static int gcd(int a, int b) {
        return BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).intValue();
    }
}
