/*
 * Keeps one instance per database name in daoMap; create opens the file once, sets its version and
 * calls the listener on a change. Every access first goes through checkTable, which creates the
 * class's table the first time this instance meets it. Reads and writes then follow TableInfo's
 * field list: toValues turns an entity into column values, and query with read turns cursor rows
 * back into new entities. Key values are stored as text through String.valueOf.
 */
package com.app.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.util.LogUtils;
import com.app.util.db.sqlite.DbModel;
import com.app.util.db.table.TableInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A small SQLite entity store. Each entity class has a table (TableInfo), created on first use,
 * with its key column and one column per stored field. One instance per database file.
 */
public class FinalDb {

	/**
	 * Keyed by the name alone, so the two create methods share entries and a second call with
	 * another folder or version gets the instance already open.
	 */
	private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;

	/**
	 * Table names this instance has already made sure exist.
	 */
	private final HashSet<String> checkedTables = new HashSet<String>();

	private final boolean debug;

	/**
	 * Hears a change of the database version.
	 */
	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private FinalDb(SQLiteDatabase db, boolean debug, int version, DbUpdateListener listener) {
		this.db = db;
		this.debug = debug;
		int oldVersion = db.getVersion();
		if (oldVersion != version) {
			// An old version of 0 marks a new database, so the listener is called only for an
			// existing one; the new version is stored either way.
			if (oldVersion != 0 && listener != null) {
				listener.onUpgrade(db, oldVersion, version);
			}
			db.setVersion(version);
		}
	}

	/**
	 * Opens (or creates) the database dbName in the folder targetDir.
	 */
	public static synchronized FinalDb create(Context context, String targetDir, String dbName, boolean debug,
			int version, DbUpdateListener listener) {
		FinalDb finalDb = daoMap.get(dbName);
		if (finalDb == null) {
			File dir = new File(targetDir);
			// Missing folders are made first; mkdirs does nothing when they already exist.
			dir.mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, dbName), null);
			finalDb = new FinalDb(db, debug, version, listener);
			daoMap.put(dbName, finalDb);
		}
		return finalDb;
	}

	/**
	 * Opens (or creates) the database dbName among the app's private databases.
	 */
	public static synchronized FinalDb create(Context context, String dbName, boolean debug, int version,
			DbUpdateListener listener) {
		FinalDb finalDb = daoMap.get(dbName);
		if (finalDb == null) {
			SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			finalDb = new FinalDb(db, debug, version, listener);
			daoMap.put(dbName, finalDb);
		}
		return finalDb;
	}

	public String getPath() {
		return db.getPath();
	}

	/**
	 * Forgets the instance of dbName (given with or without ".db"), so the next create opens it anew.
	 */
	public void clearDaoMap(String dbName) {
		synchronized (FinalDb.class) {
			daoMap.remove(dbName);
			// Both names are dropped, since entries are keyed by whatever name create was given.
			daoMap.remove(dbName + ".db");
		}
	}

	private synchronized TableInfo checkTable(Class<?> clazz) {
		TableInfo info = TableInfo.get(clazz);
		// add is true only the first time, so the CREATE statement runs once per table per
		// instance.
		if (checkedTables.add(info.getTableName())) {
			// Names are wrapped in double quotes, so column names that are SQL words still work.
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(info.getTableName())
					.append("\" (\"").append(info.getIdColumn()).append("\" ")
					.append(TableInfo.sqlType(info.getIdField())).append(" PRIMARY KEY");
			for (Field field : info.getColumns()) {
				sql.append(", \"").append(field.getName()).append("\" ").append(TableInfo.sqlType(field));
			}
			exec(sql.append(")").toString());
		}
		return info;
	}

	private void exec(String sql) {
		if (debug) {
			LogUtils.d("FinalDb", sql);
		}
		db.execSQL(sql);
	}

	/**
	 * Stores entity as the row whose key is id: an update when that row exists, else an insert.
	 */
	public void saveOrUpdate(Object entity, String id, Class<?> clazz) {
		TableInfo info = checkTable(clazz);
		ContentValues values = toValues(entity, info);
		// The id given overrides any key taken from the entity's own field.
		values.put(info.getIdColumn(), id);
		// One lookup by key decides between update and insert.
		if (findById(id, clazz) != null) {
			db.update(quote(info.getTableName()), values, quote(info.getIdColumn()) + "=?", new String[] { id });
		} else {
			db.insert(quote(info.getTableName()), null, values);
		}
	}

	/**
	 * Writes entity over the row with its own key.
	 */
	public void update(Object entity) {
		TableInfo info = checkTable(entity.getClass());
		ContentValues values = toValues(entity, info);
		// The key comes from the entity's key field as text, matching how toValues stores it.
		db.update(quote(info.getTableName()), values, quote(info.getIdColumn()) + "=?",
				new String[] { String.valueOf(get(info.getIdField(), entity)) });
	}

	public <T> T findById(Object id, Class<T> clazz) {
		TableInfo info = checkTable(clazz);
		List<T> list = query(clazz, "SELECT * FROM " + quote(info.getTableName()) + " WHERE "
				+ quote(info.getIdColumn()) + "=?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		TableInfo info = checkTable(clazz);
		// where is placed into the SQL as given, without bound arguments.
		exec("DELETE FROM " + quote(info.getTableName()) + " WHERE " + where);
	}

	public <T> List<T> findAllBySql(Class<T> clazz, String sql) {
		checkTable(clazz);
		// The class's table is made sure to exist; sql runs without bound arguments and each row
		// becomes a new clazz.
		return query(clazz, sql, null);
	}

	/**
	 * The first row of the query, or null when it has none.
	 */
	public DbModel findDbModelBySQL(String sql) {
		// the query names its tables through TableInfo, so those tables exist before it runs
		for (Class<?> clazz : TableInfo.getKnownClasses()) {
			checkTable(clazz);
		}
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DbModel model = new DbModel();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Integer and real columns keep their number type; other columns are read as text.
				switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					model.set(cursor.getColumnName(i), cursor.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					model.set(cursor.getColumnName(i), cursor.getDouble(i));
					break;
				default:
					model.set(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			return model;
		} finally {
			cursor.close();
		}
	}

	private <T> List<T> query(Class<T> clazz, String sql, String[] args) {
		TableInfo info = TableInfo.get(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				// Each row needs a no-argument constructor; a reflection failure is rethrown as
				// IllegalStateException after the cursor is closed.
				T entity = clazz.getDeclaredConstructor().newInstance();
				// The key is read from its own column, then each stored field under its field
				// name.
				read(cursor, entity, info.getIdField(), info.getIdColumn());
				for (Field field : info.getColumns()) {
					read(cursor, entity, field, field.getName());
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static void read(Cursor cursor, Object entity, Field field, String column)
			throws IllegalAccessException {
		int i = cursor.getColumnIndex(column);
		// A missing column or a NULL value leaves the field at what the constructor gave it.
		if (i < 0 || cursor.isNull(i)) {
			return;
		}
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(entity, cursor.getString(i));
		} else if (type == int.class || type == Integer.class) {
			field.set(entity, cursor.getInt(i));
		} else if (type == long.class || type == Long.class) {
			field.set(entity, cursor.getLong(i));
		} else if (type == boolean.class || type == Boolean.class) {
			// Booleans are stored as 1 or 0 by toValues, so any non-zero value reads as true.
			field.set(entity, cursor.getInt(i) != 0);
		} else if (type == float.class || type == Float.class) {
			field.set(entity, cursor.getFloat(i));
		} else if (type == double.class || type == Double.class) {
			field.set(entity, cursor.getDouble(i));
		} else if (type == short.class || type == Short.class) {
			// A field of any other type is not filled from the row.
			field.set(entity, cursor.getShort(i));
		}
	}

	private static ContentValues toValues(Object entity, TableInfo info) {
		ContentValues values = new ContentValues();
		Object key = get(info.getIdField(), entity);
		// A null key is left out of the values.
		if (key != null) {
			values.put(info.getIdColumn(), String.valueOf(key));
		}
		for (Field field : info.getColumns()) {
			Object value = get(field, entity);
			if (value instanceof Boolean) {
				// Booleans become 1 or 0 before the number checks, so true is stored as the number
				// 1.
				value = ((Boolean) value) ? 1 : 0;
			}
			if (value == null) {
				values.putNull(field.getName());
			} else if (value instanceof Float || value instanceof Double) {
				// Float and Double are stored as double, every other Number as long, and anything
				// else as its text.
				values.put(field.getName(), ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(field.getName(), ((Number) value).longValue());
			} else {
				values.put(field.getName(), String.valueOf(value));
			}
		}
		return values;
	}

	private static Object get(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			// Access failures are rethrown unchecked, so callers need not declare them.
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}
}
