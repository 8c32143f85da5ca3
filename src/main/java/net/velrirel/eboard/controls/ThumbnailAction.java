/*
 * Plain set of thumbnail action constants with no fields or behavior.
 */
package net.velrirel.eboard.controls;

public enum ThumbnailAction {
	EMPTY,
	CREATE,
	TRASH
}
