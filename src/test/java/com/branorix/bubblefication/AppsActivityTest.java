package com.branorix.bubblefication;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.branorix.bubblefication.Data.AppDb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppsActivityTest extends BubbleTestBase {

    private AppsActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        install("com.example.zed", "Zed", false);
        install("com.example.alpha", "Alpha", false);
        install("com.android.phone", "Phone", true);
        activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        list = activity.findViewById(R.id.app_list);
    }

    private List<String> names() {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(text(adapter.getView(i, null, list), R.id.app_name));
        return names;
    }

    private void clickRow(String name) {
        int position = names().indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsUserAppsByNameAndSwitchShowsSystemApps() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.apps);
        assertEquals(AppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertEquals(Arrays.asList("Alpha", "Bubblefication", "Zed"), names());
        ((Switch) activity.findViewById(R.id.system_apps)).setChecked(true);
        assertEquals(Arrays.asList("Phone"), names());
    }

    @Test
    public void searchNarrowsAndClearingRestores() throws Exception {
        EditText search = activity.findViewById(R.id.app_search);
        search.setText("ZE");
        for (int i = 0; i < 50 && names().size() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Arrays.asList("Zed"), names());
        search.setText("");
        assertEquals(3, names().size());
    }

    @Test
    public void checkingAnAppMakesTheRunningServiceBubbleIt() throws Exception {
        startServices();
        clickRow("Zed");
        assertTrue(AppDb.getInstance(context).getEnabledApps().containsKey("com.example.zed"));
        post("com.example.zed", "Alice", "Lunch?", "Lunch at noon?");
        assertTrue(bubbles().containsKey("com.example.zed"));

        clickRow("Zed");
        Thread.sleep(110);
        post("com.example.zed", "Alice", "Tea?", "Tea at five?");
        assertEquals(1, AppDb.getInstance(context).getNotificationLogCount());
    }
}
