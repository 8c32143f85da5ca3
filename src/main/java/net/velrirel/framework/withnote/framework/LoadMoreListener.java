/*
 * Lets FeedAdapter.showLoading ask for more records once it has appended its loading row.
 */
package net.velrirel.framework.withnote.framework;

public interface LoadMoreListener {
    public void onLoadMore();
}
