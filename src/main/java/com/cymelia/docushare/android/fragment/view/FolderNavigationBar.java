/*
 * Drives a breadcrumb bar in the action bar's custom view, showing an accounts entry followed by
 * one clickable entry per parent folder. onViewCreated must run first: it installs the bar layout
 * once and caches its container and scroll view, which the apply methods then rebuild. apply shows
 * the breadcrumbs only while the fragment's drawer is closed and otherwise restores the plain
 * title. Each entry carries its folder id as a tag and shares one click listener; NavBarFolderInfo
 * and the converter supply those name and id pairs.
 */
package com.cymelia.docushare.android.fragment.view;

import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class FolderNavigationBar {

    /**
     * Name and id pair for one breadcrumb entry; equality compares both fields.
     */
    public static class NavBarFolderInfo {

        public final String name;
        public final String id;

        public NavBarFolderInfo(String name, String id) {
            this.name = name;
            this.id = CmisObjects.cleanId(id);
        }

        public NavBarFolderInfo(CmisObject folder) {
            this(folder.getName(), folder.getId());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof NavBarFolderInfo)) {
                return false;
            }

            NavBarFolderInfo that = (NavBarFolderInfo) obj;
            return Objects.equal(this.name, that.name) && Objects.equal(this.id, that.id);
        }

        @Override
        public String toString() {
            return "[" + name + "]";
        }

        /**
         * Both parts are empty; joinPath leaves this entry out of the path.
         */
        public static final NavBarFolderInfo ROOT_FOLDER = new NavBarFolderInfo("", "");
        
        /**
         * Builds a slash path from folder names, skipping the root, so root, A, B gives "/A/B".
         */
        public static String joinPath(List<NavBarFolderInfo> folders) {
            StringBuilder builder = new StringBuilder();
            for (NavBarFolderInfo folder : folders) {
                if (!Objects.equal(folder, ROOT_FOLDER)) {
                    builder.append("/");
                    builder.append(folder.name);
                }
            }
            return builder.toString();
        }
    }

    public static final Function<Object, NavBarFolderInfo> NAV_BAR_FOLDER_INFO_CONVERTER = new Function<Object, NavBarFolderInfo>() {

        @Override
        public NavBarFolderInfo apply(Object input) {
            // Text before the first slash is the id and the rest is the name, so "42/Reports"
            // gives id 42 and name Reports, while "/" gives both parts empty and returns the
            // shared ROOT_FOLDER. Input must contain a slash, or substring throws.
            String data = String.valueOf(input);
            int indexOfSepator = data.indexOf("/");
            String id = data.substring(0, indexOfSepator);
            String name = data.substring(indexOfSepator + 1);
            return Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(id)
                    ? NavBarFolderInfo.ROOT_FOLDER : new NavBarFolderInfo(name, id);
        }
    };
    private static final String NAVIGATION_BAR_TAG_ACCOUNTS = null;
    private final BaseFragment fragment;
    /**
     * Shared by every breadcrumb entry; the one-argument constructor supplies a listener that
     * ignores clicks.
     */
    private final View.OnClickListener listener;
    private ActionBar actionBar;
    private ViewGroup viewGroup;
    private HorizontalScrollView scrollView;
    /**
     * Filled on the first call to getAccountName and reused afterwards.
     */
    private String accountName;

    public FolderNavigationBar(BaseFragment fragment) {
        this(fragment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
    }

    public FolderNavigationBar(BaseFragment fragment, View.OnClickListener listener) {
        this.fragment = Preconditions.checkNotNull(fragment);
        this.listener = Preconditions.checkNotNull(listener);
    }

    public void onViewCreated() {
        actionBar = fragment.getActivity().getActionBar();
        View customView = actionBar.getCustomView();
        // The custom view belongs to the activity's action bar and outlives this object, so it is
        // inflated and its children tagged only the first time; later calls reuse the stored tags.
        if (customView == null) {
            actionBar.setCustomView(R.layout.folder_navigation_bar);
            customView = actionBar.getCustomView();
            FindView.holdViewInTags(customView, R.id.navigation, R.id.scroll);
        }
        viewGroup = (ViewGroup) customView.getTag(R.id.navigation);
        scrollView = (HorizontalScrollView) customView.getTag(R.id.scroll);
    }

    public void apply() {
        apply(ImmutableList.<NavBarFolderInfo>of());
    }

    public void apply(List<NavBarFolderInfo> parents) {
        if (fragment.isDrawerClosed()) {
            applyNavigationMode(parents);
        } else {
            applyNormalMode();
        }
    }

    public void applyNavigationMode(List<NavBarFolderInfo> parents) {
        setUpActionBar(true);

        // Children alternate item, arrow, item, so n items take 2n - 1 views; five children give
        // (5 + 1) / 2 = 3 items, and zero children give 0.
        int sizeOld = (viewGroup.getChildCount() + 1) / 2;
        int sizeNew = parents.size() + 1; // app root + current path

        if (sizeOld < sizeNew) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            // edge case when count is 0
            int i = sizeOld;
            // The first item has no arrow before it, so it is added alone before the
            // arrow-and-item pairs.
            if (sizeOld == 0) {
                inflater.inflate(R.layout.folder_navigation_bar_item, viewGroup);
                i++;
            }

            for (; i < sizeNew; i++) {
                inflater.inflate(R.layout.folder_navigation_bar_arrow, viewGroup);
                inflater.inflate(R.layout.folder_navigation_bar_item, viewGroup);
            }
        }
        if (sizeOld > sizeNew) {
            // Removes everything from the arrow after the last kept item to the end; going from 3
            // items to 1 removes 4 views starting at index 1, leaving only the item at index 0.
            viewGroup.removeViews(sizeNew * 2 - 1, (sizeOld - sizeNew) * 2);
        }
        updateNavigationItem(viewGroup, 0, NAVIGATION_BAR_TAG_ACCOUNTS,
                fragment.getString(R.string.nav_bar_accounts));

        // Folder i sits at even index (i + 1) * 2, skipping the accounts entry at 0 and the arrows
        // in between.
        for (int i = 0; i < sizeNew - 1; i++) {
            NavBarFolderInfo folderInfo = parents.get(i);
            String name = folderInfo.name;
            // An unnamed folder, such as the root, is shown with the account's name instead.
            updateNavigationItem(viewGroup, (i + 1) * 2, folderInfo.id, Strings.isNullOrEmpty(name)
                    ? getAccountName() : name);
        }
        applyScroll();
    }

    public void applyNormalMode() {
        setUpActionBar(false);
    }

    public void applyScroll() {
        if (scrollView != null) {
            // Posted so the scroll runs after the new entries are laid out, keeping the deepest
            // folder in view at the right edge.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }
    }

    private void setUpActionBar(boolean custom) {
        // Shows either the breadcrumb custom view or the normal title, never both.
        actionBar.setDisplayShowCustomEnabled(custom);
        actionBar.setDisplayShowTitleEnabled(!custom);
    }

    private void updateNavigationItem(ViewGroup parent, int childIndex, String id, String name) {
        TextView btn = (TextView) parent.getChildAt(childIndex);
        // Exposes the folder id to the shared listener through the view's tag.
        btn.setTag(id);
        btn.setOnClickListener(listener);
        btn.setText(Strings.isNullOrEmpty(name) ? getAccountName() : name);
    }

    private String getAccountName() {
        // Reads the account for the current login's account id once and keeps its description for
        // later calls.
        if (accountName == null) {
            DocuShareApp dsapp = DocuShareApp.get(fragment.getActivity());
            Account account = new AccountDao(fragment.getActivity()).get(dsapp.loginTaskData.accountId);
            accountName = account.description;
        }
        return accountName;
    }
}
