/*
 * Enumerates six folder visibility levels; ordinals follow declaration order, None being 0.
 */
package activesync.folder;

public enum FolderVisibility
{
	None,
	Public,
	Private,
	Protected,
	Secrete,
	Not_Used,
}
