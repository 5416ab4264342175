/*
 * Checks, under Robolectric, that HomeActivity builds its first frame before any data arrives. The
 * root FrameLayout holds four children and the loading spinner is visible. The third child is a
 * header whose first view is a bitmap logo more than 100 pixels wide. The fourth child wraps a nav
 * row of five tabs, and the last tab's icon is a bitmap.
 */
package com.quabevan.app;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test public void homeStartsWithHeaderNavAndSpinner() {
        // setup() runs create, start and resume, so the layout is checked straight after the first
        // resume, with no wait for the network.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FrameLayout root = a.root;
        assertEquals(4, root.getChildCount());
        assertEquals(android.view.View.VISIBLE, a.loading.getVisibility());
        ViewGroup header = (ViewGroup) root.getChildAt(2);
        ImageView logo = (ImageView) header.getChildAt(0);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() > 100);
        ViewGroup navRow = (ViewGroup) ((ViewGroup) root.getChildAt(3)).getChildAt(0);
        assertEquals(5, navRow.getChildCount());
        ImageView tab = (ImageView) ((ViewGroup) navRow.getChildAt(4)).getChildAt(0);
        assertNotNull(((BitmapDrawable) tab.getDrawable()).getBitmap());
    }
}
