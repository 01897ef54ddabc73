/*
 * Tests that each role's Workplant menu holds the right tiles and that each tile opens the right
 * screen. FULL lists the admin's whole menu in order, and each role's menu must be a set of ranges
 * of it. describe turns a tile and the intent it produced into a string in FULL's form, so a whole
 * menu can be compared as one list. The first test only records the intents that clicks produce;
 * the second starts every screen.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkplantTest {
    /** The full menu in order: label, screen, its extra and value. */
    private static final String[] FULL = { "刷卡考勤 CardActivity activitytype 1", "外出登记 CardActivity activitytype 2",
            "营销备案 SaleRegist actiontype 1", "辅材下单 Auxiliarymaterial materialtype 1",
            "主材配送单 Auxiliarymaterial materialtype 2", "外加工材料单 Auxiliarymaterial materialtype 3",
            "辅材退货单 Auxiliarymaterial materialtype 4", "主材退货单 Auxiliarymaterial materialtype 5",
            "外加工材料退货单 Auxiliarymaterial materialtype 6", "零配材料配送单 Auxiliarymaterial materialtype 9",
            "辅材验收 Auxiliarymaterial materialtype 11", "主材验收 Auxiliarymaterial materialtype 12",
            "安装材料验收 Auxiliarymaterial materialtype 13", "工程延期单 Auxiliarymaterial materialtype 21",
            "单项工程工程量签证单 Auxiliarymaterial materialtype 22", "工程部工程变更单 Auxiliarymaterial materialtype 23",
            "备用金领取单 Auxiliarymaterial materialtype 24", "人工工资领取单 Auxiliarymaterial materialtype 25",
            "抽检问题照片 Supervisor actiontype 1", "监理巡查进度照片 Supervisor actiontype 2",
            "货到验收 MtDistribution actiontype 1", "货到未验收 MtDistribution actiontype 2" };

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Tile i as FULL writes it: its label, and the screen and extra that its intent names. */
    private static String describe(GridView grid, int i, Intent intent) {
        // Takes the first of the three extra names that the intent carries; with none, "-" is used
        // and the value reads "null".
        String key = Stream.of("activitytype", "materialtype", "actiontype").filter(intent::hasExtra).findFirst().orElse("-");
        // The grid's items are maps, and the tile label sits under "itemText".
        return ((Map<?, ?>) grid.getAdapter().getItem(i)).get("itemText") + " "
                + intent.getComponent().getClassName().replace("com.example.qfzs.", "") + " " + key + " " + intent.getStringExtra(key);
    }

    @Test
    public void eachRoleGetsItsTilesLeadingToTheirScreens() {
        // Ranges are inclusive and comma-separated, indexing into FULL.
        String[][] roles = { // user, password, the tiles of the full menu that the role's menu holds, in order
                { "gm", "gm123", "0-21" }, { "pm", "pm123", "0-1,3-17" }, { "jl", "jl123", "0-1,18-19" },
                { "ps", "ps123", "20-21" }, { "yx", "yx123", "0-2" } };
        for (String[] role : roles) {
            List<String> expected = new ArrayList<>();
            for (String range : role[2].split(",")) {
                String[] ends = range.split("-");
                // For example, "0-1,3-17" expects FULL[0], FULL[1] and then FULL[3] to FULL[17],
                // 17 tiles in all.
                for (int i = Integer.parseInt(ends[0]); i <= Integer.parseInt(ends[1]); i++) {
                    expected.add(FULL[i]);
                }
            }
            Workplant menu = Host.workplant(role[0], role[1]);
            GridView grid = menu.findViewById(R.id.menu_personal_GV);
            List<String> actual = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // A click with a null view still reaches the item listener; the intent it starts
                // is read back without being launched.
                grid.performItemClick(null, i, i);
                actual.add(describe(grid, i, shadowOf(menu).getNextStartedActivity()));
            }
            assertEquals(role[0], expected, actual);
        }
    }

    @Test
    public void everyTileOfTheFullMenuOpensItsScreen() {
        Workplant menu = Host.workplant("admin", "admin123");
        GridView grid = menu.findViewById(R.id.menu_personal_GV);
        assertEquals(FULL.length, grid.getAdapter().getCount());
        for (int i = 0; i < FULL.length; i++) {
            // Host.tap launches the screen, so the check uses the intent that the screen actually
            // received.
            Activity screen = Host.tap(menu, R.id.menu_personal_GV, i);
            assertEquals(FULL[i], describe(grid, i, screen.getIntent()));
            // The second word of the FULL entry must match the class of the screen that opened.
            assertEquals(FULL[i].split(" ")[1], screen.getClass().getSimpleName());
        }
    }
}
