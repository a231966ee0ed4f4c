/*
 * Owns the SQLite schema for colleagues, messages, call history and history attachments, handed
 * out as one lazily created shared instance. onCreate builds all four tables, while onUpgrade and
 * cleanDB both drop the same four tables and rebuild them through onCreate, so a version change or
 * a clean wipes every stored row. The database name and version are read from App, which must be
 * ready before getInstance first runs.
 */
package com.belribex.cti.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belribex.PbxHelper;
import com.belribex.cti.App;

import java.util.ArrayList;

import org.linphone.LinphoneManager;

public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper instance;

    /**
     * Once an instance exists, the context passed on later calls is ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null)
            instance = new DbHelper(context);

        return instance;
    }

    /**
     * Only clears the static reference; the next getInstance call builds a new helper.
     */
    public static void destroy() {
        if (instance != null)
            instance = null;
    }



    private DbHelper(Context context) {
        super(context
                , App.getInstance().getDatabaseName()
                , null
                , App.getInstance().getDatabaseVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table colleagues(_id integer primary key, extension text not null,name text not null,mobile_number text,email string,group_name string not null,subscription integer not null,jid string);");
        database.execSQL("create table messages(id string primary key, colleague integer not null,type integer not null,extension integer not null,time integer not null,received integer not null,body string not null);");
        // The history DDL comes from HistoryDataSource, whose column constants its own queries and
        // inserts rely on.
        database.execSQL(HistoryDataSource.TABLE_DDL);
        database.execSQL(HistoryDataSource.TABLE_ATTACHMENTS_DDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // No foreign keys are declared, so the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS colleagues");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS " + HistoryDataSource.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HistoryDataSource.TABLE_ATTACHMENTS_NAME);
        onCreate(db);
    }
    
    /**
     * Runs on the calling thread; getWritableDatabase may open or create the database file first.
     */
    public void cleanDB(){
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS colleagues");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS " + HistoryDataSource.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HistoryDataSource.TABLE_ATTACHMENTS_NAME);
        onCreate(db);
        
        // Clear subscriptions
        ArrayList<String> subs = new ArrayList<String>(); 
        // The key is used as written; storing an empty list leaves no saved subscriptions. The
        // context comes from LinphoneManager, not from the helper.
        PbxHelper.setStringArrayPref(LinphoneManager.getContext(), "subsription", subs);

    }
    
    
}
