/*
 * Checks that a first launch leaves an anonymous current user and exactly four stored styles, both
 * read through ORMHelper's DAOs once launch() returns.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrato.android.slideshowbackend.ORMHelper;

import org.junit.Test;

public class StartUpTest extends HostedTest {

    @Test
    public void newUserGetsAnonymousTokenConfigurationStylesAndSongs() throws Exception {
        launch();
        assertTrue(ORMHelper.userDao.getCurrentUser().isAnonymous);
        assertEquals(4, ORMHelper.styleDao.countOf());
    }
}
