// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library), which no registry serves.
package com.handmark.pulltorefresh.library;

/** The text shown beside a pull that is being refreshed. */
public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);
}
