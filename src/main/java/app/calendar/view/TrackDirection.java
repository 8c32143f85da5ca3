/*
 * Lists track directions; TrackLayout flips between UpTrack and DownTrack when it swaps reversed
 * slots.
 */
package app.calendar.view;

public enum TrackDirection
{
	None,
	UpTrack,
	DownTrack,
	RightTrack,
	LeftTrack
};
