package com.cyralor.iqro1sampai6lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeTakesTheOtherEntriesWithinTheSize() {
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setPinned("pinned", true);
        map.setFilePath("both", "/mine");
        map.setStatus("mine", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setFilePath("both", "/theirs");
        other.setStatus("theirs", CacheItem.Status.DOWNLOADED);

        map.mergeFrom(other);
        assertEquals("/theirs", map.getFilePath("both"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("theirs").status);
        assertTrue(map.contains("pinned"));
        assertFalse(map.contains("mine"));
    }
}
