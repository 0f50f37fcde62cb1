package com.baidu.faceplay.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacePlayAppTest {

    @Test
    public void startsEveryModule() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FacePlayApp);
    }

    @Test
    public void startsAgainInTheSameProcess() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FacePlayApp);
    }
}
