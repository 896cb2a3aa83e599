/*
 * Opens the app's SQLite database at version 6 and defines table tbl_my_webcams with name, JPEG
 * and MJPEG URLs, interval and credentials. On any version change it tries to add the username and
 * password columns, then reruns onCreate. Its IF NOT EXISTS leaves a table that already exists
 * untouched.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WebcamDatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = "___MyWebcamsSQLiteOpenH";
    
    public static final String DATABASE_NAME = "MyWebcams.db";
    public static final int DATABASE_VERSION = 6;

	public WebcamDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	    String createTable = "CREATE TABLE IF NOT EXISTS "
	    	+"`tbl_my_webcams` "
	    	+"(`name` VARCHAR(64), url_jpeg VARCHAR(255), `interval` INT, url_mjpeg VARCHAR(255), "
	    	+ "`username` VARCHAR(64), `password` VARCHAR(64))";
	    db.execSQL(createTable);
	}
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
	    if (newVersion>oldVersion)
        {
	        // Each ALTER has its own try. A failure, such as a column that already exists, is only
	        // logged, and the other column is still tried.
	        try
	        {
	            db.execSQL("ALTER TABLE `tbl_my_webcams` ADD COLUMN `username` VARCHAR(64) DEFAULT ''");

            }
	        catch (SQLiteException se)
            {
                Log.w(TAG, se.getMessage());
	        }
            try
            {
                db.execSQL("ALTER TABLE `tbl_my_webcams` ADD COLUMN `password` VARCHAR(64) DEFAULT ''");
            }
            catch (SQLiteException se)
            {
                Log.w(TAG, se.getMessage());
            }
        }
	    onCreate(db);
    }
	
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
		// On a downgrade, say from 7 to 6, newVersion is not above oldVersion. So onUpgrade skips
		// both ALTERs and only makes sure the table exists.
		onUpgrade(db, oldVersion, newVersion);
    }
}
