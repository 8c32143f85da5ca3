/*
 * Plain set of edit action constants with no fields or behavior.
 */
package net.velrirel.eboard.controls;

public enum EditAction {
	NONE,
	ERAZE,
	REDO,
	CLEAR,
	CANCEL
}
