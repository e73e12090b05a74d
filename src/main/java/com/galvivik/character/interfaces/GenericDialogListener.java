/*
 * Callback interface with three no-argument methods, one each for quit, ok and cancel.
 */
package com.galvivik.character.interfaces;

public interface GenericDialogListener {
	public void onClickGenDialogBtnQuit();
	public void onClickGenDialogBtnOk();
	public void onClickGenDialogBtnCancel();
	
}
