package com.galvivik.character.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.galvivik.character.db.GameDB;
import com.galvivik.character.db.UtilsDB;
import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.interfaces.LoadGameListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.model.SubLevelEntity;
import com.galvivik.character.model.WorldEntity;

import java.util.Comparator;
import java.util.Random;

/**
 * Process-wide singleton. It caches the loaded game tree and the current difficulty. The
 * *_SELECTED fields are shared mutable state.
 */
public class Game {

	/**
	 * Difficulty
	 */
	public static final int DIFFICULTY_EASY = 0;
	public static final int DIFFICULTY_NORMAL = 1;
	public static final int DIFFICULTY_HARD = 2;

	public static final int SCORE_FOR_SECOND = 5;

	/**
	 * Games variables
	 */
	public static final int SIZE_GAME_WORLDS = 6;

	public static final int SIZE_WORLD_LEVELS = 6;
	public static final int SIZE_LEVEL_SUBLEVELS = 27;

	/**
	 * Holds seven thresholds, while only SIZE_GAME_WORLDS (6) worlds are created.
	 */
	public static final int[] UNLOCK_WORLD_STARS = {10, 22, 34, 46, 58, 60, 72};

	/**
	 * Indexes FACTOR_APPLY_BY_WORLD, so it must stay within 0..7.
	 */
	public static int WORLD_SELECTED = 0;
	public static int LEVEL_SELECTED = 0;
	public static int SUBLEVEL_SELECTED = 0;

	private static final double INITIAL_SCRATCH_PERCENTAGE_EASY = 0.28;
	private static final double INITIAL_SCRATCH_PERCENTAGE_NORMAL = 0.18;
	private static final double INITIAL_SCRATCH_PERCENTAGE_HARD = 0.1;
	private static final int SECONDS_ROUND_EASY = 16;
	private static final int SECONDS_ROUND_NORMAL = 13;
	private static final int SECONDS_ROUND_HARD = 10;
	/**
	 * One factor per world index, applied to both the scratch percentage and the round seconds.
	 */
	private static final double[] FACTOR_APPLY_BY_WORLD = new double[]{1.0, 0.8, 0.6, 0.6, 0.6, 0.5, 0.5, 0.5};

	private static Game instance = null;

	private GameEntity gameEntity;

	private static final String PREF_DIFFICULTY = "PREF_DIFFICULTY";
	private int difficulty = DIFFICULTY_NORMAL;

	protected Game() {

	}

	/**
	 * Created lazily on the first call; every later call returns the same object.
	 */
	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}

		return instance;
	}

	/***
	 * Gets initial transparency round percentage must be scratch for the round to end correctly
	 *
	 * @return double with the percentage to scratch
	 */
	private double getInitialPercentage() {
		// The field is refreshed only by getDifficulty and setDifficulty. Until one of them runs,
		// NORMAL applies. The default branch matches NORMAL.
		switch (difficulty) {
			case DIFFICULTY_EASY:
				return INITIAL_SCRATCH_PERCENTAGE_EASY;
			case DIFFICULTY_NORMAL:
				return INITIAL_SCRATCH_PERCENTAGE_NORMAL;
			case DIFFICULTY_HARD:
				return INITIAL_SCRATCH_PERCENTAGE_HARD;
			default:
				return INITIAL_SCRATCH_PERCENTAGE_NORMAL;
		}
	}

	private int getInitialSecondsRound() {
		switch (difficulty) {
			case DIFFICULTY_EASY:
				return SECONDS_ROUND_EASY;
			case DIFFICULTY_NORMAL:
				return SECONDS_ROUND_NORMAL;
			case DIFFICULTY_HARD:
				return SECONDS_ROUND_HARD;
			default:
				return SECONDS_ROUND_NORMAL;
		}
	}

	/**
	 * @return int with the difficulty stored in the preferences for the current game
	 */
	public int getDifficulty(Context context) {
		// Also caches the stored value in the field that getPercentage and getSeconds read.
		difficulty = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_DIFFICULTY, DIFFICULTY_NORMAL);
		return difficulty;
	}

	public void setDifficulty(Context context, int level) {
		difficulty = level;
		// apply() writes asynchronously. The field above is updated first, so in-memory reads are
		// current at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_DIFFICULTY, level).apply();
	}

	/**
	 * @return double with the percentage to scratch for the current difficulty and world
	 */
	public double getPercentage() {
		// Example: NORMAL in world 1 gives 0.18 * 0.8 = 0.144.
		return getInitialPercentage() * FACTOR_APPLY_BY_WORLD[WORLD_SELECTED];
	}

	/**
	 * @return int with the number of seconds the user has to do the transparency correctly.
	 */
	public int getSeconds() {
		// The cast truncates. Example: NORMAL in world 2 gives 13 * 0.6 = 7.8, so 7 seconds.
		return (int) (getInitialSecondsRound() * FACTOR_APPLY_BY_WORLD[WORLD_SELECTED]);
	}

	/**
	 * Loads the game from DB (asynchronous)
	 *
	 * @param context
	 * @param loadGameListener
	 */
	public void loadGame(Context context, LoadGameListener loadGameListener) {
		// If creation is interrupted before the flag is written, the next call runs CreateGameTask
		// again.
		boolean dbCreated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.PREF_DB_1_0_LOADED, false);
		if (dbCreated) {    // In case the db was already created and filed
			new LoadGameTask().execute(context, loadGameListener);
		} else {            // Db was not created and filed so do it asynchronously
			new CreateGameTask().execute(context, loadGameListener);
		}

	}

	/**
	 * Incializa el juego de la forma correcta dependiendo de si el juego ya está creado o no
	 *
	 * @param context
	 */
	public void getGameEntity(Context context, GameEntityListener gameEntityListener) {
		// With a cached game the callback fires synchronously. Otherwise it fires after the async
		// load, and gameEntity may still be null if loading threw.
		if (gameEntity != null) {    // Game already set
			gameEntityListener.onGameEntityGot(gameEntity);
		} else {                     // Game not set so load from DB
			loadGame(context, new LoadGameListener() {
				@Override
				public void onProgress(int progress) {

				}

				@Override
				public void onGameLoaded(Integer result) {
					gameEntityListener.onGameEntityGot(gameEntity);
				}
			});

		}
	}

	public static boolean isAlreadyInList(Boolean[] list, int value) {
		// A null slot means never selected. value must lie within the array's length.
		if (list[value] != null && list[value]) {  // Is already in the list
			return true;
		} else {    // Is not in the list
			return false;
		}
	}

	/**
	 * Creates the games from scratch
	 */
	public class CreateGameTask extends AsyncTask<Object, Float, Long> {

		// Application context
		Context context;
		LoadGameListener loadGameListener;

		private int progressValue = 0;

		protected void onPreExecute() {
			//Do UI stuff Before task is started
		}

		protected Long doInBackground(Object[] params) {
			context = (Context) params[0];
			loadGameListener = (LoadGameListener) params[1];

			Random rand = new Random();

			// Logo ids are drawn from an inclusive window [min, max]. It shifts per level: 0..26,
			// then 26..53, and so on. It is not reset per world, so it keeps moving across all 36
			// levels.
			int max = 26;
			int min = 0;

			// Create boolean list to get random logos without repeating
			Boolean[] isAlreadySelected = new Boolean[Arrays.LOGO_NAME_ICONS.length];

			WorldEntity[] worldEntityList = new WorldEntity[SIZE_GAME_WORLDS];
			LevelEntity[] levelEntityList;
			SubLevelEntity[] subLevelEntityList;

			int randomNum = 0;

			for (int i = 0; i < worldEntityList.length; i++) {
				worldEntityList[i] = new WorldEntity("WORLD_" + i, 1, i, null);

				// Only world 0 has isBlock cleared at creation. Likewise, only level 0 of each
				// world has it cleared.
				if (i == 0) {
					worldEntityList[i].isBlock = 0;
				}

				// The world is saved before its levels are built, because each level takes
				// worldEntityList[i].id.
				UtilsDB.addWorld(context, worldEntityList[i]);

				levelEntityList = new LevelEntity[SIZE_WORLD_LEVELS];
				for (int j = 0; j < levelEntityList.length; j++) {
					levelEntityList[j] = new LevelEntity("LEVEL_" + i + "_" + j, worldEntityList[i].id, 1, 0, 0, 0, 0, null, j);
					if (j == 0) {
						levelEntityList[j].isBlock = 0;
					}

					UtilsDB.addLevel(context, levelEntityList[j]);

					subLevelEntityList = new SubLevelEntity[SIZE_LEVEL_SUBLEVELS];

					for (int k = 0; k < subLevelEntityList.length; k++) {
						// Redraws until it hits an id not yet picked, so no logo repeats anywhere
						// in the game.
						do {
							// Get a random number of the logos
							randomNum = rand.nextInt((max - min) + 1) + min;

						}
						while (isAlreadyInList(isAlreadySelected, randomNum));

						// Add the logo id to the already selected logos
						isAlreadySelected[randomNum] = true;

						// Create sublevel with the logo selected
						subLevelEntityList[k] = new SubLevelEntity("SUBLEVEL_" + i + "_" + j + "_" + k, levelEntityList[j].id, 2, randomNum, k);

						UtilsDB.addSubLevel(context, subLevelEntityList[k]);

						// Counts sublevels created, up to 6 * 6 * 27 = 972. The listener is called
						// on the background thread.
						progressValue++;
						loadGameListener.onProgress(progressValue);
					}
					levelEntityList[j].subLevelEntityList = subLevelEntityList;

					// The next level's window starts at the previous max, so both windows include
					// that id. The duplicate check prevents reuse.
					min = max;
					max += SIZE_LEVEL_SUBLEVELS;
				}
				worldEntityList[i].levelEntityList = levelEntityList;

			}
			// LoadGameTask, started in onPostExecute, replaces this tree with one read back from
			// the DB.
			gameEntity = new GameEntity(worldEntityList);
			// order the data lists again
			orderLists(gameEntity);

			return null;
		}

		protected void onPostExecute(Long result) {
			// Runs on the main thread and chains a load on the thread pool executor. The created
			// flag is written right after scheduling.
			new LoadGameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, loadGameListener);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.PREF_DB_1_0_LOADED, true).apply();

		}
	}

	/**
	 * Loads the games from DB
	 */
	public class LoadGameTask extends AsyncTask<Object, Float, Long> {

		// Application context
		Context context;
		LoadGameListener loadGameListener;

		protected void onPreExecute() {
			//Do UI stuff Before task is started
		}

		protected Long doInBackground(Object[] params) {
			context = (Context) params[0];
			loadGameListener = (LoadGameListener) params[1];

			GameDB gameDB = null;
			try {
				// Load from the DB
				gameDB = new GameDB(context);

				// Exceptions are swallowed. gameEntity then keeps its previous value, possibly
				// null, and onGameLoaded still fires.
				gameEntity = gameDB.getGameEntity(loadGameListener);

				// order the data lists after they are loaded to enable the search more efficiently
				orderLists(gameEntity);

			} catch (Exception e) {
			} finally {
				// Close Db
				try {
					// gameDB is null if the constructor threw; the surrounding catch absorbs that.
					gameDB.close();
				} catch (Exception e1) {
				}
			}

			return null;
		}

		protected void onPostExecute(Long result) {
			// The result is always null. Listeners read Game's gameEntity field instead.
			loadGameListener.onGameLoaded(null);
		}
	}

	/**
	 * Sorts all three layers in place by ascending order. Callers rely on array position matching
	 * order.
	 */
	public void orderLists(GameEntity gameEntity){
		// order the data lists after they are loaded to enable the search more efficiently
		java.util.Arrays.sort(gameEntity.worldEntityList, comparatorWorld);
		for (WorldEntity worldEntity : gameEntity.worldEntityList) {
			java.util.Arrays.sort(worldEntity.levelEntityList, comparatorLevel);
			for (LevelEntity levelEntity : worldEntity.levelEntityList) {
				java.util.Arrays.sort(levelEntity.subLevelEntityList, comparatorSubLevel);
			}
		}
	}

	static Comparator<WorldEntity> comparatorWorld = new Comparator<WorldEntity>() {

		@Override
		public int compare(WorldEntity lhs, WorldEntity rhs) {
			// The subtraction comparators assume order values small enough that the difference
			// cannot overflow int.
			return lhs.order - rhs.order;
		}
	};

	static Comparator<LevelEntity> comparatorLevel = new Comparator<LevelEntity>() {

		@Override
		public int compare(LevelEntity lhs, LevelEntity rhs) {
			return lhs.order - rhs.order;
		}
	};

	static Comparator<SubLevelEntity> comparatorSubLevel = new Comparator<SubLevelEntity>() {

		@Override
		public int compare(SubLevelEntity lhs, SubLevelEntity rhs) {
			return lhs.order - rhs.order;
		}
	};
}
