/*
 * Keeps sampling records in a local SQLite database: it creates the muestreo table and a
 * two-column Fenologias id/name table, and offers insert, update, delete, raw-statement and select
 * helpers over them. Insert, update and delete work on Constants.table1 ("muestreo"). Each opens
 * the writable database, runs one statement and closes the database again. Failures are reported
 * through a -1 or false return after the stack trace is printed. The select helpers instead return
 * open cursors for the caller to read and close. On a version change, both tables are dropped and
 * rebuilt, so stored rows do not survive it.
 */
package ixvilor.movil.simroca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Database Helper
 */
public class DBHelper extends SQLiteOpenHelper {
	Context context;
	
	
	/**
	 * The name, factory and version go straight to SQLiteOpenHelper, which calls onCreate when the
	 * file is first created and onUpgrade when version is higher than the stored one; SubirDatos
	 * passes Constants.SQLITE_DB_NAME and Constants.SQLITE_DB_VERSION.
	 */
	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String qry;
		// SubirDatos selects these 22 columns by name in this same order and pairs cursor column i
		// with SYS_FIELDS[i]; status is 2 while a row waits to be sent and 1 once the server
		// accepted it.
		qry = "CREATE TABLE IF NOT EXISTS muestreo(";
		qry += "id integer primary key autoincrement,";
		qry += "imei text,";
		qry += "fecha text,";
		qry += "fechaHora text,";
		qry += "lon real,";
		qry += "lat real,";
		qry += "accuracy real,";
		qry += "updated text,";
		qry += "status int,";
		qry += "id_campo int,";
		qry += "fenologia text,";
		qry += "humedad text,";
		qry += "arboles_nivel text,";
		qry += "suma_arboles_nivel int,";
		qry += "suma_arboles_nivel_promedio real,";
		qry += "arboles_posit int,";
		qry += "hojas_nivel text,";
		qry += "suma_hojas_nivel int,";
		qry += "suma_hojas_nivel_promedio real,";
		qry += "hojas_posit int,";
		qry += "arboles_gps text,";
		qry += "arboles_stat text)";
		db.execSQL(qry);

		// Fenologias rows are id/name pairs, read through selectFromTable.
		qry = "CREATE TABLE IF NOT EXISTS Fenologias (";
		qry += "id integer primary key,";
		qry += "name text)";
		db.execSQL(qry);
	}
	
	/**
	 * Both tables are dropped before being recreated with the same statements as onCreate, so
	 * unsent status 2 rows are discarded; the two schemas here and in onCreate must be kept
	 * identical.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
		//Eliminar la version anterior de la tabla
		db.execSQL("drop table if exists muestreo;");
		db.execSQL("drop table if exists Fenologias;");
		//Create Table Muestreo
		String qry;
		qry = "CREATE TABLE IF NOT EXISTS muestreo(";
		qry += "id integer primary key autoincrement,";
		qry += "imei text,";
		qry += "fecha text,";
		qry += "fechaHora text,";
		qry += "lon real,";
		qry += "lat real,";
		qry += "accuracy real,";
		qry += "updated text,";
		qry += "status int,";
		qry += "id_campo int,";
		qry += "fenologia text,";
		qry += "humedad text,";
		qry += "arboles_nivel text,";
		qry += "suma_arboles_nivel int,";
		qry += "suma_arboles_nivel_promedio real,";
		qry += "arboles_posit int,";
		qry += "hojas_nivel text,";
		qry += "suma_hojas_nivel int,";
		qry += "suma_hojas_nivel_promedio real,";
		qry += "hojas_posit int,";
		qry += "arboles_gps text,";
		qry += "arboles_stat text)";
		db.execSQL(qry);
		//Create Table Fenologias
		qry = "CREATE TABLE IF NOT EXISTS Fenologias (";
		qry += "id integer primary key,";
		qry += "name text)";
		db.execSQL(qry);
	}
	
	/**
	 * Insert a record into table muestreo
	 * @param valOfFields field names and values of the record
	 * @return row id of the new record, or -1 on error
	 */
	public long insertar(List<NameValuePair> valOfFields)
	{
		long retVal;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			for(int i=0; i<valOfFields.size();i++) {
				// Every value is stored as its string form, and SQLite's column affinity turns
				// numeric text into numbers for the int and real columns; a null name or value
				// throws, is caught, and gives -1.
				values.put(valOfFields.get(i).getName().toString(),valOfFields.get(i).getValue().toString());
			}
			// SQLiteDatabase.insert itself returns -1 on a constraint or other error instead of
			// throwing.
			retVal = bd.insert(Constants.table1, null, values);
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			retVal = -1;
		}
		return retVal;
	}
	
	/**
	 * Updates the muestreo row with this id using the pairs converted to strings as in insertar;
	 * the result is true only when exactly one row changed, so an id with no row, or any
	 * exception, gives false. SubirDatos calls it with a single status pair.
	 */
	public boolean modificar(int id, List<NameValuePair> valOfFields)
	{
		boolean exito;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			for(int i=0; i<valOfFields.size();i++) {
				values.put(valOfFields.get(i).getName().toString(),valOfFields.get(i).getValue().toString());
			}
            int cant = bd.update(Constants.table1, values, " id=" + id, null);
            bd.close();
            exito = (cant == 1);
		} catch (Exception e) {
			e.printStackTrace();
			exito = false;
		}
		return exito;
	}
	
	/**
	 * Deletes the muestreo row with this id, under the same exactly-one-row rule as modificar.
	 */
	public boolean eliminar(int id)
	{
		boolean exito;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
            int cant = bd.delete(Constants.table1, " id=" + id, null);
            bd.close();
            exito = (cant == 1);
		} catch (Exception e) {
			e.printStackTrace();
			exito = false;
		}
		return exito;
	}

	
	/**
	 * Runs a statement that returns no rows; only SQLiteException is caught, so other runtime
	 * exceptions reach the caller, and the database is left open.
	 */
	public boolean execute(String query) {
		boolean exito;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			bd.execSQL(query);
			exito = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
			exito = false;
		}
		return exito;
	}
	
	/**
	 * Returns id and name of every row of the named table, sorted by the second column (name); the
	 * table must have both columns, as Fenologias does. On an SQLite error the result is null, so
	 * callers must check it.
	 */
	public Cursor selectFromTable(String tabla) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT id, name from " + tabla + " order by 2", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Reads the six text columns holding a record's entries for one muestreo id; an id with no row
	 * gives an empty cursor, an SQLite error gives null.
	 */
	public Cursor selectRecord(int idRegistro) {
		Cursor crs = null;
		String strQry = "SELECT fenologia, humedad, arboles_nivel, hojas_nivel, arboles_gps, arboles_stat ";
		strQry += " FROM " + Constants.table1 + " WHERE id = " + String.valueOf(idRegistro);
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(strQry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Returns the ids of muestreo rows with this date and field id; a null argument is bound as
	 * the string "null", because String.valueOf(Object) yields that text.
	 */
	public Cursor getIDFechaCampo(String Fecha, String IDCampo) {
		Cursor crs = null;
		// Values are bound as parameters
		String strQry = "SELECT id from " + Constants.table1 + " WHERE fecha = ? AND id_campo = ?";
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(strQry, new String[]{String.valueOf(Fecha), String.valueOf(IDCampo)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

}
