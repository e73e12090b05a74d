/*
 * Static helpers that write world, level and sublevel records through GameDB. Each call opens its
 * own GameDB, makes one call on it and closes it in a finally block. The add methods run on the
 * caller's thread. The update methods each start a new thread and return before the write happens.
 * resetLevel loads the game through Game, zeroes the selected level's counters, hands the level to
 * updateLevel and then notifies its listener. Database exceptions are caught inside each helper,
 * so callers get no signal that a write failed.
 */
package com.galvivik.character.db;

import android.content.Context;

import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.interfaces.ResetLevelListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.model.SubLevelEntity;
import com.galvivik.character.model.WorldEntity;
import com.galvivik.character.utils.Game;

public class UtilsDB {

    /**
     * Runs on the caller's thread, so calling it from the UI thread blocks that thread for the
     * whole insert.
     */
    public static void addWorld(Context context, WorldEntity worldEntity) {
        GameDB db = null;
        try {
            try {
                db = new GameDB(context);
                db.addWorld(worldEntity);
            } catch (Exception e) {
                e.getMessage();
            }
        } finally {
            // If the GameDB constructor threw, db is still null here, so close throws; the empty
            // catch absorbs that as well as any failure from close itself.
            try {
                db.close();
            } catch (Exception e) {

            }
        }
    }

    public static void addLevel(Context context, LevelEntity levelEntity) {
        GameDB db = null;
        try {
            try {
                db = new GameDB(context);
                db.addLevel(levelEntity);
            } catch (Exception e) {
                e.getMessage();
            }
        } finally {
            try {
                db.close();
            } catch (Exception e) {

            }
        }
    }

    public static void addSubLevel(Context context, SubLevelEntity subLevelEntity) {
        GameDB db = null;
        try {
            try {
                db = new GameDB(context);
                db.addSubLevel(subLevelEntity);
            } catch (Exception e) {
                e.getMessage();
            }
        } finally {
            try {
                db.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Each call gets its own thread, so two updates issued back to back have no guaranteed order
     * of reaching the database, and the method returns before either write runs.
     */
    public static void updateWorld(final Context context, final WorldEntity worldEntity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameDB db = null;
                try {
                    try {
                        db = new GameDB(context);
                        db.updateWorld(worldEntity);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    public static void updateLevel(final Context context, final LevelEntity levelEntity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameDB db = null;
                try {
                    try {
                        db = new GameDB(context);
                        db.updateLevel(levelEntity);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    public static void updateSubLevel(final Context context, final SubLevelEntity subLevelEntity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameDB db = null;
                try {
                    try {
                        db = new GameDB(context);
                        db.updateSubLevel(subLevelEntity);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    /**
     * The loaded game is indexed by Game.WORLD_SELECTED and Game.LEVEL_SELECTED, so both must
     * point at an existing world and level; an out-of-range value throws inside the callback and
     * the listener is never called.
     */
    public static void resetLevel(final Context context, final ResetLevelListener resetLevelListener) {
        Game.getInstance().getGameEntity(context, new GameEntityListener() {
            @Override
            public void onGameEntityGot(GameEntity gameEntity) {
                LevelEntity levelEntity = gameEntity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED];

                levelEntity.logosCompleted = 0;
                levelEntity.logosFailed = 0;
                levelEntity.score = 0;
                levelEntity.stars = 0;

                // updateLevel writes on its own thread, so the listener below runs before the
                // reset is stored; only this LevelEntity object is already zeroed at that point.
                updateLevel(context, levelEntity);

                resetLevelListener.onGameReseted();
            }
        });
    }
}
