/*
 * Tag names that ContentViewFactory.createContentView compares, ignoring case, with each content
 * item's tag to choose an image, video, text style or no view.
 */
package com.evtevio.onemercerapp.articleui;

public class HtmlTags {

    public static String titleTag = "title";
    public static String dateTag = "date";
    public static String articleImageTag = "article_image";
    public static String paragraphTag = "p";
    public static String heading1Tag = "h1";
    public static String heading2Tag = "h2";
    public static String heading3Tag = "h3";
    public static String divTag = "div";
    public static String footerTag = "footer";
    /**
     * A button tag makes the factory return null instead of a view.
     */
    public static String buttonTag = "button";
    public static String videoTag = "video";
    public static String imageTag = "img";

}
