/*
 * Shows a dialog-style summary of the Project passed as the "kPROJECT" extra: its style name, its
 * song title and artist, and a phrase counting photos, text slides and, when the footage feature
 * is on, video clips. Each row has a checkmark. Everything is looked up once in onCreate through
 * the ORMHelper DAOs. onStart widens the window to at least the screen width. Without the extra,
 * the views keep their layout defaults.
 */
package com.calrato.android.videoslideshow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.analytics.Tracker;

public class ProjectInformationActivity extends Activity
{

    private Project project;
    private TextView styleNameView;
    private TextView songTitleView;
    private TextView songArtistView;
    private TextView mediaView;
    private ImageView styleCheckmarkView;
    private ImageView songCheckmarkView;
    private ImageView mediaCheckmarkView;
    public StringBuilder builder = new StringBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.project_information);

        styleNameView = (TextView) findViewById(R.id.project_information_style_name);
        songTitleView = (TextView) findViewById(R.id.project_information_song_title);
        songArtistView = (TextView) findViewById(R.id.project_information_song_artist);
        mediaView = (TextView) findViewById(R.id.project_information_media);
        styleCheckmarkView = (ImageView) findViewById(R.id.project_information_style_checkmark);
        songCheckmarkView = (ImageView) findViewById(R.id.project_information_song_checkmark);
        mediaCheckmarkView = (ImageView) findViewById(R.id.project_information_media_checkmark);

        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras. In that case nothing is filled
        // in.
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            project = (Project) bundle.getParcelable("kPROJECT");
            if (project != null)
            {
                this.fillInProjectInformation();
            }
        }
    }

    public void dismissView(View v)
    {
        finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Make the dialog at least as wide as the screen
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        // Multiplying before dividing keeps integer precision; with a factor of 100/100 the result
        // is the full width, e.g. 1080 stays 1080.
        int new_window_width = screen_width * 100 / 100;
        WindowManager.LayoutParams layout = getWindow().getAttributes();

        // MATCH_PARENT and WRAP_CONTENT are negative constants, so Math.max replaces them with the
        // pixel width. A larger explicit width is kept.
        layout.width = Math.max(layout.width, new_window_width);
        getWindow().setAttributes(layout);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Tracker.getInstance().trackActivity(this);
    }

    private void fillInProjectInformation()
    {
        // set project style
        ANLog.info("Project has style ID: " + project.styleId);
        // A negative style id means no style, and no lookup is made. An id with no matching row
        // shows the same text.
        if (project.styleId >= 0)
        {
            Style s = ORMHelper.styleDao.getStyleById(project.styleId);
            if (s != null)
            {
                styleNameView.setText(s.displayName);
                styleCheckmarkView.setVisibility(View.VISIBLE);
            }
            else
            {
                styleNameView.setText("No Style Selected");
                styleCheckmarkView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            styleNameView.setText("No Style Selected");
            styleCheckmarkView.setVisibility(View.INVISIBLE);
        }

        // set project song
        Song projectSong = project.getSong();
        // Without a song, the title, artist and checkmark keep their layout state. A null title or
        // artist alone leaves only that field unchanged.
        if (projectSong != null)
        {
            if (projectSong.getTitle() != null)
            {
                songTitleView.setText(projectSong.getTitle());
            }
            if (projectSong.getArtist() != null)
            {
                songArtistView.setText(projectSong.getArtist());
            }
            songCheckmarkView.setVisibility(View.VISIBLE);
        }

        // set project media
        int photoCount = ORMHelper.imageVisualDao.countImageVisualsForProject(project);
        int textSlideCount = ORMHelper.textVisualDao.countTextVisualsForProject(project);
        int footageCount = ORMHelper.footageVisualDao.countFootageVisualsForProject(project);
        // Example: 1 photo, 0 clips with footage enabled, and 3 text slides give "1 photo, no
        // video clips, 3 text slides". Only a count of exactly 1 stays singular, so 0 is plural
        // too.
        StringBuilder builder = new StringBuilder();
        if (photoCount > 0)
        {
            builder.append(photoCount);
        }
        else
        {
            // Capitalized here because it starts the phrase. Later zero counts use lowercase "no".
            builder.append("No");
        }

        builder.append(" photo");
        if (photoCount != 1)
        {
            builder.append("s");
        }

        builder.append(", ");

        // Footage is counted even when the feature is off. It is left out of the text only.
        if (FeatureConfig.isFootage_enabled())
        {
            if (footageCount > 0)
            {
                builder.append(footageCount);
            }
            else
            {
                builder.append("no");
            }

            builder.append(" video clip");
            if (footageCount != 1)
            {
                builder.append("s");
            }

            builder.append(", ");
        }

        if (textSlideCount > 0)
        {
            builder.append(textSlideCount);
        }
        else
        {
            builder.append("no");
        }

        builder.append(" text slide");
        if (textSlideCount != 1)
        {
            builder.append("s");
        }

        mediaView.setText(builder.toString());

        // Text slides alone do not earn the checkmark. The footage count counts here even when the
        // footage feature is disabled.
        if (photoCount > 0 || footageCount > 0)
        {
            mediaCheckmarkView.setVisibility(View.VISIBLE);
        }

    }
}
