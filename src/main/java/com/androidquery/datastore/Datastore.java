/*
 * Persists Entity objects into a SQLite database and reads them back, with one table per entity
 * class, named by its simple class name. Writes go through store, which creates the table, adds
 * missing columns and the id index on demand, then updates by id or inserts. Reads rebuild
 * entities from cursor rows, reading every column as a string. All instances share one static open
 * helper and a static cache of table and index names loaded from sqlite_master. Each public
 * operation opens the writable database if needed and closes it afterwards unless open() was
 * called; the async variants run on one shared single-thread scheduled executor.
 */
package com.androidquery.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Datastore{
	
	/**
	 * Shared by all instances and set only by the first constructor call, so a later Datastore
	 * built with another context or name still uses the first database.
	 */
	private static DatastoreOpenHelper openHelper;
	
	/**
	 * Writable connection opened lazily by checkOpen; null whenever the store is closed.
	 */
	private SQLiteDatabase db;
	/**
	 * While true, checkClose leaves db open between operations until close() is called.
	 */
	private boolean manualOpen;

	public Datastore(Context context){
		this(context, "AQUERY");
	}
	
	private static DatastoreOpenHelper initHelper(Context context, String dbName){
		openHelper = new DatastoreOpenHelper(context, dbName);
		return openHelper;
	}
	
	/**
	 * The helper is non-null once any constructor has run, so this works on every instance.
	 */
	public SQLiteDatabase getDatabase(boolean write){
		
		if(write){
			return openHelper.getWritableDatabase();
		}else{
			return openHelper.getReadableDatabase();
		}
		
		
	}
	
	public Datastore(Context context, String dbName){	
		
		if(openHelper == null){
			initHelper(context, dbName);
		}
		
	}
	
	/**
	 * Keeps the connection open across operations, each of which would otherwise close it when
	 * done; pair it with close().
	 */
	public void open(){
		manualOpen = true;
		db = getDatabase(true);
	}
	
	/**
	 * Also clears manualOpen, so later operations go back to closing the connection after
	 * themselves.
	 */
	public void close(){
		
		if(db != null){
			db.close();
			db = null;
		}	
		
		manualOpen = false;
	}
	
	private void checkOpen(){
		
		if(db == null){	
			AQUtility.time("db create");
			db = getDatabase(true);
			AQUtility.timeEnd("db create", 0);
		}		
		
	}
	
	private void checkClose(){
		
		if(!manualOpen){
			close();
		}
		
	}
	
	/**
	 * Writes the whole batch in one transaction. Table creation, header lookup and the id index
	 * are handled from the first entity only, and that header set is then used to check every
	 * entity.
	 */
	public void store(List<? extends Entity> list){
		
		if(list == null || list.size() == 0){
			return;
		}
		
		checkOpen();
		
		AQUtility.debug("store count", list.size());
		
		AQUtility.time("ds stores");
		
		try{
		
			db.beginTransaction();
					
			Set<String> headers = null;
			
			for(Entity entity: list){
				
				if(headers == null){
					
					String table = entity.getClass().getSimpleName();
					
					AQUtility.debug("check integrity", tables);
					// Order matters: the table must exist before its headers can be read, and the
					// index check does nothing for a missing table.
					checkIntegrity(table, entity.getIdName());					
					headers = getHeaders(table);					
					// Passes the id name as both index name and column, e.g. table Item with id
					// "id" gets index "Item.id" on column id.
					checkIntegrity(table, entity.getIdName(), entity.getIdName());
					
				}
				
				
				store(entity, headers);
			}
				
			// Skipped on any exception, so endTransaction rolls back every row of the batch; the
			// exception is printed and rethrown.
			db.setTransactionSuccessful();
		}catch(Exception e){
			
			e.printStackTrace();
			if(e instanceof RuntimeException) throw (RuntimeException) e;
			throw new RuntimeException(e);
			
		}finally{
			AQUtility.time("db commit");
			// Commits if setTransactionSuccessful ran and rolls back otherwise, then closes the
			// connection unless it was opened manually.
			db.endTransaction();
			AQUtility.timeEnd("db commit", 0);
			
			checkClose();
		}
		
		AQUtility.timeEnd("ds stores", 0);
	}
	
	/**
	 * Runs without an outer transaction. Returns the insert's row id, null when an existing row
	 * was updated instead, or -1 for a null entity.
	 */
	public Long store(Entity entity){
		
		if(entity == null) return -1L;
		
		checkOpen();
		
		try{
			String name = entity.getClass().getSimpleName();
			checkIntegrity(name, entity.getIdName());
			checkIntegrity(name, entity.getIdName(), entity.getIdName());
			return store(entity, getHeaders(name));
		}finally{
			checkClose();
		}
		
		
	}
	
	/**
	 * Serializes the entity into ContentValues through to() and extends the table with any new
	 * non-null columns. It then tries an update by id and inserts only when the update reports
	 * zero rows.
	 */
	private Long store(Entity entity, Set<String> headers){
		
		ContentValues cv = new ContentValues();
		
		entity.to(new EntityValues(cv));
		
		String name = entity.getClass().getSimpleName();
		
		checkIntegrity(name, headers, cv);
		
		int result = update(name, entity, cv);
		
		if(result == 0){		
			return db.insert(name, null, cv);
		}
		
		
		return null;
	}
	
	/**
	 * Without a version value, updates the row with a matching id and returns the affected count.
	 * With one, an existing row is overwritten only when its stored version is lower, yet 1 is
	 * returned either way so no duplicate id gets inserted: stored version 3 and new version 2
	 * leave the row unchanged and still return 1. For a missing row the versioned update matches
	 * nothing, returns 0, and the caller inserts.
	 */
	private int update(String table, Entity entity, ContentValues cv){
		
		String idName = entity.getIdName();
		
		Object id = cv.get(idName);
		
		String idValue = null;
		if(id != null){
			idValue = id.toString();
		}
		
		Integer version = cv.getAsInteger("version");
		
		if(version == null){
			AQUtility.debug("no version!");
			return db.update(table, cv, idName + " = ?", new String[]{idValue});
		}else{
			AQUtility.debug("check version", version);
			boolean exist = exists(table, idName, idValue);
			
			
			if(exist){
							
				//exist on different version
				db.update(table, cv, idName + " = ? and version < ?", new String[]{idValue, "" + version});
				AQUtility.debug("exists, so update if version is bigger!");
				return 1;
			}else{
				return db.update(table, cv, idName + " = ? and version < ?", new String[]{idValue, "" + version});
			}
						
		}
	} 
	
	/** Delete all rows of table.
	 * 
	 * @param cls
	 * @return number of deleted rows.
	 */
	public int delete(Class<? extends Entity> cls){
		return delete(cls, null, null);
	}
	
	/**
	 * A null selection deletes every row of the class's table.
	 */
	public int delete(Class<? extends Entity> cls, String selection, String[] selectionArgs){
		
		checkOpen();
		
		AQUtility.time("delete");
		
		int result = 0;
		
		try{
			
			String name = cls.getSimpleName();			
			
			result = db.delete(name, selection, selectionArgs);
			
		}catch(Exception e){
			// a failed delete counts as zero deleted rows
		}finally{
			checkClose();
		}
		
		AQUtility.timeEnd("delete", 0);
		
		return result;
		
	}
	
	/**
	 * Deletes the rows whose id matches any entity in the list, taking the table and id name from
	 * the first entity and skipping null ids; ids 4 and 9 with id name "id" give "id IN (?,?)"
	 * with args "4" and "9".
	 */
	public int delete(List<? extends Entity> list){
		
		if(list == null || list.size() == 0) return 0;
		
		Entity first = list.get(0);
		
		List<String> whereArgs = new ArrayList<String>();
		
		for(Entity entity: list){
			Object idv = entity.getIdValue();
			if(idv != null){
				whereArgs.add(idv.toString());
			}
		}
		
		String where = getWhereClause(first.getIdName(), whereArgs);
		
		AQUtility.debug("where", where);
		AQUtility.debug("keys", whereArgs);

		return delete(first.getClass(), where, whereArgs.toArray(new String[whereArgs.size()]));
		
		
	}
	
	/**
	 * One placeholder per list element, so the where args must be in the same order as the list.
	 */
	private String getWhereClause(String key, List<String> list){
		
		return key + " IN (" + join(",", "?", list.size()) + ")";
	}
	
	public <T> List<T> fetch(Class<T> cls, String keyName, List<String> list, String[] columns){
		// Caps the result at rows 0 to 1000; a missing table gives an empty list.
		return query(cls, false, columns, getWhereClause(keyName, list), list.toArray(new String[list.size()]), null, null, null, 0, 1000);
	}
	
	/**
	 * join(",", "?", 3) gives "?,?,?", and a count of 0 gives an empty string.
	 */
	private static String join(String delimiter, String term, int count){
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < count;i++){
			sb.append(term);
			
			if(i < count - 1){
				sb.append(delimiter);
			}
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Returns the first row whose key column equals value, or null when nothing matches, the table
	 * or column is missing, or the entity cannot be built.
	 */
	public <T> T fetch(Class<T> cls, String key, String value){
		
		checkOpen();
		
		Cursor cursor = null;
		T entity = null;
		
		try{
			String name = cls.getSimpleName();			
			cursor = db.query(name, null, key + " = ?", new String[]{value}, null, null, null);

			if(cursor.moveToFirst()){
				entity = convert(cls, cursor);
			}
			
		}catch(SQLiteException e){			
			handleError(e);			
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
			checkClose();
		}
		
		return entity;
	}
	
	/**
	 * Builds the entity with the class's no-argument constructor and hands from() every column as
	 * a string, so from() must do any type conversion. Returns null if instantiation or the cast
	 * to Entity fails.
	 */
	private <T> T convert(Class<T> cls, Cursor cursor){
		
		Entity entity;
		try {
			entity = (Entity) cls.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
		
		String[] keys = cursor.getColumnNames();
		

		ContentValues cv = new ContentValues();
		
		for(int i = 0; i < cursor.getColumnCount(); i++){
			cv.put(keys[i], cursor.getString(i));
		}
			
		entity.from(new EntityValues(cv));

		return (T) entity;
			
	}
	
	public <T> List<T> query(Class<T> cls, int from, int to){
		return query(cls, false, null, null, null, null, null, null, from, to);		
	}
	
	public <T> List<T> query(Class<T> cls, String where, String[] whereArgs, String order, int from, int to){
		return query(cls, false, null, where, whereArgs, null, null, order, from, to);		
	}
	
	/**
	 * Converts the range to SQLite's "offset, count" limit: from 10 and to 30 give "10, 20".
	 */
	private String toLimit(int from, int to){
		return from + ", " + (to - from);
	}
	
	/**
	 * Creates the requested index first when both index arguments are set, then queries; an
	 * SQLiteException gives a null cursor.
	 */
	private Cursor query(String table, boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int from, int to, String index, String indexed){
		checkIntegrity(table, index, indexed);
		
		String limit = toLimit(from, to);
		
		Cursor c;
		
		try{
			c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);	
		}catch(SQLiteException e){			
			handleError(e);		
			c = null;
		}
		
		return c;
	}
	
	/**
	 * Errors are never rethrown: messages about a missing table or column pass silently, and any
	 * other message is only logged.
	 */
	private void handleError(SQLiteException e){
		//exception: "table xxx doesn't exist"
		
		if(e.getMessage().contains("no such")){
			//missing table or column, ignore
		}else{
			AQUtility.debug(e);
		}
		
	}
	
	public <T> List<T> query(Class<T> cls, boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int from, int to){
		
		return query(cls, distinct, columns, selection, selectionArgs, groupBy, having, orderBy, from, to, null, null);
	}
	
	/**
	 * Returns the rows in the from..to range as entities, skipping rows that convert cannot build,
	 * and an empty list when the query fails with SQLiteException.
	 */
	public <T> List<T> query(Class<T> cls, boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int from, int to, String index, String indexed){
		
		checkOpen();
		
		AQUtility.time("ds read");
		List<T> list = new ArrayList<T>();
		
		Cursor cursor = null;
		
		try{
		
			cursor = query(cls.getSimpleName(), distinct, columns, selection, selectionArgs, groupBy, having, orderBy, from, to, index, indexed);
		
			if(cursor == null) return list;
			
			AQUtility.debug("query count", cursor.getCount());
			
			while(cursor.moveToNext()){			
				
				T entity = convert(cls, cursor);
				
				if(entity != null){
					list.add(entity);
				}
				
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
			
			checkClose();
			
		}
		
		AQUtility.timeEnd("ds read", 0);
		
		return list;
	}
	
	/**
	 * Needs an open db; it is reached only from update, inside a store call that already ran
	 * checkOpen.
	 */
	private boolean exists(String table, String key, String value){
		Cursor cursor = db.query(table, new String[]{key}, key + " = ?", new String[]{value}, null, null, null);
		try{
			int count = cursor.getCount();
			return count > 0;
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Clears the cached schema names even when the drop throws, so the next integrity check
	 * rereads sqlite_master.
	 */
	public <T> void drop(Class<T> cls){
		
		checkOpen();
		
		try{
		
			String name = cls.getSimpleName();
			String sql = "DROP TABLE IF EXISTS " + name;
			db.execSQL(sql);
		}finally{
			clearMeta();
			checkClose();
		}
		
	}
	
	/**
	 * Prints the matching rows to standard error; SQLite errors here propagate instead of being
	 * handled by handleError.
	 */
	public void debug(String table, boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int from, int to){
		
		checkOpen();
		
		try{
			String limit = toLimit(from, to);
			
			Cursor cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		
			print(cursor);
		
			cursor.close();
			
		}finally{
			checkClose();
		}
		
	}
	
	public void debug(String table){
		
		checkOpen();
		
		try{
			
			Cursor cursor = db.query(table, null, null, null, null, null, null);
		
			print(cursor);
		
			cursor.close();
			
		}finally{
			checkClose();
		}
		
	}
	
	private void checkIntegrity(String table, Set<String> headers, ContentValues cv){		
		
		// Iterates over a copy of the keys because entries may be removed from cv inside the loop
		// (the entry set of an ArrayMap-backed ContentValues cannot be copied).
		List<String> list = new ArrayList<String>(cv.keySet());		
		
		for(String key: list){		
			
			Object value = cv.get(key);
			
			// An unknown key with a value becomes a new column, typed from that value. An unknown
			// key with a null value is removed from cv, because no type can be chosen and the
			// write would name a missing column.
			if(!headers.contains(key)){
				
				if(value != null){
					AQUtility.debug("missing field", key + ":" + value);
					addColumn(table, key, value);					
					// Recorded so later entities in the same batch do not add the column again.
					headers.add(key);
				}else{
					cv.remove(key);
				}
	
			}
		}
		
	}
	
	/**
	 * Boolean values are stored as INTEGER. Any other value class throws IllegalArgumentException,
	 * which aborts the surrounding store.
	 */
	private void addColumn(String table, String column, Object value){

		
		String type;
		
		
		if(value instanceof String){
			type = "TEXT";
		}else if(value instanceof Long || value instanceof Integer || value instanceof Boolean){
			type = "INTEGER";
		}else if(value instanceof Double || value instanceof Float){
			type = "REAL";
		}else{
			throw new IllegalArgumentException("Type " + value.getClass() + " not supported.");
		}
		
		String sql = "ALTER TABLE '" + table + "' ADD COLUMN '" +column+"' " + type + ";";
		
		execute(sql);
	}
	
	
	
	/**
	 * The "0, 0" limit returns no rows but still reports the table's column names.
	 */
	private Set<String> getHeaders(String table){
		
		
		Cursor c = db.query(table, null, null, null, null, null, null, "0, 0");
		
		try{
			String[] headers = c.getColumnNames();
			return new HashSet<String>(Arrays.asList(headers));
		}finally{
			c.close();
		}
		
	}

	/**
	 * Names cached from sqlite_master and shared across instances; null means not loaded, and each
	 * schema change made here resets both to null.
	 */
	private static Set<String> tables;
	private static Set<String> indices;
	
	private boolean tableExist(String table){
		
		if(tables == null){
			getMeta();
		}
		
		return tables.contains(table);		
		
	}
	
	private boolean indexExist(String table, String index){
		
		if(indices == null){
			getMeta();
		}
		
		AQUtility.debug("indixe exist", indices);
		
		
		// Index names are stored as "Table.index", the same form createIndex uses.
		return indices.contains(indexName(table, index));
	}
	
	private void checkIntegrity(String table, String idName){
		
		if(!tableExist(table)){
			createTable(table, idName);
		}
		
	}
	
	/**
	 * Does nothing unless both arguments are set and the table already exists.
	 */
	private void checkIntegrity(String table, String index, String indexed){
		
		if(index != null && indexed != null){
			
			if(tableExist(table)){
				
				if(!indexExist(table, index)){
					createIndex(table, index, indexed);
				}
				
			}
		}
		
	}
	
	/**
	 * Runs a single schema statement in its own transaction.
	 */
	private void execute(String sql){
		AQUtility.debug("sql", sql);
		
		try{
			db.beginTransaction();
			db.execSQL(sql);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	private void createTable(String table, String idName){		
		
		// Only the id column is created, as TEXT PRIMARY KEY; every other column is added later by
		// addColumn.
		String sql = "CREATE TABLE IF NOT EXISTS " + table + "(" + idName + " TEXT PRIMARY KEY);";
		AQUtility.debug("create", sql);
		db.beginTransaction();
		try{
			db.execSQL(sql);
			db.setTransactionSuccessful();
			clearMeta();
		}finally{
			db.endTransaction();
		}
			
	}
	
	private void clearMeta(){
		tables = null;
		indices = null;
	}
	
	/**
	 * Skips the table-exists check that query performs, so on a missing table execSQL throws.
	 */
	public <T> void index(Class<T> cls, String index, String indexed){	
		
		checkOpen();
		try{
		
			String table = cls.getSimpleName();
			
			createIndex(table, index, indexed);
			
		}finally{
			checkClose();
		}
		
	}

	private void createIndex(String table, String index, String indexed){
		
		execute("CREATE INDEX IF NOT EXISTS '" + indexName(table, index) + "' on " + table + " ("+indexed+")");
		clearMeta();
	}
	
	/**
	 * Table Item and index "name" give "Item.name"; the SQL quotes it because of the dot.
	 */
	private String indexName(String table, String index){
		return table + "." + index;
	}
	
	public <T> void dropIndex(Class<T> cls, String index){	
		
		checkOpen();
		try{		
			String table = cls.getSimpleName();		
			execute("DROP INDEX IF EXISTS '" + indexName(table, index) +"'");
			clearMeta();
		}finally{
			checkClose();
		}
		
	}
	
	/**
	 * Rebuilds both caches in one pass over sqlite_master and assigns the statics only after the
	 * cursor has been read through.
	 */
	private void getMeta(){	
		
		AQUtility.debug("meta!");
		
		Set<String> tables = new HashSet<String>();
		Set<String> indices = new HashSet<String>();
		
		Cursor cursor = null;
		
		try{		
			cursor = db.query("sqlite_master", null, null, null, null, null, null);
		    
			int nidx = cursor.getColumnIndex("name");
			int tidx = cursor.getColumnIndex("type");
			
		    while(cursor.moveToNext()){
		    	
		    	String name = cursor.getString(nidx);
		    	String type = cursor.getString(tidx);
		    	
		    	if("table".equalsIgnoreCase(type)){
		    		tables.add(name);
		    	}else if("index".equalsIgnoreCase(type)){
		    		indices.add(name);
		    	}
		    	
		    }
		    
		    Datastore.tables = tables;
		    Datastore.indices = indices;
		    
		    AQUtility.debug("tables", Datastore.tables);		    
		    AQUtility.debug("indices", Datastore.indices);
		}finally{
			cursor.close();
		}
	}
	
	private void print(Cursor cursor){
		
		String[] keys = cursor.getColumnNames();
		
		System.err.println("count:" + cursor.getCount());
		
		while(cursor.moveToNext()){

			System.err.println("-----------------");
			
			for(int i = 0; i < keys.length; i++){
				String key = keys[i];
				String value = cursor.getString(i);
				System.err.println(key + ":" + value);
			}
		}
		
	}
	
	
	/**
	 * Created lazily and shared by all instances and by Query; its single thread runs scheduled
	 * stores, deletes and queries one at a time.
	 */
	private static ScheduledExecutorService storeExecutor;
	protected static ScheduledExecutorService getDBExecutor(){		
		if(storeExecutor == null) {
			storeExecutor = Executors.newSingleThreadScheduledExecutor();
		}		
		return storeExecutor;
	}
	
	public void storeAsync(final Entity entity, long delay){
		List<Entity> list = new ArrayList<Entity>();
		list.add(entity);
		storeAsync(list, delay);
	}
	
	public static <T> void execute(Runnable runnable){
		AQUtility.debug("execute on default query exe");
		Datastore.getDBExecutor().execute(runnable);
	}
	
	/**
	 * Runs store(list) after delay milliseconds on the shared executor. Failures are reported
	 * rather than thrown, and the connection is closed afterwards even if open() was called.
	 */
	public void storeAsync(final List<? extends Entity> list, long delay){
	
		ScheduledExecutorService executor = getDBExecutor();
		
		Runnable runnable = new Runnable() {			
			@Override
			public void run() {
				
				AQUtility.debug("store async run");
				
				try{
					store(list);
				}catch(Exception e){
					AQUtility.report(e);
				}finally{
					close();
				}
				 
			}
		};	
		
		AQUtility.debug("store async init");
		executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
		
	}
	
	/**
	 * Same scheduling, error reporting and unconditional close as storeAsync.
	 */
	public void deleteAsync(final List<? extends Entity> list, long delay){
		
		ScheduledExecutorService executor = getDBExecutor();		
		Runnable runnable = new Runnable() {			
			@Override
			public void run() {
				try{
					delete(list);
				}catch(Exception e){
					AQUtility.report(e);
				}finally{
					close();
				}
			}
		};	
		executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
		
	}
	
	public void deleteAsync(final Class<? extends Entity> cls, final String where, final String[] selectionArgs, long delay){
		
		ScheduledExecutorService executor = getDBExecutor();		
		Runnable runnable = new Runnable() {			
			@Override
			public void run() {
				try{
					delete(cls, where, selectionArgs);
				}catch(Exception e){
					AQUtility.report(e);
				}finally{
					close();
				}
			}
		};	
		executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
		
	}
	
	
	/**
	 * Creates nothing itself: with version 1 and empty onCreate and onUpgrade, all tables and
	 * columns come from Datastore's on-demand checks.
	 */
	private static class DatastoreOpenHelper extends SQLiteOpenHelper{

		public DatastoreOpenHelper(Context context, String name) {
			super(context, name, null, 1);		
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			
		}
		
	}
	

}
