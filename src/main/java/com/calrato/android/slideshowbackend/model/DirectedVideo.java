/*
 * Stores one directed-video link per row, tied to a project by a foreign key and indexed by its
 * video URL. Callers can read the owning project, which is reloaded when it looks unloaded, and
 * can take the last path segment of the video URL as a key.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName = "DirectedVideo")
public class DirectedVideo {

    @DatabaseField(foreign = true)
    public Project project;

    @DatabaseField
    public String playPageUrl;

    @DatabaseField(index = true)
    public String directedVideoUrl;

    @DatabaseField(generatedId = true)
    public int id;

    public DirectedVideo(Project aProject, String aDirectedVideoUrl, String aPlayPageUrl) {
        this.project = aProject;
        this.playPageUrl = aPlayPageUrl;
        this.directedVideoUrl = aDirectedVideoUrl;
    }

    public DirectedVideo() {}

    public Project getProject() {
        // A null state is taken to mean only the project's id was loaded with this row. A failed
        // refresh is logged, and the partly loaded project is still returned.
        if (this.project == null || this.project.state == null) {
            try {
                ORMHelper.projectDao.refresh(this.project);
            } catch (SQLException e) {
                ANLog.warn("Could not fetch project for directed video");
            }
        }
        return this.project;
    }

    public String getOkey() {
        String retVal = null;
        if (directedVideoUrl != null) {
            // The greedy .* makes group 1 the text after the last slash, so "videos/abc/k9" gives
            // "k9". A URL with no slash, or one ending in a slash, does not match and yields null.
            Pattern p = Pattern.compile("^.*\\/([^\\/]+)$");
            Matcher m = p.matcher(directedVideoUrl);
            if (m.matches()) {
                int startIdx = m.start(1);
                if (startIdx >= 0) {
                    retVal = directedVideoUrl.substring(startIdx);
                }
            }
        }
        return retVal;
    }

    public void setProject(Project aProject) {
        this.project = aProject;
    }

}
