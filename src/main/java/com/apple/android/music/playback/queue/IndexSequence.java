package com.apple.android.music.playback.queue;

/**
 * The order in which a provider's item indices enter the queue.
 */
interface IndexSequence {

    /**
     * @return the next provider index, or -1 at the end
     */
    int next();
}
