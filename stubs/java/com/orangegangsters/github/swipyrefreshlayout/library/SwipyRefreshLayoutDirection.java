// Stand-in for SwipyRefreshLayout (com.github.orangegangsters:swipy), whose AAR needs the old support library.
package com.orangegangsters.github.swipyrefreshlayout.library;

/** Which edge a pull may start from. */
public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM,
    BOTH
}
