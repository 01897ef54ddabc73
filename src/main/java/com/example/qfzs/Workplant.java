/*
 * Builds a role-specific menu screen. onCreate reads the nickname and position from the first row
 * of the local user table. It then fills one GridView with labels and icons, plus a click listener
 * that maps each grid position to an explicit Intent for CardActivity, SaleRegist,
 * Auxiliarymaterial, Supervisor or MtDistribution. getGridViewAdapter turns each pair of label and
 * icon arrays into SimpleAdapter rows, so every branch must pass arrays of matching length. The
 * nickname check runs first, and only when it fails are the position checks tried one after
 * another. A later matching check replaces the adapter and listener that an earlier one set.
 * Intent_Context is a separate helper that starts an activity by class with no extras.
 */
package com.example.qfzs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An Activity whose behaviour all happens in onCreate. It keeps no state that changes after the
 * menu is built. Every tap leaves the screen by starting another activity, and this one is not
 * finished, so it stays below the new one on the back stack.
 */
public class Workplant extends Activity {
    /**
     * Created each time onCreate runs, for example when a configuration change re-creates the
     * activity. It is only used in onCreate to obtain a database handle for the single user query.
     */
    private MySqlHelper mySqlHelper;
    /**
     * The database is closed before onCreate returns, so after that point this field refers to a
     * closed database. Any later query from this class would have to ask mySqlHelper for a new
     * handle instead of reusing this one.
     */
    private SQLiteDatabase db;
    /**
     * Assigned only when one of the menu branches calls findViewById. If no branch matches, the
     * field stays null and the grid from the layout is left with no adapter, so it shows no items.
     */
    private GridView personal_GridView;
    /**
     * Copied from the first user row. The branches below call equals and contains on both fields,
     * so onCreate needs at least one row in user with non-null values in these columns. nickname
     * selects the full menu for the "管理员" account; position selects every other menu.
     */
    private String nickname, position;

    /**
     * Does all of the screen's work in one pass: sets the layout, reads the database, chooses the
     * menu and wires its listener. Because the layout is set before any branch runs, each branch's
     * findViewById can find menu_personal_GV.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the Activity base class is initialised before the
        // layout and database are touched.
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below. Without this layout, menu_personal_GV
        // would not be found and the GridView casts would give null.
        setContentView(R.layout.workplant);
        // Opens the qfzs.db store through the helper with a null factory argument and version 1.
        // This screen only runs a select and never writes.
        mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
        // getReadableDatabase returns a writable database when it can and falls back to read-only
        // otherwise. Either is enough for the one select below.
        db = mySqlHelper.getReadableDatabase();
        // A local cursor used for a single read. It is closed before the database handle, and the
        // order below keeps that.
        Cursor ResultSet;
        // Selects every row and column of user, but only the first row is read. Columns are looked
        // up by name below, so the column order in the table does not matter.
        ResultSet = db.rawQuery("select * from user", null);
        // On a new cursor, moveToNext moves to the first row, and returns false when the table is
        // empty; then nickname and position keep their earlier values, which are null on a fresh
        // activity. If user holds several rows, only the first row returned decides the menu. A
        // select without ORDER BY gives no guaranteed row order in SQLite.
        if (ResultSet.moveToNext()) {
            // The user table must have columns named position and nickname, because the index from
            // getColumnIndex is passed straight to getString.
            position = ResultSet.getString(ResultSet.getColumnIndex("position")).toString();
            nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
        }
        // The cursor is closed right after its single read, so the rest of onCreate works only
        // from the two copied strings.
        ResultSet.close();
        // The database is closed after its cursor, and nothing is read from either after this
        // point.
        db.close();
        // Nickname wins over position. An account with exactly this nickname gets the full 22-item
        // menu whatever its position says, and all the position checks in the else branch are
        // skipped.
        if (nickname.equals("管理员")) {
            // A grid position is the index into this array, and the switch below depends on that
            // order. Index 0 opens CardActivity, 2 opens SaleRegist, 3 is the first
            // Auxiliarymaterial entry, 18 the first Supervisor entry and 20 the first
            // MtDistribution entry. Inserting or removing a label shifts every case after it.
            String personal_GridView_name_item[] = {"刷卡考勤", "外出登记", "营销备案",
                    "辅材下单", "主材配送单", "外加工材料单",
                    "辅材退货单", "主材退货单", "外加工材料退货单",
                    "零配材料配送单", "辅材验收", "主材验收",
                    "安装材料验收", "工程延期单", "单项工程工程量签证单",
                    "工程部工程变更单", "备用金领取单", "人工工资领取单",
                    "抽检问题照片", "监理巡查进度照片", "货到验收",
                    "货到未验收"};
            // The cast is needed because findViewById returns a View. Every branch uses this same
            // id, so all menus share one grid and whichever branch runs last decides its contents.
            personal_GridView = (GridView) findViewById(R.id.menu_personal_GV);
            // The icon array has 22 entries to match the 22 labels. It cycles bt01 to bt09 and
            // then starts again, so label index 9 gets bt01 again and index 21 gets bt04.
            // getGridViewAdapter reads one icon per label, so this array must not be shorter than
            // the labels.
            personal_GridView.setAdapter(getGridViewAdapter(personal_GridView_name_item,
                    new int[] { R.drawable.bt01, R.drawable.bt02,
                            R.drawable.bt03, R.drawable.bt04, R.drawable.bt05,
                            R.drawable.bt06, R.drawable.bt07, R.drawable.bt08,
                            R.drawable.bt09, R.drawable.bt01, R.drawable.bt02,
                            R.drawable.bt03, R.drawable.bt04, R.drawable.bt05,
                            R.drawable.bt06, R.drawable.bt07, R.drawable.bt08,
                            R.drawable.bt09, R.drawable.bt01, R.drawable.bt02,
                            R.drawable.bt03, R.drawable.bt04 }));
            // Anonymous listener. Its Intents use Workplant.this as the context, because a plain
            // this inside it would refer to the listener, which is not a Context.
            personal_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // arg2 is the tapped item's position in the adapter, so here it runs from 0 to 21.
                // arg0, arg1 and arg3 (the parent view, the item view and the row id) are not
                // used.
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Every position from 0 to 21 has a case and there is no default. A position
                    // outside that range would fall through the switch and do nothing.
                    switch (arg2) {
                        // Positions 0 and 1 both open CardActivity and differ only in the
                        // activitytype value: "1" for the first label and "2" for the second.
                        case 0:
                            Intent cardintent1 = new Intent(Workplant.this, CardActivity.class);
                            Bundle cardbundle1 = new Bundle();
                            // CardActivity entries use the key activitytype, whereas the other
                            // targets here receive actiontype or materialtype. Renaming this key
                            // changes what CardActivity receives.
                            cardbundle1.putString("activitytype", "1");
                            // putExtras copies the bundle's entries into the Intent's extras, so
                            // the local bundle is not needed after this call.
                            cardintent1.putExtras(cardbundle1);
                            // Starts the target on top of this screen without finishing Workplant,
                            // so pressing back returns to this same menu.
                            startActivity(cardintent1);
                            break;
                        case 1:
                            Intent cardintent2 = new Intent(Workplant.this, CardActivity.class);
                            Bundle cardbundle2 = new Bundle();
                            cardbundle2.putString("activitytype", "2");
                            cardintent2.putExtras(cardbundle2);
                            startActivity(cardintent2);
                            break;
                        // SaleRegist gets actiontype "1" together with fromtype "1" and a null
                        // address. Supervisor and MtDistribution receive extras of the same three
                        // keys.
                        case 2:
                            Intent mtcheck51 = new Intent(Workplant.this, SaleRegist.class);
                            Bundle bundlecheck51 = new Bundle();
                            bundlecheck51.putString("actiontype", "1");
                            bundlecheck51.putString("fromtype", "1");
                            // putString accepts null, so the address key is present in the extras
                            // with a null value rather than missing. A reader calling getString on
                            // "address" gets null either way.
                            bundlecheck51.putString("address", null);
                            mtcheck51.putExtras(bundlecheck51);
                            startActivity(mtcheck51);
                            break;
                        // Positions 3 to 17 all open Auxiliarymaterial and differ only in the
                        // materialtype value. For positions 3 to 8 the code is the position minus
                        // 2; for example, position 3 sends "1" and position 8 sends "6".
                        case 3:
                            Intent mtlist1 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("materialtype", "1");
                            // Every Intent built in onCreate for a target other than CardActivity
                            // sends fromtype "1". So in this class the value does not tell menus
                            // or roles apart.
                            bundle1.putString("fromtype", "1");
                            bundle1.putString("address", null);
                            mtlist1.putExtras(bundle1);
                            startActivity(mtlist1);
                            break;
                        case 4:
                            Intent mtlist2 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("materialtype", "2");
                            bundle2.putString("fromtype", "1");
                            bundle2.putString("address", null);
                            mtlist2.putExtras(bundle2);
                            startActivity(mtlist2);
                            break;
                        case 5:
                            Intent mtlist3 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("materialtype", "3");
                            bundle3.putString("fromtype", "1");
                            bundle3.putString("address", null);
                            mtlist3.putExtras(bundle3);
                            startActivity(mtlist3);
                            break;
                        case 6:
                            Intent mtlist4 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle4 = new Bundle();
                            bundle4.putString("materialtype", "4");
                            bundle4.putString("fromtype", "1");
                            bundle4.putString("address", null);
                            mtlist4.putExtras(bundle4);
                            startActivity(mtlist4);
                            break;
                        case 7:
                            Intent mtlist5 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle5 = new Bundle();
                            bundle5.putString("materialtype", "5");
                            bundle5.putString("fromtype", "1");
                            bundle5.putString("address", null);
                            mtlist5.putExtras(bundle5);
                            startActivity(mtlist5);
                            break;
                        case 8:
                            Intent mtlist6 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle6 = new Bundle();
                            bundle6.putString("materialtype", "6");
                            bundle6.putString("fromtype", "1");
                            bundle6.putString("address", null);
                            mtlist6.putExtras(bundle6);
                            startActivity(mtlist6);
                            break;
                        // From here the materialtype code is no longer a fixed offset from the
                        // position. Position 9 sends "9", position 10 sends "11", position 11
                        // sends "12" and position 12 sends "13". The codes 7, 8 and 10 are never
                        // sent from this menu.
                        case 9:
                            Intent mtlist9 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle9 = new Bundle();
                            bundle9.putString("materialtype", "9");
                            bundle9.putString("fromtype", "1");
                            bundle9.putString("address", null);
                            mtlist9.putExtras(bundle9);
                            startActivity(mtlist9);
                            break;
                        case 10:
                            Intent mtlist11 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle11 = new Bundle();
                            bundle11.putString("materialtype", "11");
                            bundle11.putString("fromtype", "1");
                            bundle11.putString("address", null);
                            mtlist11.putExtras(bundle11);
                            startActivity(mtlist11);
                            break;
                        case 11:
                            Intent mtlist12 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundle12 = new Bundle();
                            bundle12.putString("materialtype", "12");
                            bundle12.putString("fromtype", "1");
                            bundle12.putString("address", null);
                            mtlist12.putExtras(bundle12);
                            startActivity(mtlist12);
                            break;
                        case 12:
                            Intent mtcheck13 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundlecheck13 = new Bundle();
                            bundlecheck13.putString("materialtype", "13");
                            bundlecheck13.putString("fromtype", "1");
                            bundlecheck13.putString("address", null);
                            mtcheck13.putExtras(bundlecheck13);
                            startActivity(mtcheck13);
                            break;
                        // Positions 13 to 17 send the codes "21" to "25", that is, the position
                        // plus 8. Position 14, for example, sends "22".
                        case 13:
                            Intent mtcheck21 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundlecheck21 = new Bundle();
                            bundlecheck21.putString("materialtype", "21");
                            bundlecheck21.putString("fromtype", "1");
                            bundlecheck21.putString("address", null);
                            mtcheck21.putExtras(bundlecheck21);
                            startActivity(mtcheck21);
                            break;
                        case 14:
                            Intent mtcheck22 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundlecheck22 = new Bundle();
                            bundlecheck22.putString("materialtype", "22");
                            bundlecheck22.putString("fromtype", "1");
                            bundlecheck22.putString("address", null);
                            mtcheck22.putExtras(bundlecheck22);
                            startActivity(mtcheck22);
                            break;
                        case 15:
                            Intent mtcheck23 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundlecheck23 = new Bundle();
                            bundlecheck23.putString("materialtype", "23");
                            bundlecheck23.putString("fromtype", "1");
                            bundlecheck23.putString("address", null);
                            mtcheck23.putExtras(bundlecheck23);
                            startActivity(mtcheck23);
                            break;
                        case 16:
                            Intent mtcheck24 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundlecheck24 = new Bundle();
                            bundlecheck24.putString("materialtype", "24");
                            bundlecheck24.putString("fromtype", "1");
                            bundlecheck24.putString("address", null);
                            mtcheck24.putExtras(bundlecheck24);
                            startActivity(mtcheck24);
                            break;
                        case 17:
                            Intent mtcheck25 = new Intent(Workplant.this, Auxiliarymaterial.class);
                            Bundle bundlecheck25 = new Bundle();
                            bundlecheck25.putString("materialtype", "25");
                            bundlecheck25.putString("fromtype", "1");
                            bundlecheck25.putString("address", null);
                            mtcheck25.putExtras(bundlecheck25);
                            startActivity(mtcheck25);
                            break;
                        // Positions 18 and 19 open Supervisor with actiontype "1" and "2". The
                        // supervision menu further down offers the same two entries at positions 2
                        // and 3, with identical extras.
                        case 18:
                            Intent mtcheck31 = new Intent(Workplant.this, Supervisor.class);
                            Bundle bundlecheck31 = new Bundle();
                            bundlecheck31.putString("actiontype", "1");
                            bundlecheck31.putString("fromtype", "1");
                            bundlecheck31.putString("address", null);
                            mtcheck31.putExtras(bundlecheck31);
                            startActivity(mtcheck31);
                            break;
                        case 19:
                            Intent mtcheck32 = new Intent(Workplant.this, Supervisor.class);
                            Bundle bundlecheck32 = new Bundle();
                            bundlecheck32.putString("actiontype", "2");
                            bundlecheck32.putString("fromtype", "1");
                            bundlecheck32.putString("address", null);
                            mtcheck32.putExtras(bundlecheck32);
                            startActivity(mtcheck32);
                            break;
                        // Positions 20 and 21 open MtDistribution with actiontype "1" and "2".
                        // These match positions 0 and 1 of the delivery-staff menu further down.
                        case 20:
                            Intent mtcheck41 = new Intent(Workplant.this, MtDistribution.class);
                            Bundle bundlecheck41 = new Bundle();
                            bundlecheck41.putString("actiontype", "1");
                            bundlecheck41.putString("fromtype", "1");
                            bundlecheck41.putString("address", null);
                            mtcheck41.putExtras(bundlecheck41);
                            startActivity(mtcheck41);
                            break;
                        case 21:
                            Intent mtcheck42 = new Intent(Workplant.this, MtDistribution.class);
                            Bundle bundlecheck42 = new Bundle();
                            bundlecheck42.putString("actiontype", "2");
                            bundlecheck42.putString("fromtype", "1");
                            bundlecheck42.putString("address", null);
                            mtcheck42.putExtras(bundlecheck42);
                            startActivity(mtcheck42);
                            break;
                    }
                }
            });
        } else {
            // An exact match on position. This branch gives the same 22 labels, icons and click
            // mapping as the nickname branch above, so a change to one of them has to be repeated
            // in the other to keep the two menus equal. The value "总经理" contains none of the
            // substrings tested by the later ifs, so no later branch overrides this menu for it.
            if(position.equals("总经理")){
                // Kept in the same order as the nickname menu, and the switch below uses the same
                // position-to-target table. Position 20 here still opens MtDistribution with
                // actiontype "1", and position 2 still opens SaleRegist.
                String personal_GridView_name_item[] = {"刷卡考勤", "外出登记", "营销备案",
                        "辅材下单", "主材配送单", "外加工材料单",
                        "辅材退货单", "主材退货单", "外加工材料退货单",
                        "零配材料配送单", "辅材验收", "主材验收",
                        "安装材料验收", "工程延期单", "单项工程工程量签证单",
                        "工程部工程变更单", "备用金领取单", "人工工资领取单",
                        "抽检问题照片", "监理巡查进度照片", "货到验收",
                        "货到未验收"};
                personal_GridView = (GridView) findViewById(R.id.menu_personal_GV);
                // The same 22 icons in the same bt01 to bt09 cycle, one per label.
                personal_GridView.setAdapter(getGridViewAdapter(personal_GridView_name_item,
                        new int[] { R.drawable.bt01, R.drawable.bt02,
                                R.drawable.bt03, R.drawable.bt04, R.drawable.bt05,
                                R.drawable.bt06, R.drawable.bt07, R.drawable.bt08,
                                R.drawable.bt09, R.drawable.bt01, R.drawable.bt02,
                                R.drawable.bt03, R.drawable.bt04, R.drawable.bt05,
                                R.drawable.bt06, R.drawable.bt07, R.drawable.bt08,
                                R.drawable.bt09, R.drawable.bt01, R.drawable.bt02,
                                R.drawable.bt03, R.drawable.bt04 }));
                // Setting a listener replaces any one set before. This runs only in the else
                // branch, where no earlier listener exists yet, but a later matching position
                // check will replace it.
                personal_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        switch (arg2) {
                            case 0:
                                Intent cardintent1 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle1 = new Bundle();
                                cardbundle1.putString("activitytype", "1");
                                cardintent1.putExtras(cardbundle1);
                                startActivity(cardintent1);
                                break;
                            case 1:
                                Intent cardintent2 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle2 = new Bundle();
                                cardbundle2.putString("activitytype", "2");
                                cardintent2.putExtras(cardbundle2);
                                startActivity(cardintent2);
                                break;
                            // SaleRegist sits at position 2 both here and in the sales menu
                            // further down, with the same extras, so both paths open it in the
                            // same way.
                            case 2:
                                Intent mtcheck51 = new Intent(Workplant.this, SaleRegist.class);
                                Bundle bundlecheck51 = new Bundle();
                                bundlecheck51.putString("actiontype", "1");
                                bundlecheck51.putString("fromtype", "1");
                                bundlecheck51.putString("address", null);
                                mtcheck51.putExtras(bundlecheck51);
                                startActivity(mtcheck51);
                                break;
                            // As in the nickname menu, materialtype here is the position minus 2
                            // for positions 3 to 8. Position 5, for example, gives "3".
                            case 3:
                                Intent mtlist1 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("materialtype", "1");
                                bundle1.putString("fromtype", "1");
                                bundle1.putString("address", null);
                                mtlist1.putExtras(bundle1);
                                startActivity(mtlist1);
                                break;
                            case 4:
                                Intent mtlist2 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle2 = new Bundle();
                                bundle2.putString("materialtype", "2");
                                bundle2.putString("fromtype", "1");
                                bundle2.putString("address", null);
                                mtlist2.putExtras(bundle2);
                                startActivity(mtlist2);
                                break;
                            case 5:
                                Intent mtlist3 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle3 = new Bundle();
                                bundle3.putString("materialtype", "3");
                                bundle3.putString("fromtype", "1");
                                bundle3.putString("address", null);
                                mtlist3.putExtras(bundle3);
                                startActivity(mtlist3);
                                break;
                            case 6:
                                Intent mtlist4 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle4 = new Bundle();
                                bundle4.putString("materialtype", "4");
                                bundle4.putString("fromtype", "1");
                                bundle4.putString("address", null);
                                mtlist4.putExtras(bundle4);
                                startActivity(mtlist4);
                                break;
                            case 7:
                                Intent mtlist5 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle5 = new Bundle();
                                bundle5.putString("materialtype", "5");
                                bundle5.putString("fromtype", "1");
                                bundle5.putString("address", null);
                                mtlist5.putExtras(bundle5);
                                startActivity(mtlist5);
                                break;
                            case 8:
                                Intent mtlist6 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle6 = new Bundle();
                                bundle6.putString("materialtype", "6");
                                bundle6.putString("fromtype", "1");
                                bundle6.putString("address", null);
                                mtlist6.putExtras(bundle6);
                                startActivity(mtlist6);
                                break;
                            // The gap in codes starts here as well: position 9 gives "9", and
                            // position 11 gives "12".
                            case 9:
                                Intent mtlist9 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle9 = new Bundle();
                                bundle9.putString("materialtype", "9");
                                bundle9.putString("fromtype", "1");
                                bundle9.putString("address", null);
                                mtlist9.putExtras(bundle9);
                                startActivity(mtlist9);
                                break;
                            case 10:
                                Intent mtlist11 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle11 = new Bundle();
                                bundle11.putString("materialtype", "11");
                                bundle11.putString("fromtype", "1");
                                bundle11.putString("address", null);
                                mtlist11.putExtras(bundle11);
                                startActivity(mtlist11);
                                break;
                            case 11:
                                Intent mtlist12 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle12 = new Bundle();
                                bundle12.putString("materialtype", "12");
                                bundle12.putString("fromtype", "1");
                                bundle12.putString("address", null);
                                mtlist12.putExtras(bundle12);
                                startActivity(mtlist12);
                                break;
                            case 12:
                                Intent mtcheck13 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck13 = new Bundle();
                                bundlecheck13.putString("materialtype", "13");
                                bundlecheck13.putString("fromtype", "1");
                                bundlecheck13.putString("address", null);
                                mtcheck13.putExtras(bundlecheck13);
                                startActivity(mtcheck13);
                                break;
                            // Positions 13 to 17 give "21" to "25". Position 15, for example,
                            // gives "23".
                            case 13:
                                Intent mtcheck21 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck21 = new Bundle();
                                bundlecheck21.putString("materialtype", "21");
                                bundlecheck21.putString("fromtype", "1");
                                bundlecheck21.putString("address", null);
                                mtcheck21.putExtras(bundlecheck21);
                                startActivity(mtcheck21);
                                break;
                            case 14:
                                Intent mtcheck22 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck22 = new Bundle();
                                bundlecheck22.putString("materialtype", "22");
                                bundlecheck22.putString("fromtype", "1");
                                bundlecheck22.putString("address", null);
                                mtcheck22.putExtras(bundlecheck22);
                                startActivity(mtcheck22);
                                break;
                            case 15:
                                Intent mtcheck23 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck23 = new Bundle();
                                bundlecheck23.putString("materialtype", "23");
                                bundlecheck23.putString("fromtype", "1");
                                bundlecheck23.putString("address", null);
                                mtcheck23.putExtras(bundlecheck23);
                                startActivity(mtcheck23);
                                break;
                            case 16:
                                Intent mtcheck24 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck24 = new Bundle();
                                bundlecheck24.putString("materialtype", "24");
                                bundlecheck24.putString("fromtype", "1");
                                bundlecheck24.putString("address", null);
                                mtcheck24.putExtras(bundlecheck24);
                                startActivity(mtcheck24);
                                break;
                            case 17:
                                Intent mtcheck25 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck25 = new Bundle();
                                bundlecheck25.putString("materialtype", "25");
                                bundlecheck25.putString("fromtype", "1");
                                bundlecheck25.putString("address", null);
                                mtcheck25.putExtras(bundlecheck25);
                                startActivity(mtcheck25);
                                break;
                            // Positions 18 to 21 reach Supervisor and MtDistribution exactly as in
                            // the nickname menu.
                            case 18:
                                Intent mtcheck31 = new Intent(Workplant.this, Supervisor.class);
                                Bundle bundlecheck31 = new Bundle();
                                bundlecheck31.putString("actiontype", "1");
                                bundlecheck31.putString("fromtype", "1");
                                bundlecheck31.putString("address", null);
                                mtcheck31.putExtras(bundlecheck31);
                                startActivity(mtcheck31);
                                break;
                            case 19:
                                Intent mtcheck32 = new Intent(Workplant.this, Supervisor.class);
                                Bundle bundlecheck32 = new Bundle();
                                bundlecheck32.putString("actiontype", "2");
                                bundlecheck32.putString("fromtype", "1");
                                bundlecheck32.putString("address", null);
                                mtcheck32.putExtras(bundlecheck32);
                                startActivity(mtcheck32);
                                break;
                            case 20:
                                Intent mtcheck41 = new Intent(Workplant.this, MtDistribution.class);
                                Bundle bundlecheck41 = new Bundle();
                                bundlecheck41.putString("actiontype", "1");
                                bundlecheck41.putString("fromtype", "1");
                                bundlecheck41.putString("address", null);
                                mtcheck41.putExtras(bundlecheck41);
                                startActivity(mtcheck41);
                                break;
                            case 21:
                                Intent mtcheck42 = new Intent(Workplant.this, MtDistribution.class);
                                Bundle bundlecheck42 = new Bundle();
                                bundlecheck42.putString("actiontype", "2");
                                bundlecheck42.putString("fromtype", "1");
                                bundlecheck42.putString("address", null);
                                mtcheck42.putExtras(bundlecheck42);
                                startActivity(mtcheck42);
                                break;
                        }
                    }
                });
            }
            // Substring checks, so any position text that contains either phrase qualifies,
            // including a longer title that includes "项目经理". These ifs are independent rather than
            // else-if. A position matching several of them runs each block in turn, and the last
            // block's adapter and listener are the ones kept.
            if (position.contains("项目经理") || position.contains("工程部经理")) {
                // 17 labels: the full menu without the SaleRegist entry and without the last four
                // entries (Supervisor and MtDistribution). So every Auxiliarymaterial entry here
                // sits one position lower than in the full menu.
                String personal_GridView_name_item[] = { "刷卡考勤", "外出登记", "辅材下单",
                        "主材配送单", "外加工材料单", "辅材退货单",
                        "主材退货单", "外加工材料退货单",
                        "零配材料配送单", "辅材验收", "主材验收",
                        "安装材料验收", "工程延期单", "单项工程工程量签证单",
                        "工程部工程变更单", "备用金领取单", "人工工资领取单" };
                personal_GridView = (GridView) findViewById(R.id.menu_personal_GV);
                // 17 icons for the 17 labels. The bt01 to bt09 cycle runs once and then stops at
                // bt08 on its second pass.
                personal_GridView.setAdapter(getGridViewAdapter(personal_GridView_name_item,
                        new int[] { R.drawable.bt01, R.drawable.bt02,
                                R.drawable.bt03, R.drawable.bt04, R.drawable.bt05,
                                R.drawable.bt06, R.drawable.bt07, R.drawable.bt08,
                                R.drawable.bt09, R.drawable.bt01, R.drawable.bt02,
                                R.drawable.bt03, R.drawable.bt04, R.drawable.bt05,
                                R.drawable.bt06, R.drawable.bt07, R.drawable.bt08 }));
                personal_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // Positions 0 to 16 are all handled. For each Auxiliarymaterial entry the
                        // case number is one lower than in the full menus; position 2 here sends
                        // materialtype "1", where the full menu uses position 3.
                        switch (arg2) {
                            case 0:
                                Intent cardintent1 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle1 = new Bundle();
                                cardbundle1.putString("activitytype", "1");
                                cardintent1.putExtras(cardbundle1);
                                startActivity(cardintent1);
                                break;
                            case 1:
                                Intent cardintent2 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle2 = new Bundle();
                                cardbundle2.putString("activitytype", "2");
                                cardintent2.putExtras(cardbundle2);
                                startActivity(cardintent2);
                                break;
                            // For positions 2 to 7 in this menu, materialtype is the position
                            // minus 1. Position 4, for example, sends "3".
                            case 2:
                                Intent mtlist1 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("materialtype", "1");
                                bundle1.putString("fromtype", "1");
                                bundle1.putString("address", null);
                                mtlist1.putExtras(bundle1);
                                startActivity(mtlist1);
                                break;
                            case 3:
                                Intent mtlist2 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle2 = new Bundle();
                                bundle2.putString("materialtype", "2");
                                bundle2.putString("fromtype", "1");
                                bundle2.putString("address", null);
                                mtlist2.putExtras(bundle2);
                                startActivity(mtlist2);
                                break;
                            case 4:
                                Intent mtlist3 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle3 = new Bundle();
                                bundle3.putString("materialtype", "3");
                                bundle3.putString("fromtype", "1");
                                bundle3.putString("address", null);
                                mtlist3.putExtras(bundle3);
                                startActivity(mtlist3);
                                break;
                            case 5:
                                Intent mtlist4 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle4 = new Bundle();
                                bundle4.putString("materialtype", "4");
                                bundle4.putString("fromtype", "1");
                                bundle4.putString("address", null);
                                mtlist4.putExtras(bundle4);
                                startActivity(mtlist4);
                                break;
                            case 6:
                                Intent mtlist5 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle5 = new Bundle();
                                bundle5.putString("materialtype", "5");
                                bundle5.putString("fromtype", "1");
                                bundle5.putString("address", null);
                                mtlist5.putExtras(bundle5);
                                startActivity(mtlist5);
                                break;
                            case 7:
                                Intent mtlist6 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle6 = new Bundle();
                                bundle6.putString("materialtype", "6");
                                bundle6.putString("fromtype", "1");
                                bundle6.putString("address", null);
                                mtlist6.putExtras(bundle6);
                                startActivity(mtlist6);
                                break;
                            // The code gap appears one position earlier than in the full menus:
                            // position 8 sends "9", position 9 sends "11" and position 10 sends
                            // "12".
                            case 8:
                                Intent mtlist9 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle9 = new Bundle();
                                bundle9.putString("materialtype", "9");
                                bundle9.putString("fromtype", "1");
                                bundle9.putString("address", null);
                                mtlist9.putExtras(bundle9);
                                startActivity(mtlist9);
                                break;
                            case 9:
                                Intent mtlist11 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle11 = new Bundle();
                                bundle11.putString("materialtype", "11");
                                bundle11.putString("fromtype", "1");
                                bundle11.putString("address", null);
                                mtlist11.putExtras(bundle11);
                                startActivity(mtlist11);
                                break;
                            case 10:
                                Intent mtlist12 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundle12 = new Bundle();
                                bundle12.putString("materialtype", "12");
                                bundle12.putString("fromtype", "1");
                                bundle12.putString("address", null);
                                mtlist12.putExtras(bundle12);
                                startActivity(mtlist12);
                                break;
                            case 11:
                                Intent mtcheck13 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck13 = new Bundle();
                                bundlecheck13.putString("materialtype", "13");
                                bundlecheck13.putString("fromtype", "1");
                                bundlecheck13.putString("address", null);
                                mtcheck13.putExtras(bundlecheck13);
                                startActivity(mtcheck13);
                                break;
                            // Positions 12 to 16 send "21" to "25", that is, the position plus 9.
                            // Position 12, for example, sends "21".
                            case 12:
                                Intent mtcheck21 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck21 = new Bundle();
                                bundlecheck21.putString("materialtype", "21");
                                bundlecheck21.putString("fromtype", "1");
                                bundlecheck21.putString("address", null);
                                mtcheck21.putExtras(bundlecheck21);
                                startActivity(mtcheck21);
                                break;
                            case 13:
                                Intent mtcheck22 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck22 = new Bundle();
                                bundlecheck22.putString("materialtype", "22");
                                bundlecheck22.putString("fromtype", "1");
                                bundlecheck22.putString("address", null);
                                mtcheck22.putExtras(bundlecheck22);
                                startActivity(mtcheck22);
                                break;
                            case 14:
                                Intent mtcheck23 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck23 = new Bundle();
                                bundlecheck23.putString("materialtype", "23");
                                bundlecheck23.putString("fromtype", "1");
                                bundlecheck23.putString("address", null);
                                mtcheck23.putExtras(bundlecheck23);
                                startActivity(mtcheck23);
                                break;
                            case 15:
                                Intent mtcheck24 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck24 = new Bundle();
                                bundlecheck24.putString("materialtype", "24");
                                bundlecheck24.putString("fromtype", "1");
                                bundlecheck24.putString("address", null);
                                mtcheck24.putExtras(bundlecheck24);
                                startActivity(mtcheck24);
                                break;
                            case 16:
                                Intent mtcheck25 = new Intent(Workplant.this, Auxiliarymaterial.class);
                                Bundle bundlecheck25 = new Bundle();
                                bundlecheck25.putString("materialtype", "25");
                                bundlecheck25.putString("fromtype", "1");
                                bundlecheck25.putString("address", null);
                                mtcheck25.putExtras(bundlecheck25);
                                startActivity(mtcheck25);
                                break;
                        }
                    }
                });
            }
            // Also a substring check. The supervision menu has four labels: the two CardActivity
            // entries and the two Supervisor entries, which sit at positions 2 and 3 here instead
            // of 18 and 19.
            if (position.contains("工程监理")) {
                String personal_GridView_name_item[] = { "刷卡考勤", "外出登记", "抽检问题照片", "监理巡查进度照片" };
                personal_GridView = (GridView) findViewById(R.id.menu_personal_GV);
                // Four icons, bt01 to bt04, one for each of the four labels.
                personal_GridView.setAdapter(getGridViewAdapter(personal_GridView_name_item,
                        new int[] { R.drawable.bt01, R.drawable.bt02,
                                R.drawable.bt03, R.drawable.bt04 }));
                personal_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // Only positions 0 to 3 exist in this adapter, and they match the four
                        // cases.
                        switch (arg2) {
                            case 0:
                                Intent cardintent1 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle1 = new Bundle();
                                cardbundle1.putString("activitytype", "1");
                                cardintent1.putExtras(cardbundle1);
                                startActivity(cardintent1);
                                break;
                            case 1:
                                Intent cardintent2 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle2 = new Bundle();
                                cardbundle2.putString("activitytype", "2");
                                cardintent2.putExtras(cardbundle2);
                                startActivity(cardintent2);
                                break;
                            // The same extras as position 18 of the full menus: actiontype "1",
                            // fromtype "1" and a null address.
                            case 2:
                                Intent mtcheck31 = new Intent(Workplant.this, Supervisor.class);
                                Bundle bundlecheck31 = new Bundle();
                                bundlecheck31.putString("actiontype", "1");
                                bundlecheck31.putString("fromtype", "1");
                                bundlecheck31.putString("address", null);
                                mtcheck31.putExtras(bundlecheck31);
                                startActivity(mtcheck31);
                                break;
                            case 3:
                                Intent mtcheck32 = new Intent(Workplant.this, Supervisor.class);
                                Bundle bundlecheck32 = new Bundle();
                                bundlecheck32.putString("actiontype", "2");
                                bundlecheck32.putString("fromtype", "1");
                                bundlecheck32.putString("address", null);
                                mtcheck32.putExtras(bundlecheck32);
                                startActivity(mtcheck32);
                                break;
                        }
                    }
                });
            }
            // Exact matches, unlike the substring checks next to it. This menu has no attendance
            // entries, only the two MtDistribution entries: position 0 sends actiontype "1" and
            // position 1 sends "2".
            if (position.equals("辅材配送员") || position.equals("材料配送员")) {
                String personal_GridView_name_item[] = { "货到验收", "货到未验收" };
                personal_GridView = (GridView) findViewById(R.id.menu_personal_GV);
                // Two icons for the two labels, bt01 and bt02.
                personal_GridView.setAdapter(getGridViewAdapter(personal_GridView_name_item,
                        new int[] { R.drawable.bt01, R.drawable.bt02 }));
                personal_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        switch (arg2) {
                            case 0:
                                Intent mtcheck41 = new Intent(Workplant.this, MtDistribution.class);
                                Bundle bundlecheck41 = new Bundle();
                                bundlecheck41.putString("actiontype", "1");
                                bundlecheck41.putString("fromtype", "1");
                                bundlecheck41.putString("address", null);
                                mtcheck41.putExtras(bundlecheck41);
                                startActivity(mtcheck41);
                                break;
                            case 1:
                                Intent mtcheck42 = new Intent(Workplant.this, MtDistribution.class);
                                Bundle bundlecheck42 = new Bundle();
                                bundlecheck42.putString("actiontype", "2");
                                bundlecheck42.putString("fromtype", "1");
                                bundlecheck42.putString("address", null);
                                mtcheck42.putExtras(bundlecheck42);
                                startActivity(mtcheck42);
                                break;
                        }
                    }
                });
            }
            // The last of the independent checks. If a position string contains "营销员" or "营销部经理"
            // as well as a phrase tested earlier, this three-item menu is the one left on screen.
            if (position.contains("营销员") || position.contains("营销部经理")) {
                // Three labels: the two CardActivity entries, and SaleRegist at position 2, the
                // same position it holds in the full menus.
                String personal_GridView_name_item[] = { "刷卡考勤", "外出登记", "营销备案" };
                personal_GridView = (GridView) findViewById(R.id.menu_personal_GV);
                personal_GridView.setAdapter(getGridViewAdapter(personal_GridView_name_item,
                        new int[] { R.drawable.bt01, R.drawable.bt02, R.drawable.bt03 }));
                personal_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        switch (arg2) {
                            case 0:
                                Intent cardintent1 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle1 = new Bundle();
                                cardbundle1.putString("activitytype", "1");
                                cardintent1.putExtras(cardbundle1);
                                startActivity(cardintent1);
                                break;
                            case 1:
                                Intent cardintent2 = new Intent(Workplant.this, CardActivity.class);
                                Bundle cardbundle2 = new Bundle();
                                cardbundle2.putString("activitytype", "2");
                                cardintent2.putExtras(cardbundle2);
                                startActivity(cardintent2);
                                break;
                            // Extras identical to the SaleRegist entry of the full menus:
                            // actiontype "1", fromtype "1" and a null address.
                            case 2:
                                Intent mtcheck51 = new Intent(Workplant.this, SaleRegist.class);
                                Bundle bundlecheck51 = new Bundle();
                                bundlecheck51.putString("actiontype", "1");
                                bundlecheck51.putString("fromtype", "1");
                                bundlecheck51.putString("address", null);
                                mtcheck51.putExtras(bundlecheck51);
                                startActivity(mtcheck51);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the adapter from two arrays used in step: entry i pairs menuNameArray[i] with
     * menuimgArray[i]. The loop length comes from the names alone, so an icon array shorter than
     * the names throws ArrayIndexOutOfBoundsException, and extra icons are ignored. An empty names
     * array gives an empty adapter, and the grid then shows nothing.
     */
    private SimpleAdapter getGridViewAdapter(String[] menuNameArray, int[] menuimgArray) {
        // Each row is a map because SimpleAdapter looks up each cell's values by the keys listed
        // in its from array.
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The drawable id is autoboxed to an Integer, which SimpleAdapter binds to an
            // ImageView as a resource id. For i = 0 in the full menu, this row gets itemImage =
            // R.drawable.bt01 and itemText = the first label.
            map.put( "itemImage", menuimgArray[i] );
            map.put( "itemText", menuNameArray[i] );
            data.add( map );
        }
        // The from keys and to ids are paired by order: itemImage fills menu_item_image_IV and
        // itemText fills menu_item_text_TV in each menu_item cell. The two arrays must stay
        // aligned, and menu_item must contain both ids for the values to appear.
        SimpleAdapter simperAdapter = new SimpleAdapter( this, data,R.layout.menu_item, new String[] {
                "itemImage","itemText" }, new int[] { R.id.menu_item_image_IV,R.id.menu_item_text_TV });
        return simperAdapter;
    }

    /**
     * Starts the activity class behind_context from front_context with an explicit Intent that
     * carries no extras and no flags. front_context should be an Activity, because Android
     * requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity context.
     */
    public void Intent_Context(Context front_context, Class<?> behind_context) {
        Intent intent = new Intent();
        // setClass fills in the component from front_context's package and the given class. That
        // makes the Intent explicit, so no intent-filter lookup is involved.
        intent.setClass( front_context, behind_context );
        front_context.startActivity( intent );
    }
}
