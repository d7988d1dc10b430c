/*
 * Hosts a single-tab screen whose tab runs PolzovatelInfo as its content. The "curTab" extra picks
 * the tab shown at start. restartTabHost relaunches this activity with the current tab stored in
 * that extra, so a restart returns to the same tab. Saving starts a background sync and closes the
 * screen.
 */
package bz.its.client.Polzovatel;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import bz.its.client.R;
import bz.its.client.Utils.GlobalSyncTask;

public class Polzovatel extends TabActivity {
    private TabHost tabHost;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.polzovatel_view);

        Intent intent = getIntent();
        int curTab = intent.getIntExtra("curTab", 0);

        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        Resources res = getResources();

        Intent intent1 = new Intent().setClass(this, PolzovatelInfo.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Информация")
                .setIndicator("", res.getDrawable(R.drawable.ic_info))
                .setContent(intent1);
        tabHost.addTab(tab1);

        // Runs after the tab is added, so every indicator gets the holo tab background.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
        }
        tabHost.setCurrentTab(curTab);


    }
    public void onClickHome(View v){
        finish();
    }
    public void restartTabHost() {
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        int curTab = this.tabHost.getCurrentTab();

        Intent intent = getIntent();
        // overridePendingTransition(0,0) around finish, together with NO_ANIMATION on the
        // relaunch, keeps the restart from animating.
        overridePendingTransition(0,0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0,0);
        intent.putExtra("curTab", curTab);
        startActivity(intent);
    }
    public void onClickSave(View v)
    {
        GlobalSyncTask ts= new GlobalSyncTask();
        ts.isService=true;
        ts.context=this;
        // finish() runs right after execute(), so the task carries on without this screen, though
        // its context is still this activity.
        ts.execute();
        finish();

    }
}
