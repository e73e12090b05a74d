/*
 * Single-method callback interface that hands one GameEntity to its implementer.
 */
package com.galvivik.character.interfaces;

import com.galvivik.character.model.GameEntity;

public interface GameEntityListener {

	public void onGameEntityGot(GameEntity gameEntity);
}
