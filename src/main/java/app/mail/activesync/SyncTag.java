/*
 * A sync record with a tag type and value; the constructor gives each tag its own FolderKey, and
 * copy fills the new tag's key through copyFrom instead of sharing it.
 */
package app.mail.activesync;

import app.util.FolderKey;
import app.util.SyncRecord;

public class SyncTag extends SyncRecord {
    public int	type;
    public String value;

    public SyncTag() {
        m_key = new FolderKey();
    }

    public SyncTag copy() {
        SyncTag result = new SyncTag();

        result.m_key.copyFrom(m_key);
        result.nSyncType = nSyncType;
        result.type = type;
        result.value = value;

        return result;
    }
}
