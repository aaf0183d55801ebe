package com.cyritix.dpl;

import static org.junit.Assert.*;

import com.veldavik.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DPLibraryTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startRegistersPushAndSignsIn() {
        TestSupport.launch();
        assertTrue(TestSupport.unity().toString(), TestSupport.unity().get(0).startsWith("DPL.ReceivePushToken(APA91"));
    }

    @Test
    public void startAgain() {
        TestSupport.launch();
        assertEquals(2, TestSupport.unity().size());
    }
}
