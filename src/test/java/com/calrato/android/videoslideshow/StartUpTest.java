package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;

import org.junit.Test;

public class StartUpTest extends HostedTest {

    @Test
    public void newUserGetsAnonymousTokenConfigurationStylesAndSongs() throws Exception {
        host.launch();
        host.waitFor("anonymous user", () -> {
            User u = ORMHelper.userDao.getCurrentUser();
            return u != null && u.accessToken != null;
        });
        host.waitFor("styles and songs", () -> {
            try {
                return ORMHelper.styleDao.countOf() > 0 && ORMHelper.librarySongDao.countOf() > 0;
            } catch (java.sql.SQLException e) {
                throw new RuntimeException(e);
            }
        });
        User u = ORMHelper.userDao.getCurrentUser();
        assertTrue(u.isAnonymous);
        assertEquals(4, ORMHelper.styleDao.countOf());
    }
}
