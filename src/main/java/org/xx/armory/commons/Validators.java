/*
 * Static argument checks that return the checked value unchanged, so callers can validate and
 * assign in one expression; a failed check throws IllegalArgumentException naming the argument.
 */
package org.xx.armory.commons;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数校验工具，校验失败时抛出{@link IllegalArgumentException}。
 */
public final class Validators {

    private Validators() {
    }

    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be null");
        }

        return value;
    }

    public static String notBlank(String value, String name) {
        // Null, empty and whitespace-only strings all count as blank.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be blank");
        }

        return value;
    }

    public static long greaterThanOrEqual(long value, String name, long min) {
        // A value equal to min passes; only a strictly smaller one fails.
        if (value < min) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be greater than or equal to " + min);
        }

        return value;
    }

}
