/*
 * Plain set of playback action constants with no fields or behavior.
 */
package net.velrirel.eboard.controls;

public enum PlaybackAction {
	START,
	PAUSE,
	STOP,
	CLOSE
}
