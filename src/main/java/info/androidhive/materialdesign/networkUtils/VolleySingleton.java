package info.androidhive.materialdesign.networkUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import info.androidhive.materialdesign.R;

/**
 * The app's one Volley request queue and image loader. Every request it queues is tagged, so
 * cancelPendingRequests cancels them all.
 */
public class VolleySingleton {

    private static final String TAG = VolleySingleton.class.getSimpleName();

    private static VolleySingleton instance;

    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        requestQueue.add(request);
    }

    public void cancelPendingRequests() {
        requestQueue.cancelAll(TAG);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Loads the image at url into the view, showing the loading image meanwhile and the no-image
     * one on failure or when there is no url.
     */
    public static void setImage(ImageView view, String url) {
        if (url == null) {
            view.setImageResource(R.drawable.no_image);
        } else {
            instance.imageLoader.get(url, ImageLoader.getImageListener(view, R.drawable.loading, R.drawable.no_image));
        }
    }
}
