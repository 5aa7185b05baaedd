package com.calrato.android.slideshowbackend.model;

/**
 * Common view over the song types a project can use. resolveToSong returns the Song that is used
 * when producing a video.
 */
public interface ISong
{
    /**
     * Gets the title of the song.
     *
     * @return the title as a string.
     */
    public String getTitle();

    /**
     * Gets the string name of the song's artist.
     *
     * @return the artist as a string.
     */
    public String getArtist();

    /**
     * Get the asset url. Used for finalizing a project.
     *
     * @return the asset url.
     */
    public String getAssetUrl();

    /**
     * Return the sample url to use for streaming media in AdHoc scenario.
     *
     * @return the sample url, as a string.
     */
    public String getSampleUrl();

    public boolean isDefault();

    /**
     * Return the internal song id used to determine projects it is attached to.
     *
     * @return the song id, as set by the API.
     */
    public int getSongId();

    /**
     * Convenience method that returns the song object for whatever song type you
     * have, whether it's an CalratoSong, LibrarySong, or other!
     * Used for producing a video.
     *
     * @return a song object.
     */
    public Song resolveToSong();
}
