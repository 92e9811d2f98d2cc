/*
 * Drives the launcher activity through the long-press menu of the second track row to set Track 2
 * as the notification sound, under three permission cases. With storage and the write-settings
 * app-op both allowed, SetRingtoneService copies the asset into the public notifications directory
 * and makes its MediaStore row the default. With the app-op denied a dialog sends the user to the
 * system settings screen, and the returned result starts the service. Without storage the runtime
 * permission is requested, and granting it starts the service. Setup reuses MediaProvider and
 * listenForAnswers from SetRingtoneServiceTest.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneFromScreenTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private Audio595411 screen;

	/** Launches the launcher activity with AudioService bound, storage mounted and MediaStore's audio table in memory. */
	@Before
	public void launch()
	{
		// The current playlist is static, so it is cleared to keep an earlier test's list from
		// reaching this screen.
		Audio595411_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers an in-memory provider under the media authority, so the service's MediaStore
		// inserts and the queries below work.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Binding from the screen then reaches this created instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		SetRingtoneServiceTest.listenForAnswers(app, broadcasts);
		// Launched with the package's launch intent, as the launcher would.
		screen = Robolectric.buildActivity(Audio595411.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(app).getNextStartedService() != null);
	}

	/** Picks "Set as notification sound" in the second row's long press menu; returns the service it started, if any. */
	private Intent pickNotificationSound()
	{
		ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.createContextMenu(rowMenu);
		assertEquals("Track 2", rowMenu.getHeaderTitle().toString());
		for (int i = 0; i < rowMenu.size(); i++)
		{
			MenuItem item = rowMenu.getItem(i);
			// The item is found by its displayed title and handed to the screen as a selection.
			if (item.getTitle().toString().equals(app.getString(R.string.audio_context_menu_notification_sound)))
			{
				screen.onContextItemSelected(item);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the screen asked for a permission instead of starting a service.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void notificationSoundOnTrack2IsCopiedAndMadeTheDefault() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		Intent intent = pickNotificationSound();
		// Runs the service's work on the test thread with the intent the screen built.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("RINGTONE_SET"), broadcasts);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.ogg");
		// The copy must match the asset byte for byte.
		assertArrayEquals(app.getAssets().open("track2.ogg").readAllBytes(), Files.readAllBytes(file.toPath()));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			// The default notification URI must point to a MediaStore row for the copied file,
			// flagged as a notification.
			assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
			assertEquals(1, c.getInt(c.getColumnIndex("is_notification")));
		}
	}

	@Test
	public void withoutWriteSettingsTheDialogSendsToTheSystemScreenAndGoesOnOnReturn()
	{
		shadowOf(app).grantPermissions(STORAGE);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED denies writing system settings, so no service starts and a dialog appears
		// instead.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertNull(pickNotificationSound());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
		// 50 is the request code the screen uses for this settings request.
		assertEquals(50, asked.requestCode);
		// back from the system screen with the permission: the request goes on to the service
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result is delivered only after the app-op is allowed, so the screen goes on to start
		// SetRingtoneService.
		shadowOf(screen).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
		assertEquals(SetRingtoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withoutStorageThePermissionIsAskedAndTheGrantGoesOn()
	{
		// Storage was never granted in this test, so the screen asks for it instead of starting
		// the service.
		assertNull(pickNotificationSound());
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, asked.requestedPermissions);

		shadowOf(app).grantPermissions(STORAGE);
		// The grant result alone makes the screen start the service, with the notification
		// ringtone type as an extra.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.RINGTONE_TYPE", -1));
	}
}
