/*
 * Maps names to fixed string resource IDs; DialogController passes two of them to getString for
 * the language code and default text.
 */
package resid;

public abstract class StringIds {
    public static int defaultText = 0x7f0b0001;
    public static int appName = 0x7f0b000a;
    public static int titleText = 0x7f0b001e;
    public static int messageText = 0x7f0b0020;
    public static int languageCode = 0x7f0b0029;
    public static int okText = 0x7f0b0040;
    public static int cancelText = 0x7f0b0041;
    public static int shareText = 0x7f0b0044;
    public static int stepsLabel = 0x7f0b0045;
}
