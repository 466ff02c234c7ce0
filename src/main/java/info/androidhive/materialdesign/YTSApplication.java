/*
 * Application subclass that creates the Volley request singleton at startup and keeps it, with the
 * currently selected movie, in static fields shared across screens.
 */
package info.androidhive.materialdesign;

import android.app.Application;

import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.networkUtils.VolleySingleton;

public class YTSApplication extends Application {
	
	public static Movie selectedMovie;
    public static VolleySingleton instance;
   
	@Override
    public void onCreate() {
        super.onCreate();
        // initialize the singleton
        instance = VolleySingleton.getInstance(this);
    }

	/**
	 * It will clear all pending request if any
	 * */
	public static void clearAllPendingRequests() {
		// Relies on onCreate having set instance first.
		instance.cancelPendingRequests();
	}
	
}
