/*
 * Seven plain category constants, from NONE to ETC, with no attached behavior.
 */
package app.util;

public enum ItemCategory {
  NONE,
  DEFAULT,
  CONFERENCE,
  PROPOSAL,
  SETUP,
  OFFICE,
  ETC
}
