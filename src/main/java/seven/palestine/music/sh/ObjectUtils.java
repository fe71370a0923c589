/*
 * Null-safe equality helper with no instances; the private constructor leaves only the static
 * method.
 */
package seven.palestine.music.sh;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
