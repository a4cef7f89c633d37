/*
 * Drives the SubirDatos activity under Robolectric against ServidorDatos. The server runs in the
 * same JVM on a free local port, is reached through the http proxy properties and writes each
 * record and file it receives into a temporary folder. Records are inserted directly through
 * DBHelper, with status 2 for queued and 1 for already sent. The tests check the pending-count
 * label, the toast text, the server's files and the status column. The failure cases are no active
 * network, an empty queue and a stopped server.
 */
package ixvilor.movil.simroca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorDatos;

/** The SubirDatos screen: pending count, upload of the queued records and of the database file, against the stand-in data server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SubirDatosTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private DBHelper db;
	private HttpServer server;
	private File recibidos;
	/**
	 * Being single-threaded, it runs tasks in submission order, which cargarDatos relies on to
	 * wait for the upload.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = new DBHelper(app, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		recibidos = tmp.newFolder("servidor");
		// Port 0 lets the system choose a free port, read back below from getAddress.
		server = ServidorDatos.iniciar(0, recibidos);
		// HttpURLConnection follows these properties, so requests for any http host arrive at the
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Clearing the properties keeps later code in the same JVM from routing requests to the
		// stopped server's port.
		background.shutdownNow();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private long registro(String imei, String fecha, int status) {
		List<NameValuePair> campos = new ArrayList<NameValuePair>();
		campos.add(new BasicNameValuePair("imei", imei));
		campos.add(new BasicNameValuePair("fecha", fecha));
		campos.add(new BasicNameValuePair("status", "" + status));
		campos.add(new BasicNameValuePair("id_campo", "7"));
		// A value with commas; enviaCadaRegistroEnCola expects it back unchanged after encoding
		// and decoding.
		campos.add(new BasicNameValuePair("arboles_nivel", "1,2,3"));
		return db.insertar(campos);
	}

	private SubirDatos abrir() {
		// setup takes the activity through create, start and resume, so the label is filled before
		// a test reads it.
		return Robolectric.buildActivity(SubirDatos.class).setup().get();
	}

	/** Clicks the screen's button and waits for the upload task and its messages. */
	private void cargarDatos(SubirDatos activity) throws Exception {
		activity.findViewById(R.id.btnCargarDatos).performClick();
		// The empty task runs only after the queued upload finishes; after 30 seconds get throws
		// and fails the test.
		background.submit(() -> null).get(30, TimeUnit.SECONDS);
		// Runs the main-thread tasks left by the upload, such as toasts posted through
		// FuncionesGenerales.alert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String conteo(SubirDatos activity) {
		return ((TextView) activity.findViewById(R.id.lblConteo)).getText().toString();
	}

	private String mensaje() {
		// Toasts are posted to the main looper, so it is drained before the latest text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private int status(long id) {
		// Reads the column directly instead of through DBHelper; for an unknown id the cursor is
		// empty and getInt throws.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM muestreo WHERE id = ?", new String[] {"" + id});
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void muestraLosRegistrosPendientes() {
		registro("111", "2026-01-01", 2);
		registro("111", "2026-01-02", 1);
		registro("222", "2026-01-03", 2);
		// Only status 2 counts, whatever the IMEI, so two of the three records are pending.
		assertEquals(app.getString(R.string.msg_registros_pendientes, 2), conteo(abrir()));
	}

	@Test
	public void enviaCadaRegistroEnCola() throws Exception {
		long uno = registro("111", "2026-01-01", 2);
		long enviado = registro("111", "2026-01-02", 1);
		long dos = registro("222", "2026-01-03", 2);
		SubirDatos activity = abrir();
		cargarDatos(activity);

		String[] archivos = recibidos.list();
		// File order from list is not fixed, so the names are sorted before comparing.
		Arrays.sort(archivos);
		// Each file is named after the record's IMEI and local row id; the status 1 record is not
		// sent.
		assertArrayEquals(new String[] {"111_" + uno + ".txt", "222_" + dos + ".txt"}, archivos);
		Map<String, String> r1 = recibido("111_" + uno + ".txt");
		Map<String, String> r2 = recibido("222_" + dos + ".txt");
		assertEquals("2026-01-01", r1.get("fecha"));
		assertEquals("2026-01-03", r2.get("fecha"));
		assertEquals("" + dos, r2.get("id"));
		// Both id and id_bd_cel are expected to carry the local row id.
		assertEquals("" + dos, r2.get("id_bd_cel"));
		assertEquals("1,2,3", r2.get("arboles_nivel"));
		assertEquals(1, status(uno));
		assertEquals(1, status(dos));
		assertEquals(1, status(enviado));
		assertEquals(app.getString(R.string.msg_registros_insertados, 2), mensaje());
		// The toast reports the two sent records, and the label shows none pending afterwards.
		assertEquals(app.getString(R.string.msg_registros_pendientes, 0), conteo(activity));
	}

	/** The fields of a record as the stand-in kept them; each field must come once. */
	private Map<String, String> recibido(String nombre) throws Exception {
		List<String> lineas = Files.readAllLines(new File(recibidos, nombre).toPath());
		Map<String, String> campos = new HashMap<String, String>();
		for (String linea : lineas) {
			// Splits at the first '=' only, so a value containing '=' stays whole.
			campos.put(linea.substring(0, linea.indexOf('=')), linea.substring(linea.indexOf('=') + 1));
		}
		// The server writes every posted field, repeats included; the map drops repeated names, so
		// the size comparison fails if any name came twice.
		assertEquals(Constants.SYS_PARAM_NUMBER + 1, lineas.size());
		assertEquals(lineas.size(), campos.size());
		return campos;
	}

	@Test
	public void sinRedNoEnvia() throws Exception {
		registro("111", "2026-01-01", 2);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, FuncionesGenerales.isOnline returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		cargarDatos(abrir());
		assertEquals(app.getString(R.string.msg_error_no_connection), mensaje());
		assertEquals(0, recibidos.list().length);
	}

	@Test
	public void sinRegistrosEnCola() throws Exception {
		// The only record is already sent, so the queue is empty.
		registro("111", "2026-01-01", 1);
		cargarDatos(abrir());
		assertEquals(app.getString(R.string.msg_error_no_datos_cargar), mensaje());
	}

	@Test
	public void servidorCaidoDejaLosRegistrosEnCola() throws Exception {
		long uno = registro("111", "2026-01-01", 2);
		long dos = registro("222", "2026-01-03", 2);
		// Stopped before the upload, so each request fails: both records stay at status 2 and the
		// toast reports zero inserted.
		server.stop(0);
		SubirDatos activity = abrir();
		cargarDatos(activity);
		assertEquals(2, status(uno));
		assertEquals(2, status(dos));
		assertEquals(app.getString(R.string.msg_registros_insertados, 0), mensaje());
		assertEquals(app.getString(R.string.msg_registros_pendientes, 2), conteo(activity));
	}

	private SubirDatos conIMEI(String imei) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		return abrir();
	}

	private boolean elegirSubirArchivo(SubirDatos activity) {
		// Returns true when the menu item was handled.
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.optSubirArchivo, 0);
	}

	@Test
	public void subeElArchivoDeLaBaseDeDatos() throws Exception {
		registro("111", "2026-01-01", 2);
		SubirDatos activity = conIMEI("356938035643809");
		assertTrue(elegirSubirArchivo(activity));
		assertEquals(app.getString(R.string.msg_ok_file_upload), mensaje());
		// The server saves the file under the IMEI, and its bytes must match the database file
		// exactly.
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath(Constants.SQLITE_DB_NAME).toPath()),
				Files.readAllBytes(new File(recibidos, "356938035643809").toPath()));
	}

	@Test
	public void servidorCaidoNoSubeElArchivo() throws Exception {
		SubirDatos activity = conIMEI("356938035643809");
		// Stopped after the activity opens, so only the file upload meets a closed port.
		server.stop(0);
		elegirSubirArchivo(activity);
		assertEquals(app.getString(R.string.msg_error_file_upload), mensaje());
	}
}
