/*
 * Checks AudioCacheMap's file naming and least-recently-used eviction directly, with no delete
 * listener.
 */
package com.brirenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://tracks.invalid/a/song.mp3";
    private static final String B = "http://tracks.invalid/b/song.mp3";
    private static final String C = "http://tracks.invalid/c/other.mp3";

    @Test
    public void fileNamesAreUniqueAmongOtherEntries() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(A, map.createFileName(A));
        assertEquals("song.mp3", map.getName(A));
        // B's last segment is also "song.mp3", already held by A, so B gets the first numbered
        // name.
        assertEquals("song-1.mp3", map.createFileName(B));
        // A's own entry is skipped in the clash check, so it keeps its name.
        assertEquals("song.mp3", map.createFileName(A));
        assertEquals("one.mp3", map.createFileName("http://tracks.invalid/get/albums%2Fone.mp3"));
    }

    @Test
    public void theLeastRecentlyUsedEntryIsDropped() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setCached(A, true);
        map.setCached(B, true);
        // isCached reads A, leaving B as the least recently used, so adding C drops B rather than
        // A.
        assertTrue(map.isCached(A));
        map.setCached(C, true);
        assertTrue(map.contains(A));
        assertFalse(map.contains(B));
        assertTrue(map.contains(C));
    }
}
