package resid;

/**
 * Fixed resource ids; they must be updated whenever resources are renumbered.
 */
public abstract class MenuIds {
    public static int menuItem = 0x7f0a0000;
}
