/*
 * Holds a start and an end integer, both zero by default.
 */
package app.mail.activesync;

public class CountPair {
    public int start = 0;
    public int end = 0;
}
