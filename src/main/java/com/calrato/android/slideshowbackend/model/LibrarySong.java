/*
 * Persisted library entry that links through a foreign key to a base Song row and implements
 * ISong. Its sample and asset URLs come from the first MusicLibrary that the music library DAO
 * links to this song, joined with the okey. isDefault compares the okey with the library song
 * behind the DAO's default Song. getInnerSong reloads the linked Song when its type is still null,
 * and getSongId reads the id through it.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "LibrarySong")
public class LibrarySong implements ISong
{

   public static final String ID_FIELD_NAME = "id";
   public static final String SONG_FIELD_NAME = "song_id";
   public static final String RANK_FIELD_NAME = "rank";
   public static final String OKEY_FIELD_NAME = "okey";
   public static final String TITLE_FIELD_NAME = "title";
   public static final String ARTIST_FIELD_NAME = "artist";
   public static final String TYPE_LIBRARY_SONG = "LibrarySong";

   @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
   public int id;

   /**
    * As a foreign field, only the Song's id is stored in this table; the other Song fields are
    * filled in later by getInnerSong's refresh.
    */
   @DatabaseField(columnName = SONG_FIELD_NAME, foreign = true, index = true)
   private Song innerSong;

   @DatabaseField(columnName = RANK_FIELD_NAME, index = true)
   public int rank;

   @DatabaseField(columnName = OKEY_FIELD_NAME, index = true)
   public String okey;

   @DatabaseField(columnName = TITLE_FIELD_NAME, index = true)
   public String title;

   @DatabaseField(columnName = ARTIST_FIELD_NAME, index = true)
   public String artist;

   public LibrarySong()
   {

   }

   public LibrarySong(final String adamSongOkey, final String adamSongTitle, final String adamSongArtist)
   {
      okey = adamSongOkey;
      title = adamSongTitle;
      artist = adamSongArtist;
   }

   @Override
   public String getSampleUrl()
   {
      // Stays empty rather than null when no library is linked; otherwise, for example, prefix
      // "a/", okey "k1" and suffix ".mp3" give "a/k1.mp3".
      String sampleUrl = "";
      final List<MusicLibrary> libs = ORMHelper.musicLibraryDao.musicLibrariesForSong(this);
      if (libs.size() > 0)
      {
         final MusicLibrary ml = libs.get(0); // the first library supplies the sample url prefix and suffix
         sampleUrl = ml.prefixSampleUrl + "" + this.okey + ml.suffixSampleUrl;
      }

      return (sampleUrl);
   }

   @Override
   public String getAssetUrl() throws ORMHelper.DatabaseException
   {
      String assetUrl = null;

      final List<MusicLibrary> mlList = ORMHelper.musicLibraryDao.musicLibrariesForSong(this);

      // Unlike getSampleUrl, a song with no library throws instead of returning an empty or null
      // URL.
      if (mlList.size() < 1)
      {
         throw new ORMHelper.DatabaseException("There must be at least one MusicLibrary associated with song " + this.okey + " to generate an asset url");
      } else
      {
         final MusicLibrary ml = mlList.get(0); // the first library supplies the self url prefix

         // The prefix is checked before the okey, so a song missing both reports only the prefix
         // problem.
         if (ml.prefixSelfUrl == null)
         {
            throw new ORMHelper.DatabaseException("Missing self url prefix for music library \"" + ml.identifier + "\" which is needed to generate asset url");
         } else if (this.okey == null)
         {
            // Builds the message through getInnerSong, which may query the database to load the
            // Song.
            throw new ORMHelper.DatabaseException("Missing okey for song: " + this.getInnerSong().id);
         }

         assetUrl = SlideshowBackendUtil.constructUrlString(ml.prefixSelfUrl, this.okey);
      }

      return (assetUrl);
   }

   @Override
   public boolean isDefault()
   {
      final Song defaultSongInstance = ORMHelper.librarySongDao.getDefaultSong();
      LibrarySong defaultLibrarySong = null;
      String defaultSongOkey = null;

      if (defaultSongInstance != null)
      {
         defaultLibrarySong = defaultSongInstance.resolveToLibrarySong();
      }

      // With no default found, defaultSongOkey stays null, and equals(null) is false, so only a
      // song whose own okey is null counts as default.
      if (defaultLibrarySong != null)
      {
         defaultSongOkey = defaultLibrarySong.okey;
      }

      // return true if okey is NULL or if our okey matches the default song
      return (this.okey == null || this.okey.equals(defaultSongOkey));
   }

   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder("<" + this.getClass().getSimpleName() + "> : ");
      sb.append("{\n");
      sb.append("\tokey: ").append(this.okey).append(",\n");
      sb.append("\ttitle: ").append(this.title).append(",\n");
      sb.append("\tartist: ").append(this.artist).append(",\n");
      sb.append("}");
      return (sb.toString());
   }

   @Override
   public String getArtist()
   {
      return (artist);
   }

   @Override
   public String getTitle()
   {
      return (title);
   }

   @Override
   public int getSongId()
   {
      // Goes through getInnerSong, so it may refresh the Song from the database before reading the
      // id.
      return (this.getInnerSong().id);
   }

   @Override
   public Song resolveToSong()
   {
      // Returns the field as loaded, without the refresh that getInnerSong performs.
      return (innerSong);
   }

   public void setInnerSong(final Song s)
   {
      innerSong = s;
   }

   public Song getInnerSong()
   {
      // A null type marks a Song not yet loaded beyond its id; a failed refresh is only logged,
      // and the partly loaded Song is still returned.
      if (innerSong.getType() == null)
      {
         try
         {
            ORMHelper.songDao.refresh(innerSong);
         } catch (final SQLException e)
         {
            ANLog.warn("Could not refresh innerSong with id " + innerSong.getSongId() + " ... got error: " + e.getLocalizedMessage());
         }
      }

      return (innerSong);
   }
}
