/*
 * Single-method callback interface with no arguments and no return value.
 */
package com.galvivik.character.interfaces;

public interface ResetLevelListener {
	public void onGameReseted();
}
