package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.inserPage("a", 1, 0, true, 3);
        Cursor c = db.getAllPages();
        assertEquals(1, c.getCount());
        assertEquals("Pages", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
