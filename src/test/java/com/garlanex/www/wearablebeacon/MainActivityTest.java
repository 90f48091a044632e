/*
 * Launches MainActivity under Robolectric and drives it by tapping its image button, checking the
 * status line, the second line, the GIF's colour and the button's image after each step. A saved
 * URL file in the cache directory, written before launch, makes the launch a later one.
 * BeaconsTest's runBleService then runs the started service intents, so the count of advertising
 * sets shows whether a beacon is broadcasting. Each test starts from BeaconsTest.reset, with
 * Bluetooth on and no beacons active.
 */
package com.garlanex.www.wearablebeacon;

import static com.cyvoza.beacons.BeaconsTest.advertisingSets;
import static com.cyvoza.beacons.BeaconsTest.runBleService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoza.beacons.BeaconsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What the app does, through MainActivity launched as Android launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ijascodedata.txt");
    private Activity activity;

    @Before
    public void setUp() {
        BeaconsTest.reset();
    }

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Writes the same URL form that a first set-up saves, so the launch finds the ID, e.g. "xyz9"
     * shows as "Proximiner ID: xyz9".
     */
    private void launchSetUp(String id) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("https://www.shortlink.example/" + id + ".html");
        }
        launch();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private void tap() {
        activity.findViewById(R.id.imageButton).performClick();
    }

    /** Checks both lines, the GIF's colour and the button's image. */
    private void assertScreen(String status, String second, int gifColor, int buttonImage) {
        assertEquals(status, view(R.id.txtstatus).getText().toString());
        assertEquals(second, view(R.id.url).getText().toString());
        assertEquals(gifColor, gifColor(activity.findViewById(R.id.GifImageView)));
        ImageView button = activity.findViewById(R.id.imageButton);
        // Checks which drawable resource the button image was loaded from, not its pixels.
        assertEquals(buttonImage, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static int gifColor(ImageView view) {
        // Casts to BitmapDrawable, so any other drawable type throws ClassCastException; the
        // colour is sampled at pixel (32, 32), which must lie inside the bitmap.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(32, 32);
    }

    @Test
    public void firstLaunchAsksForDeviceId() {
        launch();
        assertScreen("Broadcasting is paused...", "Device Not Setup Yet, Enter Valid Device ID!", Color.RED,
                R.drawable.start);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceid).getVisibility());
    }

    @Test
    public void setUpSavesIdAndBroadcasts() throws IOException {
        launch();
        tap();
        // With the ID field empty, a tap only sets the field's error: no file is written and no
        // service start is requested.
        assertEquals("Please Enter Valid Device ID Here!", view(R.id.deviceid).getError());
        assertFalse(file.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        view(R.id.deviceid).setText("abc12");
        tap();
        assertEquals("https://www.shortlink.example/abc12.html", Files.readString(file.toPath()));
        assertScreen("Broadcasting...", "Proximiner ID: abc12", Color.GREEN, R.drawable.pause);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.deviceid).getVisibility());
        // Setting up also starts the beacon, so one service run leaves exactly one advertising
        // set.
        runBleService();
        assertEquals(1, advertisingSets());
    }

    @Test
    public void laterLaunchBroadcastsThenPausesAndResumes() throws IOException {
        launchSetUp("xyz9");
        runBleService();
        assertScreen("Broadcasting...", "Proximiner ID: xyz9", Color.GREEN, R.drawable.pause);
        assertEquals(1, advertisingSets());

        // The status is compared by its text, not by the object that holds it.
        view(R.id.txtstatus).setText(new String("Broadcasting..."));
        tap();
        // A tap while broadcasting pauses the beacon, and after the service runs its set is
        // stopped, giving zero; the second tap starts it again.
        runBleService();
        assertScreen("Broadcasting is paused...", "Proximiner ID: xyz9", Color.RED, R.drawable.start);
        assertEquals(Color.RED, view(R.id.txtstatus).getCurrentTextColor());
        assertEquals(0, advertisingSets());

        tap();
        runBleService();
        assertScreen("Broadcasting...", "Proximiner ID: xyz9", Color.GREEN, R.drawable.pause);
        assertEquals(Color.GREEN, view(R.id.txtstatus).getCurrentTextColor());
        assertEquals(1, advertisingSets());
    }

    @Test
    public void laterLaunchWithBluetoothOffIgnoresTapsUntilItIsOn() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launchSetUp("xyz9");
        tap();
        // With Bluetooth off, the tap shows the warning and a gray GIF but requests no service
        // start.
        assertScreen("Bluetooth is disabled, please enable it!", "", Color.GRAY, R.drawable.start);
        assertEquals(Color.RED, view(R.id.txtstatus).getCurrentTextColor());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // No beacon was built: the last branch of the click handler runs without one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tap();
        assertScreen("Bluetooth is disabled, please enable it!", "", Color.RED, R.drawable.start);
    }

    @Test
    public void laterLaunchWithoutBluetoothIgnoresTaps() throws IOException {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launchSetUp("xyz9");
        tap();
        assertScreen("Beacon Status: -Bluetooth Not Supported!-", "", Color.RED, R.drawable.start);
        assertEquals(Color.RED, view(R.id.txtstatus).getCurrentTextColor());
    }

    @Test
    public void gifImageViewShowsTheGivenGif() {
        GifImageView view = new GifImageView(RuntimeEnvironment.getApplication(), null);
        view.setGifImageResource(R.drawable.greenloader);
        // Under Robolectric the decoded GIF is read back as a bitmap whose sampled pixel is green.
        assertEquals(Color.GREEN, gifColor(view));
    }
}
