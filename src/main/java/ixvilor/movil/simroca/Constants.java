package ixvilor.movil.simroca;

import android.location.LocationManager;

public final class Constants {
	public static final String HOST = "data-server.example";
	
	public static final String SYS_APP_NAME = "SimROCA";
	/**
	 * Must equal the number of column names copied in SubirDatos.setDefaults and the number of
	 * columns it reads per row. System.arraycopy copies exactly this many, so 22 names are needed.
	 */
	public static final int SYS_PARAM_NUMBER = 22;
	public static final int SYS_PARAM_DEFAULT_NUMBER = 9;
	/**
	 * Resolves to "db_SimROCA". Every DBHelper in SubirDatos opens this same file.
	 */
	public static final String SQLITE_DB_NAME = "db_" + Constants.SYS_APP_NAME;
	public static final int SQLITE_DB_VERSION = 1;
	/**
	 * The three endpoints spell out the host again instead of using HOST. A host change must be
	 * made in all of them.
	 */
	public static final String SYS_URL = "http://data-server.example/portal_nuevo/android.php/" + Constants.SYS_APP_NAME + "/guardaMuestreo";
	public static final String SYS_URL_UF = "http://data-server.example/portal_nuevo/android.php/" + Constants.SYS_APP_NAME + "/uploadFile";
	public static final String SYS_URL_UPDTABLE = "http://data-server.example/portal_nuevo/android.php/" + Constants.SYS_APP_NAME + "/updateTable";
	public static final String table1 = "muestreo";
	/**
	 * Sizes arrArboles, arrGPS and arrStatus, and the first dimension of arrHojas.
	 */
	public static final int num_arboles = 25;
	/**
	 * Sizes the second dimension of arrHojas: 25 x 10 = 250 leaf slots.
	 */
	public static final int num_hojas = 10;
	
	
	/**
	 * Minumum required accuracy (meters)
	 */
	public static final Float MIN_ACCURACY = 25.0f;
	/**
	 * Interval in milliseconds
	 */
	public static long mTimeInterval = 10 * 1000;
	/**
	 * GPS Provider name
	 */
	public static final String GPSProv = LocationManager.GPS_PROVIDER;
	/**
	 * last GPS latitude
	 */
	public static double lastLatitud =  -9999;
	/**
	 * last GPS longitude
	 */
	public static double lastLongitud = -9999;
	/**
	 * last GPS accuracy
	 */
	public static double lastAccuracy = -9999;
	/**
	 * Fieldnames tu send to server
	 */
	public static final String[] SYS_FIELDS = new String[Constants.SYS_PARAM_NUMBER];
	/**
	 * Values tu send to server
	 */
	public static final String[] SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];
	/**
	 * Array de arboles
	 */
	public static final String[] arrArboles = new String[Constants.num_arboles];
	/**
	 * Array de GPS de arboles
	 */
	public static final String[] arrGPS = new String[Constants.num_arboles];
	/**
	 * Array de Status de arboles
	 */
	public static final String[] arrStatus = new String[Constants.num_arboles];
	/**
	 * Array de Hojas
	 */
	public static final String[][] arrHojas = new String[Constants.num_arboles][Constants.num_hojas];
	
    private Constants() {
    }
}
