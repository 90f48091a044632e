/*
 * Decodes a drawable resource with ImageDecoder, shows it, and starts it when it decodes to an
 * animated drawable. The two-argument constructor lets layouts inflate the view.
 */
package com.garlanex.www.wearablebeacon;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows a GIF resource, and plays it where it has several frames.
 */
public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int resId) {
        try {
            Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            setImageDrawable(gif);
            if (gif instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) gif).start();
            }
        } catch (IOException e) {
            // A resource that fails to decode leaves the view's earlier drawable in place.
            e.printStackTrace();
        }
    }
}
