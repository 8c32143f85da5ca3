/*
 * Four ordered modes naming how exceptions are handled; no behavior here.
 */
package app.util;

public enum ExceptionMode
{
    NONE_EXCEPTION,
	ONLY_EXCEPTION,
	AFTER_EXCEPTION,
	ALL_EXCEPTION
}
