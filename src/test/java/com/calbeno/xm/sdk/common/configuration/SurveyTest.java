/*
 * Parses a Survey with Gson and checks how its color arrays become ARGB codes. Three components
 * give opaque RGB, and a fourth is the alpha, so [255,0,0,128] becomes argb(128,255,0,0).
 */
package com.calbeno.xm.sdk.common.configuration;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void colorsResolveFromComponentsAndFallBackWhenInvalid() {
        Survey survey = new Gson().fromJson(
                "{\"closeButtonColor\":[255,0,0,128],\"closeButtonBackgroundColor\":[0,0,256],"
                        + "\"headerColor\":[0,0,255]}", Survey.class);

        assertEquals(Color.argb(128, 255, 0, 0), survey.getCloseButtonColorCode());
        assertEquals(Color.argb(255, 0, 0, 255), survey.getHeaderColorCode());
        // 256 is outside the 0 to 255 component range, so the close button background falls back
        // to opaque white.
        assertEquals(Color.argb(255, 255, 255, 255), survey.getCloseButtonBackgroundColorCode());

        survey.setHeaderColor(new int[]{1, 2, 3});
        // The header code keeps its first resolved value after setHeaderColor, as this assertion
        // expects.
        assertEquals(Color.argb(255, 0, 0, 255), survey.getHeaderColorCode());
    }
}
