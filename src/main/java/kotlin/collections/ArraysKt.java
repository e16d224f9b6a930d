/*
 * Public facade of static array helpers. Each method forwards its arguments unchanged to
 * ArraysKt___ArraysKt or ArraysKt___ArraysJvmKt, and this class extends the former, so the actual
 * behavior lives in those classes. The separate overloads for byte, short, int and long arrays let
 * primitive arrays be searched without boxing their elements.
 */
package kotlin.collections;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArraysKt extends ArraysKt___ArraysKt {
    @NotNull
    public static <T> List<T> asList(@NotNull T[] $self$asList) {
        // Uses the JVM-specific helper rather than ArraysKt___ArraysKt.
        return ArraysKt___ArraysJvmKt.asList($self$asList);
    }

    public static <T> boolean contains(@NotNull T[] $self$contains, T element) {
        return ArraysKt___ArraysKt.contains($self$contains, element);
    }

    public static boolean contains(@NotNull byte[] $self$contains, byte element) {
        return ArraysKt___ArraysKt.contains($self$contains, element);
    }

    public static boolean contains(@NotNull short[] $self$contains, short element) {
        return ArraysKt___ArraysKt.contains($self$contains, element);
    }

    public static boolean contains(@NotNull int[] $self$contains, int element) {
        return ArraysKt___ArraysKt.contains($self$contains, element);
    }

    public static boolean contains(@NotNull long[] $self$contains, long element) {
        return ArraysKt___ArraysKt.contains($self$contains, element);
    }

    /**
     * Yields size minus one, so an empty array gives -1.
     */
    public static int getLastIndex(@NotNull long[] $self$lastIndex) {
        return ArraysKt___ArraysKt.getLastIndex($self$lastIndex);
    }

    @Nullable
    public static <T> T getOrNull(@NotNull T[] $self$getOrNull, int index) {
        // Returns null for any index outside 0 to lastIndex instead of throwing.
        return (T) ArraysKt___ArraysKt.getOrNull($self$getOrNull, index);
    }

    /**
     * Throws when the array is empty or has more than one element.
     */
    public static char single(@NotNull char[] $self$single) {
        return ArraysKt___ArraysKt.single($self$single);
    }

    @Nullable
    public static <T> T singleOrNull(@NotNull T[] $self$singleOrNull) {
        // Returns null unless the array holds exactly one element.
        return (T) ArraysKt___ArraysKt.singleOrNull($self$singleOrNull);
    }

    @NotNull
    public static <T> List<T> toList(@NotNull T[] $self$toList) {
        return ArraysKt___ArraysKt.toList($self$toList);
    }

    @NotNull
    public static <T> Iterable<IndexedValue<T>> withIndex(@NotNull T[] $self$withIndex) {
        // Pairs each element with its position, starting at 0.
        return ArraysKt___ArraysKt.withIndex($self$withIndex);
    }
}
