package unnamed;

/**
 * Math functions implemented with series and rational approximations.
 */
public final class FastMath {
    /**
     * Holds sqrt(3), used by the pi/6 argument reduction in atan.
     */
    private static double SQRT3 = 1.7320508075688772;
    private static double LN10 = 2.302585092994046;
    private static double NEG_LN2 = -0.6931471805599453D;
    
    /**
     * Arc cosine computed as pi/2 - asin(x).
     */
    private static double acos(double x) {
        double arcsin;
        
        if (Double.NaN == (arcsin = asin(x)))
            return arcsin;
        else
            return 1.5707963267948966 - arcsin;
    }
    
    public static double asin(double x) {
        // Outside [-1, 1] there is no real arc sine.
        if (x < -1 || x > 1)
            return Double.NaN;
        // The endpoints return ±pi/2 directly, so the division below never has a zero denominator.
        if (x == -1)
            return -1.5707963267948966;
        if (x == 1)
            return 1.5707963267948966;
        // Uses asin(x) = atan(x / sqrt(1 - x*x)); for x = 0.5 that is atan(0.577), about pi/6.
        return atan(x / Math.sqrt(1 - x * x));
    }
    
    /**
     * Arc tangent via argument reduction and a rational approximation.
     */
    public static double atan(double x) {
        boolean negative = false;

        // Number of pi/6 reductions applied
        int iter = 0;

        // atan is odd, so the work is done on |x| and the sign is restored at the end.
        if (x < 0) {
            x = -x;
            negative = true;
        }

        // Range reduce if necessary
        boolean inverted = false;

        // For x > 1, atan(x) = pi/2 - atan(1/x), which leaves x in [0, 1].
        if (x > 1.0) {
            inverted = true;
            x = 1.0 / x;
        }

        // Each step uses atan(x) = pi/6 + atan((x*sqrt(3) - 1) / (x + sqrt(3))) until x is at most
        // pi/12. For x = 0.5 one step gives about -0.060, and atan(0.5) = 0.5236 - 0.0600.
        while (x > 0.2617993877991494) {
            /* reduction by pi/6 */
            double scaled;

            scaled = x * SQRT3;
            x = (scaled - 1) * (1 / (x + SQRT3));
            iter++;
        }

        // Rational approximation of atan(x) on the reduced range
        final double r1 = 0.05160454;
        final double r2 = 0.60310579;
        final double r3 = 1.4087812;
        final double r4 = 0.55913709;

        double r5 = 0.0;
        final double x2 = x * x;

        // Evaluates x * (r2 + r4 / (x*x + r3) - r1*x*x), which is only accurate on the small
        // reduced range.
        r5 = x2 + r3;

        r5 = r4 / r5;
        x = x * (r5 + r2 - (x2 * r1));

        // Compensate for the argument reduction
        while (iter > 0) {
            // Adds back pi/6 once per reduction step.
            x += 0.5235987755982988;
            iter--;
        }

        // If the argument was inverted, take the complement
        if (inverted) {
            x = 1.5707963267948966 - x;
        }

        //  Correct the sign if the argument was negative
        if (negative) {
            x = -x;
        }

        return x;
    }

    /*
     * Two-argument arc tangent; atan2(0.0, 0.0) is special-cased to 0.0.
     */
    public static double atan2(final double y, final double x) {
    	// Both zero has no defined angle; 0.0 is returned.
    	if (y == 0.0 && x == 0.0) {
            return 0.0;
        }

        if (x > 0.0) {
            {

                return atan(y / x);
            }
        } else if (x < 0.0) {
            // For x < 0 the third quadrant gives (-pi, -pi/2) and the second quadrant (pi/2, pi].
            if (y < 0.0) {

                return -(Math.PI - atan(y / x));
            } else {

                return Math.PI - atan(-y / x);
            }
        } else {
            // x is zero, so the result lies on the vertical axis.
            if (y < 0.0) {

                return -1.5707963267948966;
            } else {

                return 1.5707963267948966;
            }
        }
    }

    /*
     * Computes the exponential of x with a Taylor series; negative arguments
     * are computed as 1 / exp(-x).
     */

    public static double exp(double x) {
        if (x == 0.0) {
            return 1.0;
        }
        double a = 1.0D;
        // A negative argument is computed as 1 / exp(|x|), so the series adds only positive terms.
        boolean isNeg = x < 0;

        if (isNeg) {
            x = -x;
        }

        // exp(x) = exp(x / 2)^2: x is halved k times to at most 1, and the sum squared k times below.
        int k;
        for (k = 0; x > 1 && k < 64; k++) {
            x /= 2;
        }

        double expx = x;

        long min = 2L;
        long max = 50L;

        // Sums 1 + x + x^2/2! + ... + x^48/48!.
        for (long i = min; i < max; i++) {
            a += expx;
            expx = expx * x / i;
        }
        for (; k > 0; k--) {
            a *= a;
        }
        if (isNeg) {
            return 1.0D / a;
        } else {
            return a;
        }
    }

    /*
     * Natural logarithm by the series 2 * atanh((x - 1) / (x + 1)) after
     * scaling x into (0.5, 1].
     */
    private static double lnSeries(double x) {
        // Expects x in (0, 1]; ln only passes such values.
        double ln = 0;

        if (x > 0) {
            double x2, y;
            int k;

            // Doubles x until it exceeds 1, counting k. x = 0.3 gives 1.2 with k = 2, then 0.6
            // with k = 1 below, since ln(0.3) = ln(0.6) - ln 2.
            for (k = 0; x > 0 && x <= 1; k++) {
                x *= 2;
            }

            x /= 2;
            --k;
            y = (x - 1) / (x + 1);
            x2 = y * y;

            // 25 odd terms of 2*atanh(y); here y lies in (-1/3, 0], so the terms shrink quickly.
            for (long i = 1; i < 50; i += 2) {
                ln += y / i;
                y *= x2;
            }
            ln *= 2;

            for (int j = 0; j < k; j++) {
                ln += NEG_LN2;
            }
            return ln;
        }

        return Double.NaN;
    }

    /*
     * Natural logarithm; NaN for non-positive input.
     */
    public static double ln(double x) {
        if (x > 0) {
            if (x == 1) {
                return 0;
            } else {
                // Values above 1 use ln(x) = -ln(1/x), keeping lnSeries inside (0, 1).
                if (x > 1) {
                    return -lnSeries(1 / x);
                } else {
                    return lnSeries(x);
                }
            }
        } else {
            return Double.NaN;
        }
    }

    /*
     * Converts a value to base 10 logarithm.
     */
    private static double log10(double x) {
        // Change of base: log10(x) = ln(x) / ln(10).
        return ln(x) / LN10;
    }

    /*
     * x raised to y; whole exponents by repeated multiplication, others via
     * exp(y * ln(x)).
     */
    private static double pow(double x, double y) {
        // The zero base is checked before y == 0, so pow(0, 0) returns 0.
        if (x == 0) {
            return 0;
        } else {
            if (x == 1) {
                return 1;
            } else {
                if (y == 0) {
                    return 1;
                } else {
                    if (y == 1) {
                        return x;
                    } else {
                        long floor, n;
                        int flag;
                        long i;

                        floor = (long) Math.floor(y);
                        flag = 0;
                        n = floor;
                        // Whole exponents take |y| - 1 multiplications, and a negative exponent
                        // takes the reciprocal; pow(2, -3) = 1/8.
                        if (y == floor) {
                            if (y < 0) {
                                flag = 1;
                                n = -floor;
                            }

                            double r;
                            r = x;
                            for (i = 1; i < n; i++) {
                                r *= x;
                            }
                            if (flag == 1) {
                                return 1.0D/r;
                            } else {
                                return r;
                            }
                        } else {
                            // A negative base with a fractional exponent has no real result.
                            if (x > 0) {
                                return exp(y*(ln(x)));
                            } else {
                                return Double.NaN;
                            }
                        }
                    }
                }
            }
        }
    }
}
