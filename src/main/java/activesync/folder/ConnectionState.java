/*
 * Enumerates five connection states; ordinals follow declaration order, Request being 0.
 */
package activesync.folder;

public enum ConnectionState
{
	Request,
	Open,
	Stop,
	Close,
	Reject,
}
