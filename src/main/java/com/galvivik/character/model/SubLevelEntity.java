/*
 * Data holder for one sub-level of a level, linked to it by idLevelKey, with a play state,
 * position and display order.
 */
package com.galvivik.character.model;

public class SubLevelEntity {
	/**
	 * These three constants are the intended values of state; neither the constructor nor the
	 * field checks that state holds one of them.
	 */
	public final static int SUBLEVEL_STATE_COMPLETED = 0;
	public final static int SUBLEVEL_STATE_FAILED = 1;
	public final static int SUBLEVEL_STATE_NO_PLAYED = 2;

	public String id;
	public String idLevelKey;
	public int state;
	public int position;

	public int order;

	public SubLevelEntity(String id, String idLevelKey, int state, int position, int order) {
		this.id = id;
		this.idLevelKey = idLevelKey;
		this.state = state;
		this.position = position;
		this.order = order;
	}

	/**
	 * Leaves state at the int default 0, which equals SUBLEVEL_STATE_COMPLETED.
	 */
	public SubLevelEntity() {
	}

	@Override
	public String toString() {
		return "id: " + id + " state: " + state + " idLevelKey: " + idLevelKey + " POSITION: " + position + " order: "
				+ order;
	}
}
