/*
 * Holds the app-wide constants: ARGB colours, font file paths, SharedPreferences key strings, two
 * achievement score thresholds and tracking category labels. Game and Utils read preferences by
 * these keys (for example the database-loaded flag and the coin total), so a stored value is found
 * only while its key string stays the same.
 */
package com.galvivik.character.utils;

/**
 * Only static final fields, so it is used without creating instances.
 */
public class Constants {
	/**
	 * Packed as 0xAARRGGBB; the leading FF alpha byte makes the colour fully opaque.
	 */
	public static final int BG_COLOR = 0xFFE31F17;

	public static final int TEXT_COLOR = 0xFFFFFFFF;

	public static final String FONT = "fonts/keepcalm.ttf";
	public static final String FONT_SECONDARY = "fonts/carterone.ttf";

	/**
	 * Preferencias
	 */

	// Uso
	public static final String PREF_COINS = "pref_coins";
	public static final String PREF_OPEN_TIMES = "pref_open_times";
	/**
	 * The stored key is the quoted string, not the field name, so mixed-case values must be kept
	 * exactly as written or earlier saved values are no longer found.
	 */
	public static final String PREF_TIME_LAST_LAUNCH = "PREF_TIME_LAST_LAUNCH";
	public static final String PREF_CLASS_TO_LAUNCH = "PREF_ClASS_TO_LAUNCH";
	// Puntuaciones
	public static final String PREF_STORE_BEST = "PREF_STORE_BEST";
	public static final String PREF_SCORE_SAVED = "pref_score_saved";

	// Uso
	public static final String PREF_REMOVE_ADS = "pref_remove_ads";
	public static final String PREF_USER_CREATED = "pref_user_created";
	/**
	 * Game.loadGame reads this flag to choose between building the database from scratch and
	 * loading it; CreateGameTask sets it to true once creation finishes.
	 */
	public static final String PREF_DB_1_0_LOADED = "pref_db_loaded1";
	public static final String PREF_USER_NAME = "pref_user_name";
	public static final String PREF_USER_URL_PICTURE = "pref_user_url_picture";
	public static final String PREF_INSTRUCTIONS_DONE = "pref_inst_done";
	public static final String PREF_SHOW_MENU = "pref_show_menu";
	public static final String PREF_NEWS_SHOWN = "pref_news_shown";
	// Ayuda
	public static final String PREF_HOW_TO_PLAY_SHOWN = "pref_how_to_play_shown1";
	// Ajustes en general
	public static final String PREF_SOUND_ON = "pref_sound_on";
	// Puntuaciones
	public static final String PREF_WORLD_REPEAT = "pref_world_repeat_";
	public static final String PREF_DATE_SHARE_APP = "pref_date_share_app";
	// Anuncios
	public static final String PREF_SHOW_INTERSTITIAL = "pref_show_interstitial";
	public static final String PREF_HOME_AD = "pref_close_home_ad";
	public static final String PREF_AD_SHOWN_AT = "PREF_AD_SHOWN_AT";
	// Push
	public static final String PREF_PUSH_TITLE = "PREF_PUSH_TITLE";
	public static final String PREF_PUSH_TEXT = "PREF_PUSH_TEXT";

	// Achievements
	public static final int ACHIV_HIGH_SCORE = 2400;
	public static final int ACHIV_VERY_HIGH_SCORE = 3000;


	// Tracking events
	public static final String TRACKER_MENU = "Menu";
	public static final String TRACKER_RATE = "Rate";
	public static final String TRACKER_CLICK = "Clicks";
	public static final String TRACKER_COMPRA = "Compra";
	public static final String TRACKER_SIGNIN = "Sign in";
	public static final String TRACKER_POWER = "Power-Ups";
	public static final String TRACKER_VARIOS = "Varios";
	public static final String TRACKER_FACEBOOK = "Facebook";
	public static final String TRACKER_GAME = "Game";
}
