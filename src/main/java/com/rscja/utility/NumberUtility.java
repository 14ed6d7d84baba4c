/*
 * Rounds a float half up, away from zero, via its decimal text: round(1, -1.25f) gives -1.3.
 */
package com.rscja.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtility {

    /**
     * Rounds value half up to scale decimal places.
     */
    public static float round(int scale, float value) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}
