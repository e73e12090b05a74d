/*
 * Data holder for a game: an id plus its array of worlds.
 */
package com.galvivik.character.model;

public class GameEntity {

	public String id;

	public WorldEntity[] worldEntityList;

	public GameEntity() {
	}

	/**
	 * Only the world array is set here, so id stays null until assigned directly.
	 */
	public GameEntity(WorldEntity[] worldListEntity) {
		this.worldEntityList = worldListEntity;
	}

}
