package app.util;

/**
 * A new SyncRecord starts as SYNC_EXISTS.
 */
public enum SyncAction {
	SYNC_NONE,
	SYNC_EXISTS,	// 기존 component
	SYNC_CREATE,	// update or insert
	SYNC_UPDATE,	// update
	SYNC_DELETE,	// delete
	SYNC_COPY,		// copy target
	SYNC_MOVE,		// copy target delete src
	SYNC_RESERVED   // 예약
};
