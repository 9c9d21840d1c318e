/*
 * A fixed raw resource id, played as the sound picker's default entry.
 */
package resid;

/**
 * Fixed resource ids; they must be updated whenever resources are renumbered.
 */
public abstract class RawIds {
    public static int defaultSound = 0x7f0a0000;
}
