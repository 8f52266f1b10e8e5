/*
 * Checks FootHillDataSource built from an environment, the number 7, "item", an skd key Uri, null
 * and false. Each test states its expectations only through the results of the one-letter calls.
 */
package com.apple.android.music.playback.foothill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.a.a.a.j.e;
import com.apple.android.music.playback.TestSupport;
import com.apple.android.music.playback.environment.EnvironmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootHillDataSourceTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh source.
     */
    private final FootHillDataSource source = new FootHillDataSource(EnvironmentFactory.create(TestSupport.context()), 7,
            "item", Uri.parse("skd://key"), null, false);

    @Test
    public void opensTheKeySpecAndSurfacesTheRefusedKeyRequest() {
        Uri uri = Uri.parse("skd://asset/7");
        // The test expects 0 here and the same Uri back from a() afterwards.
        assertEquals(0, source.a(new e(uri, "fmt:identityfmtVer:1")));
        assertEquals(uri, source.a());
        // Reading into a 16-byte buffer must throw a SecurityException whose message contains
        // "refused".
        SecurityException refused = assertThrows(SecurityException.class, () -> source.a(new byte[16], 0, 16));
        assertTrue(refused.getMessage().contains("refused"));
    }

    @Test
    public void keyWithoutVersionFailsOnOpen() {
        // This spec string lacks the "fmtVer:" part, and the call throws
        // StringIndexOutOfBoundsException.
        assertThrows(StringIndexOutOfBoundsException.class, () -> source.a(new e(Uri.parse("skd://a"), "fmt:identity")));
    }
}
