/*
 * Content categories; DocumentUrlBuilder.GetMediaType maps file extensions onto some of them.
 */
package net.velrirel.framework.media;

public enum MediaType {
    NONE, IMAGE, AUDIO, VIDEO, MEDIA, HTML, PDF, MIME, VCONTACT, VCALENDAR, VTODO, VPOLL, VLOCATION, VPRESENTATION

}
