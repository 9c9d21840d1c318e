/*
 * Holds one fixed layout resource ID as a static int.
 */
package resid;

public abstract class LayoutIds {
    public static int mainLayout = 0x7f050023;
}
