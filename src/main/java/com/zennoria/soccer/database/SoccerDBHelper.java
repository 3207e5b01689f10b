/*
 * Opens the app's SQLite database and defines four tables: favorite and hidden tournaments keyed
 * by integer id with a priority, URLs stored in "url_404", and key/value settings. Creation and
 * upgrade run the same list of statements, so any version change wipes and rebuilds every table.
 */
package com.zennoria.soccer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SoccerDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_FVT = "torneos_favoritos";
	public static final String TABLE_OCT = "torneos_ocultos";
	public static final String TABLE_404 = "url_404";
	public static final String TABLE_CONFIG = "configuraciones";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PRIO = "prio";
	
	public static final String COLUMN_URL = "url";
	
	public static final String COLUMN_VALUE = "value";
	  
	private static final String DATABASE_NAME = "footballws.db";
	private static final int DATABASE_VERSION = 20;
	private static final int DATABASE_CREATE_START = 0;
	
	
	/**
	 * Run in array order starting at DATABASE_CREATE_START. Each create comes after its own drop,
	 * so the list also works on a database that already has these tables.
	 */
	private static final String[] DATABASE_CREATE = {"drop table if exists torneos_favoritos;",    
	    "create table " + TABLE_FVT + "("
	        + COLUMN_ID + " integer primary key, "
	        + COLUMN_PRIO + " integer default 9999 not null  "
	        + "); " ,
	    
	    "drop table if exists torneos_ocultos;",    
	    "create table " + TABLE_OCT + "("
	        + COLUMN_ID + " integer primary key, "
	        + COLUMN_PRIO + " integer  "
	        + "); " ,
	        
	    "drop table if exists " + TABLE_404 + ";",    
	    "create table " + TABLE_404 + "("
	    	+ COLUMN_URL + " char(250) primary key not null"
	    	+ ");",

	    "drop table if exists " + TABLE_CONFIG + ";",    
	    "create table " + TABLE_CONFIG + "("
	    	+ COLUMN_ID + " varchar(40) primary key"
	    	+ ", " + COLUMN_VALUE + " text"
	    	+ ");"
	    
	  };    
	
	 public SoccerDBHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }
	
	  @Override
	  public void onCreate(SQLiteDatabase database) {
		 for (int f=DATABASE_CREATE_START; f < DATABASE_CREATE.length; f++)
	     database.execSQL(DATABASE_CREATE[f]);
	  }
	
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(SoccerDBHelper.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    onCreate(db);
	  }
}
