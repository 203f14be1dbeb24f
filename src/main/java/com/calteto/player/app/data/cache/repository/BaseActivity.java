/*
 * Base activity that gives screens shared toolbar, status bar, search, dialog, list, background
 * and fragment helpers. onCreate builds the loading dialog, loads the toolbar tint color and back
 * arrow, and reads the window size; later helpers such as setupToolbar and setupSearchView read
 * that state. Fragments shown through showFragment are also pushed onto fragmentStack, which
 * drives back handling and is saved as tags and restored after recreation. The back key first
 * closes an open search, then lets stacked fragments consume it, then asks to exit or sends the
 * task home. A subclass must call initFragmentStack before the fragment helpers do anything.
 */
package com.calteto.player.app.data.cache.repository;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.Locale;

import radio.australia.app.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * State arrays that refreshDrawableState swaps in and out to force a state change.
     */
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE_SET = new int[0];
    /**
     * Set only by registerConnectivityListener and read by ConnectivityReceiver on each broadcast.
     */
    public BaseActivity.ConnectivityListener connectivityListener;
    /**
     * Loaded in onCreate from icon_action_bar_color and used as the tint for toolbar title,
     * overflow icon, back arrow and search widgets, not as the bar background.
     */
    public int actionBarColor;

    /**
     * Filled in onCreate only when WindowSizeUtils returns exactly two values; otherwise it stays
     * 0.
     */
    public int screenWidth;

    public int screenHeight;
    public int iconColor;
    /**
     * Chosen in onCreate by layout direction and tinted there; setupToolbar tints it again and
     * setupActionBarHome installs it as the up indicator.
     */
    public Drawable backArrowDrawable;
    /**
     * Passed to Glide as the request signature in loadBackground, so it forms part of the cache
     * key for each background load.
     */
    public ObjectKey imageSignature;
    public SearchView searchView;
    public BaseActivity.ConnectivityReceiver connectivityReceiver;
    public ViewGroup contentContainer;
    /**
     * Created once in onCreate, so the progress helpers only find it null before onCreate has run.
     */
    public Dialog progressDialog;
    /**
     * Decides what a back press does once nothing else consumes it: false shows the exit dialog,
     * true sends the task to the home screen.
     */
    public boolean exitToHome;
    /**
     * Null until initFragmentStack runs, and every stack helper is then a no-op; the last entry is
     * the most recently shown fragment.
     */
    public ArrayList<Fragment> fragmentStack;

    /**
     * Expands the search field when its icon is tapped and then tells the callback that search
     * opened.
     */
    private void handleSearchClick(SearchCallback callback, View view) {
        searchView.onActionViewExpanded();
        if (callback != null) {
            callback.onSearchOpen();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A backgroundColor of -1 leaves the bar background as it is. A textColor of -1 makes the
     * title, overflow icon and back arrow use actionBarColor. Any other ARGB color, such as
     * 0xFFFF0000, is applied.
     */
    public void setupToolbar(int backgroundColor, int textColor, boolean homeEnabled) {
        // Needs a layout with my_toolbar; without it the whole setup is skipped and no support
        // action bar is set.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (backgroundColor != -1) {
                setActionBarColor(backgroundColor);
            }
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_more_vert_white_24dp);
            // Example: setupToolbarDefault(color) passes -1 as textColor, so title and icons take
            // actionBarColor.
            int tintColor = textColor != -1 ? textColor : actionBarColor;
            toolbar.setTitleTextColor(tintColor);
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            toolbar.setOverflowIcon(drawable);

            // The arrow is tinted even when homeEnabled is false, but it is only shown once
            // setupActionBarHome installs it.
            if (backArrowDrawable != null) {
                backArrowDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }

            if (homeEnabled) {
                setupActionBarHome();
            }
        }
    }

    /**
     * Sets the text in the dialog's tv_message view and shows the dialog if it is hidden, so
     * repeated calls just change the message while it stays open.
     */
    public void updateProgressMessage(String message) {
        if (progressDialog != null) {
            TextView textView = progressDialog.findViewById(R.id.tv_message);
            textView.setText(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Choosing yes runs the onAppClosing hook before finish; choosing no passes a null action, so
     * nothing else happens.
     */
    public void showExitConfirmDialog() {
        buildConfirmDialog(R.drawable.ic_launcher, R.string.title_confirm, R.string.title_yes, R.string.title_no,
                getString(R.string.info_close_app), new ConfirmAction() {
                    @Override
                    public void execute() {
                        onAppClosing();
                        finish();
                    }
                }, null).show();
    }

    /**
     * Adds the fragment on top of whatever is in the container and hides, rather than removes, the
     * fragment it covers; if a fragment with the same non-empty tag already exists, it returns
     * without changing anything.
     */
    public void showFragment(String tag, int containerId, String clazz, int replaceIds, String replaceTag, Bundle args) {
        if (!TextUtils.isEmpty(tag)) {
            Fragment old = getSupportFragmentManager().findFragmentByTag(tag);

            if (old != null) {
                return;
            }
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The hidden fragment's container id and tag go into args as "id_fragment" and
        // "name_fragment", so the new fragment can find what it covered; with null args nothing is
        // recorded.
        if (args != null) {
            if (replaceIds != 0) {
                args.putInt("id_fragment", replaceIds);
            }
            if (!TextUtils.isEmpty(replaceTag)) {
                args.putString("name_fragment", replaceTag);
            }
        }

        Fragment fragment = Fragment.instantiate(this, clazz, args);
        // The fragment is pushed onto the stack before the transaction commits, so
        // getCurrentFragmentTag sees it at once.
        addFragmentToStack(fragment);
        ft.add(containerId, fragment, tag);

        // Example: replaceFragment("detail", R.id.content, cls, R.id.content, args) looks up the
        // fragment currently in R.id.content and hides it under the new one.
        if (replaceIds != 0) {
            Fragment replace = getSupportFragmentManager().findFragmentById(replaceIds);
            if (replace != null) {
                ft.hide(replace);
            }
        }

        if (!TextUtils.isEmpty(replaceTag)) {
            Fragment replace = getSupportFragmentManager().findFragmentByTag(replaceTag);
            if (replace != null) {
                ft.hide(replace);
            }
        }
        ft.commit();
    }

    /**
     * Reads direction from the default locale, not from the activity's configuration; any failure
     * counts as left-to-right.
     */
    public boolean isRtl() {
        try {
            return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Acts only when transparency is requested and PlatformUtils reports support; passing false
     * leaves the window flags as they were.
     */
    public void setTransparentStatusBar(boolean isTransparent) {
        if (PlatformUtils.supportsTransparentStatusBar() && isTransparent) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void setupActionBarHome() {
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (backArrowDrawable != null) {
                actionBar.setHomeAsUpIndicator(backArrowDrawable);
            }
        }
    }

    /**
     * Reads the last entry, the one added most recently and the one popFragment removes. Returns
     * null for a null or empty stack, or when that entry is not a BackHandlingFragment.
     */
    public String getCurrentFragmentTag() {
        if (fragmentStack != null && fragmentStack.size() > 0) {
            Fragment fragment = fragmentStack.get(fragmentStack.size() - 1);
            if (fragment instanceof BackHandlingFragment) {
                return fragment.getTag();
            }
        }
        return null;
    }

    /**
     * Rebuilds fragmentStack from the tags saved by onSaveInstanceState, in saved order, so the
     * top of the stack is the same after recreation; it does nothing unless initFragmentStack ran
     * first.
     */
    public void restoreFragmentTags(Bundle savedInstanceState) {

        if (savedInstanceState != null && fragmentStack != null) {
            ArrayList<String> fragments = savedInstanceState.getStringArrayList("key_fragment_tags");
            if (fragments != null && fragments.size() > 0) {
                for (String s : fragments) {
                    // A tag the fragment manager no longer knows yields null, and that null is
                    // still pushed to keep positions aligned.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(s);
                    fragmentStack.add(fragment);
                }
            }
        }
    }

    /**
     * Exceptions from dismiss are printed and swallowed, so this can be called at any point,
     * including from onDestroy.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupLinearList(RecyclerView recyclerView, Drawable verticalDivider) {
        if (verticalDivider != null) {
            recyclerView.addItemDecoration(new DividerDecoration(this, DividerDecoration.VERTICAL, verticalDivider));
        }
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Always removes the top entry when there is one, but returns true only when it was a
     * BackHandlingFragment, after that fragment is told through onRemovedFromStack; a plain
     * fragment is dropped with false.
     */
    public boolean popFragment() {
        if (fragmentStack != null && fragmentStack.size() > 0) {
            int stackSize = fragmentStack.size();

            if (stackSize > 0) {
                // The size is read before the lock, so the index assumes no other thread shrinks
                // the list in between.
                synchronized (fragmentStack) {
                    Fragment fragment = fragmentStack.remove(stackSize - 1);
                    if (fragment != null && fragment instanceof BackHandlingFragment) {
                        BackHandlingFragment backHandlingFragment =
                                (BackHandlingFragment) fragment;
                        backHandlingFragment.onRemovedFromStack(this);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Existing decorations are removed from the last index down, so indices stay valid and
     * repeated calls do not pile up dividers.
     */
    public void setupStaggeredList(RecyclerView recyclerView, int columnCount, Drawable verticalDivider, Drawable horizontalDivider) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL));
        try {
            int count = recyclerView.getItemDecorationCount();
            if (count > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    recyclerView.removeItemDecorationAt(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (verticalDivider != null) {
            recyclerView.addItemDecoration(new DividerDecoration(this, DividerDecoration.VERTICAL, verticalDivider));
        }
        if (horizontalDivider != null) {
            recyclerView.addItemDecoration(new DividerDecoration(this, DividerDecoration.HORIZONTAL, horizontalDivider));
        }
    }

    public void removeActionBarElevation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
        }
    }

    /**
     * Unlike setupStaggeredList, existing decorations are kept, so each call adds its dividers
     * again.
     */
    public void setupGridList(RecyclerView recyclerView, int columnCount, Drawable verticalDivider, Drawable horizontalDivider) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
        if (verticalDivider != null) {
            recyclerView.addItemDecoration(new DividerDecoration(this, DividerDecoration.VERTICAL, verticalDivider));
        }
        if (horizontalDivider != null) {
            recyclerView.addItemDecoration(new DividerDecoration(this, DividerDecoration.HORIZONTAL, horizontalDivider));
        }
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so enabling sets only the light status
     * bar flag and disabling clears every flag.
     */
    public void setLightStatusBar(boolean enable) {
        try {
            if (PlatformUtils.supportsLightStatusBar()) {
                View decorView = getWindow().getDecorView();
                if (enable) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null fragments and a stack that was never initialized are both ignored.
     */
    public void addFragmentToStack(Fragment fragment) {
        if (fragment != null && fragmentStack != null) {
            synchronized (fragmentStack) {
                fragmentStack.add(fragment);
            }
        }
    }

    /**
     * A middleColor of 0 gives a two-stop gradient, so transparent black can never be a middle
     * stop. Example: (0xFFFF0000, 0, 0xFF0000FF, TL_BR) yields a red-to-blue diagonal with two
     * colors.
     */
    public GradientDrawable createGradient(int startColor, int middleColor, int endColor, GradientDrawable.Orientation orientation) {

        return (middleColor == 0) ?
                new GradientDrawable(orientation, new int[]{startColor, endColor}) :
                new GradientDrawable(orientation, new int[]{startColor, middleColor, endColor});
    }

    /**
     * Only acts while the search field is expanded; it clears the query without submitting,
     * iconifies and collapses the view, then hides the keyboard.
     */
    public void closeSearch() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
            NetworkUtils.hideKeyboard(this, searchView);
        }
    }

    public void setActionBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Returns null for resource id 0 or when loading throws; a loaded drawable is otherwise
     * returned as is.
     */
    public Drawable loadDrawable(int drawableResId) {
        Drawable drawable = null;
        if (drawableResId != 0) {

            try {
                drawable = ContextCompat.getDrawable(this, drawableResId);
                if (drawable != null) {
                    // The state refresh is applied only on API level 21 and only to platform
                    // VectorDrawable instances, matched by class name.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                        if ("android.graphics.drawable.VectorDrawable".equals(drawable.getClass().getName())) {
                            refreshDrawableState(drawable);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    /**
     * An iconResId of -1 leaves the dialog without an icon. Either action may be null, and that
     * button then only closes the dialog through autoDismiss.
     */
    public MaterialDialog buildConfirmDialog(int iconResId, int title,
                                             int positiveText, int negativeText, String content, final ConfirmAction yesAction, final ConfirmAction noAction) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(title);
        if (iconResId != -1) {
            builder.iconRes(iconResId);
        }
        builder.content(content);

        builder.backgroundColor(getResources().getColor(R.color.dialog_bg_color));
        builder.titleColor(getResources().getColor(R.color.dialog_color_text));
        builder.contentColor(getResources().getColor(R.color.dialog_color_text));
        builder.positiveColor(getResources().getColor(R.color.colorAccent));
        builder.negativeColor(getResources().getColor(R.color.dialog_color_secondary_text));

        MaterialDialog.ButtonCallback dialogCallback = new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // The builder's default handling runs first, then the caller's action.
                super.onPositive(dialog);
                if (yesAction != null) {
                    yesAction.execute();
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                if (noAction != null) {
                    noAction.execute();
                }
            }
        };
        builder.negativeText(negativeText);
        builder.positiveText(positiveText);
        builder.autoDismiss(true);
        builder.callback(dialogCallback);
        return builder.build();
    }

    // Toggles the drawable's state and restores it so that it redraws.
    public final void refreshDrawableState(Drawable drawable) {
        try {
            // Two setState calls with different arrays ensure the drawable sees a state change
            // even though it ends in its original state: an empty state goes to checked and back,
            // any other state goes to empty and back.
            int[] state = drawable.getState();
            if (state == null || state.length == 0) {
                drawable.setState(CHECKED_STATE_SET);
            } else {
                drawable.setState(EMPTY_STATE_SET);
            }
            drawable.setState(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes nothing for left-to-right locales; for right-to-left ones it mirrors the decor view
     * and then calls the onRtlApplied hook.
     */
    public void applyRtlLayout() {

        try {
            if (isRtl()) {
                if (getWindow().getDecorView() != null) {
                    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
                onRtlApplied();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a fresh drawable, clears or applies the SRC_ATOP tint, then sets it as a Button's
     * background or an ImageView's image; other view types are left unchanged.
     */
    public void tintView(View view, int color, int drawableId, boolean clear) {
        Drawable drawable = getResources().getDrawable(drawableId);

        if (clear) {
            drawable.clearColorFilter();
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        if (view instanceof Button) {
            view.setBackgroundDrawable(drawable);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view instanceof ImageButton) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * The menu item must exist and hold a SearchView action view, or the cast and later calls
     * fail; the ids looked up inside it are AppCompat SearchView's own child views.
     */
    public void setupSearchView(Menu menu, int menuItemId, final SearchCallback callback) {
        MenuItem item = menu.findItem(menuItemId);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        ImageView iv = searchView
                .findViewById(R.id.search_button);
        tintView(iv, actionBarColor, R.drawable.ic_search_white_24dp, false);

        iv = searchView
                .findViewById(R.id.search_close_btn);
        tintView(iv, actionBarColor, R.drawable.ic_close_white_24dp, false);

        // The query text and the hint both use actionBarColor, so the hint looks the same as typed
        // text.
        EditText searchEditText = searchView
                .findViewById(R.id.search_src_text);
        searchEditText.setTextColor(actionBarColor);
        searchEditText.setHintTextColor(actionBarColor);

        // Tint the submit button
        try {
            ImageView searchGoButton = searchView
                    .findViewById(R.id.search_go_btn);

            if (searchGoButton != null) {
                searchGoButton.setColorFilter(actionBarColor, PorterDuff.Mode.SRC_ATOP);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Search is closed before the callback gets the query, so the callback sees the
                // collapsed view; returning true keeps SearchView from running its own submit
                // handling.
                closeSearch();

                if (callback != null) {
                    callback.onQuerySubmit(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (callback != null) {
                    callback.onQueryChange(newText);
                }
                return true;
            }
        });
        searchView.setOnSearchClickListener(v -> handleSearchClick(callback, v));
        // Returning true from onSearchClose tells SearchView that its default clearing and
        // collapsing on close is overridden.
        searchView.setOnCloseListener(() -> onSearchClose(callback));
        searchView.setQueryHint(getString(R.string.title_search));
        searchView.setSubmitButtonEnabled(true);
    }

    public static boolean onSearchClose(SearchCallback callback) {
        if (callback != null) {
            callback.onClose();
        }
        return true;
    }

    /**
     * The dialog has no title, cannot be cancelled by touch, and the key listener consumes back
     * presses, so only hideProgress closes it.
     */
    public final void createProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.item_progress_bar);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> BaseActivity.isBackKey(dialog, keyCode, event));
    }

    public static boolean isBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Fragments are asked from oldest to newest, and the first one that returns true from
     * handleBackPressed stops the search.
     */
    public boolean canHandleBackInFragments() {
        if (fragmentStack != null && fragmentStack.size() > 0) {

            for (Fragment f : fragmentStack) {

                if (f instanceof BackHandlingFragment) {
                    if (((BackHandlingFragment) f).handleBackPressed()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window format, hidden keyboard mode and progress dialog are set up before any
        // subclass builds its views.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        createProgressDialog();

        actionBarColor = getResources().getColor(R.color.icon_action_bar_color);
        iconColor = getResources().getColor(R.color.icon_color);
        // Right-to-left locales get the forward arrow, so the up button still points toward the
        // start edge.
        backArrowDrawable = getResources().getDrawable(isRtl() ?
                R.drawable.ic_arrow_next_white_24dp : R.drawable.ic_arrow_back_white_24dp);
        backArrowDrawable.setColorFilter(actionBarColor, PorterDuff.Mode.SRC_ATOP);
        imageSignature = new ObjectKey(10);

        int[] windowSize = WindowSizeUtils.getWindowSize(this);

        if (windowSize != null && windowSize.length == 2) {
            screenWidth = windowSize[0];
            screenHeight = windowSize[1];
        }
    }

    public static BaseActivity.ConnectivityListener getConnectivityListener(BaseActivity activity) {
        return activity.connectivityListener;
    }

    public GradientDrawable createGradientTopLeftToBottomRight(int startColor, int middleColor, int endColor) {
        return createGradient(startColor, middleColor, endColor, GradientDrawable.Orientation.TL_BR);
    }

    /**
     * Nulling the receiver after unregistering lets registerConnectivityListener register a new
     * one later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A loading dialog still showing would leak its window.
        hideProgress();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Back presses are resolved in this order: close an open search, let stacked fragments consume
     * it, then exit or go home; every back press is reported as handled, and other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (searchView != null && !searchView.isIconified()) {
                closeSearch();
                return true;
            } else if (handleBack()) {
                return true;
            }

            if (!exitToHome) {
                showExitConfirmDialog();
            } else {
                // Going home with NEW_TASK puts the task in the background without finishing this
                // activity.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean handleBack() {
        if (canHandleBackInFragments()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button shares fragment back handling, but unlike the back key it never
        // shows the exit dialog; it returns false when no fragment consumes it.
        if (item.getItemId() == android.R.id.home) {
            return handleBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {

            // Only the tags are saved, since fragment instances do not survive recreation; an
            // empty or missing stack writes no key.
            if (fragmentStack != null && fragmentStack.size() > 0) {
                ArrayList<String> fragments = new ArrayList<String>();

                for (Fragment f : fragmentStack) {
                    // A fragment added without a tag, or a null entry that restoreFragmentTags
                    // added, is saved as a null tag.
                    fragments.add(f != null ? f.getTag() : null);
                }

                outState.putStringArrayList("key_fragment_tags", fragments);
            }
        }
    }

    /**
     * Returns the unbuilt builder so callers can add content and callbacks; a text resource of 0
     * leaves that button out.
     */
    public MaterialDialog.Builder createDialogBuilder(int title, int positiveTextRes, int negativeTextRes) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.backgroundColor(getResources().getColor(R.color.dialog_bg_color));
        builder.title(title);
        builder.titleColor(getResources().getColor(R.color.dialog_color_text));
        builder.contentColor(getResources().getColor(R.color.dialog_color_text));
        builder.positiveColor(getResources().getColor(R.color.dialog_color_accent));
        if (positiveTextRes != 0) {
            builder.positiveText(positiveTextRes);
        }
        if (negativeTextRes != 0) {
            builder.negativeText(negativeTextRes);
        }
        builder.negativeColor(getResources().getColor(R.color.dialog_color_secondary_text));
        builder.autoDismiss(true);
        return builder;
    }

    /**
     * Only the first call registers a receiver; later calls return before replacing the listener,
     * until onDestroy unregisters it.
     */
    public void registerConnectivityListener(BaseActivity.ConnectivityListener listener) {
        if (connectivityReceiver != null) {
            return;
        }

        connectivityReceiver = new BaseActivity.ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The listener is stored after registration; the receiver skips broadcasts while it is
        // still null.
        registerReceiver(connectivityReceiver, intentFilter);
        this.connectivityListener = listener;
    }

    /**
     * Returns 0 unless the string starts with '#', has at least 7 characters and parses. Example:
     * "#FF0000" gives 0xFFFF0000, "#F00" gives 0 because it is too short, and "#ZZZZZZ" throws
     * inside parseColor and gives 0.
     */
    public int parseColor(String color) {
        try {
            if (!TextUtils.isEmpty(color) && color.startsWith("#") && color.length() >= 7) {
                return Color.parseColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A stored image URL wins and is loaded by Glide into the layout through
     * LayoutBackgroundTarget; without one, a two-stop gradient is built from the stored colors,
     * and with neither color set the background is left unchanged.
     */
    public void loadBackground(RelativeLayout bg_layout) {
        if (bg_layout != null) {
            try {
                LayoutBackgroundTarget backgroundTarget = new LayoutBackgroundTarget(this, bg_layout);

                String url = BackgroundPrefs.getImageUrl(this);

                if (!TextUtils.isEmpty(url)) {
                    RequestOptions options = new RequestOptions().centerCrop()
                            .placeholder(R.drawable.default_bg_app)
                            .signature(imageSignature).priority(Priority.HIGH);
                    Uri uri = Uri.parse(url);
                    Glide.with(this).
                            asBitmap().apply(options).load(uri).into(backgroundTarget);
                } else {
                    String tempStartColor = BackgroundPrefs.getColorStart(this);
                    int tempStoredOrientation = BackgroundPrefs.getOrientationType(this);
                    String tempEndColor = BackgroundPrefs.getColorEnd(this);

                    if (!TextUtils.isEmpty(tempStartColor) || !TextUtils.isEmpty(tempEndColor)) {
                        // A missing or invalid color becomes 0, so with only a start color the
                        // gradient fades to transparent.
                        int startColor = parseColor(tempStartColor);
                        int endColor = parseColor(tempEndColor);

                        GradientDrawable.Orientation orientation = NetworkUtils.getOrientation(tempStoredOrientation);
                        GradientDrawable drawable = createGradient(startColor, 0, endColor, orientation);
                        bg_layout.setBackground(drawable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showLoading() {
        showProgressMessage(R.string.info_loading);
    }

    public void showProgressMessage(final int message) {
        updateProgressMessage(getString(message));
    }

    public void onAppClosing() {

    }

    /**
     * Hides the fragment found in container replaceIds; no tag-based lookup is made.
     */
    public void replaceFragment(String tag, int containerId, String clazz, int replaceIds, Bundle args) {
        showFragment(tag, containerId, clazz, replaceIds, null, args);
    }

    /**
     * Hides the fragment found by replaceTag; no container-based lookup is made.
     */
    public void showFragmentWithTag(String tag, int containerId, String clazz, final String replaceTag, Bundle args) {
        showFragment(tag, containerId, clazz, 0, replaceTag, args);
    }

    public void setupToolbarWithBack(int backgroundColor, boolean homeEnabled) {
        setupToolbar(backgroundColor, -1, homeEnabled);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void onRtlApplied() {

    }

    public void setExitToHome(boolean exitToHome) {
        this.exitToHome = exitToHome;
    }

    public void setActionBarTitleRes(int titleRes) {
        setActionBarTitle(getResources().getString(titleRes));
    }

    public void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public void setupToolbarDefault(int backgroundColor) {
        setupToolbar(backgroundColor, -1, false);
    }

    public void initFragmentStack() {
        fragmentStack = new ArrayList<Fragment>();
    }

    public static interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    /**
     * Inner class, so every connectivity broadcast reaches the current listener of the activity
     * that registered it, along with the NetworkUtils.isOnline result.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (getConnectivityListener(BaseActivity.this) != null) {
                getConnectivityListener(BaseActivity.this).onConnectivityChanged(NetworkUtils.isOnline(BaseActivity.this));
            }
        }
    }
}
