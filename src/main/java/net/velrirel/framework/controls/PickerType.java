package net.velrirel.framework.controls;

/**
 * What a date/time selector lets the user pick.
 */
public enum PickerType {
	DATE_PICKER,
	TIME_PICKER,
	DATETIME_PICKER
}
