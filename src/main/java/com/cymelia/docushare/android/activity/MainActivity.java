/*
 * Runs the main screen: a navigation drawer whose rows come from parallel title and icon array
 * resources, with one fragment at a time placed in main_content for the chosen row. The selected
 * position and one saved state Bundle per row are written to and restored from the instance state.
 * selectDrawerMenuItem saves the outgoing fragment's state, empties the back stack and installs
 * the new row's fragment. The failed-uploads row shows a count from the upload DAOs and is hidden
 * when the count is zero. Local broadcasts refresh that count, and a refresh that arrives while
 * paused waits for onResume.
 */
package com.cymelia.docushare.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragment;
import com.cymelia.docushare.android.fragment.EmptyFragment;
import com.cymelia.docushare.android.fragment.FailedToUploadFragment;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.fragment.ImportedFragment;
import com.cymelia.docushare.android.fragment.VersionHistoryFragment;
import com.cymelia.docushare.android.fragment.account.AccountsFragment;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.SettingsDialogFragment;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.provider.AssetsProvider;
import com.cymelia.docushare.android.service.UploadService;

import java.util.Arrays;

/**
 * Displays tabs:
 * {@link com.cymelia.docushare.android.fragment.account.AccountsFragment},
 * {@link com.cymelia.docushare.android.fragment.AvailableOfflineFragment},
 * {@link com.cymelia.docushare.android.fragment.ImportedFragment},
 * {@link com.cymelia.docushare.android.fragment.FailedToUploadFragment},
 * <p/>
 * All fragments needs to extend {@link BaseFragment}
 */
public class MainActivity extends BaseActivity {

    //@formatter:off
    private static final int FAILED_TO_UPLOAD_POSITION = 3;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Prefix joined with a row index by getKeyForDrawerFragmentState, so row 2's state is saved
     * under "drawer_fragment_state_2".
     */
    private static final String KEY_DRAWER_FRAGMENT_STATE_="drawer_fragment_state_";
    /**
     * Used both as the intent extra that asks for a starting row and as the instance-state key for
     * the selected row.
     */
    public static final String KEY_DRAWER_MENU_POSITION = "drawer_menu_position";
    /**
     * Boolean intent extra; when true on a fresh launch, onCreate opens the drawer shortly after
     * start.
     */
    public static final String KEY_OPEN_DRAWER_MENU = "open_drawer_menu";

    //@formatter:on

    private int drawerMenuPosition = -1;
    /** Array of states of navigation drawer fragments */
    private Bundle[] drawerFragmentState;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private BaseAdapter navigationDrawerAdapter;
    /**
     * Built once in onCreate and shown again each time a row without its own fragment is selected.
     */
    private Toast toastNotImplemented;
    /**
     * Empty-text toast built once and passed to Intents.createOpenInChooser on every asset open.
     */
    private Toast toast;
    private FragmentManager fragmentManager;
    private LocalBroadcastManager broadcastManager;
    private ApplicationPreferences prefs;

    /**
     * Set when an upload finishes or fails while the activity is paused, and cleared and acted on
     * in onResume.
     */
    private boolean updateNavigationDrawerOnResume;
    /**
     * True only between onResume and onPause; the upload progress receiver checks it to decide
     * whether to refresh now or defer.
     */
    private boolean resumed;
    /**
     * Broadcast action built from the class name; discardUploadNewDocumentsProgressReceiver
     * handles it, and only while resumed.
     */
    public static final String ACTION_DISCARD_UPLOAD_NEW_DOCUMENT = TAG + ".ACTION_DISCARD_UPLOAD_NEW_DOCUMENT";

    private static final String getKeyForDrawerFragmentState(int pos){
        return KEY_DRAWER_FRAGMENT_STATE_+pos;
    }
    /**
     * {@inheritDoc}
     */
    @SuppressLint("ShowToast")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentManager=getSupportFragmentManager();
        toastNotImplemented=Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT);
        toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        prefs = new ApplicationPreferences(this);

        if(savedInstanceState == null){
            // Clears the stored preview file names only on a fresh start, not when the activity is
            // recreated with saved state.
            prefs.putPreviewFileNamesInUse(null);
        }

        // Initialize drawer toggle
        drawerLayout=find(R.id.drawer);
        {
            this.actionBarDrawerToggle =
                    new ActionBarDrawerToggle(this, this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(final View view){
                    super.onDrawerClosed(view);
                    BaseFragment fragment=findCurrentFragment();
                    if(fragment != null){
                        fragment.onDrawerClosed();
                    }
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(final View drawerView){
                    super.onDrawerOpened(drawerView);
                    BaseFragment fragment=findCurrentFragment();
                    if(fragment != null){
                        fragment.onDrawerOpened();
                    }
                    getActionBar().setTitle(R.string.app_name);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };
            this.drawerLayout.setDrawerListener(this.actionBarDrawerToggle);
        }

        // Set up the drawer.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Set the adapter for the list view
        drawerListView=find(R.id.drawer_menu);

        Resources resources=getResources();
        final String[] strings=resources.getStringArray(R.array.drawer_menu_titles);
        final TypedArray typedArray=resources.obtainTypedArray(R.array.drawer_menu_icons);
        // Titles and icons are indexed in parallel by row position, so a length mismatch throws
        // IllegalArgumentException here at startup.
        Preconditions.checkArgument(strings.length == typedArray.length());
        drawerFragmentState=new Bundle[strings.length];
        // Every slot is pre-filled so the restore loop below always has a non-null fallback and
        // selectDrawerMenuItem never reads a null Bundle.
        Arrays.fill(this.drawerFragmentState, 0, drawerFragmentState.length, new Bundle());
        final int[] ids=new int[strings.length];
        for(int i=0; i < ids.length; i++){
            // Falls back to ic_drawer for any entry that has no resource id, so every row gets an
            // icon.
            ids[i]=typedArray.getResourceId(i, R.drawable.ic_drawer);
        }
        // Safe to recycle here because the resource ids were already copied into ids.
        typedArray.recycle();

        navigationDrawerAdapter=new BaseAdapter() {

            // Created once per adapter and queried again on each getView of the failed-uploads
            // row, so the count is read fresh on every redraw.
            private final NewDocumentUploadDao uploadsDao=new NewDocumentUploadDao(MainActivity.this);
            private final CancelledNewDocumentUploadDao cancelledUploadsDao=new CancelledNewDocumentUploadDao(MainActivity.this);

            @Override
            public int getCount(){
                return strings.length;
            }

            @Override
            public Object getItem(int position){
                return null;
            }

            @Override
            public long getItemId(int position){
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // Child views are found once per inflated row and stored as tags keyed by their
                // own ids, so a recycled row reuses them without calling findViewById.
                if(convertView == null){
                    convertView=getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
                    convertView.setTag(R.id.icon, convertView.findViewById(R.id.icon));
                    convertView.setTag(R.id.bg, convertView.findViewById(R.id.bg));
                    convertView.setTag(R.id.text, convertView.findViewById(R.id.text));
                    convertView.setTag(R.id.counter, convertView.findViewById(R.id.counter));
                }

                {
                    // set icon
                    ImageView iconTag=(ImageView) convertView.getTag(R.id.icon);
                    iconTag.setImageResource(ids[position]);
                }
                {
                    // set background (if selected)
                    ImageView bgTag=(ImageView) convertView.getTag(R.id.bg);
                    // A resource of 0 clears the image, so a recycled row that was selected before
                    // loses its highlight.
                    bgTag.setImageResource(drawerMenuPosition == position ? R.drawable.ic_bg_selected_item_normal : 0);
                }
                {
                    // set text
                    TextView textTag=(TextView) convertView.getTag(R.id.text);
                    textTag.setTypeface(getDocuShareApp().typefaceRobotoLight);
                    textTag.setText(strings[position]);
                }
                {
                    // set counters
                    final TextView counterTag=(TextView) convertView.getTag(R.id.counter);
                    if(position == FAILED_TO_UPLOAD_POSITION){
                        //@formatter:off
                        Predicate<NewDocumentUpload> predicate=new Predicate<NewDocumentUpload>(){
                            @Override
                            public boolean apply(final NewDocumentUpload input) {
                                // A row counts only if it failed at least once, has not since
                                // reached DONE, and has no record in the cancelled-uploads DAO
                                // with the same id.
                                return input.failedOnce
                                        && input.progressState.status != UploadService.ProgressState.Status.DONE
                                        && cancelledUploadsDao.get(input.id) == null;
                            }
                        };
                        //@formatter:on
                        int failedUploadsCount=Lists.newArrayList(Iterables.filter(this.uploadsDao.asList(), predicate)).size();
                        if(failedUploadsCount == 0){
                            // Hides the whole failed-uploads row when nothing matches; every other
                            // row is set visible again below because row views are recycled.
                            convertView.setVisibility(View.GONE);
                        }
                        else{
                            convertView.setVisibility(View.VISIBLE);
                            counterTag.setVisibility(View.VISIBLE);
                            counterTag.setText(String.valueOf(failedUploadsCount));

                        }
                    }
                    else{
                        convertView.setVisibility(View.VISIBLE);
                        counterTag.setVisibility(View.GONE);
                    }
                }

                return convertView;
            }
        };
        drawerListView.setAdapter(navigationDrawerAdapter);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());
        if(savedInstanceState != null){
            for(int i=0; i < drawerFragmentState.length; i++){
                // getBundle returns null for a missing key, and firstNonNull then keeps the
                // pre-filled Bundle for that row.
                drawerFragmentState[i]=MoreObjects.firstNonNull(savedInstanceState.getBundle(getKeyForDrawerFragmentState(i)), drawerFragmentState[i]);
            }
            // Defaults to the current value of -1, so an instance state saved before any row was
            // selected leaves the selection empty.
            drawerMenuPosition=savedInstanceState.getInt(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
        }
        // With force false, the intent's row is used only when no row was restored; after a
        // rotation the restored row wins.
        changeDrawerItemPosition(getIntent(), false);

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged(){
                Log.d(TAG, "fragment backstack size:" + fragmentManager.getBackStackEntryCount());
            }
        });

        // Only on first creation, so recreating the activity does not reopen the drawer; the open
        // is posted 500 ms later on the list view.
        if(savedInstanceState == null && getIntent().getBooleanExtra(KEY_OPEN_DRAWER_MENU, false)){
            drawerListView.postDelayed(new Runnable() {
                @Override
                public void run(){
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }, 500);
        }

        // Registered here and unregistered in onDestroy, unlike the discard receiver, so
        // completions that arrive while paused still set the deferred-refresh flag.
        broadcastManager.registerReceiver(uploadNewDocumentsProgressReceiver, new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forced, so a row requested by a new intent replaces the current one;
        // selectDrawerMenuItem still ignores -1 and the row already shown.
        changeDrawerItemPosition(intent, true);
    }

    private void changeDrawerItemPosition(Intent intent, boolean force) {
        if(force || drawerMenuPosition == -1) {
            // Without the extra this falls back to drawerMenuPosition, which is -1 on a fresh
            // start; selectDrawerMenuItem ignores -1 and onResume then picks row 0.
            final int position = intent.getIntExtra(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
            selectDrawerMenuItem(position);
            // Writes -1 back onto the activity's own intent to mark the requested row as used;
            // inside onNewIntent, getIntent still returns the launch intent, not the new one.
            getIntent().putExtra(KEY_DRAWER_MENU_POSITION, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(drawerMenuPosition == -1){
            // Picks the first row when neither the intent nor saved state chose one, for example
            // on a plain launch with no extras.
            selectDrawerMenuItem(0);
        }
        // Paired with the unregister in onPause, so discard broadcasts only refresh the drawer
        // while the activity is in the foreground.
        broadcastManager.registerReceiver(discardUploadNewDocumentsProgressReceiver, new IntentFilter(ACTION_DISCARD_UPLOAD_NEW_DOCUMENT));
        resumed = true;
        if (updateNavigationDrawerOnResume) {
            // The flag is cleared before refreshing so one deferred refresh is not repeated on the
            // next resume.
            updateNavigationDrawerOnResume = false;
            updateNavigationDrawer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(discardUploadNewDocumentsProgressReceiver);
        resumed = false;
    }



    @Override
    protected void onSaveInstanceState(Bundle outState){
        Log.d(TAG, "onSaveInstanceState: entered");
        super.onSaveInstanceState(outState);
        // Written alongside the per-row Bundles so onCreate can restore both the selected row and
        // each row's state.
        outState.putInt(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
        // Runs before the loop so the row on screen saves its latest state rather than the state
        // from its last row switch.
        persistCurrentFragmentState();
        for(int i=0; i < drawerFragmentState.length; i++){
            outState.putBundle(getKeyForDrawerFragmentState(i), drawerFragmentState[i]);
        }
        Log.d(TAG, "onSaveInstanceState: passed");
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        broadcastManager.unregisterReceiver(uploadNewDocumentsProgressReceiver);
    }

    private void persistCurrentFragmentState(){
        if(drawerMenuPosition != -1){
            // Assumes every fragment in main_content extends BaseFragment; any other fragment type
            // makes this cast throw ClassCastException.
            BaseFragment fragment=(BaseFragment) fragmentManager.findFragmentById(R.id.main_content);
            if(fragment != null){
//                If we are second layer down
                if(drawerMenuPosition == 0
                        && Objects.equal(VersionHistoryFragment.TAG, fragment.getBackStackTag())){
//                    Save bundle of the parent, aka FilesFragment
                    // When the version history is on top in tab 0, the FilesFragment beneath
                    // it is saved instead. getFragments() lists only added fragments, but
                    // findFragmentByTag also finds those kept on the back stack, the newest first.
                    Fragment tempFragment = fragmentManager.findFragmentByTag(FilesFragment.TAG);
                    if(tempFragment != null){
                        fragment = (BaseFragment)tempFragment;
                    }
                }
                Log.d(TAG, "persistCurrentFragmentState: " + fragment.getClass());
                // Overwrites the row's previous Bundle; the other rows keep whatever they saved
                // when they were last left.
                this.drawerFragmentState[drawerMenuPosition]=fragment.persistState();
            }
        }
    }

    /** Changes drawer item - it means it switches between tabs. */
    public void selectDrawerMenuItem(int position){
        Log.d(TAG, "selectItem: position = " + position);
        // Reselecting the current row, or asking for -1, skips the swap and only closes the drawer
        // below.
        if(drawerMenuPosition!=position && position != -1){
            // Has to run before the back stack is popped, because it reads the fragment currently
            // in main_content.
            persistCurrentFragmentState();
            // Pops every entry synchronously so the new row starts at its root fragment and nested
            // screens from the old row are not kept.
            while(fragmentManager.popBackStackImmediate()){
                ;
            }

            //@formatter:off
            Fragment fragment;
            Bundle bundle = drawerFragmentState[position];
            Log.d(TAG, "selectItem saved bundle:" + bundle);
            switch (position)
            {
            default:
            case 4:
                fragment= EmptyFragment.create();
                toastNotImplemented.show();
            break;
            case FAILED_TO_UPLOAD_POSITION:
                fragment=FailedToUploadFragment.create();
                break;
            case 2:
                fragment=ImportedFragment.create();
                break;
            case 1:
                fragment=AvailableOfflineFragment.create();
                break;
            case 0:
                // Of all the rows, only AccountsFragment is given its saved Bundle.
                fragment=AccountsFragment.create(bundle);
                break;
            //@formatter:on
            }

            // The new fragment is added under its own getBackStackTag, so findFragmentByTag can
            // find it by that tag later.
            fragmentManager.beginTransaction().replace(R.id.main_content, fragment, ((BaseFragment) fragment).getBackStackTag()).commit();

            // update selected item, then close the drawer
            drawerListView.setItemChecked(position, true);
            // Updated only after the transaction is queued, so the persistCurrentFragmentState
            // call above still saved state under the old row.
            drawerMenuPosition=position;
        }
        // Runs on every call, so tapping the row already shown just closes the drawer.
        drawerLayout.closeDrawer(drawerListView);
    }

    private BaseFragment findCurrentFragment(){
        // Returns null before any fragment is committed; the drawer callbacks check for that.
        return (BaseFragment) fragmentManager.findFragmentById(R.id.main_content);
    }

    /** When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()... */
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        this.actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's indicator in step with configuration changes.
        this.actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Adds the default menu entries and then returns whatever the superclass decides.
        new MenuInflater(this).inflate(R.menu.defaults, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        {
            // The drawer toggle gets the first chance, so a tap on the home icon opens or closes
            // the drawer instead of reaching the switch below.
            boolean handled=this.actionBarDrawerToggle.onOptionsItemSelected(item);
            if(handled){ return true; }
        }
        switch(item.getItemId()){
        case R.id.setting:
            // On Jelly Bean MR1 and later the settings dialog is posted 500 ms later on the list
            // view; on older versions it is shown at once.
            if (AndroidVersions.isJellyBeanMR1()) {
                drawerListView.postDelayed(new Runnable() {
                    @Override public void run() {
                        showSettingsDialog();
                    }
                }, 500);
            } else {
                showSettingsDialog();
            }
            return true;
        case R.id.help:
            Trackers.sendEventGeneral(getActivity(), R.string.ga_action_help);
            // Each menu entry sends its tracking event before acting and then returns true to mark
            // the selection handled.
            openAsset(AssetsProvider.Asset.HELP);
            return true;
        case R.id.terms_of_use:
            Trackers.sendEventGeneral(getActivity(), R.string.ga_action_terms_of_use);
            openAsset(AssetsProvider.Asset.TERMS_OF_USE);
            return true;
        case R.id.about:
            Trackers.sendEventGeneral(getActivity(), R.string.ga_action_about);
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        case R.id.intro:
            Trackers.sendEventGeneral(getActivity(), R.string.ga_action_introduction);
            startActivity(new Intent(this, TutorialActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        BaseFragment fragment=(BaseFragment) fragmentManager.findFragmentById(R.id.main_content);
        // The current fragment handles back first; only when there is no fragment, or it returns
        // false, does the default back behaviour run.
        if(fragment == null || !fragment.onBackPressed()){
            super.onBackPressed();
        }
    }

    public boolean isDrawerOpened(){
        // Public so other code can check whether the drawer is showing.
        return drawerLayout.isDrawerOpen(drawerListView);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(final int id){
        // Unchecked cast: asking for the wrong view type fails with ClassCastException where the
        // result is assigned, not here.
        return (T) findViewById(id);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * Tracking categories indexed by row position, in the same order as the first four drawer
         * rows.
         */
        int[] categories = {
                R.string.ga_categoty_documents,
                R.string.ga_categoty_available_offline,
                R.string.ga_categoty_imported,
                R.string.ga_categoty_failed_to_upload
        };

        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // Sends the tracking event before switching rows, so a tap on the row already shown is
            // still tracked.
            Trackers.sendEvent(MainActivity.this, categories[position], R.string.ga_action_select_in_navigation_drawer);
            selectDrawerMenuItem(position);
        }
    }

    private void updateNavigationDrawer() {
        // Makes the list call getView again, which recounts failed uploads and shows or hides that
        // row.
        navigationDrawerAdapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver uploadNewDocumentsProgressReceiver= new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent){
            // Reads the ProgressState that the upload service stores under "progress_state" and
            // acts only on FAILED and DONE.
            UploadService.ProgressState event=(UploadService.ProgressState) intent.getSerializableExtra("progress_state");
            switch (event.status){
            case FAILED:
            case DONE:
                // While paused the refresh is deferred through updateNavigationDrawerOnResume
                // instead of redrawing a list that is not on screen.
                if (resumed) {
                    updateNavigationDrawer();
                } else {
                    updateNavigationDrawerOnResume = true;
                }
            break;
            default:
                break;
            }
          }
        };

    private final BroadcastReceiver discardUploadNewDocumentsProgressReceiver= new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent){
              // Ignores the intent contents; any discard broadcast triggers a full recount.
              updateNavigationDrawer();
            }
        };

    private void openAsset(final AssetsProvider.Asset asset){
        // Opens the asset's provider URI with its MIME type through a chooser, reusing the shared
        // toast.
        Intents.createOpenInChooser(this, AssetsProvider.getUri(asset), asset.mimeType, this.toast);
    }
    private void showSettingsDialog() {
        // Uses the support fragment manager, the same kind that hosts the row fragments.
        SettingsDialogFragment.createAndShow(getSupportFragmentManager());
    }
}
