package bz.its.client.PriceNix;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

/**
 * Expandable price list with groups from price_nix_gruppa and items from price_nix_tovar. Tapping
 * an item finishes the activity and returns the item's art.
 */
public class PriceNix extends Activity {

    SQLiteDatabase db = null;
    Cursor mGroupsCursor = null;
    ExpandableListView lv=null;
    MyExpandableListAdapter mAdapter = null;
    // The text the list was last filtered by; "" shows everything.
    String filterText = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price_nix);
        lv = (ExpandableListView) findViewById(R.id.price_nix_list);
        db = (new DBHelper(getApplicationContext())).getReadableDatabase();

        mGroupsCursor = fetchGroup();         //созбздаём набор записей
        startManagingCursor(mGroupsCursor);   //позволяет Activity управлять указаным курсором
        mGroupsCursor.moveToFirst();

        mAdapter = new MyExpandableListAdapter(
                mGroupsCursor,                          // курсор
                this,                                   // context
                R.layout.price_nix_gruppa,              // Разметка групп
                R.layout.price_nix_tovar,               // Разметка для детей
                new String[] { "nazvanie"},    //масив имён атрибутов по которым идёт выборка
                new int[] { R.id.price_nix_gruppa_nazvanie },      // идентификаторы полей в групп отображения
                new String[] { "art","cena","nazvanie"},  // имена полей ребёнка
                new int[] {R.id.price_nix_tovar_art,R.id.price_nix_tovar_cena,              // Массив ID полей XML-разметки для отображения дочерних данных
                        R.id.price_nix_tovar_nazvanie

                });

        // Filtering reloads the groups and their goods with the text, in place of the cursor before.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                filterText = constraint == null ? "" : constraint.toString();
                stopManagingCursor(mAdapter.getCursor());
                Cursor cur = fetchGroup();
                startManagingCursor(cur);
                return cur;
            }
        });
        lv.setAdapter(mAdapter);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                TextView selView = (TextView)  v.findViewById(R.id.price_nix_tovar_art );
                Integer art  = Integer.parseInt(selView.getText().toString());
                // setResult(int) sets the result code itself, so the caller reads art from
                // resultCode and no Intent is returned. parseInt throws if the art text is not a
                // whole number.
                setResult(art);
                finish();
                return false;
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
        //Получить группы
    public Cursor fetchGroup() {
        // Cursor adapters require the _id column; it is also given as id, which getChildrenCursor
        // reads. With a filter text only the groups holding goods whose name contains it are read.
        String sql = "SELECT _id, _id AS id, nazvanie FROM price_nix_gruppa WHERE ?='' OR _id IN"
                + " (SELECT gruppa_id FROM price_nix_tovar WHERE nazvanie LIKE ?)";
        Cursor cur = db.rawQuery(sql, new String[]{filterText, "%" + filterText + "%"});
        return cur;
    }
    // Получить детей
    public Cursor fetchChildren(String groupId) {
        String sql;
        sql =
                "SELECT rowid AS _id, art, nazvanie, cena FROM price_nix_tovar WHERE gruppa_id=? AND nazvanie LIKE ?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(groupId), "%" + filterText + "%"});
        return cur;
    }
    public  void onClickFilter(View v)
    {
        EditText et = (EditText) findViewById(R.id.price_nix_filter);
        String FilterText = et.getText().toString();
        mAdapter.getFilter().filter(FilterText);
        lv.setTextFilterEnabled(true);
        lv.setFilterText(FilterText);
    }
    public  void onClickFilterCancel(View v)
    {
        // Filtering with "" brings the full list back.
        lv.setTextFilterEnabled(false);
        mAdapter.getFilter().filter("");
    }
     // Класс  расширяет SimpleCursorTreeAdapter
     //@see SimpleCursorTreeAdapter

    public class  MyExpandableListAdapter extends SimpleCursorTreeAdapter
    {
        public  MyExpandableListAdapter(Cursor cursor, Context context,
                                        int groupLayout,
                                        int childLayout,
                                        String[] groupFrom,
                                        int[] groupTo,
                                        String[] childrenFrom,
                                        int[] childrenTo)
        {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
        }

        @Override
        protected  Cursor getChildrenCursor(Cursor groupCursor)
        {
            // Called for each group when its children are needed. The children cursor is managed
            // by the activity, so it is closed along with the activity.
            String idGroup = groupCursor.getString( groupCursor.getColumnIndex("id") );
            // получение ребёнка
            Cursor cursor=null;
            cursor = fetchChildren(idGroup);
            startManagingCursor(cursor);
            return cursor;
        }
    }



}
