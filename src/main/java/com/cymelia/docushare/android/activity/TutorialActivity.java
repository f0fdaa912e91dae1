/*
 * Shows a tutorial of six swipeable pages, one for each Page constant, in a ViewPager that is kept
 * in step with a row of radio-button dots. Selecting a page checks its dot, and clicking a dot
 * scrolls to its page. On a first viewing the skip button marks the tutorial as shown and opens
 * MainActivity with the drawer flag. On a repeat viewing it only closes. Whether the tutorial had
 * been seen is read once and then carried across recreation.
 */
package com.cymelia.docushare.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public class TutorialActivity extends BaseActivity {
    
    private static final String TAG = TutorialActivity.class.getSimpleName();
    /**
     * The key is prefixed with the class's simple name.
     */
    private static final String KEY_IS_TUTORIAL_ALREADY_SHOWN = TAG + ".is_tutorial_shown";
    
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    /**
     * Whether the tutorial had been seen when this screen first opened; it decides what skip does.
     */
    private boolean isTutorialAlreadyShown;
    private ApplicationPreferences prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        
        prefs = new ApplicationPreferences(this);
        if(savedInstanceState != null) {
            isTutorialAlreadyShown = savedInstanceState.getBoolean(KEY_IS_TUTORIAL_ALREADY_SHOWN);
        } else {
            isTutorialAlreadyShown = prefs.isTutorialShown();
        }
        
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        // The listener reports only later selections, so the dot for the starting page is set
        // here.
        selectDot(viewPager.getCurrentItem());
        
        Button skip = (Button) findViewById(R.id.skip_btn);
        skip.setTypeface(getDocuShareApp().typefaceRobotoLight);
        
        // Screens smaller than large are held in portrait.
        if (!getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        
    }
    
    /**
     * Positions 0..5 map to the six dots; any other position leaves the dots unchanged.
     */
    private void selectDot(int i) {
        RadioButton dot = null;
        switch(i) {
            case 0:
                dot = (RadioButton) findViewById(R.id.dot0);
                break;
            case 1:
                dot = (RadioButton) findViewById(R.id.dot1);
                break;
            case 2:
                dot = (RadioButton) findViewById(R.id.dot2);
                break;
            case 3:
                dot = (RadioButton) findViewById(R.id.dot3);
                break;
            case 4:
                dot = (RadioButton) findViewById(R.id.dot4);
                break;
            case 5:
                dot = (RadioButton) findViewById(R.id.dot5);
                break;
        }
        
        if(dot != null) {
            dot.setChecked(true);
        }
    }
    
    private void selectPage(int i) {
        // Scrolls with animation; the page change then calls selectDot through the listener.
        viewPager.setCurrentItem(i, true);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_TUTORIAL_ALREADY_SHOWN, isTutorialAlreadyShown);
    }
    
    public void onSkipIntroBtnClicked(View view) {
        // On a first viewing the flag is saved before MainActivity starts, so StartActivity goes
        // straight to MainActivity next time.
        if(!isTutorialAlreadyShown) {
            prefs.setTutorialShown(true);
            Intent main = new Intent(this, MainActivity.class);
            main.putExtra("open_drawer_menu", true);
            startActivity(main);
        }
        finish();
    }

    /**
     * The page comes from the arguments Bundle, so a recreated fragment shows the same page.
     */
    public static class PageFragment extends Fragment {
        
        private static final String KEY_PAGE = "page";

        /**
         * The constants' order sets the page order, and their count sets the page total.
         */
        enum Page {
            WELCOME(R.drawable.tutorial_welcome, R.string.tutorial_title_1, R.string.tutorial_text_1), 
            ACCOUNTS(R.drawable.tutorial_accounts, R.string.tutorial_title_2, R.string.tutorial_text_2), 
            FIND(R.drawable.tutorial_find, R.string.tutorial_title_3, R.string.tutorial_text_3), 
            DOWNLOAD(R.drawable.tutorial_download, R.string.tutorial_title_4, R.string.tutorial_text_4), 
            CONTENT(R.drawable.tutorial_content, R.string.tutorial_title_5, R.string.tutorial_text_5), 
            SEND(R.drawable.tutorial_send, R.string.tutorial_title_6, R.string.tutorial_text_6); 
            
            Page(int imageResId, int titleResId, int textResId) {
                this.imageResId = imageResId;
                this.titleResId = titleResId;
                this.textResId = textResId;
            }
            
            public final int imageResId;
            public final int titleResId;
            public final int textResId;
        }
        
        public static PageFragment newInstance(int position) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            // position indexes values(); the adapter only asks for 0 up to getCount()-1.
            args.putSerializable(KEY_PAGE, Page.values()[position]);
            fragment.setArguments(args);
            return fragment;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            Page page = (Page) getArguments().getSerializable(KEY_PAGE);
            View v = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
            FindView find = FindView.inView(v);
            
            find.image(R.id.image).setImageResource(page.imageResId);
            TextView title = find.text(R.id.title);
            TextView text = find.text(R.id.text);
            
            title.setText(page.titleResId);
            text.setText(page.textResId);
            Typeface typefaceRobotoLight = DocuShareApp.get(getActivity()).typefaceRobotoLight;
            title.setTypeface(typefaceRobotoLight);
            text.setTypeface(typefaceRobotoLight);
            
            return v;
        }
    }
    
    /**
     * FragmentPagerAdapter calls getItem only for pages its FragmentManager does not hold yet.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Six pages, matching the six dots handled by selectDot and onDotClicked.
            return PageFragment.Page.values().length;
        }
    }
    
    public void onDotClicked(View view) {
        // Each dot maps to the page at the same index; the dot is checked through onPageSelected
        // once the pager moves.
        switch(view.getId()) {
            case R.id.dot0:
                selectPage(0);
                break;
            case R.id.dot1:
                selectPage(1);
                break;
            case R.id.dot2:
                selectPage(2);
                break;
            case R.id.dot3:
                selectPage(3);
                break;
            case R.id.dot4:
                selectPage(4);
                break;
            case R.id.dot5:
                selectPage(5);
                break;
        }
    }
}
