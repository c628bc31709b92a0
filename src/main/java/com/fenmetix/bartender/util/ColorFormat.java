/*
 * Turns colour markup into section-sign codes with two regex passes: first six-digit hex colours,
 * then single &-codes for colours and formats.
 */
package com.fenmetix.bartender.util;

import java.util.Locale;
import java.util.regex.Pattern;

/** Turns &-codes (either case) and &#RRGGBB hex colours into section-sign codes. */
public final class ColorFormat {
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private ColorFormat() {}

    public static String color(String text) {
        // Each hex digit is lowercased and prefixed with a section sign after "§x", so &#FF8800
        // becomes §x§f§f§8§8§0§0.
        String hex = HEX.matcher(text).replaceAll(m -> "§x" + m.group(1).toLowerCase(Locale.ROOT).replaceAll(".", "§$0"));
        // The matched code character is lowercased, so &A becomes §a.
        return CODE.matcher(hex).replaceAll(m -> "§" + m.group(1).toLowerCase(Locale.ROOT));
    }
}
