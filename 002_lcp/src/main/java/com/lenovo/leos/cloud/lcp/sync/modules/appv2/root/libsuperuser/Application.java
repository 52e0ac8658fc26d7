package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.libsuperuser;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * You need to make an Application class for your app which extends off this one.
 * This is used to make the toast work, which re-uses the statically-keeped application
 * handler.
 *
 */
public class Application extends android.app.Application {

	/**
	 * Toasts with the application thread's handler even when called outside of it
	 * @param text the message to toast
	 */
	public static void toast(final Context context, final String text) {
		// A null context is ignored, so the call does nothing and no toast is shown.
		if (context == null) return;
		Context c = context;
		// Any other Context is swapped for its application context, which is what must extend this
		// class for the toast to be posted.
		if (!(c instanceof Application)) {
			c = c.getApplicationContext();
		}
		if (c instanceof Application) {
            final Context toastContext = c;
            final String toastMessage = text;
            ((Application) c).runInApplicationThread(new Runnable()  {   
                @Override
                public void run() {
                	Toast.makeText(toastContext, toastMessage, Toast.LENGTH_LONG).show();
                }
            });
		}
	}

	// Keep a reference to a handler belonging to the application thread to send toasts to
	private static Handler mApplicationHandler = new Handler();
	public void runInApplicationThread(Runnable r) {
		mApplicationHandler.post(r);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The lookup runs in onCreate so that AsyncTask is first loaded on the thread that creates
		// the application; a missing class is ignored.
		try {
			// Load the AsyncTask class in the main thread
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) { }
	}
}
