/*
 * Exercises the config repository against the bundled assets, a local HTTP stub of the radio API
 * and a Last.fm stub. Each loaded part is written to a file named cache_ plus its list type under
 * cacheDir/.temp, and those files are used when the server or the key fails. The last sync time in
 * the background preferences decides whether a start fetches again. Each test clears the singleton
 * and takes a fresh instance, and online() points that instance's config at the stub's loopback
 * port.
 */
package com.calteto.player.app.data.cache.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import radio.australia.app.TestSupport;
import radio.australia.app.model.ConfigureModel;
import radio.australia.app.model.RadioModel;
import radio.australia.app.model.UIConfigModel;
import stubs.LastFmStub;
import stubs.RadioApiStub;

@RunWith(RobolectricTestRunner.class)
public class ConfigRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigRepository repository;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new repository with empty lists.
        ConfigRepository.instance = null;
        repository = ConfigRepository.getInstance(app);
    }

    private static <T> ArrayList<T> radios(String json) {
        // Gson's lenient parse accepts the unquoted names and single quotes used in these strings.
        // The unchecked T lets the result fill any list parameter.
        return new Gson().fromJson(json, new TypeToken<ArrayList<RadioModel>>() {}.getType());
    }

    private void online(int port, String key, int expiration) {
        // ConfigureModel has no setters, so the config is built from JSON and assigned straight to
        // the field. The expiration is in hours.
        repository.configureModel = new Gson().fromJson("{online_app: true, url_end_point: 'http://127.0.0.1:" + port
                + "/', api_key: '" + key + "', cache_expiration: " + expiration + "}", ConfigureModel.class);
    }

    @Test
    public void loadConfigReadsTheBundledAssets() {
        repository.loadConfig(app);
        // The bundled config.json is offline and ui.json is single-app. Loading also stores the
        // theme colour and orientation in the background preferences and makes the first of the
        // three stations current.
        assertFalse(repository.getConfigureModel().isOnlineApp());
        assertTrue(repository.isSingleApp());
        assertEquals("#1A237E", BackgroundPrefs.getColorStart(app));
        assertEquals(270, BackgroundPrefs.getOrientationType(app));
        assertEquals(3, repository.getList(9).size());
        assertEquals("Harbour FM", repository.radioModel.getName());
    }

    @Test
    public void offlineThemeKeepsAUserChoiceAndMultiAppSkipsStations() {
        app.getSharedPreferences(BackgroundPrefs.PREFS_NAME, 0).edit().putInt(BackgroundPrefs.KEY_AUTO_THEME, 2).commit();
        repository.loadConfig(app);
        // With KEY_AUTO_THEME already 2, loading leaves the theme preferences alone, so the start
        // colour stays null.
        assertNull(BackgroundPrefs.getColorStart(app));

        repository.clearType(9);
        repository.uiConfigModel = new Gson().fromJson("{is_multi_app: true}", UIConfigModel.class);
        // In multi-app mode, loadRadios fills no list 9.
        repository.loadRadios(app, true);
        assertNull(repository.getList(9));
    }

    @Test
    public void onlineConfigIsFetchedWithTheKeyAndCachedOnDisk() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        HttpServer api = RadioApiStub.start(0);
        int port = api.getAddress().getPort();
        online(port, "radio-test-key", 1);
        repository.loadUiConfig(app, true);
        repository.loadThemes(app, true);
        repository.loadRadios(app, true);
        api.stop(0);
        assertEquals(2, repository.getUiConfigModel().getUiPlayer());
        // The theme image path is resolved against the endpoint URL.
        assertEquals("http://127.0.0.1:" + port + "/uploads/themes/sunset.jpg", BackgroundPrefs.getImageUrl(app));
        assertEquals(11, repository.radioModel.getId());
        File temp = repository.getTempDirectory(app);
        assertEquals(new File(app.getCacheDir(), ".temp"), temp);
        // Each loaded part leaves its own file: 6 from the UI config, 4 from the themes and 9 from
        // the stations.
        assertTrue(new File(temp, "cache_6").exists() && new File(temp, "cache_4").exists() && new File(temp, "cache_9").exists());

        // Later starts: the server is down, or the key is wrong: the disk copies are used.
        repository.release();
        // release() dropped the singleton, so this instance starts with nothing in memory and has
        // to read the files.
        repository = ConfigRepository.getInstance(app);
        online(port, "wrong-key", 1);
        repository.loadUiConfig(app, true);
        repository.loadRadios(app, true);
        assertEquals(2, repository.getUiConfigModel().getUiPlayer());
        assertEquals(11, repository.radioModel.getId());
    }

    @Test
    public void cacheExpirationDecidesRefreshAndTheSyncTimeStamp() throws Exception {
        HttpServer api = RadioApiStub.start(0);
        String config = "{status: 200, data: [{online_app: true, url_end_point: 'http://127.0.0.1:"
                + api.getAddress().getPort() + "/', api_key: 'radio-test-key', cache_expiration: %d}]}";
        try {
            Context context = TestSupport.withAssets("config.json", String.format(config, 1));
            long halfAnHourAgo = System.currentTimeMillis() - 1800000L;
            // Synced 30 minutes ago with a 1-hour expiry, the data is still fresh, so nothing is
            // fetched and the time is unchanged.
            BackgroundPrefs.setLastSyncTime(context, halfAnHourAgo);
            repository.loadConfig(context);
            assertEquals(halfAnHourAgo, BackgroundPrefs.getLastSyncTime(context));

            // Now the sync is 90 minutes old, past the hour, so the data is fetched again. The
            // sync time moves to at least the test's start time.
            BackgroundPrefs.setLastSyncTime(context, halfAnHourAgo - 3600000L);
            repository.loadConfig(context);
            assertTrue(BackgroundPrefs.getLastSyncTime(context) >= halfAnHourAgo + 1800000L);
            assertEquals(11, repository.radioModel.getId());

            BackgroundPrefs.setLastSyncTime(context, 0);
            // An expiry of 0 reloads on each start and leaves the sync time at 0. Both contexts
            // wrap the same application, so they share the preferences.
            repository.loadConfig(TestSupport.withAssets("config.json", String.format(config, 0)));
            assertEquals(0, BackgroundPrefs.getLastSyncTime(context));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void bundledUiConfigIsTheLastFallbackOnline() {
        // Nothing answers on port 1 here, so the bundled ui.json supplies player 1, and that copy
        // is then cached as type 6.
        online(1, "radio-test-key", 1);
        repository.loadUiConfig(app, true);
        assertEquals(1, repository.getUiConfigModel().getUiPlayer());
        assertTrue(repository.isCached(6));
    }

    @Test
    public void cachedListsKeepFavorites() throws Exception {
        repository.putList(2, radios("[{id: 1, name: 'a'}, {id: 2, name: 'b'}, {id: 3, name: 'c'}]"));
        // Ids in list 5 mark favorites. After invalidate, id 2 in list 2 and the item in list 5
        // both carry the flag, and the two lists stay separate objects.
        repository.putList(5, radios("[{id: 2}]"));
        repository.invalidate(app, 2);
        ArrayList<RadioModel> all = (ArrayList<RadioModel>) repository.getList(2);
        assertNotSame(all, repository.getList(5));
        assertFalse(all.get(0).isFavorite());
        assertTrue(all.get(1).isFavorite());
        assertTrue(((RadioModel) repository.getList(5).get(0)).isFavorite());

        // insertFirst puts the station at index 0, and contains compares by id.
        repository.insertFirst(5, all.get(2));
        assertEquals(3, ((RadioModel) repository.getList(5).get(0)).getId());
        assertTrue(repository.contains(5, all.get(2)));
        assertFalse(repository.contains(5, all.get(0)));
        // updateFavorite returns the index of the matching id and sets its flag, or returns -1
        // when no id matches.
        assertEquals(0, repository.updateFavorite(new ArrayList<>(all), 1, true));
        assertTrue(all.get(0).isFavorite());
        assertEquals(-1, repository.updateFavorite(new ArrayList<>(all), 9, true));
        assertTrue(repository.containsId(all, 3));
        assertFalse(repository.containsId(all, 9));

        // Lists match only with the same ids in the same order. Two empty lists do not count as
        // the same.
        assertTrue(repository.isSameList(all, radios("[{id: 1}, {id: 2}, {id: 3}]")));
        assertFalse(repository.isSameList(all, radios("[{id: 1}, {id: 3}, {id: 2}]")));
        assertFalse(repository.isSameList(new ArrayList<RadioModel>(), new ArrayList<RadioModel>()));

        // Type 9 is stored by Java serialization.
        repository.putList(9, all);
        repository.invalidate(app, 9);
        // After the round trip only ids are compared, since equals uses the id alone.
        assertEquals(all, repository.getList(9));

        // clearType empties both the in-memory list and the cached state.
        repository.clearType(5);
        assertFalse(repository.isCached(5));
        assertNull(repository.getList(5));
        // The background variant finishes on another thread, so the test polls isCached.
        repository.clearTypeInBackground(2);
        TestSupport.waitFor(() -> !repository.isCached(2), 5);

        repository.release();
        assertNotSame(repository, ConfigRepository.getInstance(app));
    }

    @Test
    public void searchMatchesNamePrefixesAndTagsAndReturnsClones() {
        repository.putList(2, radios("[{id: 1, name: 'jazz fm', tags: 'smooth'}, {id: 2, name: 'Rock', tags: 'classic jazz'},"
                + " {id: 3, name: 'pop', tags: 'hits'}]"));
        // Matching ignores case: "JAZZ" finds the name starting with jazz and the station tagged
        // classic jazz, but not pop.
        ArrayList<Object> found = repository.searchRadios("JAZZ").getData();
        assertEquals(2, found.size());
        // Results are clones, not the stored objects.
        assertNotSame(repository.getList(2).get(0), found.get(0));
        assertEquals(1, repository.searchRadios("Rock").getData().size());
        // An empty query succeeds with null data rather than an empty list.
        ApiResponse<Object> empty = repository.searchRadios("");
        assertTrue(empty.isSuccess());
        assertNull(empty.getData());
    }

    @Test
    public void coverArtComesFromLastFmForPlayerStylesBelowFour() throws Exception {
        repository.configureModel = new Gson().fromJson("{last_fm_api_key: 'lastfm-test-key'}", ConfigureModel.class);
        // Player style 3 gets the Last.fm key, and style 4 gets null.
        repository.uiConfigModel = new Gson().fromJson("{ui_player: 3}", UIConfigModel.class);
        String key = repository.getLastFmApiKey();
        assertEquals("lastfm-test-key", key);
        repository.uiConfigModel = new Gson().fromJson("{ui_player: 4}", UIConfigModel.class);
        assertNull(repository.getLastFmApiKey());

        HttpServer lastFm = LastFmStub.start(0);
        // The system property redirects the Last.fm base URL to the stub.
        System.setProperty(JsonDataSource.LAST_FM_URL_PROPERTY, "http://127.0.0.1:" + lastFm.getAddress().getPort() + "/2.0/");
        try {
            // The matching title, artist and key give the stub's cover URL. An unknown title, a
            // title under another artist, or a wrong or null key give null.
            assertEquals("http://127.0.0.1:8702/covers/night-ferry-300.png",
                    JsonDataSource.buildCoverArtUrl("Harbour Nights", "The Southern Lights", key));
            assertNull(JsonDataSource.buildCoverArtUrl("Unknown Song", "The Southern Lights", key));
            assertNull(JsonDataSource.buildCoverArtUrl("Long Road Home", "Red Dust Band", key));
            assertNull(JsonDataSource.buildCoverArtUrl("Harbour Nights", "The Southern Lights", "wrong"));
            assertNull(JsonDataSource.buildCoverArtUrl("Harbour Nights", "The Southern Lights", null));
        } finally {
            lastFm.stop(0);
            System.clearProperty(JsonDataSource.LAST_FM_URL_PROPERTY);
        }
    }

    @Test
    public void emptyHeadersIsEmpty() {
        // A null input yields an empty header collection, not null.
        assertTrue(DataSourceHeaders.emptyHeaders(null).isEmpty());
    }
}
