/*
 * Builds the app's navigation drawer. setUp shows either the signed-in profile or the sign-in
 * button, fills the fixed menu lists and the portfolio list from DataModel, and connects the
 * DrawerLayout to an ActionBarDrawerToggle. Taps on rows either pass a list to
 * MainActivity2.loadWatchList or start another activity. Every view lookup goes through the host
 * activity, so setUp needs the activity's layout to already contain the drawer content. The
 * profile picture is downloaded on a worker thread and handed back through imghandler, and onStart
 * refreshes the sign-in header and the broker list each time the fragment starts.
 */
package com.dorlatra.stocktracker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlatra.stocktr.AccountActivity;
import com.dorlatra.stocktr.BitCoinActivity;
import com.dorlatra.stocktr.BrokerAccountActivity;
import com.dorlatra.stocktr.BrokerListActivity;
import com.dorlatra.stocktr.CurrencyActivity;
import com.dorlatra.stocktr.EditPortfolios;
import com.dorlatra.stocktr.EventCalendarActivity;
import com.dorlatra.stocktr.FidelityAccountSetup;
import com.dorlatra.stocktr.LoginActivity;
import com.dorlatra.stocktr.MarketMoverActivity;
import com.dorlatra.stocktr.PromptDialog;
import com.dorlatra.stocktr.RssList;
import com.dorlatra.stocktr.ScanLists;
import com.dorlatra.stocktr.StockListActivity;

import data.DataModel;
import data.Portfolio;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import util.Utils;
import util.json.JSONObject;

/**
 * onAttach requires the host activity to implement NavigationDrawerCallbacks. The row click
 * handlers also cast the host to MainActivity2, so in practice the host must be both.
 */
public class NavigationDrawerFragment extends Fragment  implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Bundle key for mCurrentSelectedPosition; onSaveInstanceState writes it and onCreate reads it
     * back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key that records whether the user has opened the drawer at least once. While it
     * is false and no saved state exists, setUp asks the drawer to open.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Row index from the most recent tap. Every list passes its own positions to selectItem, so
     * the same number can mean rows in different lists.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate received a saved state. It stops setUp from opening the drawer for a
     * first-time user after a recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    SwipeRefreshLayout scrollView;

    public NavigationDrawerFragment(){}

    /**
     * The learned flag is read here, before setUp builds the toggle that updates it. If setUp has
     * not run yet, mDrawerLayout is null and selectItem only records the position.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        selectItem(mCurrentSelectedPosition);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment gets no onOptionsItemSelected calls, and the home button could
        // not be forwarded to mDrawerToggle.
        setHasOptionsMenu(true);
    }

    /**
     * Swaps the sign-in button for the profile block and fills the user's name, preferring
     * "nickname" over "name". If neither key exists, the label keeps its old text. Callers check
     * that getUserinfoMain is non-null before calling. profileView must be assigned before
     * loadProfileImage, because imghandler writes into it.
     */
    public void onLogin() {
        this.findViewById(R.id.signinButton).setVisibility(View.GONE);
        findViewById(R.id.profileView).setVisibility(View.VISIBLE);
        TextView tw = (TextView)findViewById(R.id.lblUserName);
        JSONObject jo = DataModel.getUserinfoMain();
        if(jo.has("nickname")) tw.setText(jo.getString("nickname"));
        else if(jo.has("name")) tw.setText(jo.getString("name"));
        profileView = ((ImageView)findViewById(R.id.imgProfile));
        loadProfileImage();


    }
    /**
     * Chooses where the picture comes from. Example: "img" = "123" parses, so the service URL with
     * userId 123 is used. "img" = "abc" fails to parse, so the choice falls to "type". Type "2"
     * builds an 80x80 picture URL from "uid". Type "4" uses the "image" field when it exists. Any
     * other type gets the service's default picture.
     */
    private void loadProfileImage() {
        // This is set before the download starts, so it stays true even if the download later
        // fails.
        imageLoaded = true;
        Integer userId = null;
        JSONObject jo = DataModel.getUserinfoMain();
        if(jo.has("img")) {
            String sval = jo.getString("img");
            try {
                userId = Integer.parseInt(sval);
            } catch(Exception e) {
            }
        }
        String url = null;
        if(userId!=null) {
            url = "https://www.tracker-service.example/service?cmd=profileImg&type=img&userId="+jo.getString("img");
        } else {
            String t = jo.getString("type");
            if("2".equals(t)) { // facebook
                url = "https://graph.facebook.com/"+jo.getString("uid")+"/picture?width=80&height=80";
            } else if("4".equals(t)) {
                if(jo.has("image")) url = jo.getString("image");
            } else {
                url = "https://www.tracker-service.example/images/userprofile.png";
            }

        }
        // A URL is missing only when type is "4" and there is no "image" key. In that case nothing
        // is downloaded and the current picture stays.
        if(url==null) return;
        showProfileImg(url);
    }

    /**
     * The download runs on a new thread because Android forbids network I/O on the main thread.
     * The decoded Bitmap goes back through imghandler. decodeStream returns null for data it
     * cannot decode, and the handler ignores null. Any exception is printed and dropped, which
     * leaves the current picture in place.
     */
    private void showProfileImg(final String url) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try
                {
                    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                    // setFollowRedirects is a static HttpURLConnection setting. It changes the
                    // default for every connection opened later in the process, not only this one.
                    c.setFollowRedirects(true);
                    InputStream is = c.getInputStream();
                    Bitmap b = BitmapFactory.decodeStream(is);
                    is.close();
                    c.disconnect();
                    Message msg = new Message();
                    msg.obj = b;
                    imghandler.sendMessage(msg);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment. Built
     * there, handleMessage runs on the UI thread, so the ImageView can be updated safely.
     */
    final Handler imghandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {

            if(msg.obj!=null ) {
                // The bitmap is also kept in profileImage, in addition to being shown.
                profileImage = (Bitmap)msg.obj;
                profileView.setImageBitmap((Bitmap) msg.obj);
            }
        }
    };

    public ImageView profileView;
    Boolean imageLoaded = false;
    Bitmap profileImage;


    /**
     * Only toggles visibility. The name label and profile image keep whatever they last showed.
     */
    public void onLogoff() {
        findViewById(R.id.profileView).setVisibility(View.GONE);
        this.findViewById(R.id.signinButton).setVisibility(View.VISIBLE);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main_menu, container, false);
    }

    /**
     * Returns false until setUp has assigned mDrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Order matters here. The header and lists are filled before the drawer is wired, and
     * mFragmentContainerView must be set before any open or close call that uses it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        DataModel.getDataModel();
        if(DataModel.getUserinfoMain()!=null) onLogin();
        else onLogoff();
        setupView();
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Both callbacks return early once the fragment is no longer added, because getActivity()
        // would then be null. Opening the drawer also saves the learned flag and reloads the
        // portfolio list, so the names and numbers are current each time it appears.
        mDrawerToggle = new ActionBarDrawerToggle( getActivity(), mDrawerLayout, R.drawable.ic_drawer,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override public void onDrawerClosed(View drawerView){ super.onDrawerClosed(drawerView);
                if (!isAdded()) { return; }
                getActivity().invalidateOptionsMenu();
            }

            @Override public void onDrawerOpened(View drawerView){ super.onDrawerOpened(drawerView);
                if (!isAdded()) { return; }
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                reloadPortfolio();
                getActivity().invalidateOptionsMenu();
            }
        };

        // Only a user who has never opened the drawer, on a fresh (not restored) start, gets this
        // automatic open.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // syncState is posted so it runs after the layout has restored its open or closed state.
        // That keeps the drawer icon in step with the drawer.
        mDrawerLayout.post(new Runnable() {
            @Override public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The toggle's onDrawerOpened and onDrawerClosed only fire once it is registered as the
        // drawer listener.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Records the tapped position, marks it checked in mDrawerListView when that list exists, and
     * closes the drawer so the destination is visible. It does not call mCallbacks.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host does not implement the interface. It is rethrown with a
            // message naming the requirement.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override public void onStart(){
        super.onStart();
        // back from LoginActivity, or from a screen that signed in
        if(DataModel.getUserinfoMain()!=null) onLogin();
        // Linked brokers can change on other screens, so the broker rows are rebuilt on every
        // start.
        reloadBrokers();
    }
    @Override public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held by the fragment.
        mCallbacks = null;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate on recreation, which also sets mFromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to keep its indicator correct.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The drawer adds no menu items of its own.
        return;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance, so the home button opens and closes the drawer before
        // any other item is checked.
        if (mDrawerToggle.onOptionsItemSelected(item)){ return true; }
        if (item.getItemId() == R.id.action_example) { Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the action bar back to a visible title and standard navigation mode.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    public static interface NavigationDrawerCallbacks{
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Asks the user for a name. onOkClicked returns false when DataModel already has a portfolio
     * with that name. Otherwise it adds a new portfolio marked dirty, rebuilds the list, and
     * returns true.
     */
    public void addPortfolio(){
        new PromptDialog(getActivity(), "New Portforlio", "") {
            @Override public boolean onOkClicked(String input) {
                Portfolio p = DataModel.getDataModel().getPortfolioByName(input);
                if(p!=null) return false;
                Portfolio pf = new Portfolio(input);
                pf.setDirty(true);
                DataModel.getDataModel().addPortfolio(pf);
                reloadPortfolio();
                return true;
            }
        }.show();
    }
    /**
     * Rebuilds the portfolio rows from DataModel each time it is called. It looks up
     * R.id.watchlist in the activity, so the drawer layout must be part of the activity. Every row
     * gets the same list icon.
     */
    public void reloadPortfolio(){
        ListView lst = (ListView) getActivity().findViewById(R.id.watchlist);
        String[] sList = new String[DataModel.getDataModel().getPorfoliosList().size()];
        // toArray fills sList when it is large enough. Otherwise it allocates a new array of the
        // right size, so the two lists do not need to match in length.
        String[] mTitles = DataModel.getDataModel().getPorfoliosListWithNumber().toArray(sList);
        lst.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_main_menu_item, R.id.txtWatchListItem, mTitles) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ImageView iconImg = (ImageView) v.findViewById(R.id.item_icon);
                iconImg.setImageResource(R.drawable.list);
                return v;
            }
        });
        Utils.reLayoutList(lst);
    }

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Sizes each fixed list to 40dp per row plus 2dp, so every row shows without scrolling inside
     * the drawer. Example: the 8 market rows give 322dp, which is 644px at density 2.0.
     */
    private void setupView(){

        ListView list = (ListView)findViewById(R.id.watchlist);
        if(list!=null) {

            // A portfolio tap makes that index DataModel's current list. loadWatchList then
            // receives null instead of a list, unlike the market and alert rows.
            list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectItem(position);
                    DataModel.getDataModel().setCurList(position);
                    ((MainActivity2)getActivity()).loadWatchList(null);
                }
            });
        }
        list = (ListView)findViewById(R.id.marketList);
        final String[] mTitles = { "Market indexes", "Currencies", "Futures & Commodities", "Market Signals Scans", "Event Calendar", "US Stock IPOs", "BitCoin", "RealTime Market Mover" };
        // Activities are matched to titles by index. Rows 0 and 2 load a DataModel list in place
        // and never start their class. Row 5 reuses EventCalendarActivity with the extra cmd=ipo.
        final Class[] cls = {StockListActivity.class, CurrencyActivity.class, StockListActivity.class, ScanLists.class, EventCalendarActivity.class,EventCalendarActivity.class, BitCoinActivity.class, MarketMoverActivity.class};
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) list.getLayoutParams();
        float realHeight = 40*mTitles.length;
        realHeight+=2;
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, realHeight, getResources().getDisplayMetrics()); //40dp for each item
        list.setLayoutParams(lp);
        final Activity actv = getActivity();
        // Icons are also matched by index, so mTitles, cls and imgv must stay the same length; a
        // shorter array throws in getView or onItemClick.
        final int[] imgv = {R.drawable.globe, R.drawable.currency, R.drawable.globe, R.drawable.filter, R.drawable.calendar, R.drawable.calendar, R.drawable.bitcoin, R.drawable.filter };
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(actv, R.layout.list_main_menu_item, R.id.txtWatchListItem, mTitles) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ImageView iconImg = (ImageView) v.findViewById(R.id.item_icon);
                iconImg.setImageResource(imgv[position]);
                return v;
            }
        };

        if(list!=null) {
            list.setAdapter(mAdapter);
            list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The intent is built for every row but only started in the final branch.
                    final Intent intent = new Intent(getActivity(), cls[position]);
                    selectItem(position);
                    if(position==0) {
                        ((MainActivity2)getActivity()).loadWatchList(DataModel.getDataModel().indces);
                    } else if(position==2) {
                        ((MainActivity2)getActivity()).loadWatchList(DataModel.getDataModel().future);
                    } else {
                        if(position==5) intent.putExtra("cmd", "ipo");
                        startActivity(intent);
                    }
                }
            });
        }
        // A single row. It opens LoginActivity when DataModel.getUserinfo() is null and
        // AccountActivity otherwise.
        list = (ListView)findViewById(R.id.papertrade);
        if(list!=null) {
            final String[] mPaper = { "Paper Trade"};
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) list.getLayoutParams();
            realHeight = 40*mPaper.length;
            realHeight+=2;
            ArrayAdapter<String> mAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_main_menu_item, R.id.txtWatchListItem, mPaper) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ImageView iconImg = (ImageView) v.findViewById(R.id.item_icon);
                    iconImg.setImageResource(R.drawable.papertrade);
                    return v;
                }
            };
            lp2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, realHeight, getResources().getDisplayMetrics());
            list.setLayoutParams(lp2);
            list.setAdapter(mAdapter2);
            list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Intent intent = null;
                    selectItem(position);
                    if(position==0) {
                        // This checks getUserinfo, while the header and onStart check
                        // getUserinfoMain.
                        if(DataModel.getUserinfo()==null) intent = new Intent(getActivity(), LoginActivity.class);
                        else intent = new Intent(getActivity(), AccountActivity.class);
                    }
                    if(intent!=null) startActivity(intent);
                }
            });
        }

        // The alerts row refreshes DataModel's alerts with setAlerts before passing getAlerts to
        // the main screen.
        list = (ListView)findViewById(R.id.toolslist);
        if(list!=null) {
            final String[] mTools = { "Alerts" };
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) list.getLayoutParams();
            realHeight = 40*mTools.length;
            realHeight+=2;
            ArrayAdapter<String> mAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_main_menu_item, R.id.txtWatchListItem, mTools) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ImageView iconImg = (ImageView) v.findViewById(R.id.item_icon);
                    iconImg.setImageResource(R.drawable.alarm);
                    return v;
                }
            };
            lp2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, realHeight, getResources().getDisplayMetrics());
            list.setLayoutParams(lp2);
            list.setAdapter(mAdapter2);
            list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectItem(position);

                    if(position==0) {
                        DataModel.getDataModel().setAlerts();
                        ((MainActivity2)getActivity()).loadWatchList(DataModel.getDataModel().getAlerts());
                    }
                }
            });
        } else{
            // When the layout has no tools list, its heading is hidden too, so the heading does
            // not stand over nothing.
            View txt = findViewById(R.id.txtalert);
            if(txt!=null) txt.setVisibility(View.GONE);
        }
        // A single row that opens RssList.
        list = (ListView)findViewById(R.id.newsList);

        if(list!=null) {
            final String[] mNews = { "News"};
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) list.getLayoutParams();
            realHeight = 40*mNews.length;
            realHeight+=2;
            ArrayAdapter<String> mAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_main_menu_item, R.id.txtWatchListItem, mNews) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ImageView iconImg = (ImageView) v.findViewById(R.id.item_icon);
                    iconImg.setImageResource(R.drawable.allnews);
                    return v;
                }
            };
            lp2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, realHeight, getResources().getDisplayMetrics());
            list.setLayoutParams(lp2);
            list.setAdapter(mAdapter2);
            list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Intent intent = null;
                    selectItem(position);

                    if(position==0) {
                        intent = new Intent(getActivity(), RssList.class);
                    }
                    if(intent!=null) startActivity(intent);
                }
            });
        }
        // The portfolio rows are filled last, then the header buttons are wired.
        reloadPortfolio();
        setupEvents();
    }

    /**
     * Wires the header buttons to editPortfolios, LoginActivity and addPortfolio. The edit and add
     * buttons are dereferenced without a null check, so the layout must contain them.
     */
    private void setupEvents(){
        Button btn = (Button)findViewById(R.id.editButton);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                editPortfolios();
            }
        });
        findViewById(R.id.signinButton).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });
        Button btn2 = (Button)findViewById(R.id.addButton);
        btn2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                addPortfolio();
            }
        });
    }

    /**
     * Row 0 is always the setup entry, and rows 1 to n are the linked brokers in DataModel order.
     * Example: with two linked brokers there are 3 rows, for a height of 122dp, and tapping row 2
     * opens BrokerAccountActivity with the name from getLinkedBrokers().get(1).
     */
    private void reloadBrokers(){
        ListView list = (ListView)findViewById(R.id.brokerList);
        if(list!=null) {
            ArrayList<String> brokerlist = new ArrayList<String>();
            brokerlist.add("Broker Accounts Setup");
            for (JSONObject jo :DataModel.getLinkedBrokers()) {
                brokerlist.add(jo.getString("name"));
            }
            final String[] mTitles = brokerlist.toArray(new String[]{});
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) list.getLayoutParams();
            float realHeight = 40*mTitles.length;
            realHeight+=2;
            ArrayAdapter<String> mAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_main_menu_item, R.id.txtWatchListItem, mTitles) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ImageView iconImg = (ImageView) v.findViewById(R.id.item_icon);
                    iconImg.setImageResource(R.drawable.trading);
                    return v;
                }
            };
            lp2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, realHeight, getResources().getDisplayMetrics());
            list.setLayoutParams(lp2);
            list.setAdapter(mAdapter2);
            list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Intent intent = null;
                    selectItem(position);

                    if(position==0) {
                        intent = new Intent(getActivity(), BrokerListActivity.class);
                        JSONObject sconf = DataModel.sConf;
                        // Only the presence of the key in sConf is tested, not its value. When it
                        // is present, the alternative setup activity replaces BrokerListActivity.
                        if(sconf!=null &&sconf.has("FIDELITY_ADS_ENABLED")) intent = new Intent(getActivity(), FidelityAccountSetup.class);
                    } else {
                        intent = new Intent(getActivity(), BrokerAccountActivity.class);
                        // Subtracts one to skip the setup row, which matches how brokerlist was
                        // built.
                        JSONObject jo = DataModel.getLinkedBrokers().get(position-1);
                        intent.putExtra("broker", jo.getString("name"));
                    }
                    startActivity(intent);
                }
            });
        }
    }
    /**
     * Resets the recorded position to 0, then opens EditPortfolios through startActivityForResult
     * with request code 1.
     */
    public void editPortfolios(){
        this.selectItem(0);
        Intent intent = new Intent(getActivity(),EditPortfolios.class);
        this.startActivityForResult(intent,1);
    }
    @Override public void onRefresh() {

    }

    /**
     * Looks up ids in the whole activity rather than in the view this fragment inflated. It
     * returns null when the activity has no such id and throws when the fragment has no activity.
     */
    private View findViewById(int id){
        return getActivity().findViewById(id);
    }
}
