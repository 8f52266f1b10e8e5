/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

import java.util.List;

/**
 * Receives the cues to show.
 */
public interface j {

    void a(List<a_2> cues);
}
