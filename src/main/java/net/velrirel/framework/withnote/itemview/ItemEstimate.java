/*
 * Five integer codes, 0 through 4, naming score, bookmark, warning, subscribe and comment-score
 * actions.
 */
package net.velrirel.framework.withnote.itemview;

public class ItemEstimate {
	static public int ESTMATE_SCORE		  = 0;
	static public int ESTMATE_BOOKMARK    = 1;
	static public int ESTMATE_WARNING     = 2;
	static public int ESTMATE_SUBSCRIBE   = 3;
	static public int ESTMATE_COMMENT_SCORE = 4;
}
