package com.dorlatra.stocktracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlatra.stocktr.AppLifecyleListener;
import com.dorlatra.stocktr.MainActivity;
import com.dorlatra.stocktr.StockListFragment;

import data.DataModel;
import data.Portfolio;

/**
 * The launcher: one watchlist (a StockListFragment) under the navigation drawer, whose rows pick
 * the list shown here or open the other screens.
 */
public class MainActivity2 extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /** The live main screen, for the watchlist sync (AppLifecyleListener) to refresh. */
    public static MainActivity2 instance;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private StockListFragment listFragment;
    private Portfolio portfolio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the drawer's setUp reads the data model
        DataModel.init(this);
        setContentView(R.layout.activity_main2);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer_container, (DrawerLayout) findViewById(R.id.drawer_layout));

        instance = this;
        AppLifecyleListener.init(getApplication());
        if (DataModel.getDataModel().getToken() == null) MainActivity.registerPush();
        loadWatchList(null);
    }

    /**
     * Shows p in a new StockListFragment; null shows the current list.
     */
    public void loadWatchList(Portfolio p) {
        if (p == null) p = DataModel.getDataModel().getCurListById();
        portfolio = p;
        StockListFragment fragment = new StockListFragment();
        fragment.setPortfolio(p);
        FragmentManager fm = getFragmentManager();
        // the old list goes first: the fragment looks its views up in the whole activity
        Fragment old = fm.findFragmentById(R.id.container);
        if (old != null) {
            fm.beginTransaction().remove(old).commit();
            fm.executePendingTransactions();
        }
        fm.beginTransaction().add(R.id.container, fragment).commit();
        fm.executePendingTransactions();
        listFragment = fragment;
        setTitle(p.name);
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the list may have been renamed meanwhile
        if (portfolio != null) setTitle(portfolio.name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /** The drawer's rows act themselves; NavigationDrawerFragment never calls this. */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mNavigationDrawerFragment.isDrawerOpen() || portfolio == null) return super.onCreateOptionsMenu(menu);
        if (portfolio.isAlert) getMenuInflater().inflate(R.menu.menu_alert, menu);
        else if (portfolio.editable) getMenuInflater().inflate(R.menu.activity_stock_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // StockListFragment holds no menu of its own, so its items (add, edit) are handed to it
        if (listFragment != null && listFragment.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }
}
