/*
 * Works out by reflection, once per class, how an entity maps to SQLite. The constructor walks the
 * class and its superclasses, keeps the fields that sqlType can store and sorts them into the one
 * @Id key and the plain columns. The static get caches the result, and getKnownClasses reports
 * which classes have been asked for so far.
 */
package com.app.util.db.table;

import com.app.util.db.annotation.sqlite.Id;
import com.app.util.db.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * How an entity class is stored: its table, its key field and the fields that are columns. Fields
 * of the basic types (numbers, booleans, String) are columns named like the field; static and
 * transient fields, and fields of other types, are not stored.
 */
public class TableInfo {

	/**
	 * Filled on demand by get; it is read and written only inside the synchronized static methods.
	 */
	private static final HashMap<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

	private final String tableName;

	private final Field idField;

	private final String idColumn;

	private final List<Field> columns = new ArrayList<Field>();

	private TableInfo(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		// For example, an unannotated com.app.User is stored in table com_app_User.
		tableName = table != null ? table.name() : clazz.getName().replace('.', '_');
		Field key = null;
		String keyColumn = null;
		// Subclass fields come before superclass fields; when several @Id fields turn up, the last
		// one met, the one highest in the hierarchy, becomes the key.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// An @Id field must also be of a storable type, or it is skipped here and the
				// class ends up with no key.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || sqlType(field) == null) {
					continue;
				}
				// Lets private fields be read and written through the kept Field objects later.
				field.setAccessible(true);
				Id id = field.getAnnotation(Id.class);
				if (id != null) {
					key = field;
					keyColumn = id.column();
				} else {
					columns.add(field);
				}
			}
		}
		// A class with no storable @Id field throws here, so get adds nothing to the cache for it.
		if (key == null) {
			throw new IllegalArgumentException(clazz + " has no @Id field");
		}
		idField = key;
		idColumn = keyColumn;
	}

	/**
	 * Synchronized so that concurrent first calls for a class build and cache a single TableInfo.
	 */
	public static synchronized TableInfo get(Class<?> clazz) {
		TableInfo info = CACHE.get(clazz);
		if (info == null) {
			info = new TableInfo(clazz);
			CACHE.put(clazz, info);
		}
		return info;
	}

	/**
	 * The entity classes whose TableInfo has been asked for.
	 */
	public static synchronized List<Class<?>> getKnownClasses() {
		return new ArrayList<Class<?>>(CACHE.keySet());
	}

	/**
	 * The SQLite type of a field's column, or null when the field is not stored.
	 */
	public static String sqlType(Field field) {
		Class<?> type = field.getType();
		if (type == String.class) {
			return "TEXT";
		}
		// Checked before the primitive test below, because float and double are primitives too and
		// would otherwise get INTEGER.
		if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
			return "REAL";
		}
		// Every other primitive, including boolean and char, becomes INTEGER, as does any Number
		// subclass; a Character wrapper or any other object returns null.
		if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
			return "INTEGER";
		}
		return null;
	}

	public String getTableName() {
		return tableName;
	}

	public Field getIdField() {
		return idField;
	}

	public String getIdColumn() {
		return idColumn;
	}

	/**
	 * The live list of non-key columns; the key field is never in it.
	 */
	public List<Field> getColumns() {
		return columns;
	}
}
