/*
 * Data holder for one level inside a world, linked to it by idWorldKey, with its score, stars,
 * logo counts, display order and its sub-levels. The block flag is kept as an int but can also be
 * read and written as a boolean through paired accessors.
 */
package com.galvivik.character.model;

public class LevelEntity {
	public String id;

	public String idWorldKey;
	/*
	 * 0 - NO BLOCK 1 - BLOCK
	 */
	public int isBlock;
	public int score;
	public int stars;
	// number of correct logos for complete this level
	public int logosCompleted;
	// number of incorrect logos for failed this level
	public int logosFailed;

	public SubLevelEntity[] subLevelEntityList;
	public int order;

	public LevelEntity() {
	}

	/**
	 * Fields are copied one to one, and the sub-level array reference is stored as given, so later
	 * changes to that array show through this level.
	 */
	public LevelEntity(String id, String idWorldKey, int isBlock, int score, int stars, int logosC, int logosF,
			SubLevelEntity[] sublEntityList, int order) {
		this.id = id;
		this.idWorldKey = idWorldKey;
		this.isBlock = isBlock;
		this.score = score;
		this.stars = stars;
		this.logosCompleted = logosC;
		this.logosFailed = logosF;
		this.subLevelEntityList = sublEntityList;
		this.order = order;
	}

	/**
	 * Returns the raw stored flag, which may hold values other than 0 or 1 if set directly.
	 */
	public int isBlockInteger() {
		return isBlock;
	}

	public void setBlockInteger(int _isBlock) {
		this.isBlock = _isBlock;
	}

	/**
	 * Only exactly 1 counts as blocked, so a stored 2 or -1 reads as false.
	 */
	public boolean isBlock() {
		if (isBlock == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Normalises to 1 for true and 0 for false.
	 */
	public void setBlock(boolean _isBlock) {

		if (_isBlock) {
			this.isBlock = 1;
		} else {
			this.isBlock = 0;
		}
	}

	@Override
	public String toString() {
		// The score field is printed under the label "points".
		return "id: " + id + " points: " + score + " logosCompleted: " + logosCompleted + " logosFailed: "
				+ logosFailed + " stars: " + stars + " isBlock: " + isBlock + " idWorldKey: " + idWorldKey + " ORDER: "
				+ order;
	}

}
