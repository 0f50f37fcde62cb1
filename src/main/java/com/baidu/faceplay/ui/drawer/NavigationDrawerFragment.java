/*
 * A fragment that runs the navigation drawer: a list of entries, three share buttons and the
 * toolbar toggle. onAttach builds the share panel once. onCreate restores the learned flag and
 * selected position and, on a fresh start, selects the initial item. onCreateView creates the
 * cache cleaner and the adapter and shows the current download cache size. The host then calls
 * setUp to tie the toggle to the toolbar and DrawerLayout. List clicks go through selectItem,
 * which opens screens, records stats, marks the checked row and closes the drawer; a confirmed
 * cache clean resets the shown size through onConfirm.
 */
package com.baidu.faceplay.ui.drawer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.faceplay.share.AppShare;
import com.baidu.faceplay.share.ShareCallback;
import com.baidu.faceplay.share.ShareContent;
import com.baidu.faceplay.share.SharePanel;
import com.baidu.faceplay.share.ShareTargetAdapter;
import com.baidu.faceplay.share.facebook.FacebookShareContent;
import com.baidu.faceplay.share.twitter.MessengerShareContent;
import com.baidu.faceplay.ui.debug.DebugActivity;
import com.baidu.faceplay.ui.drawer.about.AboutActivity;
import com.baidu.faceplay.ui.drawer.cache.CacheCleaner;
import com.baidu.faceplay.ui.drawer.collect.CollectionActivity;
import com.baidu.faceplay.ui.drawer.feedback.FeedbackActivity;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.baidu.faceplay.common.base.BaseFragment;
import com.taldatec.statistic.StatAgent;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ShareCallback, CacheCleaner.CleanCallback {

    private DrawerLayout drawerLayout;
    private View drawerView;
    private Toolbar toolbar;

    private ActionBarDrawerToggle drawerToggle;
    /**
     * Persisted under "navigation_drawer_learned"; flips to true the first time the drawer is
     * opened.
     */
    private boolean drawerLearned;
    /**
     * True only when onCreate received saved state.
     */
    private boolean restored;
    private ListView listView;
    /**
     * Written to the saved-state bundle and read back under the same key in onCreate.
     */
    private int selectedPosition = 0;
    private DrawerAdapter drawerAdapter;
    private SharePanel shareController;
    private ShareTargetAdapter shareTargets;
    private CacheCleaner cacheManager;

    @Override
    protected void dispatchEnter() {
        if (shareTargets == null) {
            shareTargets = new ShareTargetAdapter(getFragmentManager(), getDisposables());
            shareController = new SharePanel(getActivity(), shareTargets, this);
            String content = getResources().getString(R.string.share_content);
            ShareContent shareContent = new ShareContent();

            FacebookShareContent facebookShareContent = new FacebookShareContent();
            facebookShareContent.setText(content);
            facebookShareContent.setUrl("https://app.example/download");
            MessengerShareContent messengerShareContent = new MessengerShareContent();
            messengerShareContent.setText(content);
            messengerShareContent.setLink("https://app.example/download");
            shareContent.setFacebookContent(facebookShareContent);
            shareContent.setTwitterContent(messengerShareContent);
            shareController.setShareContent(shareContent);
        }
    }

    /**
     * Positions match item ids from DrawerItemLoader. Position 0 and unknown values hit the
     * default case, so nothing launches and the row is only checked. Position 4 opens the cache
     * dialog and returns early: the cache row is never marked checked and the drawer stays open
     * beneath the dialog. On a fresh start this runs from onCreate before onCreateView and setUp,
     * so listView and drawerLayout are still null then, which the null checks cover.
     */
    private void selectItem(int position) {
        switch (position) {
            case 1:
                CollectionActivity.start(getContext());
                StatAgent.append("mc_clk");
                break;
            case 2:
                FeedbackActivity.start(getContext());
                StatAgent.append("fb_clk");
                break;
            case 3:
                AboutActivity.start(getContext());
                break;
            case 4:
                // cacheManager exists only after onCreateView, so a click that arrives earlier
                // just records the stat.
                if (cacheManager != null) {
                    cacheManager.showDialog();
                }
                StatAgent.append("cc_clk");
                return;
            case 5:
                DebugActivity.start(getContext());
                break;
            default:
        }
        selectedPosition = position;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    public void markViewCreated() {
        // Needs both cacheManager and drawerAdapter, so it only works after onCreateView has
        // created them.
        drawerAdapter.setCacheSize(cacheManager.getFormattedSize(CacheCleaner.DOWNLOADS_DIR));
    }

    /**
     * Looks up drawerView through the host activity, so the activity's layout must already contain
     * drawerFragmentId. drawerToggle is created only here, so onConfigurationChanged relies on
     * setUp having been called.
     */
    public void setUp(Toolbar toolbar, int drawerFragmentId, DrawerLayout drawerLayout) {
        this.toolbar = toolbar;
        drawerView = getActivity().findViewById(drawerFragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, this.toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                StatAgent.append("dw_clk");

                // Drawer callbacks can arrive after the fragment is detached, when getActivity()
                // would no longer give a usable activity.
                if (!isAdded()) {
                    return;
                }

                if (!drawerLearned) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        if (!drawerLearned && !restored) {
        }

        // Posting defers syncState to a later turn of the message loop, after setUp returns, so
        // the toggle reads the drawer's state as the layout then has it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onShareFailed(int type, String message) {
        Logger.d("Share", "onShareFailed: " + type + "," + message);
    }

    @Override
    public void onConfirm() {
        drawerAdapter.setCacheSize("");
    }

    @Override
    public void onShareSuccess(int type) {
        Logger.d("Share", "onShareSuccess: " + type);
        StatAgent.setValue("dw_share_success", "facebook");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dispatchEnter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_facebook:
                shareController.shareByType(4);
                StatAgent.setValue("dw_share_clk", "facebook");
                break;
            case R.id.share_messager:
                shareController.shareByType(11, "com.facebook.orca", AppShare.ShareMode.TEXT);
                StatAgent.setValue("dw_share_clk", "messager");
                break;
            case R.id.share_more:
                shareController.shareByType(10);
                StatAgent.setValue("dw_share_clk", "more");
                break;
            default:
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The default preferences hold the learned flag. The saved bundle holds only the selected
        // position.
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            restored = true;
        }
        // After a restore the position is only shown checked (onCreateView): selecting it again
        // would reopen its screen.
        if (!restored) {
            selectItem(selectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // A fresh cleaner is made each time the view is created, and this fragment registers for
        // its clean callbacks.
        cacheManager = new CacheCleaner(getContext());
        cacheManager.setCleanCallback(this);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        drawerAdapter = new DrawerAdapter(getContext());
        // Called before setAdapter; because setCacheSize posts its refresh, the size shows once
        // the list is attached.
        markViewCreated();
        listView.setAdapter(drawerAdapter);
        // On a fresh start selectItem ran in onCreate while listView was still null, so the
        // initial checked row first appears here.
        listView.setItemChecked(selectedPosition, true);

        ImageView shareFacebook = (ImageView) view.findViewById(R.id.share_facebook);
        ImageView shareMessage = (ImageView) view.findViewById(R.id.share_messager);
        ImageView shareMore = (ImageView) view.findViewById(R.id.share_more);

        shareFacebook.setOnClickListener(this);
        shareMessage.setOnClickListener(this);
        shareMore.setOnClickListener(this);

        view.setFitsSystemWindows(true);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position equals the item id, so selectItem's switch receives the same values that
        // DrawerItemLoader assigns.
        selectItem(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate, or the position resets to 0 after
        // recreation.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }


}
