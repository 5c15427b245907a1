/*
 * Checks that StringUtils resolves string resources by name, formats an argument into them, and
 * throws Resources.NotFoundException for an unknown name.
 */
package com.zaltatix.androidInterface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Before
    public void setUp() {
        // A plain created Activity is installed only when no earlier test in this JVM left one
        // there.
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
        }
    }

    @Test
    public void looksUpAndFormatsStringsByName() {
        assertEquals("Time", StringUtils.getInstance().getString("time_sort"));
        assertEquals("Resolution: 5.7K", StringUtils.getInstance().getString("resolution_tip", "5.7K"));
    }

    @Test(expected = Resources.NotFoundException.class)
    public void unknownNameThrows() {
        StringUtils.getInstance().getString("no_such_string");
    }
}
