/*
 * Runs a one-screen Eddystone-URL beacon. A short URL saved in a text file in the cache directory
 * marks the device as set up. At launch that URL is read back, Bluetooth is checked, and an
 * EddystoneURL beacon is built and started; without the file, the screen asks for a device ID. One
 * click handler toggles the beacon, using the status label's text as its state. From broadcasting
 * it pauses; from paused it restarts the saved beacon or, on first setup, builds the URL from the
 * entered ID, saves it, and starts broadcasting.
 */
package com.garlanex.www.wearablebeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseSettings;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvoza.beacons.Beacons;
import com.cyvoza.beacons.model.Beacon;
import com.cyvoza.beacons.model.EddystoneURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MainActivity extends AppCompatActivity {
    TextView beaconstats;
    TextView url;
    GifImageView gifImageView;
    EditText mydeviceid;
    /**
     * Built once the short URL is known and reused by the click handler to pause, restart or stop;
     * it stays null if setup never reached the build step.
     */
    Beacon beacon;
    String myshorturl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        beaconstats = findViewById(R.id.txtstatus);
        url = findViewById(R.id.url);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        gifImageView = findViewById(R.id.GifImageView);
        mydeviceid = findViewById(R.id.deviceid);
        final File file;
        Beacons.initialize(this);
        ImageButton imgbutton;
        imgbutton = findViewById(R.id.imageButton);

        File cache = getBaseContext().getCacheDir();
        // The file's existence is the set-up flag and its text is the advertised URL; the system
        // may clear the cache directory, which sends the app back to asking for an ID.
        file = new File(cache.getPath()+"/ijascodedata.txt");
        if(file.exists())
        {
            mydeviceid.setVisibility(View.INVISIBLE);

            //Here we read the stored short url
            StringBuilder text = new StringBuilder();
            try (FileReader fReader = new FileReader(file);
                 BufferedReader bReader = new BufferedReader(fReader)) {
                String strLine;
                while ((strLine = bReader.readLine()) != null) {
                    text.append(strLine + "\n");
                }
                // Each line is appended with a newline and trim drops the final one, so a one-line
                // file yields its URL with no trailing whitespace.
                myshorturl = text.toString().trim();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any exception here, including one from the ID parsing below, is only printed, and
            // the label updates that follow it are skipped.
            try {
                //check if bluetooth is available
                if (mBluetoothAdapter == null) {
                    beaconstats.setText("Beacon Status: -Bluetooth Not Supported!-");
                    beaconstats.setTextColor(Color.RED);
                    gifImageView = findViewById(R.id.GifImageView);
                    gifImageView.setGifImageResource(R.drawable.alert);
                    imgbutton.setImageResource(R.drawable.start);
                }
                //check if bluetooth is enabled and if not, we ask the user to enable it!
                else if (!mBluetoothAdapter.isEnabled()) {
                    beaconstats.setText("Bluetooth is disabled, please enable it!");
                    beaconstats.setTextColor(Color.RED);
                    gifImageView = findViewById(R.id.GifImageView);
                    gifImageView.setGifImageResource(R.drawable.bdisable);
                    imgbutton.setImageResource(R.drawable.start);
                }
                //if bluetooth is available and enabled, we proceed to creating our eddystone beacon!
                else {
                    //grab our device id: the part of the short url between the last '/' and the last '.'
                    String saveddeviceid = myshorturl.substring(myshorturl.lastIndexOf('/') + 1).trim();
                    String finaldeviceid = saveddeviceid.substring(0, saveddeviceid.lastIndexOf('.'));

                    beacon = new EddystoneURL(myshorturl);
                    beacon.init(12345, AdvertiseSettings.ADVERTISE_MODE_BALANCED,
                            AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, 1, "My_Ads1");
                    beacon.start();

                    beaconstats.setText("Broadcasting...");
                    url.setText("Proximiner ID: " + finaldeviceid);
                    gifImageView = findViewById(R.id.GifImageView);
                    gifImageView.setGifImageResource(R.drawable.greenloader);


                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        else{
            mydeviceid.setVisibility(View.VISIBLE);
            beaconstats.setText("Broadcasting is paused...");
            url.setText("Device Not Setup Yet, Enter Valid Device ID!");
            gifImageView.setGifImageResource(R.drawable.alert);
            imgbutton.setImageResource(R.drawable.start);
        }

// The handler treats the status label text as its state, so the literals compared here must
// exactly match those passed to setText throughout this class.
imgbutton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Fetched again on each click so that Bluetooth turned on or off after launch is seen;
        // when the adapter is missing or off, the click does nothing.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ImageButton imagebtn;
        imagebtn = findViewById(R.id.imageButton);

        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){


            if (beaconstats.getText().toString().equals("Broadcasting..."))
            {
                imagebtn.setImageResource(R.drawable.start);
                gifImageView.setGifImageResource(R.drawable.alert);
                beaconstats.setTextColor(Color.RED);
                beaconstats.setText("Broadcasting is paused...");
                // Only pauses; the beacon object is kept so that the paused branch can start it
                // again.
                beacon.pause();
            }

            else if (beaconstats.getText().toString().equals("Broadcasting is paused...")) {
                // With a saved URL, the beacon built earlier is restarted rather than rebuilt.
                if (file.exists())
                {
                    imagebtn.setImageResource(R.drawable.pause);
                    gifImageView.setGifImageResource(R.drawable.greenloader);
                    beaconstats.setTextColor(Color.GREEN);
                    beaconstats.setText("Broadcasting...");
                    beacon.start();
                    mydeviceid.setVisibility(View.INVISIBLE);
                }
                else {

                    //if device id is empty, we write error!
                    if(mydeviceid.getText().toString().matches("")){
                        mydeviceid.setError("Please Enter Valid Device ID Here!");
                        return;
                    }


                    String myurlid = mydeviceid.getText().toString();
                    String myurl = "https://www.shortlink.example/" + myurlid + ".html";


                    //writing short url into txt file
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.write(myurl);
                    }catch (IOException e) {
                        // Nothing was saved, so nothing starts; the device stays not set up.
                        e.printStackTrace();
                        // Deleting matters because FileWriter may already have created the file;
                        // leaving it would make file.exists() true on later clicks and launches.
                        file.delete();
                        return;
                    }

                    //txt file content is important, we store the actual shorturl of our device!

                    StringBuilder text = new StringBuilder();
                    // Reading back what was just written makes this first broadcast use the same
                    // trimmed text that later launches read from the file.
                    try (FileReader fReader = new FileReader(file);
                         BufferedReader bReader = new BufferedReader(fReader)) {
                        String strLine;
                        while ((strLine = bReader.readLine()) != null) {
                            text.append(strLine + "\n");
                        }
                        myshorturl = text.toString().trim();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String saveddeviceid = myshorturl.substring(myshorturl.lastIndexOf('/') + 1).trim();
                    String finaldeviceid = saveddeviceid.substring(0, saveddeviceid.lastIndexOf('.'));

                    // Built the same way as at launch, with the same init arguments, so a beacon
                    // from first setup matches one from a relaunch.
                    beacon = new EddystoneURL(myshorturl);
                    beacon.init(12345, AdvertiseSettings.ADVERTISE_MODE_BALANCED,
                            AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, 1, "My_Ads1");

                    beacon.start();

                    beaconstats.setText("Broadcasting...");
                    url.setText("Proximiner ID: " + finaldeviceid);
                    gifImageView = findViewById(R.id.GifImageView);
                    gifImageView.setGifImageResource(R.drawable.greenloader);
                    imagebtn.setImageResource(R.drawable.pause);
                    mydeviceid.setVisibility(View.INVISIBLE);
                }

            }
            else{
                // Reached when the status text is neither broadcasting nor paused; the beacon, if
                // one was built, is stopped, not paused.
                imagebtn.setImageResource(R.drawable.start);
                gifImageView.setGifImageResource(R.drawable.alert);
                beaconstats.setTextColor(Color.RED);
                beaconstats.setText("Bluetooth is disabled, please enable it!");
                // The null check covers a launch where Bluetooth was off, since no beacon is built
                // on that path.
                if (beacon != null) beacon.stop();
            }}

    }
});

    }
}
