package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsWithStoredValueAndAllSections()
    {
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putBoolean("eco", true).apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((SwitchCompat) a.findViewById(R.id.sw_eco)).isChecked());
        int[] headers = {R.id.hdr_basics, R.id.hdr_look, R.id.hdr_time, R.id.hdr_icons, R.id.hdr_icon_pos,
                R.id.hdr_icon_count, R.id.hdr_clock, R.id.hdr_when, R.id.hdr_cutout, R.id.hdr_backup, R.id.hdr_advanced};
        for (int id : headers) assertNotNull(a.findViewById(id));
        assertEquals(11, headers.length);
    }
}
