/*
 * Uploads queued sampling records to the server. On creation it writes the field names into the
 * shared arrays, counts rows with status 2 and shows that count. fnCargarDatos checks
 * connectivity, selects all status 2 rows and hands the cursor to CargarDatos. CargarDatos posts
 * each row to Constants.SYS_URL off the UI thread and sets it to status 1 when the server answers
 * success 1. Afterwards the pending count is read again and the label refreshed. A menu option
 * instead sends the whole database file together with the device id.
 */
package ixvilor.movil.simroca;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
    private FuncionesGenerales func;
    TextView lblConteo;
    private DBHelper dbH;
    /**
     * These two fields alias the shared arrays in Constants rather than copies, so writes here and
     * in any other code using Constants.SYS_FIELDS or SYS_VALUES affect the same storage.
     */
    private String[] SYS_FIELDS;
    private String[] SYS_VALUES;
    private JSONObject res;
    /**
     * Incremented by the background loop for each row the server accepted and that was set to
     * status 1; shown in onPostExecute.
     */
    private int RegInsertados = 0;
    /**
     * Count of status 2 rows, read in onCreate and after each upload run, and shown by
     * updateLegend.
     */
    private int NUM_REG;
	int delay = 40;
	int maxBarValue = 200;
	int typeBar = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_sd);
        // Set default fields and values
        setDefaults();
        // create an instance of class FuncionesGenerales
        func = new FuncionesGenerales(getApplicationContext());
        // Counted before updateLegend so the label shows the pending number on first display.
        NUM_REG = getNumRegistrosPorStatus(2);
        updateLegend();
    }

    /**
     * The View parameter matches the signature of a layout click handler.
     */
    public void fnCargarDatos(View v) {
        Cursor c;
        if(func.isOnline()) {
            String strQry = "";
            // Get cursor from database
            dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            SQLiteDatabase bd = dbH.getReadableDatabase();
            // The column order must match SYS_FIELDS in setDefaults, because doInBackground reads
            // the cursor by index 0 to 21 and pairs index i with SYS_FIELDS[i].
            strQry = "SELECT ";
            strQry += "id,";
            strQry += "imei,";
            strQry += "fecha,";
            strQry += "fechaHora,";
            strQry += "lon,";
            strQry += "lat,";
            strQry += "accuracy,";
            strQry += "updated,";
            strQry += "status,";
            strQry += "id_campo,";
            strQry += "fenologia,";
            strQry += "humedad,";
            strQry += "arboles_nivel,";
            strQry += "suma_arboles_nivel,";
            strQry += "suma_arboles_nivel_promedio,";
            strQry += "arboles_posit,";
            strQry += "hojas_nivel,";
            strQry += "suma_hojas_nivel,";
            strQry += "suma_hojas_nivel_promedio,";
            strQry += "hojas_posit,";
            strQry += "arboles_gps,";
            strQry += "arboles_stat ";

            strQry += " FROM " + Constants.table1;
            strQry += " WHERE status = 2"; // Status: 1-sent; 2-queue
            c = bd.rawQuery(strQry, null);
            maxBarValue = NUM_REG;
            // moveToFirst leaves the cursor on row 0, which doInBackground reads before its first
            // moveToNext; with no rows, the cursor is closed here and no task starts.
            if(c.moveToFirst()) {
                new CargarDatos().execute(c);
            }
            else {
                c.close();
                func.alert(getString(R.string.msg_error_no_datos_cargar));
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    /**
     * COUNT always returns one row, so moveToFirst succeeds and an empty table gives 0; for
     * example, 3 queued rows with status 2 give 3. It replaces the dbH field with a fresh helper
     * and closes that helper's database afterwards.
     */
    public int getNumRegistrosPorStatus(int status) {
        int num = 0;
        String strQry = "SELECT COUNT(id) from " + Constants.table1 + " Where Status = " + status;
        dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        SQLiteDatabase bd = dbH.getReadableDatabase();
        Cursor c = bd.rawQuery(strQry, null);
        if (c.moveToFirst()) {
            num = c.getInt(0);
        }
        c.close();
        bd.close();
        return num;
    }

    /**
     * SYS_PARAM_NUMBER must not exceed the literal's length of 22, or arraycopy throws; the names
     * equal the muestreo columns in query order, and every value starts as an empty string.
     */
    public void setDefaults() {
        SYS_FIELDS = Constants.SYS_FIELDS;
        SYS_VALUES = Constants.SYS_VALUES;
        System.arraycopy(new String[] {"id", "imei", "fecha", "fechaHora", "lon", "lat", "accuracy", "updated",
                "status", "id_campo", "fenologia", "humedad", "arboles_nivel", "suma_arboles_nivel",
                "suma_arboles_nivel_promedio", "arboles_posit", "hojas_nivel", "suma_hojas_nivel",
                "suma_hojas_nivel_promedio", "hojas_posit", "arboles_gps", "arboles_stat"},
                0, SYS_FIELDS, 0, Constants.SYS_PARAM_NUMBER);
        for (int i = 0; i < Constants.SYS_PARAM_NUMBER; i++)
            SYS_VALUES[i] = "";
    }

    /**
     * Looks the label up on each call and formats NUM_REG into msg_registros_pendientes.
     */
    public void updateLegend() {
        lblConteo = this.findViewById(R.id.lblConteo);
        lblConteo.setText(String.format(getString(R.string.msg_registros_pendientes), NUM_REG));
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//Menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates sd_menu; its optSubirArchivo item is handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.sd_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The file option passes the database path and the device id to
		// FuncionesGenerales.subirArchivo and picks the success or error alert from its boolean
		// result.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		switch (item.getItemId()) {
		case R.id.optSubirArchivo:
			// Get DB Path in order to upload
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			SQLiteDatabase bd = dbH.getReadableDatabase();
			boolean exito = func.subirArchivo(bd.getPath(), telephonyManager.getDeviceId().toString());
			if(exito) {
				func.alert(getString(R.string.msg_ok_file_upload));
			} else {
				func.alert(getString(R.string.msg_error_file_upload));
			}
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

    /**
     * Takes the already positioned cursor; the progress bar steps once for each row confirmed by
     * the server, against a maximum fixed when the task is constructed.
     */
    private class CargarDatos extends AsyncTask<Cursor, Integer, String> {
        ProgressDialog dialog;
        Cursor c;
        /**
         * Evaluated when the task object is created, re-counting queued rows so the bar maximum
         * matches the rows the cursor returns; this also replaces dbH through
         * getNumRegistrosPorStatus.
         */
        int MAX_VAL = getNumRegistrosPorStatus(2);
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SubirDatos.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VAL);
            dialog.show();
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is always 1 here, one step per row set to status 1.
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String result) {
            // Re-counting status 2 rows after the loop leaves every row that was not accepted in
            // the label, ready for a later run.
            func.alert(String.format(getString(R.string.msg_registros_insertados), RegInsertados));
            NUM_REG = getNumRegistrosPorStatus(2);
            updateLegend();
            super.onPostExecute(result);
        }
        @Override
        protected String doInBackground(Cursor... curs) {
            // The cursor is already on its first row, so the do-while handles that row before
            // advancing.
            c = curs[0];
            boolean exito;
            do {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                int i = 0;
                // i is both the cursor column and the SYS_VALUES slot, and Java evaluates the
                // left-hand index before the postfix increment in the argument, so each line fills
                // slot i from column i; for example, the second line stores column 1 (imei) in
                // SYS_VALUES[1]. A null column becomes the text "null".
                SYS_VALUES[i] = "" + c.getLong(i++); // id BD Cel
                SYS_VALUES[i] = "" + c.getString(i++); // IMEI
                SYS_VALUES[i] = "" + c.getString(i++); // Date
                SYS_VALUES[i] = "" + c.getString(i++); // DateTime
                // getFloat narrows the stored real to float before it becomes text, so coordinates
                // are sent with float precision.
                SYS_VALUES[i] = "" + c.getFloat(i++); // Longitud
                SYS_VALUES[i] = "" + c.getFloat(i++); // Latitud
                SYS_VALUES[i] = "" + c.getFloat(i++); // Accuracy
                SYS_VALUES[i] = "" + c.getString(i++); // fecha actualizacion
                // add fields
                SYS_VALUES[i] = "" + c.getString(i++); // status
                SYS_VALUES[i] = "" + c.getInt(i++); // id campo
                SYS_VALUES[i] = "" + c.getString(i++); // idFenologia
                SYS_VALUES[i] = "" + c.getString(i++); // status humedad
                SYS_VALUES[i] = "" + c.getString(i++); // arr. arboles_nivel
                SYS_VALUES[i] = "" + c.getInt(i++); //suma_arb_nivel
                SYS_VALUES[i] = "" + c.getFloat(i++); //suma_arb_prom
                SYS_VALUES[i] = "" + c.getInt(i++); //arboles_posit
                SYS_VALUES[i] = "" + c.getString(i++); // arr. hojas_nivel
                SYS_VALUES[i] = "" + c.getInt(i++); //suma_ho_nivel
                SYS_VALUES[i] = "" + c.getFloat(i++); //suma_ho_prom
                SYS_VALUES[i] = "" + c.getInt(i++); //hojas_posit
                SYS_VALUES[i] = "" + c.getString(i++); // arr. gps
                SYS_VALUES[i] = "" + c.getString(i++); // arr. status
                // fill fields into the structure tobe sent
                for (i = 0; i < Constants.SYS_PARAM_NUMBER; i++) {
                    params.add(new BasicNameValuePair(SYS_FIELDS[i], SYS_VALUES[i]));
                }

                try {
                    //Envio al servidor
                    params.add(new BasicNameValuePair("id_bd_cel",
                            SYS_VALUES[java.util.Arrays.asList(SYS_FIELDS).indexOf("id")]));

                    res = null;
                    // When offline, the row is left at status 2 and the loop moves to the next
                    // one.
                    if (func.isOnline()) {
                        try{
                            //Send to Server
                            res = func.getJSONFromUrl(Constants.SYS_URL, params);
                            //Update queue
                            if (res != null) {
                                // A row is set to status 1 only when the response holds a non-null
                                // success equal to 1; other answers leave it queued without an
                                // alert, and a non-numeric success throws JSONException into the
                                // handler below.
                                if (res.has("success"))
                                    if (!res.isNull("success")) {
                                        if (res.getInt("success") == 1) {
                                            List<NameValuePair> qFields = new ArrayList<NameValuePair>();
                                            qFields.add(new BasicNameValuePair("status", "1"));
                                            // The cursor is still on the same row, so column 0 is
                                            // its id; the long is narrowed to int for modificar.
                                            exito = dbH.modificar((int) c.getLong(0), qFields);
                                            if (exito) {
                                                publishProgress(1);
                                                RegInsertados++;
                                            }
                                        }
                                    }
                            }
                        } catch (JSONException e) {
                            // Writing status 2, which the row already holds, still counts as one
                            // changed row, so the alert and dismiss happen whenever the row
                            // exists; the loop then goes on to the next row.
                            e.printStackTrace();
                            // Status 2 es que la tabla de la base de datos esta en cola de envio
                            // Se actualiza el status del registro
                            List<NameValuePair> qFields = new ArrayList<NameValuePair>();
                            qFields.add(new BasicNameValuePair("status", "2"));
                            exito = dbH.modificar((int) c.getLong(0), qFields);
                            if (exito) {
                                func.alert(getString(R.string.msg_error_subir_registros));
                                dialog.dismiss();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Catches any failure not handled by the inner JSONException handler, such as
                    // other exceptions from getJSONFromUrl, and requeues the row with the same
                    // alert.
                    ex.printStackTrace();
                    // Status 2 es que la tabla de la base de datos esta en cola de envio
                    // Se actualiza el status del registro
                    List<NameValuePair> qFields = new ArrayList<NameValuePair>();
                    qFields.add(new BasicNameValuePair("status", "2"));
                    exito = dbH.modificar((int) c.getLong(0), qFields);
                    if (exito) {
                        func.alert(getString(R.string.msg_error_subir_registros));
                        dialog.dismiss();
                    }
                }
            } while (c.moveToNext());
            // The cursor is closed here because fnCargarDatos closes it only when it has no rows
            // and otherwise leaves it to this task.
            dialog.dismiss();
            if(!c.isClosed()) c.close(); // Close cursor if not is closed yet
            return null;
        }
    }
}
