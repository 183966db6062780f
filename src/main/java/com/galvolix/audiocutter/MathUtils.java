/*
 * Clamps an integer into a closed range.
 */
package com.galvolix.audiocutter;

import java.util.Random;

public abstract class MathUtils {
    private static final Random sRandom = new Random();

    /**
     * Example: constrain(75, 0, 59) returns 59, and constrain(-3, 0, 59) returns 0.
     */
    public static int constrain(int amount, int low, int high) {
        if (amount < low) {
            return low;
        }
        return amount > high ? high : amount;
    }
}
