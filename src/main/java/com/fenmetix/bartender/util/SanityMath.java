/*
 * Converts a loss amount into whole sanity points, never negative.
 */
package com.fenmetix.bartender.util;

/** Pure, bounded sanity-loss calculations. */
public final class SanityMath {
    private SanityMath() {}

    public static int loss(int current, int maximum, double amount, String mode) {
        if (!Double.isFinite(amount) || amount <= 0) return 0;
        // flat and points use amount as is, max-percent takes a percent of maximum, and any other
        // mode a percent of current: current 50 and amount 15 give 7.5, rounded up to 8.
        double raw = switch (mode) {
            case "flat", "points" -> amount;
            case "max-percent" -> Math.max(1, maximum) * amount / 100.0;
            default -> Math.max(0, current) * amount / 100.0;
        };
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(raw));
    }
}
