package com.garlanex.www.wearablebeacon;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, in Robolectric, and prints the two lines of its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println(((TextView) activity.findViewById(R.id.txtstatus)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.url)).getText());
    }
}
