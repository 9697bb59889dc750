package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @Before
    public void setUp() {
        startBackend();
    }

    @Test
    public void passwordLoginRunsTheChainToTheMainScreen() {
        Intent next = signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
