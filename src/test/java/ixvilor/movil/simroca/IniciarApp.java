/*
 * Runs the SubirDatos screen once under Robolectric as a command-line driver, with no assertions.
 * It can first copy a given database file into place and sets a phone IMEI, either given or
 * random. It then replays the comma-separated taps in "toques". After the start and after each
 * recognised tap, it prints any new toast and the pending-count label. AsyncTask work runs on one
 * background thread, so a "subir" tap can be awaited before the next step.
 */
package ixvilor.movil.simroca;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches SubirDatos under Robolectric, the phone's stand-in.
 * mvn -q test -Dtest=IniciarApp [-Dbd=FILE] [-Dimei=NUMBER] [-Dtoques=subir,archivo]
 *     -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {
	/**
	 * Keeps its count across calls to mostrar, so each step prints only toasts not printed before.
	 */
	private int toastsVistos = 0;

	@Test
	public void iniciar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String bd = System.getProperty("bd");
		if (bd != null) {
			// The copy happens before the activity is built so the helper opens this file; mkdirs
			// because the databases folder may not exist yet.
			File destino = app.getDatabasePath(Constants.SQLITE_DB_NAME);
			destino.getParentFile().mkdirs();
			Files.copy(new File(bd).toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String imei = System.getProperty("imei");
		if (imei == null) {
			// This builds a 15-digit number starting with 35: a random value of 123456789012345678
			// keeps its last 13 digits, giving "356789012345678".
			imei = "35" + String.format("%013d", Math.abs(new Random().nextLong()) % 10000000000000L);
		}
		// The permission and device id let the screen read the IMEI from TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		ExecutorService background = Executors.newSingleThreadExecutor();
		// AsyncTasks then run on this single thread, in submission order.
		ShadowPausedAsyncTask.overrideExecutor(background);

		ActivityController<SubirDatos> controller = Robolectric.buildActivity(SubirDatos.class).setup();
		SubirDatos activity = controller.get();
		mostrar(activity, "inicio");
		// With no property the split gives one empty entry, which the else branch skips, as it
		// does any unknown name.
		for (String toque : System.getProperty("toques", "").split(",")) {
			if (toque.equals("subir")) {
				activity.findViewById(R.id.btnCargarDatos).performClick();
				// The empty task queues behind the upload, so get returns once the upload is done,
				// or throws after ten minutes.
				background.submit(() -> null).get(10, TimeUnit.MINUTES);
			} else if (toque.equals("archivo")) {
				// Selects the options menu item as if chosen, without showing the menu.
				activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.optSubirArchivo, 0);
			} else {
				continue;
			}
			mostrar(activity, toque);
		}
		background.shutdown();
		controller.pause().stop().destroy();
	}

	private void mostrar(SubirDatos activity, String paso) {
		// runs the main thread's tasks one by one, so that each message shown is printed
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Toasts are checked before the idle test, so a toast from the last task run is still
		// printed; if one task shows several, only the latest text appears.
		while (true) {
			if (ShadowToast.shownToastCount() > toastsVistos) {
				toastsVistos = ShadowToast.shownToastCount();
				System.out.println("[" + paso + "] mensaje: " + ShadowToast.getTextOfLatestToast());
			}
			if (looper.isIdle()) break;
			looper.runOneTask();
		}
		System.out.println("[" + paso + "] lblConteo: " + ((TextView) activity.findViewById(R.id.lblConteo)).getText());
	}
}
