/*
 * Single-method callback interface receiving one boxed Integer score, which may be null.
 */
package com.galvivik.character.interfaces;

public interface GameScoreListener {
	public void onGameScoreGot(Integer score);
}
