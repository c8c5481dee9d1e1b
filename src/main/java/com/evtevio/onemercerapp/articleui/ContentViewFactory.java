/*
 * Builds one Android view for each article content item, choosing the kind of view by a tag
 * string. Image tags give an ImageView filled by Picasso or Glide, depending on
 * AppConfig.cacheEnabled. The video tag gives a Brightcove player view, the button tag gives null,
 * and every other tag gives a styled TextView that renders HTML with tappable links opening in a
 * Custom Tab. The screen density is read once in the constructor and used to turn Spacing dp
 * values into pixels. The TextView built last is kept in a field that setHtmlText writes to, so
 * createContentView must assign it before setHtmlText runs.
 */
package com.evtevio.onemercerapp.articleui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.HtmlCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.util.AlertManager;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentViewFactory {

    private Context context;
    /**
     * Display density read once at construction; each margin and height below is this value times
     * a Spacing dp value, truncated to whole pixels.
     */
    private float density;

    /**
     * Holds the TextView most recently built by createContentView; setHtmlText renders into
     * whatever this field holds when it is called.
     */
    private TextView textView;

    public ContentViewFactory(Context context) {
        this.context = context;
        this.density = this.context.getResources().getDisplayMetrics().density;
    }

    /**
     * Replaces each tag with a space using a non-greedy match, so "<b>Hi</b>" becomes " Hi ". A
     * tag split across lines is left as is, because . does not match a line break.
     */
    private static String stripHtmlTags(String source) {
        return source.replaceAll("<.*?>", " ");
    }

    /**
     * Puts a ClickableSpan over the same range, with the same flags as the given URLSpan, so a tap
     * runs the handler below instead of the default link handling.
     */
    private void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan span) {

        // The range and flags are read before the span is removed, because a removed span no
        // longer reports its position.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                AppUtils.log("urlToOpen:" + span.getURL(), Log.VERBOSE);
                // A valid URL opens in a Custom Tab with the app's blue toolbar; anything else
                // only shows an "Invalid URL" toast.
                if (AppUtils.isValidUrl(span.getURL())) {
                    Uri uri = Uri.parse(span.getURL());
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.home_screen_blue_color));
                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    customTabsIntent.intent.setPackage("com.android.chrome");
                    customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                    customTabsIntent.launchUrl(context, uri);
                } else {
                    AlertManager.showToast(context, "Invalid URL");
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // With the URLSpan removed, the new ClickableSpan is the only clickable span on this
        // range, so a tap fires only the custom handler.
        strBuilder.removeSpan(span);
    }

    //function to set html formatted text and make the span clickable
    private void setHtmlText(String html, String simple, int flag) {
        // The flag controls how block elements are separated in the parsed text, for example
        // single line breaks between paragraphs rather than blank lines.
        CharSequence sequence = HtmlCompat.fromHtml(html, flag);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The spans are collected into an array before any are replaced, so swapping spans inside
        // the loop does not change which spans the loop visits.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeSpanClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
        textView.setClickable(true);
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the links
        // would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(Color.parseColor("#01579B"));
    }

    @SuppressLint("InlinedApi")
    public View createContentView(String content, String tag, String arrayIndex) {

        if (tag.equalsIgnoreCase(HtmlTags.articleImageTag) || tag.equalsIgnoreCase(HtmlTags.imageTag)) {
            // Density is multiplied before truncating, so 2.75 gives 2.75 × 25 = 68 px.
            int sideMargin = (int) (density * Spacing.sideMarginDp);
            // The right margin uses the same dp value as the left margin, so both sides are inset
            // equally.
            int rightMargin = (int) (density * Spacing.sideMarginDp);
            int topMargin = (int) (density * Spacing.topMarginDp);
            int bottomMargin = (int) (density * Spacing.bottomMarginDp);

            String url = "";
            ImageView imageView = new ImageView(context);
            if (tag.equalsIgnoreCase(HtmlTags.articleImageTag)) {
                // With a density of 2.0, the fixed height is 2.0 × 200 = 400 px.
                int imageHeight = (int) (density * Spacing.cropImageHeightDp);
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                // The article image gets no side margins, so it spans the full parent width;
                // inline images below are inset on both sides.
                imageViewParams.setMargins(0, topMargin, 0, bottomMargin);
                imageView.setLayoutParams(imageViewParams);
                imageView.setAdjustViewBounds(true);
                // CENTER_CROP fills the fixed-height box and crops whatever overflows it.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // For article_image, the content is the image URL itself; if it is empty, the view
                // is still returned with its layout, leaving a blank slot of that height.
                if (content == null || TextUtils.isEmpty(content))
                    return imageView;

                if (AppConfig.cacheEnabled)
                    Picasso.get().load(content).into(imageView);
                else
                    com.bumptech.glide.Glide.with(context).load(Uri.parse(content)).into(imageView);
                return imageView;
            } else {

                // Inline images are stretched with FIT_XY to the full width and this fixed height,
                // so their aspect ratio is not kept.
                int imageHeight = (int) (density * Spacing.imageHeightDp);

                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                imageViewParams.setMargins(sideMargin, topMargin, rightMargin, bottomMargin);
                imageView.setLayoutParams(imageViewParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                Matcher m = p.matcher(content);
                // matches() requires the whole content to be one img tag: "<img src='a.png'>"
                // gives a.png, but "<p><img src='a.png'></p>" gives no URL and the empty ImageView
                // is returned.
                if (m.matches()) {
                    url = m.group(1);
                }
                if (url == null || TextUtils.isEmpty(url))
                    return imageView;

                if (AppConfig.cacheEnabled) {
                    // fit() makes Picasso wait until the view has been measured, then scales the
                    // image to that size.
                    Picasso.get().load(url).fit().into(imageView);
                } else
                    com.bumptech.glide.Glide.with(context).load(Uri.parse(url)).into(imageView);

                return imageView;

            }

        } else if (tag.equalsIgnoreCase(HtmlTags.videoTag)) {

            int sideMargin = (int) (density * Spacing.sideMarginDp);
            int rightMargin = (int) (density * Spacing.sideMarginDp);
            int topMargin = (int) (density * Spacing.topMarginDp);
            int bottomMargin = (int) (density * Spacing.bottomMarginDp);

            final BrightcoveExoPlayerVideoView videoView = new BrightcoveExoPlayerVideoView(context);

            // A new emitter is attached before finishInitialization is called; only the player
            // view is set up here, and no video is loaded into it.
            EventEmitter eventEmitter = new EventEmitterImpl();

            videoView.setEventEmitter(eventEmitter);
            videoView.finishInitialization();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(sideMargin, topMargin, rightMargin, bottomMargin);
            // The width matches the parent and the height wraps the player's content, with the
            // same margins as inline images.
            videoView.setLayoutParams(params);
            return videoView;

        } else if (tag.equalsIgnoreCase(HtmlTags.buttonTag)) {

            // Button items produce no view.
            return null;

        } else {


            int sideMargin = (int) (density * Spacing.sideMarginDp);
            int rightMargin = (int) (density * Spacing.sideMarginDp);
            int topMargin = (int) (density * Spacing.topMarginDp);
            int bottomMargin = (int) (density * Spacing.bottomMarginDp);

            // Replaces the field's previous TextView, so the setHtmlText calls below render into
            // this new view.
            textView = new TextView(context);

            LinearLayout wrapperLayout = new LinearLayout(context);
            wrapperLayout.setOrientation(LinearLayout.VERTICAL);
            // Black is the default text color; the paragraph, div and footer branches override it
            // with greys.
            textView.setTextColor(ContextCompat.getColor(context, R.color.color_black));

            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textViewParams.setMargins(sideMargin, topMargin, rightMargin, bottomMargin);
            textView.setLayoutParams(textViewParams);

            String simple = stripHtmlTags(content);

            if (tag.equalsIgnoreCase(HtmlTags.titleTag)) {
                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_08_sp));
                textView.setTypeface(AppUtils.loadBoldFont(context));
                // Compact mode separates block elements with single line breaks.
                setHtmlText(content, simple, Html.FROM_HTML_MODE_COMPACT);
            } else if (tag.equalsIgnoreCase(HtmlTags.dateTag)) {

                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_06_sp));
                textView.setTypeface(AppUtils.loadRegularFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_MODE_COMPACT);

            } else if (tag.equalsIgnoreCase(HtmlTags.paragraphTag)) {

                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_06_sp));
                // Paragraphs and divs use dark grey text; the footer uses a lighter grey.
                textView.setTextColor(Color.parseColor("#383838"));
                textView.setTypeface(AppUtils.loadRegularFont(context));
                // Only paragraphs are separated by a single line break; other block elements keep
                // the default separation.
                setHtmlText(content, simple, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
            } else if (tag.equalsIgnoreCase(HtmlTags.heading1Tag)) {
                // Heading sizes step down through dimen_08, dimen_07 and dimen_06 from h1 to h3,
                // and all headings are bold.
                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_08_sp));
                textView.setTypeface(AppUtils.loadBoldFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING);
            } else if (tag.equalsIgnoreCase(HtmlTags.heading2Tag)) {

                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_07_sp));
                textView.setTypeface(AppUtils.loadBoldFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING);
            } else if (tag.equalsIgnoreCase(HtmlTags.heading3Tag)) {

                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_06_sp));
                textView.setTypeface(AppUtils.loadBoldFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING);
            } else if (tag.equalsIgnoreCase(HtmlTags.divTag)) {

                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_06_sp));
                textView.setTextColor(Color.parseColor("#383838"));
                textView.setTypeface(AppUtils.loadRegularFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
            } else if (tag.equalsIgnoreCase(HtmlTags.footerTag)) {

                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_06_sp));
                textView.setTextColor(Color.parseColor("#808080"));
                textView.setTypeface(AppUtils.loadRegularFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
            } else {

                // any other tag is styled like the date
                textView.setTextSize(context.getResources().getDimension(R.dimen.dimen_06_sp));
                textView.setTypeface(AppUtils.loadRegularFont(context));
                setHtmlText(content, simple, Html.FROM_HTML_MODE_COMPACT);
            }

            // The TextView itself is returned and carries its own margins.
            return textView;
        }

    }

}
