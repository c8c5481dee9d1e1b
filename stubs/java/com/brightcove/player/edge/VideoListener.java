// Stand-in for the Brightcove player SDK (com.brightcove.player), which is not served here.
// Only what the app overrides: onVideo, called on the main thread when the catalog finds a video.
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public abstract class VideoListener {

    public abstract void onVideo(Video video);
}
