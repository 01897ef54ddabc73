/*
 * Signs in through the launcher screen and checks the home TabActivity. It opens on the Workplant
 * tab, and clicking each tab radio button makes that button's tag current, with the tab's intent
 * naming the expected screen class.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /**
     * Robolectric's TabHost records each tab's intent without starting it, so the screen is
     * checked through the current TabSpec's content intent class name.
     */
    private static void assertTab(HomeActivity home, String tag, Class<?> screen) {
        TabHost host = home.getTabHost();
        assertEquals(tag, host.getCurrentTabTag());
        assertEquals(screen.getName(),
                shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
    }

    @Test
    public void workplantFirstAndEachRadioButtonSwitchesToItsTab() {
        HomeActivity home = Host.signIn("pm", "pm123");
        assertTab(home, HomeActivity.TAB_WORKPLANT, Workplant.class);
        // The three arrays are parallel by index. Workplant comes last, so the loop also checks
        // switching back to the first tab.
        int[] buttons = { R.id.home_tab_talk, R.id.home_tab_myinfo, R.id.home_tab_client, R.id.home_tab_workplant };
        String[] tags = { HomeActivity.TAB_TALK, HomeActivity.TAB_MYINFO, HomeActivity.TAB_CLIENT, HomeActivity.TAB_WORKPLANT };
        Class<?>[] screens = { ProjectTalk.class, Personal.class, ProjectList.class, Workplant.class };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertTab(home, tags[i], screens[i]);
        }
    }
}
