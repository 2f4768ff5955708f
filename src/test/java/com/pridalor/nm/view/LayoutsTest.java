/*
 * Inflates each layout resource whose XML lives in the app's own res/layout folder, under an
 * activity given the app theme. Failures are collected rather than thrown, so one broken layout
 * does not hide the others, and the single assertion lists every failure. A floor on the count
 * makes the test fail if the folder lookup matches almost nothing.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates with the app's theme (a broken view class or attribute fails). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        activity.setTheme(R.style.Theme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // The relative path resolves against the working directory the unit tests run in.
            // R.layout also carries layouts merged in from libraries; those have no file here and
            // are skipped.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue; // a library's layout
            }
            count++;
            try {
                // A throwaway parent with attachToRoot false lets root layout params resolve
                // without adding the view anywhere.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (Exception e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue("only " + count + " layouts", count > 80);
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
