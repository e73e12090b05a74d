/*
 * Data holder for one world: its id, an int block flag, display order and its array of levels.
 */
package com.galvivik.character.model;

public class WorldEntity {

	public int isBlock;
	public String id;
	public int order;
	public LevelEntity[] levelEntityList;

	public WorldEntity() {
	}

	public WorldEntity(String id, int isBlock, int order, LevelEntity[] levelEntityList) {
		this.isBlock = isBlock;
		this.id = id;
		this.order = order;
		this.levelEntityList = levelEntityList;
	}

	public int isBlockInteger() {
		return isBlock;
	}

	public void setBlockInteger(int isBlock) {
		this.isBlock = isBlock;
	}

	/**
	 * As in LevelEntity, only exactly 1 reads as blocked; any other value gives false.
	 */
	public boolean isBlock() {
		if (isBlock == 1) {
			return true;
		}
		return false;
	}

	public void setBlock(boolean _isBlock) {

		if (_isBlock) {
			this.isBlock = 1;
		} else {
			this.isBlock = 0;
		}
	}

	@Override
	public String toString() {
		// Prints only id and the raw flag, leaving out order and the levels.
		return "id: " + id + " isBlock: " + isBlock;
	}

}
