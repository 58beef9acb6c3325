/*
 * Stand-in of the Cydevia platform: a non-negative mixed fraction, such as 1 1/2.
 */
package com.cydevia.core.util.types.duration;

import java.math.BigInteger;

public class Fraction {

    int whole;

    private int numerator;

    private int denominator;

    public Fraction(int n) {
        this(n, 0, 1);
    }

    public Fraction(int whole, int num, int den) {
        this.whole = whole;
        this.numerator = num;
        this.denominator = den;
    }

    /** Moves whole parts out of the numerator and reduces the rest. */
    public void toCanonicalForm() {
        whole += numerator / denominator;
        numerator %= denominator;
        int gcd = numerator == 0 ? denominator : BigInteger.valueOf(numerator).gcd(BigInteger.valueOf(denominator)).intValue();
        numerator /= gcd;
        denominator /= gcd;
    }

    double doubleValue() {
        return whole + (double) numerator / denominator;
    }

    /** Parses "2", "1/2" or "1 1/2". */
    static Fraction parse(String s) {
        String[] parts = s.trim().split("\\s+");
        String ratio = parts[parts.length - 1];
        int whole = parts.length > 1 ? Integer.parseInt(parts[0]) : 0;
        int slash = ratio.indexOf('/');
        if (slash < 0) {
            return new Fraction(whole + Integer.parseInt(ratio));
        }
        return new Fraction(whole, Integer.parseInt(ratio.substring(0, slash)), Integer.parseInt(ratio.substring(slash + 1)));
    }

    @Override
    public String toString() {
        if (numerator == 0) {
            return String.valueOf(whole);
        }
        return (whole == 0 ? "" : whole + " ") + numerator + "/" + denominator;
    }
}
