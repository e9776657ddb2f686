/*
 * Keeps a local SQLite copy of installed books. open creates or opens the database through the
 * nested helper, insertAllInstalled replaces the whole table with a given list, and
 * getAllInstalled reads the rows back into BookItem objects. open must succeed before any other
 * call, because every other method uses the mDbHelper and mDB fields it sets. The table is created
 * on the first open and is dropped and rebuilt on a schema upgrade.
 */
package biz.mitetra.neobook.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import biz.mitetra.neobook.book.BookItem;

import java.util.ArrayList;

public class DBAdapter {
	
	private static final String DATABASE_NAME = "NEOBOOKLIB";
	private static final String TABLE_NAME_INSTALLED = "INSTALLED";
	
	private static String INSTALLED_AUTHOR = "author";
	private static String INSTALLED_TITLE = "book_name";
	private static String INSTALLED_MARKETID = "market_id";
	
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Columns are named through the INSTALLED_* fields. The cursor indexes in getAllInstalled
	 * follow the order of that query's column array, not the order in this statement.
	 */
	private static final String CREATE_TABLE_INSTALLED =
	        "create table installed (_id text primary key, "
	        + INSTALLED_TITLE + " text not null, "
	        + INSTALLED_AUTHOR + " text not null, "
	        + INSTALLED_MARKETID + " text not null );";
	
	
	private DatabaseHelper mDbHelper;
	
	private SQLiteDatabase mDB;


	/**
	 * Returns false instead of throwing when the database cannot be opened or created. If
	 * getWritableDatabase fails, mDB stays unset.
	 */
	public boolean open(Context ctx) {
		try {
			mDbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null,
					DATABASE_VERSION);
			mDB = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.e("DBAnna", "Error openning DB" + e.getMessage());
			return false;
		}

		return true;
	}

	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Null input leaves the table untouched and returns false. Otherwise every existing row is
	 * deleted first, so the table mirrors exactly the given list. Returns true even if single
	 * inserts fail, because their results are ignored.
	 */
	public boolean insertAllInstalled( ArrayList<BookItem> books){
		if (books != null){
			mDB.delete(TABLE_NAME_INSTALLED, null, null);
			for (BookItem book : books){
				insertInstalled(book);
			}
			return true;
		}
		else 
			return false;
	}

	private boolean insertInstalled(BookItem book){
		boolean result = false;
		try{
			ContentValues inititalValues = new ContentValues();
			inititalValues.put(INSTALLED_AUTHOR, book.getAuthor());
			inititalValues.put(INSTALLED_TITLE, book.getTitle());
			inititalValues.put(INSTALLED_MARKETID, book.getId());
			// insert returns the new row id, or -1 on failure, so only a positive id counts as
			// success.
			long i = mDB.insert(TABLE_NAME_INSTALLED, null, inititalValues);
			if (i > 0) result = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public ArrayList<BookItem> getAllInstalled(){
		Cursor cursor ;
		try{
			// Columns are requested as author, title, market id, which fixes the indexes 0, 1 and
			// 2 read below.
			cursor = mDB.query(TABLE_NAME_INSTALLED, new String[]{
					INSTALLED_AUTHOR, INSTALLED_TITLE, INSTALLED_MARKETID}
				, null, null, null, null, null);
			
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		if (cursor == null && (!cursor.moveToFirst()) ){
			return null;
		}
		Log.d("" , "getAllInstalled qurry has " + cursor.getCount() + " items" );
		ArrayList<BookItem> array ;
		try{
			array = new ArrayList<BookItem>();
			// The fresh cursor sits before the first row, so moveToNext visits every row, the
			// first included.
			while (cursor.moveToNext()){
				
				String author = cursor.getString(0);
				String title = cursor.getString(1);
				String id = cursor.getString(2);
				// Rows store only three columns, so every book gets the constants 45 and false as
				// its last two constructor arguments.
				BookItem book = new BookItem( id , title , author , 45 , false );
				array.add(book);
			}
			cursor.close();
			return array;
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
		
	}
	

	private static class DatabaseHelper extends SQLiteOpenHelper {
		

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_INSTALLED);
		}

		/**
		 * Drops the installed table and three other table names if present, then recreates the
		 * schema. Stored rows are therefore lost on an upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {

			_db.execSQL("DROP TABLE IF EXISTS user");
			_db.execSQL("DROP TABLE IF EXISTS movie");
			_db.execSQL("DROP TABLE IF EXISTS sendsms");
			_db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_INSTALLED);
			onCreate(_db);
		}
	}
}
