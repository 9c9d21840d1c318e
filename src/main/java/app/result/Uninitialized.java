package app.result;

/**
 * Its INSTANCE marks a lazy value that holds no value yet.
 */
public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {
    }
}
