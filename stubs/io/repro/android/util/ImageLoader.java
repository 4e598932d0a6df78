// Stand-in for the Repro SDK's image loader (io.repro.android.util.ImageLoader): fetches an image
// over HTTP(S) and decodes it on a thread of its own.
package io.repro.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageLoader {

    public interface BitmapListener {
        /** The decoded image, or null when the data is no image that Android decodes. */
        void onBitmapLoaded(Bitmap bitmap);

        void onBitmapFailed(Throwable e);
    }

    private ImageLoader() {
    }

    /** Loads the image at the URL off the main thread; [options] may be null. */
    public static void loadBitmap(final String url, final BitmapFactory.Options options, final BitmapListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
                        }
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    listener.onBitmapFailed(e);
                    return;
                }
                listener.onBitmapLoaded(bitmap);
            }
        }, "repro-image-loader").start();
    }
}
