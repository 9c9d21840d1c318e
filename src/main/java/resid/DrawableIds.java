/*
 * Holds one fixed drawable resource ID as a static int.
 */
package resid;

public abstract class DrawableIds {
    public static int iconDrawable = 0x7f080000;
}
