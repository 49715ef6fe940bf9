/*
 * Unit checks of the persistence helpers FileCache, DbCache, SettingsStore and JsonUtils, run
 * against Robolectric's application context.
 */
package com.talrizo.core.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.talrizo.core.manager.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void fileCacheReadsBackMapsWithTheirKeyType() {
        Context c = RuntimeEnvironment.getApplication();
        // A key never saved reads back as null.
        assertNull(FileCache.loadMap(c, "stats", Integer.class, Long.class));
        Map<Integer, Long> stats = new HashMap<Integer, Long>();
        stats.put(7, 12L);
        FileCache.save(c, "stats", stats);
        // The key type is given on load, so restored keys are Integer again and get(7) finds the
        // entry.
        Map<Integer, Long> back = FileCache.loadMap(c, "stats", Integer.class, Long.class);
        assertEquals(Long.valueOf(12), back.get(7));
    }

    @Test
    public void dbCacheReplacesAListUnderOneKey() {
        Context c = RuntimeEnvironment.getApplication();
        DbCache.save(c, "plans", Arrays.asList("a", "b"));
        // The second save replaces the whole list under "plans" rather than appending to it.
        DbCache.save(c, "plans", Arrays.asList("c"));
        List<String> back = DbCache.loadList(c, "plans", String.class);
        assertEquals(Arrays.asList("c"), back);
        assertNull(DbCache.loadList(c, "none", String.class));
    }

    @Test
    public void settingsAreKeptOnlyAfterCommit() {
        SettingsStore s = SettingsStore.getInstance();
        s.put("KEY", "v");
        // put only stages the value, and reads see it only after commit.
        assertNull(s.getString("KEY"));
        s.commit();
        assertEquals("v", s.getString("KEY"));
    }

    @Test
    public void badJsonGivesNull() {
        // Malformed JSON and null input both give null rather than an exception.
        assertNull(JsonUtils.fromJson("{not json", Map.class));
        assertNull(JsonUtils.fromJson(null, Map.class));
    }
}
