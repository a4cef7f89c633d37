/*
 * Exercises DBHelper against Robolectric's SQLite. The tests insert a record, find it by date and
 * field, update one column and delete it. They check that Fenologias rows come back ordered by
 * name, that failures give -1 or false, and that a higher schema version leaves both tables empty.
 * setUp builds a fresh helper with the app's name and version.
 */
package ixvilor.movil.simroca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private Context context;
	private DBHelper db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	/**
	 * Takes the arguments in pairs as name then value; campos("humedad","baja") yields one pair,
	 * and an odd count throws at index i + 1.
	 */
	private static List<NameValuePair> campos(String... nombresValores) {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		for (int i = 0; i < nombresValores.length; i += 2) {
			l.add(new BasicNameValuePair(nombresValores[i], nombresValores[i + 1]));
		}
		return l;
	}

	@Test
	public void registroInsertadoLeidoModificadoYEliminado() {
		long id = db.insertar(campos("fecha", "2026-03-04", "id_campo", "12", "fenologia", "Floracion", "humedad", "alta", "status", "2"));
		assertTrue(id > 0);

		Cursor c = db.getIDFechaCampo("2026-03-04", "12");
		assertTrue(c.moveToFirst());
		assertEquals(id, c.getLong(0));
		// Same date but a different id_campo gives no row, so both values are matched.
		assertEquals(0, db.getIDFechaCampo("2026-03-04", "13").getCount());

		// Only humedad is sent; the next checks expect fenologia unchanged, with selectRecord
		// returning fenologia in column 0 and humedad in column 1.
		assertTrue(db.modificar((int) id, campos("humedad", "baja")));
		c = db.selectRecord((int) id);
		assertTrue(c.moveToFirst());
		assertEquals("Floracion", c.getString(0));
		assertEquals("baja", c.getString(1));

		assertTrue(db.eliminar((int) id));
		assertEquals(0, db.selectRecord((int) id).getCount());
	}

	@Test
	public void fenologiasOrdenadasPorNombre() {
		assertTrue(db.execute("INSERT INTO Fenologias (id, name) VALUES (1, 'Floracion'), (2, 'Brotacion'), (3, 'Cosecha')"));
		Cursor c = db.selectFromTable("Fenologias");
		List<String> nombres = new ArrayList<String>();
		while (c.moveToNext()) nombres.add(c.getLong(0) + " " + c.getString(1));
		// Ids were inserted as 1, 2, 3, but the expected order follows the names.
		assertEquals(List.of("2 Brotacion", "3 Cosecha", "1 Floracion"), nombres);
	}

	@Test
	public void erroresDevuelvenFallo() {
		// An unknown column is expected to give -1, and a missing id or table is expected to give
		// false.
		assertEquals(-1, db.insertar(campos("columna_inexistente", "x")));
		assertFalse(db.modificar(999, campos("humedad", "baja")));
		assertFalse(db.eliminar(999));
		assertFalse(db.execute("INSERT INTO tabla_inexistente VALUES (1)"));
	}

	@Test
	public void cambioDeVersionDejaTablasVacias() {
		db.insertar(campos("fecha", "2026-03-04", "status", "2"));
		db.execute("INSERT INTO Fenologias (id, name) VALUES (1, 'Floracion')");
		// Closing first lets the new helper open the file again with the raised version, so the
		// upgrade path runs.
		db.close();
		DBHelper nueva = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION + 1);
		assertEquals(0, nueva.getReadableDatabase().rawQuery("SELECT * FROM muestreo", null).getCount());
		assertEquals(0, nueva.selectFromTable("Fenologias").getCount());
	}
}
