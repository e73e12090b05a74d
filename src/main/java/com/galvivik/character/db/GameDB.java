/*
 * Stores the world, level and sublevel progress of the game in a SQLite database and loads it back
 * as a tree. getGameEntity reads every world; for each world getWorldLevels reads its levels, and
 * for each level getLevelSublevels reads its sublevels, reporting one progress tick per sublevel
 * to the listener. The add methods insert single rows and the update methods rewrite a row found
 * by its id. All instances share one static database handle that is reference-counted under mutex,
 * so every constructor call must be paired with one close().
 */
package com.galvivik.character.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvivik.character.interfaces.LoadGameListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.model.SubLevelEntity;
import com.galvivik.character.model.WorldEntity;
import com.galvivik.character.utils.Game;

public class GameDB {

	private static final String DATABASE_NAME = "game.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_LEVEL = "table_level";
	private static final String TABLE_WORLD = "table_world";
	private static final String TABLE_SUBLEVEL = "table_sublevel";
	
	private static final String IS_BLOCK_WORLD = "is_block_world";
	private static final String ORDER_WORLD = "order_world";
	private static final String ID_WORLD = "id_world";

	private static final String IS_BLOCK_LEVEL = "is_block_level";
	private static final String LOGOS_COMPLETED_LEVEL = "logos_completed_level";
	private static final String LOGOS_FAILED_LEVEL = "logos_failed_level";
	private static final String SCORE_LEVEL = "score_level";
	private static final String STARS_LEVEL = "stars_level";
	private static final String ORDER_LEVEL = "order_level";
	private static final String ID_WORLD_KEY = "id_world_key";
	private static final String ID_LEVEL = "id_level";

	private static final String ID_SUBLEVEL = "id_sublevel";
	private static final String ID_LEVEL_KEY = "id_level_key";
	private static final String STATE_SUBLEVEL = "state_sublevel";
	private static final String ORDER_SUBLEVEL = "order_sublevel";
	private static final String POSITION_SUBLEVEL = "position_sublevel";

	private static SQLiteDatabase db;
	private static DatabaseHelper dbOpenHelper;
	/**
	 * Set only on the instance whose constructor created the helper, and used by onUpgrade to
	 * delete the database file.
	 */
	private Context ctx;
	
	private static Object mutex = new Object();
	private static int dataBaseConsumers = 0;
	/**
	 * Per instance, so separate GameDB objects count sublevels independently.
	 */
	private int progressValue = 0;

	/**
	 * Each instance adds one consumer and must call close() once; the shared helper and handle are
	 * opened only when none is open.
	 */
	public GameDB(Context context) {
		synchronized (mutex) {
			dataBaseConsumers++;
			if (db == null) {
				dbOpenHelper = new DatabaseHelper(context);
				db = dbOpenHelper.getWritableDatabase();
			}
		}
	}

	// Closes the shared DB once the last consumer releases it
	public void close() {
		synchronized (mutex) {
			dataBaseConsumers--;
			if (db != null && dataBaseConsumers == 0) {
				db.close();
				db = null;
				dbOpenHelper = null;
			}
		}
	}

	public GameEntity getGameEntity(LoadGameListener loadGameListener) {
		GameEntity game = new GameEntity();
		// Fixed at Game.SIZE_GAME_WORLDS; slots past the rows read stay null, so an empty table
		// yields an array of nulls rather than an empty array.
		WorldEntity[] worlds = new WorldEntity[Game.SIZE_GAME_WORLDS];
		
		Cursor cursor = null;
		try {
			// There is no ORDER BY, so worlds land in the order SQLite returns rows, not sorted by
			// order_world.
			cursor = db.rawQuery("SELECT " + ID_WORLD + "," + IS_BLOCK_WORLD + "," + ORDER_WORLD + " FROM " + TABLE_WORLD, null);
			int count = 0;
			WorldEntity worldEntity;
			while (cursor.moveToNext()) {
				worldEntity = new WorldEntity();
				worldEntity.id = cursor.getString(0);
				worldEntity.isBlock = cursor.getInt(1);
				worldEntity.order = cursor.getInt(2);
				// A row beyond the array length throws here; the catch logs it and the method
				// returns the worlds filled so far.
				worlds[count] = worldEntity;
				count++;
				// The nested query runs while this cursor is still open, so each world's levels
				// are fully loaded before the next world row is read.
				worldEntity.levelEntityList = getWorldLevels(worldEntity, loadGameListener);
			}
		} catch (Throwable e) {
			Log.v(null, "Error geting in method: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// End , return table values
		game.worldEntityList = worlds;
		return game;
	}
	
	private LevelEntity[] getWorldLevels(WorldEntity world, LoadGameListener loadGameListener) {
		// Sized Game.SIZE_WORLD_LEVELS; as with worlds, unfilled slots stay null and extra rows
		// end the loop through the catch.
		LevelEntity[] arrayLevel = new LevelEntity[Game.SIZE_WORLD_LEVELS];
		Cursor cursor = null;
		try {
			// The world id is bound as a parameter, and only levels whose id_world_key equals it
			// are returned.
			cursor = db.rawQuery("SELECT " + ID_LEVEL + "," + IS_BLOCK_LEVEL + "," + LOGOS_COMPLETED_LEVEL + "," + LOGOS_FAILED_LEVEL + "," + SCORE_LEVEL + "," + STARS_LEVEL + "," + ID_WORLD_KEY+ ","+ ORDER_LEVEL
					+ " FROM " + TABLE_LEVEL + " WHERE " + ID_WORLD_KEY + "= ?", new String[] { world.id });

			LevelEntity levelEntity;

			int count = 0;
			while (cursor.moveToNext()) {
				levelEntity = new LevelEntity();
				levelEntity.id = cursor.getString(0);
				levelEntity.isBlock = cursor.getInt(1);
				levelEntity.logosCompleted = cursor.getInt(2);
				levelEntity.logosFailed = cursor.getInt(3);
				levelEntity.score = cursor.getInt(4);
				levelEntity.stars = cursor.getInt(5);
				levelEntity.idWorldKey = cursor.getString(6);
				levelEntity.order = cursor.getInt(7);
				arrayLevel[count] = levelEntity;
				count++;
				levelEntity.subLevelEntityList = getLevelSublevels(levelEntity, loadGameListener);
			}
		} catch (Throwable e) {
			Log.v(null, "Error geting in method: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayLevel;
	}
	
	private SubLevelEntity[] getLevelSublevels(LevelEntity level, LoadGameListener loadGameListener) {
		// Sized Game.SIZE_LEVEL_SUBLEVELS, with the same null-slot and overflow handling as worlds
		// and levels.
		SubLevelEntity[] arraySubLevel = new SubLevelEntity[Game.SIZE_LEVEL_SUBLEVELS];
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + ID_SUBLEVEL + "," + ORDER_SUBLEVEL + "," + STATE_SUBLEVEL + ","+ POSITION_SUBLEVEL + "," + ID_LEVEL_KEY
					+ " FROM " + TABLE_SUBLEVEL + " WHERE " + ID_LEVEL_KEY + "= ?", new String[] { level.id });

			SubLevelEntity subLevelEntity;

			int count = 0;
			while (cursor.moveToNext()) {
				subLevelEntity = new SubLevelEntity();
				subLevelEntity.id = cursor.getString(0);
				subLevelEntity.order = cursor.getInt(1);
				subLevelEntity.state = cursor.getInt(2);
				subLevelEntity.position = cursor.getInt(3);
				subLevelEntity.idLevelKey = cursor.getString(4);
				arraySubLevel[count] = subLevelEntity;
				count++;
				// progressValue is never reset, so a second load on the same instance continues
				// counting from the previous total.
				progressValue++;
				// Called once per sublevel row, so over a full load the values climb by one; for
				// example, two levels with four sublevels each report 1 through 8.
				loadGameListener.onProgress(progressValue);
			}
		} catch (Throwable e) {
			Log.v(null, "Error geting in method: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arraySubLevel;
	}
	
	public void addWorld(WorldEntity worldEntity) {

		ContentValues newValues = new ContentValues();

		newValues.put(ID_WORLD, worldEntity.id);
		newValues.put(IS_BLOCK_WORLD, worldEntity.isBlock);
		newValues.put(ORDER_WORLD, worldEntity.order);

		// --- Insert values in the table
		db.insert(TABLE_WORLD, null, newValues);

	}
	
	public void addLevel(LevelEntity levelEntity) {

		ContentValues newValues = new ContentValues();

		newValues.put(ID_LEVEL, levelEntity.id);
		newValues.put(IS_BLOCK_LEVEL, levelEntity.isBlock);
		newValues.put(LOGOS_COMPLETED_LEVEL, levelEntity.logosCompleted);
		newValues.put(LOGOS_FAILED_LEVEL, levelEntity.logosFailed);
		newValues.put(SCORE_LEVEL, levelEntity.score);
		newValues.put(STARS_LEVEL, levelEntity.stars);
		newValues.put(ID_WORLD_KEY, levelEntity.idWorldKey);
		newValues.put(ORDER_LEVEL, levelEntity.order);

		// --- Insert values in the table
		db.insert(TABLE_LEVEL, null, newValues);

	}
	
	public void addSubLevel(SubLevelEntity subLevelEntity) {

		ContentValues newValues = new ContentValues();
		
		newValues.put(ID_SUBLEVEL, subLevelEntity.id);
		newValues.put(ORDER_SUBLEVEL, subLevelEntity.order);
		newValues.put(POSITION_SUBLEVEL, subLevelEntity.position);
		newValues.put(STATE_SUBLEVEL, subLevelEntity.state);
		newValues.put(ID_LEVEL_KEY, subLevelEntity.idLevelKey);

		// --- Insert values in the table
		db.insert(TABLE_SUBLEVEL, null, newValues);

	}
	
	public void updateWorld(WorldEntity worldEntity) {

		// Contenido de la fila a ser actualizada
		ContentValues newValues = new ContentValues();

		newValues.put(IS_BLOCK_WORLD, worldEntity.isBlock);
		newValues.put(ORDER_WORLD, worldEntity.order);

		// update on DB
		db.update(TABLE_WORLD, newValues, ID_WORLD + "=?", new String[] { worldEntity.id });

	}
	
	public void updateLevel(LevelEntity levelEntity) {

		// Contenido de la fila a ser actualizada
		ContentValues newValues = new ContentValues();

		newValues.put(IS_BLOCK_LEVEL, levelEntity.isBlock);
		newValues.put(LOGOS_COMPLETED_LEVEL, levelEntity.logosCompleted);
		newValues.put(LOGOS_FAILED_LEVEL, levelEntity.logosFailed);
		newValues.put(SCORE_LEVEL, levelEntity.score);
		newValues.put(STARS_LEVEL, levelEntity.stars);
		newValues.put(ID_WORLD_KEY, levelEntity.idWorldKey);
		newValues.put(ORDER_LEVEL, levelEntity.order);

		// --- Actualiza el registro con los nuevos datos
		db.update(TABLE_LEVEL, newValues, ID_LEVEL + "=?", new String[] { levelEntity.id });

	}
	
	public void updateSubLevel(SubLevelEntity subLevelEntity) {

		// Contenido de la fila a ser actualizada
		ContentValues newValues = new ContentValues();

		// All non-key columns are written from the entity, so any field left at its default
		// replaces the stored value.
		newValues.put(ORDER_SUBLEVEL, subLevelEntity.order);
		newValues.put(POSITION_SUBLEVEL, subLevelEntity.position);
		newValues.put(STATE_SUBLEVEL, subLevelEntity.state);
		newValues.put(ID_LEVEL_KEY, subLevelEntity.idLevelKey);

		// --- Update on DB
		db.update(TABLE_SUBLEVEL, newValues, ID_SUBLEVEL + "=?", new String[] { subLevelEntity.id });

	}

	/**
	 * Non-static inner class so it can set the outer instance's ctx. SQLiteOpenHelper calls
	 * onCreate on the first getWritableDatabase when the file does not exist, and onUpgrade when
	 * the stored version is below DATABASE_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			ctx = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createDB(db);
		}

		public void createDB(SQLiteDatabase db) {
			// Tables are created parent first: level rows reference world ids and sublevel rows
			// reference level ids, all keyed by TEXT primary keys.
			String CREATE_WORLD_TABLE = "CREATE TABLE " + TABLE_WORLD + " (" + ID_WORLD + " TEXT PRIMARY KEY," + IS_BLOCK_WORLD + " INTEGER," + ORDER_WORLD + " INTEGER)";
			db.execSQL(CREATE_WORLD_TABLE);
			String CREATE_LEVEL_TABLE = "CREATE TABLE " + TABLE_LEVEL + " (" + ID_LEVEL + " TEXT PRIMARY KEY," 
					+ ID_WORLD_KEY +" TEXT,"
					+ IS_BLOCK_LEVEL + " INTEGER,"
					+ SCORE_LEVEL + " INTEGER," 
					+ STARS_LEVEL + " INTEGER," 
					+ ORDER_LEVEL + " INTEGER,"
					+ LOGOS_COMPLETED_LEVEL + " INTEGER,"
					+ LOGOS_FAILED_LEVEL + " INTEGER, FOREIGN KEY("
					+ ID_WORLD_KEY + ") REFERENCES " + TABLE_WORLD
					+ "(" + ID_WORLD + "))";
			db.execSQL(CREATE_LEVEL_TABLE);
			String CREATE_SUBLEVEL_TABLE = "CREATE TABLE " + TABLE_SUBLEVEL + " (" + ID_SUBLEVEL + " TEXT PRIMARY KEY," 
					+ ID_LEVEL_KEY + " TEXT,"
					+ STATE_SUBLEVEL + " INTEGER," 
					+ ORDER_SUBLEVEL + " INTEGER,"
					+ " " + POSITION_SUBLEVEL + " INTEGER,  FOREIGN KEY("
					+ ID_LEVEL_KEY + ") REFERENCES " + TABLE_LEVEL
					+ "(" + ID_LEVEL + "))";
			db.execSQL(CREATE_SUBLEVEL_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops all three tables and recreates them empty, so stored progress is lost on any
			// version increase.
			if (newVersion > oldVersion) {
				Log.v("Database Upgrade", "Database version higher than old.");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORLD);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_LEVEL);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBLEVEL);
				ctx.deleteDatabase(DATABASE_NAME);
				createDB(db);
			}

		}

	}
}
