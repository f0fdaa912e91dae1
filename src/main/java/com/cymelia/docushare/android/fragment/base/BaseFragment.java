/*
 * Shared base for the app's fragments. It logs lifecycle steps, holds reusable short and long
 * toasts, application preferences and a LocalBroadcastManager, and offers helpers for back-stack
 * navigation and drawer-aware menus. It listens for the date-format-changed broadcast from
 * onCreate until onDestroy. If the fragment is resumed, onDateFormatSettingChanged runs at once;
 * otherwise a flag is set, and onResume clears it and runs the hook once. Each subclass must
 * supply a back-stack tag, which names both the fragment and its back-stack entry.
 */
package com.cymelia.docushare.android.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.helpers.Uris;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public abstract class BaseFragment extends Fragment {

    /**
     * Taken from the runtime subclass, so log lines show the concrete fragment's name.
     */
    private final String logTag = getClass().getSimpleName();

    protected Toast toastShort;
    protected Toast toastLong;

    private LocalBroadcastManager broadcastManager;
    private boolean handleDateFormatChange;

    private ApplicationPreferences prefs;

    @Override
    public void onAttach(Activity activity) {
        Log.d(logTag, "onAttach");
        super.onAttach(activity);
    }

    @SuppressLint("ShowToast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Each toast is created once, and showToast only changes its text and shows it again
        // rather than making a new toast.
        toastShort = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        toastLong = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        prefs = new ApplicationPreferences(getActivity().getApplicationContext());

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Registered here and unregistered in onDestroy, so this pair must stay in these two
        // callbacks to avoid leaking or double registration.
        broadcastManager.registerReceiver(dateFormatChangeReceiver, DATE_FORMAT_CHANGE_FILTER);
    }

    @Override
    public void onResume() {
        super.onResume();

        //如果收到修改日期格式的消息时
        // Fragment并未处于Resumed状态
        // 记录标志，Fragment恢复后读取到标志即进行刷新
        if(handleDateFormatChange) {
            handleDateFormatChange = false;
            onDateFormatSettingChanged();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        broadcastManager.unregisterReceiver(dateFormatChangeReceiver);
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        persistState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result also goes through the app's pass-code check, whatever its request
        // code.
        DocuShareApp.onActivityResultCheckPassCode(getActivity(), requestCode, resultCode, data);
    }


    // 在子Fragment中重写该方法响应日期格式变更
    protected void onDateFormatSettingChanged() {
    }


    // 应用偏好，由子类使用
    protected ApplicationPreferences getApplicationPreferences() {
        return prefs;
    }


    // 供子类注册LocalBroadcast的方法
    protected LocalBroadcastManager getLocalBroadcastManager() {
        return broadcastManager;
    }
    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        broadcastManager.registerReceiver(receiver, intentFilter);
    }
    protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
        broadcastManager.unregisterReceiver(receiver);
    }


    // 检查Uri是否有效，无效时显示提示
    protected boolean isBadFileUri(Uri uri, int errorMessageId) {
        // A null Uri counts as bad without calling Uris.checkUriIsValid, and either case shows the
        // given error message.
        boolean isBad = uri == null
                || !Uris.checkUriIsValid(getActivity(), uri);
        if(isBad) {
            showToast(errorMessageId);
        }
        return isBad;
    }


    // 快速显示Toast
    protected void showToast(CharSequence text) {
        toastShort.setText(text);
        toastShort.show();
    }
    protected void showToast(int stringResId) {
        toastShort.setText(stringResId);
        toastShort.show();
    }


    // 抽屉状态响应方法，由各个子Fragment实现
    public void onDrawerOpened() {
    }
    public void onDrawerClosed() {
    }


    // 响应回退键，弹出回退栈
    public boolean onBackPressed() {
        // Returns false when the back stack is empty, so the caller can handle the key itself.
        return getFragmentManager().popBackStackImmediate();
    }


    // 查询抽屉是否关闭
    public boolean isDrawerClosed() {
        // Casts the host to MainActivity, so calling this from any other host throws
        // ClassCastException.
        return !((MainActivity)getActivity()).isDrawerOpened();
    }


    /** 持久化界面、数据状态,
     *  在onSaveInstanceState中调用
     */
    public Bundle persistState() {
        Log.d(getClass().getSimpleName(), "persistState");
        // The base version stores nothing and returns the arguments bundle as it is; subclasses
        // override it to save their own state.
        return getArguments();
    }


    // 辅助方法
    // 启动新Fragment、Menu根据抽屉状态隐藏
    protected void startFragmentInBackStack(BaseFragment fragment) {
        // The entry and the fragment are named by getBackStackTag: name-based pops such as
        // backToAccounts look up that name, and MainActivity finds a FilesFragment by it.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment, fragment.getBackStackTag())
                .addToBackStack(fragment.getBackStackTag()).commit();
    }
    protected void prepareMenuItem(Menu menu, int id) {
        // The item is visible only while the drawer is closed.
        prepareMenuItem(menu, id, isDrawerClosed());
    }
    protected void prepareMenuItem(Menu menu, int id, boolean visible) {
        // findItem returns null for an id that is not in the menu, so the id must belong to the
        // inflated menu.
        menu.findItem(id).setVisible(visible);
    }
    /**
     * Used as both the fragment tag and the back-stack entry name in startFragmentInBackStack.
     */
    public abstract String getBackStackTag();
    protected boolean backToAccounts() {
        // POP_BACK_STACK_INCLUSIVE pops the FilesFragment entry itself too.
        // Returns false if no such entry exists.
        return getFragmentManager().popBackStackImmediate(FilesFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    // Action、监听、过滤
    private static final IntentFilter DATE_FORMAT_CHANGE_FILTER = new IntentFilter(ApplicationPreferences.ACTION_DATE_FORMAT_CHANGED);
    private final BroadcastReceiver dateFormatChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getSimpleName(), "onDateFormatChanged: useRelativeDates");
            if(isResumed()) {
                onDateFormatSettingChanged();
            } else {
                // Only a flag is kept, so several broadcasts received while the fragment is not
                // resumed still cause one refresh in onResume.
                handleDateFormatChange = true;
            }
        }
    };
}
