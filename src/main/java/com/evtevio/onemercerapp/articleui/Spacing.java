/*
 * Dp sizes that the factory multiplies by screen density and truncates to pixels for margins and
 * image heights.
 */
package com.evtevio.onemercerapp.articleui;

public class Spacing {
    public static int sideMarginDp = 25;
    public static int topMarginDp = 5;
    public static int bottomMarginDp = 5;
    public static int cropImageHeightDp = 200;
    public static int imageHeightDp = 200;
    public static int maxHeightDp = 250;
}
