package update;

/**
 * A state of 0 counts as null here, and "throw null" raises NullPointerException.
 */
public final class NullChecks {

    public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6, 7, 8};

    public static void checkNotNull(int state, String message) {
        if (state == 0) {
            throw new NullPointerException(message);
        }
    }

    public static boolean isSame(int state, int value) {
        if (state == 0) {
            throw null;
        }
        return state == value;
    }

    public static int minusOne(int state) {
        if (state == 0) {
            throw null;
        }
        return state - 1;
    }
}
