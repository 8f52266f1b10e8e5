/*
 * Couples a MediaSession with the controller. onPlaybackStarted and onPlaybackStopped switch the
 * session between active and inactive. Each transport callback the session delivers is forwarded
 * one to one to the matching controller command.
 */
package com.apple.android.music.playback.controller;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Handler;

/**
 * The controller's media session: active while playing, and its transport controls command the
 * controller.
 */
final class PlaybackNotifier extends MediaSession.Callback {

    private final MediaSession session;
    private final MediaPlayerController controller;

    PlaybackNotifier(Context context, Handler handler, MediaPlayerController controller) {
        this.controller = controller;
        this.session = new MediaSession(context, "MediaPlayerController");
        // Passing the handler makes the session deliver these callbacks on that handler's thread.
        this.session.setCallback(this, handler);
    }

    void onPlaybackStarted() {
        session.setActive(true);
    }

    void onPlaybackStopped() {
        session.setActive(false);
    }

    @Override
    public void onPlay() {
        controller.play();
    }

    @Override
    public void onPause() {
        controller.pause();
    }

    @Override
    public void onStop() {
        controller.stop();
    }

    @Override
    public void onSkipToNext() {
        controller.skipToNextItem();
    }

    @Override
    public void onSkipToPrevious() {
        controller.skipToPreviousItem();
    }

    @Override
    public void onSkipToQueueItem(long id) {
        controller.skipToQueueItemWithId(id);
    }

    @Override
    public void onSeekTo(long positionMs) {
        // The session's position is already in milliseconds, so it is passed through unchanged.
        controller.seekToPosition(positionMs);
    }
}
