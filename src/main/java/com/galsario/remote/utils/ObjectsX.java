package com.galsario.remote.utils;

import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Fill the gap of {@code java.util.Objects} in API levels lower than API level 19 (KITKAT)
 *
 */
final public class ObjectsX {
    private ObjectsX() {
        // Throws rather than only hiding the constructor, so reflective construction fails too.
        throw new AssertionError("No ObjectsX instances for you!");
    }

    /**
     * Returns {@code true} if the arguments are deeply equal to each
     * other and {@code false} otherwise.
     * <p>
     * More details in <a href="https://docs.oracle.com/javase/8/docs/api/java/util/Objects.html">java.util.Objects#deepEquals</a>
     * @param a an object
     * @param b an object to be compared with {@code a} for deep equality
     * @return  {@code true} if the arguments are deeply equal to each
     *           other and {@code false} otherwise
     */
    public static boolean deepEquals(Object a, Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.deepEquals(a, b);
        } else {
            // Identity first, so two nulls or the same instance are equal; a single null is
            // unequal.
            if (a == b)
                return true;
            else if (a == null || b == null)
                return false;
            else
                return arrayAwareEquals(a, b);
        }
    }

    private static boolean arrayAwareEquals(Object a, Object b) {
        // getComponentType is null for non-arrays, so two non-arrays reach a.equals(b). An array
        // against a non-array, or arrays of different element types, compare unequal.
        Class<?> clsA = a.getClass().getComponentType();
        Class<?> clsB = b.getClass().getComponentType();
        if (clsA != clsB) {
            return false;
        } else if (a instanceof Object[]) {
            // Matching component types make the cast of b safe here.
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        } else if (clsA == byte.class) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        } else if (clsA == short.class) {
            return Arrays.equals((short[]) a, (short[]) b);
        } else if (clsA == int.class) {
            return Arrays.equals((int[]) a, (int[]) b);
        } else if (clsA == long.class) {
            return Arrays.equals((long[]) a, (long[]) b);
        } else if (clsA == char.class) {
            return Arrays.equals((char[]) a, (char[]) b);
        } else if (clsA == float.class) {
            // Float and double elements compare by bit pattern: NaN equals NaN, but 0.0 and -0.0
            // differ.
            return Arrays.equals((float[]) a, (float[]) b);
        } else if (clsA == double.class) {
            return Arrays.equals((double[]) a, (double[]) b);
        } else if (clsA == boolean.class) {
            return Arrays.equals((boolean[]) a, (boolean[]) b);
        } else {
            return a.equals(b);
        }
    }

    /**
     * Returns the result of calling {@code a.equals(b)} with
     * appropriate {@code null} checks.
     * @param a
     *            an object
     * @param b
     *            an object to be compared with {@code a} for equality
     *
     * @return  {@code true} if the arguments are equal to each other
     *          and {@code false} otherwise
     */
    public static boolean safeEquals(Object a, Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.equals(a, b);
        } else {
            // Two nulls are equal; a null against a value is not.
            return (a == b) || (a != null && a.equals(b));
        }
    }

    public static boolean stringEqualsIgnoreCase(@Nullable String a, @Nullable String b) {
        // Same null rules as safeEquals; equalsIgnoreCase returns false for a null b.
        return a == b || (a != null && a.equalsIgnoreCase(b));
    }

    public static int deepHashCode(Object... values) {
        // The arguments are hashed as one array, so a single null gives 31 rather than 0 and no
        // arguments give 1. Nested arrays hash by content.
        return Arrays.deepHashCode(values);
    }

    public static int hashOrZero(Object value) {
        // Null hashes to 0, matching how Arrays hashes null elements.
        return value != null ? value.hashCode() : 0;
    }
}
