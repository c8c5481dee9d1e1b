// Stand-in for the Brightcove player SDK (com.brightcove.player), which is not served here.
// Only what the app calls: the type is passed between the video view and the catalog.
package com.brightcove.player.event;

public interface EventEmitter {
}
