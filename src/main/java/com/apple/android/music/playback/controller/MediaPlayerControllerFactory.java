/*
 * Static entry point that returns a new controller behind the MediaPlayerController interface, so
 * callers never name the implementing class.
 */
package com.apple.android.music.playback.controller;

import android.content.Context;
import android.os.Handler;

/**
 * Creates the media player controller.
 */
public final class MediaPlayerControllerFactory {

    /**
     * Private, so the class is never instantiated.
     */
    private MediaPlayerControllerFactory() {
    }

    /**
     * Creates a controller and restores its saved queue before returning.
     *
     * @param handler the handler whose looper the controller's listeners are called on
     */
    public static MediaPlayerController create(Context context, Handler handler) {
        return new MediaPlayerControllerImpl(context, handler);
    }
}
