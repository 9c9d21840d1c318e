package app.function;

/**
 * Produces the value of a lazy value on first use.
 */
public interface Initializer {
    Object invoke();
}
