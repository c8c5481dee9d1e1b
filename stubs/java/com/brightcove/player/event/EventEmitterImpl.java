// Stand-in for the Brightcove player SDK (com.brightcove.player), which is not served here.
// Only what the app calls: a no-arg constructor. It carries no events.
package com.brightcove.player.event;

public class EventEmitterImpl implements EventEmitter {
}
