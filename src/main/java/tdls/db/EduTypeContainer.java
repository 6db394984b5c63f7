/*
 * Records, for each kind of educational object, whether one is present and its int eid; the
 * constructor starts every kind as absent with eid 0.
 */
package tdls.db;

public class EduTypeContainer
{
    public boolean hasImage, hasText, hasNote, hasSound, hasAddOn, hasComment, hasExternal, hasThumbnail, hasWebPage;
    public int imageEid, textEid, noteEid, soundEid, addonEid, commentEid, externalEid, thumbnailEid, webPageEid;

    public EduTypeContainer()
    {
        hasImage = hasText = hasNote = hasSound = hasAddOn = hasComment = hasExternal = hasThumbnail = hasWebPage = false;
        imageEid = textEid = noteEid = soundEid = addonEid = commentEid = externalEid = thumbnailEid = webPageEid = 0;
    }
}
