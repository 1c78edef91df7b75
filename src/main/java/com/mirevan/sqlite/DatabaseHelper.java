/*
 * Opens the one-table SQLite database at version 1 and fills the category table with four default
 * rows when it is first created. Reads go through readCategory, which maps columns by index, so
 * the column order set in onCreate must not change.
 */
package com.mirevan.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirevan.sqlite.table.Category;

import java.util.ArrayList;

/**
 * The app's database. Category image and colour are resource names (drawable and color).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "poptodo";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CATEGORY = "category";
	private static final String KEY_ID = "id";
	private static final String KEY_CATEGORY_NAME = "category_name";
	private static final String KEY_CATEGORY_IMAGE = "category_image";
	private static final String KEY_CATEGORY_COLOR = "category_color";
	private static final String KEY_CATEGORY_POSITION = "category_position";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Backups copy the database file itself, so everything must be in that one file.
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Position is stored as TEXT, so any ordering must cast it; the id autoincrements from 1.
		db.execSQL("CREATE TABLE " + TABLE_CATEGORY + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_CATEGORY_NAME + " TEXT, " + KEY_CATEGORY_IMAGE + " TEXT, "
				+ KEY_CATEGORY_COLOR + " TEXT, " + KEY_CATEGORY_POSITION + " TEXT)");
		String[][] defaults = {
				{"Work", "category_work", "category_work_color"},
				{"Home", "category_home", "category_home_color"},
				{"Study", "category_study", "category_study_color"},
				{"Health", "category_health", "category_health_color"}};
		for (int i = 0; i < defaults.length; i++) {
			ContentValues values = new ContentValues();
			values.put(KEY_CATEGORY_NAME, defaults[i][0]);
			values.put(KEY_CATEGORY_IMAGE, defaults[i][1]);
			values.put(KEY_CATEGORY_COLOR, defaults[i][2]);
			// Positions 0 to 3 follow the array order, so Work comes first from getAllCategoryPos.
			values.put(KEY_CATEGORY_POSITION, String.valueOf(i));
			db.insert(TABLE_CATEGORY, null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private Category readCategory(Cursor c) {
		// Indexes follow the CREATE TABLE order (id, name, image, colour, position), so a query
		// must select all columns in that order.
		Category category = new Category(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
		category.setCategoryPosition(c.getString(4));
		return category;
	}

	/** All categories in position order. */
	public ArrayList<Category> getAllCategoryPos() {
		ArrayList<Category> categories = new ArrayList<>();
		// Casting to INTEGER sorts "10" after "9"; a plain TEXT sort would put "10" before "2".
		try (Cursor c = getReadableDatabase().query(TABLE_CATEGORY, null, null, null, null, null,
				"CAST(" + KEY_CATEGORY_POSITION + " AS INTEGER)")) {
			while (c.moveToNext()) categories.add(readCategory(c));
		}
		return categories;
	}

	/** The category with that id, or null. */
	public Category getCategory(int id) {
		try (Cursor c = getReadableDatabase().query(TABLE_CATEGORY, null, KEY_ID + " = ?",
				new String[]{String.valueOf(id)}, null, null, null)) {
			// An unknown id gives an empty cursor and so null; try-with-resources closes the
			// cursor in both cases.
			return c.moveToFirst() ? readCategory(c) : null;
		}
	}
}
