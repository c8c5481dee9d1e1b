// Stand-in for the Brightcove player SDK (com.brightcove.player), which is not served here.
// A plain view that plays nothing: a dark rectangle with the text "Video". It keeps the event
// emitter and the video put in it; start() does nothing.
package com.brightcove.player.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.Video;

public class BrightcoveExoPlayerVideoView extends FrameLayout {

    private EventEmitter eventEmitter = new EventEmitterImpl();
    private Video video;

    public BrightcoveExoPlayerVideoView(Context context) {
        this(context, null);
    }

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(32, 32, 32));
        setMinimumHeight((int) (180 * context.getResources().getDisplayMetrics().density));
        TextView placeholder = new TextView(context);
        placeholder.setText("Video");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventEmitter(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * This does nothing here, where the SDK's view finishes setting up its player. Likewise add
     * only stores the video, where the SDK's view queues it for playback.
     */
    public void finishInitialization() {
    }

    public void add(Video video) {
        this.video = video;
    }

    public void start() {
    }
}
