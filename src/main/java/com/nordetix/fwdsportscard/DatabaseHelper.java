/*
 * Stores shot records in one SQLite table and answers summary queries over it. addLiveShot writes
 * one row per BTShot, with some scaled numeric columns for SQL aggregates plus the raw bytes. The
 * list, latest-shot, power-score and flex-gain methods read only the raw bytes back and rebuild
 * BTShot objects from them. The count, speed and average methods aggregate the numeric columns
 * directly. Rows fall into two groups by shotType, 0 and 1, which the snapshot and slapshot
 * methods query separately.
 */
package com.nordetix.fwdsportscard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Names of the database file, its one table and its columns, shared by the schema, the inserts
	 * and every query so they stay in step.
	 */
	static final String dbName = "database";
	static final String liveShotTable = "LiveShot";
	static final String colLiveShotID = "liveShotID";
	static final String colShotType = "shotType";
	static final String colAcceleration = "acceleration";
	static final String colAngle = "angle";
	static final String colAngularRate = "angularRate";
	static final String colDuration = "duration";
	static final String colPuckVelocity = "puckVelocity";
	static final String colTimestamp = "timestamp";
	static final String colVelocity = "velocity";
	static final String colRaw = "raw";

	public DatabaseHelper(Context context) {
		// Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
		// installs.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE  " + liveShotTable + " (" + colLiveShotID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + colShotType + " INTEGER, " + colAcceleration + " FLOAT, " + colAngle + " FLOAT, " + colAngularRate + " FLOAT, " + colDuration + " FLOAT, " + colPuckVelocity + " FLOAT, " + colTimestamp + " TIMESTAMP, " + colVelocity + " FLOAT, " + colRaw + " BLOB);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every stored shot, since the table is dropped and recreated empty
		// rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + liveShotTable);
		onCreate(db);
	}

	/**
	 * Acceleration, angle, angular rate, puck velocity and velocity are divided by 100.0 before
	 * storage, so a reading of 1234 is stored as 12.34, while type, duration and timestamp are
	 * stored unchanged. The raw bytes are kept as well, because the read-back methods rebuild
	 * shots from raw alone.
	 */
	public void addLiveShot(BTShot btShot) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colShotType, btShot.type());
		cv.put(colAcceleration, btShot.acceleration()/100.0);
		cv.put(colAngle, btShot.angle()/100.0);
		cv.put(colAngularRate, btShot.angularRate()/100.0);
		cv.put(colDuration, btShot.duration());
		cv.put(colPuckVelocity, btShot.puckVelocity()/100.0);
		cv.put(colTimestamp, btShot.timestamp());
		cv.put(colVelocity, btShot.velocity()/100.0);
		cv.put(colRaw, btShot.raw);
		// The ID column is passed as the null-column hack; it autoincrements, so each insert gets
		// a new ID.
		db.insert(liveShotTable, colLiveShotID, cv);
		// Closes the handle after writing; the read methods leave their database open and close
		// only their cursors.
		db.close();
	}

	public void deleteAllLiveShots() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row; SQLite does not reset the AUTOINCREMENT counter
		// on delete, so new IDs keep climbing.
		db.delete(liveShotTable, null, null);
		db.close();
	}

	/**
	 * Counts by running an unfiltered SELECT and taking the cursor's row count, so every row is
	 * queried to get the number.
	 */
	public int getShotCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + liveShotTable, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	/**
	 * Same as getShotCount but limited to rows whose shotType is 0; the slapshot methods mirror
	 * this group with shotType 1.
	 */
	public int getSnapshotCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + liveShotTable + " WHERE " + colShotType + " = 0", null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	/**
	 * AVG over puck velocity for shotType 0 rows, using the stored values already divided by 100;
	 * the aggregate yields one row, and the 0 default is kept only if the cursor has none.
	 */
	public float getSnapshotAverageSpeed() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colPuckVelocity + ") FROM " + liveShotTable + " WHERE " + colShotType + " = 0";
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}
	
	/**
	 * MAX counterpart of getSnapshotAverageSpeed over the same shotType 0 rows.
	 */
	public float getSnapshotMaximumSpeed() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT MAX(" + colPuckVelocity + ") FROM " + liveShotTable + " WHERE " + colShotType + " = 0";
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}
	
	public int getSlapshotCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + liveShotTable + " WHERE " + colShotType + " = 1", null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	public float getSlapshotAverageSpeed() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colPuckVelocity + ") FROM " + liveShotTable + " WHERE " + colShotType + " = 1";
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}
	
	public float getSlapshotMaximumSpeed() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT MAX(" + colPuckVelocity + ") FROM " + liveShotTable + " WHERE " + colShotType + " = 1";
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}

	/**
	 * Returns shots newest timestamp first, each rebuilt only from its raw bytes, so any field
	 * BTShot derives comes from raw rather than from the stored columns; an empty table gives an
	 * empty list.
	 */
	public List<BTShot> getAllLiveShots() {
		List<BTShot> btShots = new LinkedList<BTShot>();
		String query = "SELECT " + colRaw + " FROM " + liveShotTable + " ORDER BY " + colTimestamp + " DESC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			do {
				BTShot btShot = new BTShot();
				btShot.raw = cur.getBlob(0);
				btShots.add(btShot);
			} while (cur.moveToNext());
		}
		cur.close();
		return btShots;
	}

	/**
	 * Returns null when the table is empty, so callers must check before use.
	 */
	public BTShot getLatestShot() {
		BTShot btShot = null;
		String query = "SELECT " + colRaw + " FROM " + liveShotTable + " ORDER BY " + colTimestamp + " DESC LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			btShot = new BTShot();
			btShot.raw = cur.getBlob(0);
		}
		cur.close();
		return btShot;
	}

	/**
	 * Power score is not a column, so each row's raw bytes are turned back into a BTShot to
	 * compute it. The running maximum starts at 0, so an empty table, or scores all below zero,
	 * give 0; the long result is cast to int.
	 */
	public int getMaximumPowerScore() {
		long score = 0;
		String query = "SELECT " + colRaw + " FROM " + liveShotTable;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, null);
		int shotCount = cur.getCount();
		if (shotCount > 0) {
			if (cur.moveToFirst()) {
				do {
					BTShot btShot = new BTShot();
					btShot.raw = cur.getBlob(0);
					score = Math.max(score, btShot.powerScore());
				} while (cur.moveToNext());
			}
		}
		cur.close();
		return (int) score;
	}

	public float getMaximumPuckVelocity() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT MAX(" + colPuckVelocity + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}

	/**
	 * Mean power score across all shots using integer division: scores 10, 20 and 25 sum to 55,
	 * and 55 / 3 gives 18. The count check keeps an empty table from dividing by zero and returns
	 * 0.
	 */
	public int getPowerScore() {
		long score = 0;
		String query = "SELECT " + colRaw + " FROM " + liveShotTable;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, null);
		int shotCount = cur.getCount();
		if (shotCount > 0) {
			if (cur.moveToFirst()) {
				do {
					BTShot btShot = new BTShot();
					btShot.raw = cur.getBlob(0);
					score += btShot.powerScore();
				} while (cur.moveToNext());
			}
			score = score / shotCount;
		}
		cur.close();
		return (int) score;
	}

	public float getAverageShotVelocity() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colVelocity + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}

	public float getAveragePuckVelocity() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colPuckVelocity + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}

	/**
	 * Each shot's flex gain value is divided by 100.0 before averaging, e.g. values 150 and 250
	 * become 1.5 and 2.5 and average to 2.0; no rows gives 0.
	 */
	public float getAverageFlexGain() {
		float flexGain = 0;
		String query = "SELECT " + colRaw + " FROM " + liveShotTable;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, null);
		int shotCount = cur.getCount();
		if (shotCount > 0) {
			if (cur.moveToFirst()) {
				do {
					BTShot btShot = new BTShot();
					btShot.raw = cur.getBlob(0);
					flexGain += (float) (btShot.flexGainValue()/100.0);
				} while (cur.moveToNext());
			}
			flexGain = flexGain / shotCount;
		}
		cur.close();
		return flexGain;
	}

	/**
	 * Averages duration as stored, which unlike the other averaged columns was not divided by 100
	 * on insert.
	 */
	public float getAverageShotDuration() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colDuration + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}

	public float getAverageAcceleration() {
		float value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colAcceleration + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getFloat(0);
		}
		cur.close();
		return value;
	}

	/**
	 * The average angle is read with getInt, so its fractional part is dropped, e.g. 12.75 comes
	 * back as 12.
	 */
	public int getAverageAngularValue() {
		int value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colAngle + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getInt(0);
		}
		cur.close();
		return value;
	}

	/**
	 * Same integer read as getAverageAngularValue, applied to the average angular rate.
	 */
	public int getAverageAngularRate() {
		int value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT AVG(" + colAngularRate + ") FROM " + liveShotTable;
		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			value = cur.getInt(0);
		}
		cur.close();
		return value;
	}

}
