package com.calrato.android.videoslideshow;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appservice.AppService;

/** A job test: the program started under Robolectric against the replacement app service. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected static AppService appService;
    protected Host host;

    @BeforeClass
    public static void startAppService() throws Exception {
        appService = Host.appService();
    }

    @org.junit.Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void endProcess() {
        host.end();
    }
}
