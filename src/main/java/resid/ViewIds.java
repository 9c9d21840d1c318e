/*
 * Maps names to fixed view IDs for findViewById, as BannerAds and DialogController use for the
 * banner container, overlay, rate and steps views.
 */
package resid;

public abstract class ViewIds {
    public static int bannerContainer = 0x7f060000;
    public static int contentView = 0x7f060027;
    public static int closeButton = 0x7f060036;
    public static int stepsLayout = 0x7f06003b;
    public static int overlayFrame = 0x7f06003c;
    public static int rateLayout = 0x7f06003d;
    public static int rateButton = 0x7f06003e;
    public static int messageView = 0x7f060049;
    public static int webView = 0x7f060074;
}
