/*
 * Enumerates four folder modes; ordinals follow declaration order, ServiceMode being 0.
 */
package activesync.folder;

public enum FolderMode
{
	ServiceMode,
	DirectoryMode,
	OrganizeMode,
	OrganizeServiceMode,
}
