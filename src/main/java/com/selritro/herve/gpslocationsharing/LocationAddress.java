/*
 * Each call starts its own thread, which blocks on the Geocoder, builds the text and posts one
 * message to the handler's thread, so results arrive asynchronously and in no fixed order across
 * calls.
 */
package com.selritro.herve.gpslocationsharing;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Asks the phone's Geocoder for the street address of a point, off the UI thread, and hands the
 * text to a handler: what 1 with the "address" key when one is found, what 0 otherwise.
 */
public class LocationAddress {
    public void getAddressFromLocation(final double latitude, final double longitude,
                                       final Context context, final Handler handler) {
        new Thread() {
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // The message is obtained before the lookup with what 0 and no data, so an empty
                // result or an IOException still sends it in that state.
                Message message = Message.obtain(handler, 0);
                try {
                    // At most one result is asked for; the call blocks, which is why it runs on
                    // this thread and not the caller's.
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        // Example: latitude 48.8566, longitude 2.3522 with address lines "A" and
                        // "B" gives "Latitude: 48.8566\nLongitude: 2.3522\n\nAddress:\nA\nB".
                        StringBuilder text = new StringBuilder("Latitude: " + latitude
                                + "\nLongitude: " + longitude + "\n\nAddress:\n");
                        // The bound is inclusive; an address with no lines has a max index of -1,
                        // so nothing is appended after the header.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            // The newline goes only between lines, so the text has no trailing
                            // separator.
                            if (i > 0) {
                                text.append("\n");
                            }
                            text.append(address.getAddressLine(i));
                        }
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", text.toString());
                        message.setData(bundle);
                    }
                } catch (IOException e) {
                    Log.e("LocationAddress", "Geocoder failed", e);
                }
                // This is outside the try, so a caught IOException still posts the what-0 message.
                message.sendToTarget();
            }
        }.start();
    }
}
