/*
 * Launches the app under Robolectric with no asserts. It prints the toolbar title, the visible
 * track rows and the status line, then renders the whole window into a PNG. One AudioService
 * instance is created up front and its binder registered, so the screen's bindService gets it. The
 * launcher activity is resolved from the package manager. Services the app starts during setup are
 * handed over by deliverStartedServices, which looks them up in the services map keyed by class
 * name. Bound and started calls therefore reach the same object.
 */
package com.brameto.lagukoesplusoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would, with Robolectric as the host: `mvn -B -q test -Dtest=StartApp`.
 * Prints what the screen shows and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one instance per service class, so a service that is both bound and started is created
	 * only once.
	 */
	private final Map<String, Service> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		// the audio service runs here, for the screen to bind
		ComponentName audio = new ComponentName(app, AudioService.class);
		// Any bindService for this component now connects to this binder instead of failing to
		// resolve.
		shadowOf(app).setComponentNameAndServiceForBindService(audio, service(audio).onBind(new Intent()));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is whatever the manifest marks as the launcher, taken from the launch intent's
		// component.
		Activity activity = Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs the services started during setup, and the posts they make, before the screen is
		// read.
		deliverStartedServices();

		System.out.println("Title:  " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView tracks = activity.findViewById(R.id.recycler);
		// getChildCount counts only laid-out rows, not the adapter's full list, so this prints
		// what fits on screen.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			System.out.println("Track:  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText());
		}
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		View screen = activity.getWindow().getDecorView();
		// Uses the size from setup's layout; createBitmap throws if either dimension is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	private Service service(ComponentName name) throws Exception {
		Service service = services.get(name.getClassName());
		if (service == null) {
			service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
			services.put(name.getClassName(), service);
		}
		return service;
	}

	/** Hands each intent the app started to its service, until none is left. */
	private void deliverStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls again after each delivery and idle, so services started by other services during
		// delivery are also picked up.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Every start gets flags 0 and startId 1.
			service(intent.getComponent()).onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
