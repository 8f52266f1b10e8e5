/*
 * Stand-in for the key (licence) service client, which the project links against and which is not
 * served by any registry. There is no licence server here: every request is refused.
 */
package com.apple.android.music.foothill;

import com.apple.android.music.playback.environment.PlaybackEnvironment;

public final class FootHillClient {

    private static final FootHillClient INSTANCE = new FootHillClient();

    private FootHillClient() {
    }

    public static FootHillClient getInstance() {
        return INSTANCE;
    }

    /**
     * @throws SecurityException always: the licence server refuses
     */
    public String requestKey(PlaybackEnvironment settings, String itemKey, String uri, String keyFormat,
            String keyFormatVersion, String keyUri, String dataUri, boolean localOnly) {
        throw new SecurityException("Key request refused: no licence server is available (stand-in)");
    }
}
