/*
 * Callback that receives the scroll position, a direction code and the distance the snap scroller
 * moved.
 */
package app.transfer;

public interface ScrollListener { 
	boolean onScrollChanged(int l, int t, int direct, int height);
}
