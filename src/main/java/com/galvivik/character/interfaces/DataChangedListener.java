/*
 * Single-method callback interface taking no arguments and returning nothing.
 */
package com.galvivik.character.interfaces;

public interface DataChangedListener {
	public void onDataChange();
}
