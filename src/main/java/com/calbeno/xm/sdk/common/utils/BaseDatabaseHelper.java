/*
 * Base for SQLite helpers that build table SQL from format strings and run inserts, deletes and
 * selects against one database file. The file path is fixed at construction, and every open goes
 * through SQLiteDatabase.openDatabase on that path rather than the helper's own
 * getReadableDatabase or getWritableDatabase. Reads run from getArray through the cursor, turning
 * each row into a single string or a list of typed column values. Failures are logged as
 * ExceptionEvents and become -1, false, null or a partial list instead of being thrown.
 */
package com.calbeno.xm.sdk.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.ExceptionEvent;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Checked before every insert; a nearly full disk makes addItem skip the write.
	 */
	protected Storage storage;
	protected String databasePath = null;

	public static final String CREATE_TABLE_FORMAT = "CREATE TABLE IF NOT EXISTS %s (%s);";
	public static final String FOREIGN_KEY_FORMAT = "FOREIGN KEY (%s) REFERENCES %s (%s) ON DELETE CASCADE";
	public static final String COLUMN_FORMAT = "%s %s";

	public BaseDatabaseHelper(Context context, Storage storage, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		this.storage = storage;
		this.databasePath = buildDatabasePath(context, name);
	}

	public BaseDatabaseHelper(Context context, Storage storage, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler)
	{
		super(context, name, factory, version, errorHandler);
		this.storage = storage;
		this.databasePath = buildDatabasePath(context, name);
	}

	private String buildDatabasePath(Context context, String databaseName)
	{
		// Gives <dataDir>/databases/<name>. The open methods pass no create flag, so the file must
		// already exist at this path.
		return String.format("%s/databases/%s", context.getApplicationInfo().dataDir, databaseName);
	}

	/**
	 * Reads the first numColumns columns of the current row into one list and appends that list,
	 * so T must be a list type for the unchecked cast to hold.
	 */
	protected <T> void addCompoundResult(int numColumns, ArrayList<T> array, Cursor cursor)
	{
		ArrayList<Object> resultRow = new ArrayList<>();
		for (int colIndex = 0; colIndex < numColumns; colIndex++)
		{
			Object colValue = readCursorValue(cursor, colIndex);
			resultRow.add(colValue);
		}

		array.add((T) resultRow);
	}

	/**
	 * Returns the new row id, or -1 when the disk is nearly full, the insert fails or any
	 * exception is raised. A connection is opened and closed on each call.
	 */
	protected long addItem(String table, ContentValues contentValues)
	{
		long result = -1;
		SQLiteDatabase sqDatabase = null;

		try
		{
			if (storage.isDiskCapacityAlmostFull())
			{
				return result;
			}

			// openWritableDatabase returns null on failure; the insert then throws, the catch logs
			// it, and result stays -1.
			sqDatabase = this.openWritableDatabase();
			result = sqDatabase.insert(table, null, contentValues);
		}
		catch (Exception ex)
		{
			EventLogger.logEvent(new ExceptionEvent(ex, true));
		}
		finally
		{
			if (sqDatabase != null)
			{
				sqDatabase.close();
			}
		}

		return result;
	}

	/**
	 * Single-column case: reads column 0 as a string, whatever type it is stored as.
	 */
	protected <T> void addResult(ArrayList<T> array, Cursor cursor)
	{
		String result = cursor.getString(0);
		array.add((T) result);
	}

	/**
	 * The where clause "1" matches every row. The passed db is closed in every case, so the caller
	 * must not use it afterwards.
	 */
	protected boolean clearTable(SQLiteDatabase db, String tableName)
	{
		try
		{
			db.delete(tableName, "1", null);
			return true;
		}
		catch (Exception e)
		{
			EventLogger.logEvent(new ExceptionEvent(e, true));
			return false;
		}
		finally
		{
			db.close();
		}
	}

	protected ArrayList<String> getArray(SQLiteDatabase db, String table, String expression, String value, String columnNameToSelect)
	{
		return getArray(db, table, expression, value, new String[]{columnNameToSelect});
	}

	protected String getForeignKeySQL(String columnName, String referencedTable, String referencedColumnName)
	{
		return String.format(FOREIGN_KEY_FORMAT, columnName, referencedTable, referencedColumnName);
	}

	protected String getTableCreationSQL(String tableName, String columnsDeclaration)
	{
		return String.format(CREATE_TABLE_FORMAT, tableName, columnsDeclaration);
	}

	protected SQLiteDatabase openReadableDatabase()
	{
		try
		{
			return SQLiteDatabase.openDatabase(
				this.databasePath,
				null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY
			);
		}
		catch (Exception ex)
		{
			EventLogger.logEvent(new ExceptionEvent(ex, true));
			return null;
		}
	}

	protected SQLiteDatabase openWritableDatabase()
	{
		try
		{
			return SQLiteDatabase.openDatabase(
				this.databasePath,
				null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE
			);
		}
		catch (Exception ex)
		{
			EventLogger.logEvent(new ExceptionEvent(ex, true));
			return null;
		}
	}

	/**
	 * Maps storage class to a Java value: INTEGER to Integer via getInt, FLOAT to Float, TEXT to
	 * String, BLOB to byte[]. A NULL column falls to the default and gives null.
	 */
	private Object readCursorValue(Cursor cursor, int columnIndex)
	{
		Object colValue;

		int columnType = cursor.getType(columnIndex);
		switch (columnType)
		{
			case Cursor.FIELD_TYPE_INTEGER:
				colValue = cursor.getInt(columnIndex);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				colValue = cursor.getFloat(columnIndex);
				break;
			case Cursor.FIELD_TYPE_STRING:
				colValue = cursor.getString(columnIndex);
				break;
			case Cursor.FIELD_TYPE_BLOB:
				colValue = cursor.getBlob(columnIndex);
				break;
			default:
				colValue = null;
				break;
		}
		return colValue;
	}

	/**
	 * Returns one entry per row, or an empty list when nothing matches: a String per row for one
	 * selected column, a list of values per row for several. The db is closed before returning, so
	 * the caller hands it over.
	 */
	protected <T> ArrayList<T> getArray(SQLiteDatabase db, String table, String expression, String value, String[] columnNamesToSelect)
	{
		ArrayList<T> result = new ArrayList<>();
		Cursor cursor = null;
		ArrayList<String> columnNamesList = new ArrayList<>();
		Collections.addAll(columnNamesList, columnNamesToSelect);
		try
		{
			// Selection example: expression "id" and value "7" give "id=?" with args ["7"]. A null
			// value passes expression as a raw clause, and a null expression selects every row.
			// expression is also passed as the ORDER BY.
			cursor = db.query(table, columnNamesList.toArray(new String[columnNamesList.size()]), expression == null ? null : expression + (value != null ? "=?" : ""), value != null ? new String[]{value} : null, null, null, expression);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				do
				{
					if (columnNamesToSelect.length > 1)
					{
						addCompoundResult(columnNamesToSelect.length, result, cursor);
					}
					else
					{
						addResult(result, cursor);
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			// Rows read before the error are still returned.
			EventLogger.logEvent(new ExceptionEvent(ex, true));
		}
		finally
		{
			// The nested finally closes the database even if closing the cursor throws.
			try
			{
				Util.closeResource(cursor);
			}
			finally
			{
				Util.closeResource(db);
			}
		}

		return result;
	}
}
