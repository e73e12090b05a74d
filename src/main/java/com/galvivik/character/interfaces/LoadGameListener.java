/*
 * Callback interface with two methods: an int progress report and an Integer game status.
 */
package com.galvivik.character.interfaces;

public interface LoadGameListener {
	public void onProgress(int progress);
	public void onGameLoaded(Integer gameStatus);
}
