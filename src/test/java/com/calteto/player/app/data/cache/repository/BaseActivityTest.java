/*
 * Drives the multi-radio main activity under Robolectric to check its shared screen behaviour: the
 * back key, the tagged fragment stack and its saved state, the toolbar search view, bar styling,
 * the progress dialog, list layouts, the stored background and connectivity callbacks. Each test
 * gets an activity that is created, resumed and done loading, with the config repository singleton
 * cleared first. The back() helper sends the key and then flushes the main looper, because
 * fragment transactions and dialogs only take effect once the looper runs.
 */
package com.calteto.player.app.data.cache.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import radio.australia.app.R;
import radio.australia.app.TestSupport;
import radio.australia.app.activities.XMultiRadioMainActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Class name handed to the activity's fragment methods, which take the fragment class by name.
     * The same class serves for every tag here.
     */
    private static final String FRAGMENT = BackHandlingFragment.class.getName();
    private ActivityController<XMultiRadioMainActivity> controller;
    private XMultiRadioMainActivity activity;
    /**
     * Callback names recorded by the search and dialog tests. JUnit makes a new test instance per
     * method, so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Drops the repository singleton so the activity's start loads config again instead of
        // reusing what an earlier test built.
        ConfigRepository.instance = null;
        // setup() runs the activity through create, start and resume, so the loading it begins is
        // already under way.
        controller = Robolectric.buildActivity(XMultiRadioMainActivity.class).setup();
        activity = controller.get();
        // Loading runs off the main thread and the progress dialog closes when it ends, so tests
        // would otherwise race with it. The wait fails after 10 s.
        TestSupport.waitFor(() -> !activity.progressDialog.isShowing(), 10);
    }

    @After
    public void tearDown() {
        // One test switches the default locale to Hebrew. Restoring US keeps later tests from
        // laying out right to left.
        Locale.setDefault(Locale.US);
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(activity.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void backAsksBeforeClosingOrGoesHome() {
        // With exit-to-home off, back on the root screen shows a close confirmation instead of
        // finishing.
        back();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.info_close_app), dialog.getContentView().getText().toString());
        // A negative answer dismisses the dialog and keeps the activity alive. A second back with
        // a positive answer finishes it.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing() || activity.isFinishing());
        back();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());

        // With exit-to-home on, back starts the home intent rather than asking.
        activity.setExitToHome(true);
        back();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pushedFragmentsHideAndLeaveOnBack() {
        // The first fragment has no parent tag. Each later one is pushed on top and hides the
        // fragment named as its parent.
        activity.showFragment("first", R.id.container, FRAGMENT, 0, null, null);
        shadowOf(activity.getMainLooper()).idle();
        activity.showFragmentWithTag("second", R.id.container, FRAGMENT, "first", new Bundle());
        shadowOf(activity.getMainLooper()).idle();
        // Showing a tag that is already present does not push a duplicate, so the stack stays at
        // two.
        activity.showFragmentWithTag("second", R.id.container, FRAGMENT, "first", new Bundle());
        assertEquals(2, activity.fragmentStack.size());
        assertTrue(fragment("first").isHidden());
        assertEquals("second", activity.getCurrentFragmentTag());

        // Back pops the top fragment, removes it from the manager and shows the one beneath.
        back();
        assertNull(fragment("second"));
        assertFalse(fragment("first").isHidden());
        assertEquals(1, activity.fragmentStack.size());

        // replaceFragment also hides the current fragment, and the toolbar's Up item pops it the
        // same way back does.
        activity.replaceFragment("third", R.id.container, FRAGMENT, R.id.container, new Bundle());
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(fragment("first").isHidden());
        assertTrue(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(fragment("first").isHidden());

        activity.showFragment("fourth", R.id.container, FRAGMENT, 0, null, null);
        // A null tag is accepted and is kept in the saved list as a null entry.
        activity.showFragment(null, R.id.container, FRAGMENT, 0, null, null);
        shadowOf(activity.getMainLooper()).idle();
        Bundle state = new Bundle();
        // Save, clear and restore. The stack is rebuilt by looking up each saved tag in the
        // fragment manager, so index 1 is the same fourth fragment object.
        activity.onSaveInstanceState(state);
        activity.initFragmentStack();
        activity.restoreFragmentTags(state);
        assertEquals(fragment("fourth"), activity.fragmentStack.get(1));
        activity.onSaveInstanceState(state);
        // Saved order runs bottom to top. "third" is absent because Up already removed it.
        assertEquals(Arrays.asList("first", "fourth", null), state.getStringArrayList("key_fragment_tags"));
    }

    @Test
    public void searchViewReportsOpenChangeSubmitAndClose() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // Item id 7 is arbitrary. The test supplies the SearchView as the action view that
        // setupSearchView finds by that id.
        menu.add(0, 7, 0, "search").setActionView(new SearchView(activity));
        activity.setupSearchView(menu, 7, new SearchCallback() {
            public void onSearchOpen() { events.add("open"); }
            public void onQuerySubmit(String query) { events.add("submit " + query); }
            public void onQueryChange(String query) { events.add("change " + query); }
            public void onClose() { events.add("close"); }
        });
        SearchView searchView = activity.searchView;
        // The query field's text takes the action bar colour.
        assertEquals(activity.actionBarColor, ((EditText) searchView.findViewById(R.id.search_src_text)).getCurrentTextColor());

        // Clicking the search icon expands the view and fires open. Setting a query without
        // submitting fires change.
        searchView.findViewById(R.id.search_button).performClick();
        assertFalse(searchView.isIconified());
        searchView.setQuery("ja", false);
        // While the search is expanded, back only collapses it, and no close-app dialog appears.
        back();
        assertTrue(searchView.isIconified());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        searchView.findViewById(R.id.search_button).performClick();
        // Submitting fires submit and collapses the view. The close button then fires close.
        searchView.setQuery("jazz", true);
        assertTrue(searchView.isIconified());
        searchView.findViewById(R.id.search_close_btn).performClick();
        // containsAll checks presence only, not order and not the absence of extra events.
        assertTrue(events.containsAll(List.of("open", "change ja", "submit jazz", "close")));
    }

    @Test
    public void toolbarAndStatusBarAreStyled() {
        // Red background and yellow title text, and the true flag turns on the Up arrow.
        activity.setupToolbar(Color.RED, Color.YELLOW, true);
        ActionBar actionBar = activity.getSupportActionBar();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        ArrayList<View> titles = new ArrayList<>();
        // The title TextView is found by its text, since Toolbar does not expose it.
        toolbar.findViewsWithText(titles, toolbar.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(List.of(Color.RED, Color.YELLOW),
                List.of(((ColorDrawable) toolbar.getBackground()).getColor(), ((TextView) titles.get(0)).getCurrentTextColor()));
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The overflow icon is tinted, so it carries a colour filter.
        assertNotNull(toolbar.getOverflowIcon().getColorFilter());
        activity.setupToolbarWithBack(-1, false);
        activity.setActionBarTitle("Stations");
        assertEquals("Stations", actionBar.getTitle());
        activity.setActionBarTitleRes(R.string.title_search);
        assertEquals("Search", actionBar.getTitle());
        activity.removeActionBarElevation();
        assertEquals(0f, actionBar.getElevation(), 0f);

        activity.setTransparentStatusBar(true);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        View decor = activity.getWindow().getDecorView();
        activity.setLightStatusBar(true);
        // The light flag is set as the only system UI flag and is then cleared back to zero.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        activity.setLightStatusBar(false);
        assertEquals(0, decor.getSystemUiVisibility());
        Locale.setDefault(new Locale("he"));
        // With Hebrew as the default locale, applyRtlLayout turns the decor view right to left.
        activity.applyRtlLayout();
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.getLayoutDirection());
    }

    @Test
    public void progressDialogShowsItsMessage() {
        activity.showLoading();
        // The message view is read once. The later update shows that the same dialog is reused
        // across show and hide.
        TextView message = activity.progressDialog.findViewById(R.id.tv_message);
        assertEquals(activity.getString(R.string.info_loading), message.getText().toString());
        activity.hideProgress();
        activity.showProgressMessage(R.string.title_search);
        assertTrue(activity.progressDialog.isShowing());
        activity.updateProgressMessage("Almost");
        assertEquals("Almost", message.getText().toString());
        activity.hideProgress();
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void listsGetTheirLayoutsAndDividers() {
        // One list is reused, so the decoration counts carry over: 1 after the linear setup, 3
        // after the grid with two drawables, then exactly 1 after the staggered setup with one
        // drawable and a null.
        RecyclerView list = new RecyclerView(activity);
        activity.setupLinearList(list, activity.loadDrawable(R.drawable.ic_launcher));
        assertEquals(1, list.getItemDecorationCount());
        activity.setupGridList(list, 3, activity.loadDrawable(R.drawable.ic_launcher), activity.loadDrawable(R.drawable.ic_launcher));
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getItemDecorationCount());
        activity.setupStaggeredList(list, 3, activity.loadDrawable(R.drawable.ic_launcher), null);
        assertEquals(3, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void backgroundIsTheStoredImageOrGradient() throws Exception {
        RelativeLayout layout = activity.findViewById(R.id.layout_bg);
        // Only the orientation and the end colour are written here. An orientation of 315 maps to
        // top-left to bottom-right.
        activity.getSharedPreferences(BackgroundPrefs.PREFS_NAME, 0).edit().putInt(BackgroundPrefs.KEY_ORIENTATION, 315)
                .putString(BackgroundPrefs.KEY_COLOR_END, "#0000FF").commit();
        activity.loadBackground(layout);
        GradientDrawable gradient = (GradientDrawable) layout.getBackground();
        assertEquals(GradientDrawable.Orientation.TL_BR, gradient.getOrientation());
        // The start colour 0xFF1A237E is not set here, so it is the value the preferences already
        // held after the activity started.
        assertArrayEquals(new int[]{0xFF1A237E, 0xFF0000FF}, gradient.getColors());

        String image = Uri.fromFile(new File("src/main/res/drawable/ic_launcher.png")).toString();
        // Once an image URL is stored, it wins over the gradient values still in the preferences.
        activity.getSharedPreferences(BackgroundPrefs.PREFS_NAME, 0).edit().putString(BackgroundPrefs.KEY_IMAGE_URL, image).commit();
        activity.loadBackground(layout);
        // A 32-pixel-wide bitmap is set at once and is replaced by the 48-pixel image when loading
        // elsewhere finishes, so the test polls.
        assertEquals(32, ((BitmapDrawable) layout.getBackground()).getBitmap().getWidth());
        TestSupport.waitFor(() -> ((BitmapDrawable) layout.getBackground()).getBitmap().getWidth() == 48, 10);
    }

    @Test
    public void connectivityChangesAreReportedUntilDestroy() {
        List<Boolean> changes = new ArrayList<>();
        activity.registerConnectivityListener(changes::add);
        // The first broadcast reports the default active network as connected. After that network
        // is marked disconnected, the next broadcast reports false.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(List.of(true, false), changes);
        // Destroying the activity unregisters the receiver and clears the field.
        controller.destroy();
        assertNull(activity.connectivityReceiver);
    }

    @Test
    public void helpersBuildDialogsToastsTintsAndColors() {
        activity.showToastRes(R.string.title_search);
        assertEquals("Search", ShadowToast.getTextOfLatestToast());
        // A 0 for the negative text leaves the negative button hidden.
        MaterialDialog built = activity.createDialogBuilder(R.string.title_confirm, R.string.title_yes, 0).build();
        assertEquals("Yes", built.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(View.GONE, built.getActionButton(DialogAction.NEGATIVE).getVisibility());
        MaterialDialog confirm = activity.buildConfirmDialog(-1, R.string.title_confirm, R.string.title_yes, R.string.title_no,
                "?", null, () -> events.add("no"));
        confirm.show();
        // Clicking negative runs the last callback, so only "no" is recorded.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(List.of("no"), events);

        ImageView image = new ImageView(activity);
        // With false, the image's drawable is tinted. With true, on a button, the background gets
        // no colour filter.
        activity.tintView(image, Color.RED, R.drawable.ic_search_white_24dp, false);
        assertNotNull(image.getDrawable().getColorFilter());
        Button button = new Button(activity);
        activity.tintView(button, Color.RED, R.drawable.ic_search_white_24dp, true);
        assertNull(button.getBackground().getColorFilter());
        // Resource id 0 yields null rather than an exception.
        assertNull(activity.loadDrawable(0));

        assertEquals(GradientDrawable.Orientation.TL_BR, activity.createGradientTopLeftToBottomRight(1, 2, 3).getOrientation());
        assertEquals(3, activity.createGradientTopLeftToBottomRight(1, 2, 3).getColors().length);
        assertEquals(0xFFFF0000, activity.parseColor("#FF0000"));
        // A six-digit hex colour parses to opaque red, while the short form and null both give 0
        // instead of an exception.
        assertEquals(0, activity.parseColor("#F00"));
        assertEquals(0, activity.parseColor(null));
        assertTrue(activity.getScreenWidth() > 0);
    }
}
