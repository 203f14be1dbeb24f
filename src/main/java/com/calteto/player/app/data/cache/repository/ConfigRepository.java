/*
 * Loads the app's settings from a bundled config.json asset, then fills the UI config, the theme
 * and the radio data from the network, an on-disk cache or bundled assets, keyed by small integer
 * type ids held in a TypedCache. A single shared instance is created by getInstance and dropped by
 * release. loadConfig decides once whether the data is stale and passes that flag to loadUiConfig,
 * loadThemes and loadRadios in that order. Those loaders share the configureModel, uiConfigModel
 * and radioModel fields. The order matters because the later two call isSingleApp, which reads
 * uiConfigModel.
 */
package com.calteto.player.app.data.cache.repository;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import radio.australia.app.model.ConfigureModel;
import radio.australia.app.model.GenreModel;
import radio.australia.app.model.RadioModel;
import radio.australia.app.model.ThemeModel;
import radio.australia.app.model.UIConfigModel;

public class ConfigRepository {
    /**
     * Created by getInstance and reset to null by release, so the next getInstance call builds a
     * fresh repository.
     */
    public static ConfigRepository instance;
    /**
     * Becomes null after release, and from then on every wrapper method that checks it does
     * nothing or returns false or null.
     */
    public TypedCache cache;




    /**
     * First entry of the config.json asset. It stays null if that asset fails to load, and then
     * every loader does nothing.
     */
    public ConfigureModel configureModel;
    /**
     * First UI config entry. isSingleApp and getLastFmApiKey read it, so it must be loaded before
     * themes and radios.
     */
    public UIConfigModel uiConfigModel;
    /**
     * First radio of the single-app radio list, filled by loadRadios.
     */
    public RadioModel radioModel;







    public ConfigRepository(Context context) {
        // The directory is passed as a lambda, so TypedCache decides when getTempDirectory runs.
        // That method can yield null if the cache directory lookup fails.
        cache = new TypedCache(() -> getTempDirectory(context));
        // Ids 2 and 5 both hold radio lists. The favorite logic uses 2 as the full radio list and
        // 5 as the favorites list.
        cache.registerType(2, new TypeToken<ArrayList<RadioModel>>() {}.getType());
        cache.registerType(3, new TypeToken<ArrayList<GenreModel>>() {}.getType());
        cache.registerType(5, new TypeToken<ArrayList<RadioModel>>() {}.getType());
        cache.registerType(4, new TypeToken<ArrayList<ThemeModel>>() {}.getType());
        cache.registerType(6, new TypeToken<ArrayList<UIConfigModel>>() {}.getType());

        // Id 9 is registered through registerKey rather than with a Gson type. loadRadios stores
        // the single-app radio list under this id.
        cache.registerKey(9);
    }

    /**
     * Creates the instance on first call and ignores the context on later calls.
     */
    public static ConfigRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigRepository(context);
        }
        return instance;
    }


    public boolean contains(int type, Object item) {
        if (cache != null) {
            return cache.contains(type, item);
        }
        return false;
    }

    /**
     * Re-reads one type from disk, replacing what is in memory for it.
     */
    public void invalidate(Context context, int type) {
        if (cache != null) {
            cache.loadFromDisk(type);

            // refresh the favorite flags of the radio list
            if (type == 2) {
                // After the radio list is reloaded, each radio's favorite flag is reset from
                // whether its id appears in the favorites list (id 5).
                markFavorites((ArrayList<FavoriteItem>) getList(2), 5);
            }


        }
    }

    public void insertFirst(int type, Object item) {
        if (cache != null) {
            cache.insert(type, 0, item);
        }
    }

    /**
     * Calls NetworkUtils.init as a side step before returning the app cache directory. Any
     * exception is printed and turned into null.
     */
    public File getCacheDirectory(Context context) {
        try {
            NetworkUtils.init();
            return context.getCacheDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void loadConfig(Context context) {
        try {
            ApiResponse<ConfigureModel> configureModelResponse = JsonDataSource.loadFromAssets(context, "config.json", new TypeToken<ApiResponse<ConfigureModel>>() {

            }.getType());
            if (configureModelResponse != null && configureModelResponse.isSuccess()) {
                ArrayList<ConfigureModel> list = configureModelResponse.getData();
                // An empty or null data list leaves configureModel null, and the later loaders
                // then skip their work.
                configureModel = (list != null && list.size() > 0) ? list.get(0) : null;
                int expiration = configureModel != null ? configureModel.getCacheExpiration() : 0;
                // expiration is given in hours, 0 means always reload
                boolean expired = (expiration > 0 && (System.currentTimeMillis() - BackgroundPrefs.getLastSyncTime(context)) >= (expiration * DateUtils.HOUR_IN_MILLIS)) || (expiration == 0);
                // uiConfigModel must be set before loadThemes and loadRadios, because both call
                // isSingleApp.
                loadUiConfig(context, expired);
                loadThemes(context, expired);
                loadRadios(context, expired);

                // The sync time is recorded only for a positive expiration in an online app with a
                // connection. With expiration 0 it is never written, and every launch counts as
                // expired anyway.
                if (expired && expiration > 0 && configureModel != null) {
                    if (configureModel.isOnlineApp() && NetworkUtils.isOnline(context)) {
                        BackgroundPrefs.setLastSyncTime(context, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadUiConfig(Context context, boolean refresh) {
        try {
            if (configureModel != null) {


                boolean isOnline = configureModel.isOnlineApp();
                if (isOnline) {

                    String cacheUrl = configureModel.getUrlEndPoint();
                    String apiKey = configureModel.getApiKey();
                    // The network is tried on a refresh or when nothing is cached yet.
                    boolean hasCache = isCached(6);
                    ArrayList<UIConfigModel> listCachedAll = null;
                    // Without a connection or a successful response, listCachedAll stays null and
                    // the steps below fall back to the cache and then the asset.
                    if (refresh || !hasCache) {
                        if (NetworkUtils.isOnline(context)) {
                            ApiResponse<UIConfigModel> networkResponse = JsonDataSource.fetchUiConfig(cacheUrl, apiKey);
                            if (networkResponse != null && networkResponse.isSuccess()) {
                                listCachedAll = networkResponse.getData();
                                putList(6, listCachedAll);
                            }
                        }
                    }

                    // The disk copy is used only if it existed before this call and the network
                    // gave nothing.
                    if (hasCache) {
                        if (listCachedAll == null || listCachedAll.size() == 0) {
                            invalidate(context, 6);
                            listCachedAll = (ArrayList<UIConfigModel>) getList(6);
                        }
                    }

                    // As a last resort the bundled ui.json is loaded and also written into the
                    // cache, so the next run finds it cached.
                    if (listCachedAll == null || listCachedAll.size() == 0) {
                        ApiResponse<UIConfigModel> assetResponse = JsonDataSource.loadFromAssets(context, "ui.json", new TypeToken<ApiResponse<UIConfigModel>>() {}.getType());
                        if (assetResponse != null && assetResponse.isSuccess()) {
                            listCachedAll = assetResponse.getData();
                            putList(6, listCachedAll);
                        }
                    }
                    // If every source is empty, uiConfigModel keeps its previous value.
                    if (listCachedAll != null && listCachedAll.size() > 0) {
                        uiConfigModel = listCachedAll.get(0);
                    }
                } else {
                    ApiResponse<UIConfigModel> uiConfigResponse = JsonDataSource.loadFromAssets(context, "ui.json", new TypeToken<ApiResponse<UIConfigModel>>() {}.getType());
                    if (uiConfigResponse != null && uiConfigResponse.isSuccess()) {
                        ArrayList<UIConfigModel> listUIConfig = uiConfigResponse.getData();
                        // Unlike the online branch, an empty asset list here sets uiConfigModel to
                        // null.
                        uiConfigModel = (listUIConfig != null && listUIConfig.size() > 0) ? listUIConfig.get(0) : null;
                        putList(6, listUIConfig);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public final void loadThemes(Context context, boolean refresh) {
        try {
            // An autoTheme value of 0 is treated as the default mode, which allows the network
            // fetch below.
            int autoTheme = BackgroundPrefs.getAutoTheme(context);

            if (configureModel != null) {
                boolean isOnline = configureModel.isOnlineApp();
                if (isOnline) {
                    boolean singleApp = isSingleApp();
                    String cacheUrl = configureModel.getUrlEndPoint();
                    String apiKey = configureModel.getApiKey();
                    boolean hasCache = isCached(4);
                    boolean isDefault = autoTheme == 0;
                    ArrayList<ThemeModel> listCachedAll;

                    // The network is skipped only when autoTheme is non-zero, a cache exists, and
                    // this is not a single-app refresh. For example, autoTheme 1 with singleApp,
                    // refresh and cache all true still fetches. In the skip case listCachedAll
                    // stays null and no theme is saved.
                    if (!isDefault && (!singleApp || !refresh) && hasCache) {
                        listCachedAll = null;
                    } else {
                        listCachedAll = null;
                        if (NetworkUtils.isOnline(context)) {
                            ApiResponse<ThemeModel> response = JsonDataSource.fetchThemes(cacheUrl, apiKey);
                            if (response != null && response.isSuccess()) {
                                listCachedAll = response.getData();
                                putList(4, listCachedAll);
                            }
                        }

                        if (hasCache) {
                            if (listCachedAll == null || listCachedAll.size() == 0) {
                                invalidate(context, 4);
                                listCachedAll = (ArrayList<ThemeModel>) getList(4);
                            }
                        }
                    }


                    if (listCachedAll != null && listCachedAll.size() > 0) {
                        // Only the first theme is saved, together with the endpoint URL. There is
                        // no asset fallback in the online branch.
                        BackgroundPrefs.saveTheme(context, listCachedAll.get(0), cacheUrl);
                    }
                } else {

                    ApiResponse<ThemeModel> themeResponse = JsonDataSource.loadFromAssets(context, "themes.json", new TypeToken<ApiResponse<ThemeModel>>() {}.getType());
                    if (themeResponse != null && themeResponse.isSuccess()) {
                        ArrayList<ThemeModel> listTheme = themeResponse.getData();
                        // Bundled themes are saved only in default mode (autoTheme 0).
                        if (listTheme != null && listTheme.size() > 0 && autoTheme == 0) {
                            BackgroundPrefs.saveTheme(context, listTheme.get(0), this.configureModel.getUrlEndPoint());
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every element must be a FavoriteItem, or the cast throws. Only the first element with a
     * matching id is changed. The index returned comes from indexOf, so it follows the list's
     * equals. It returns -1 when the list is null, empty or has no match.
     */
    public int updateFavorite(ArrayList<Object> list, long id, boolean val) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                FavoriteItem radioModel = (FavoriteItem) list.get(i);
                if (radioModel.getId() == id) {
                    radioModel.setFavorite(val);
                    return list.indexOf(radioModel);
                }
            }
        }

        return -1;
    }

    public UIConfigModel getUiConfigModel() {
        return uiConfigModel;
    }

    public ConfigureModel getConfigureModel() {
        return configureModel;
    }

    public ArrayList<?> getList(int type) {

        if (cache != null) {
            ArrayList<?> listFavoriteTemp;
            // Reading the favorites list (id 5) first forces every entry's favorite flag to true.
            // The cache is then queried again for the returned list.
            if (type == 5) {
                listFavoriteTemp = cache.getList(5);
                if (listFavoriteTemp != null && listFavoriteTemp.size() > 0) {
                    for (RadioModel radioModel : (ArrayList<RadioModel>) listFavoriteTemp) {
                        radioModel.setFavorite(true);
                    }

                }
            }

            return cache.getList(type);
        }
        return null;


    }

    /**
     * The keyword, names and tags are compared in lower case. A name matches only as a prefix and
     * tags match anywhere. An empty keyword returns a 200 response with no data, and an empty
     * radio list does the same. Matches are clones, so editing them leaves the cache unchanged.
     */
    public ApiResponse<Object> searchRadios(String keyword) {
        ApiResponse<Object> response = new ApiResponse<>(200, "");
        if (!TextUtils.isEmpty(keyword)) {
            keyword = keyword.toLowerCase();

            ArrayList<?> listRadiosTemp = getList(2);
            if (listRadiosTemp != null && listRadiosTemp.size() > 0) {
                ArrayList<Object> listSearch = new ArrayList<>();
                // The data list is attached before matching, so a non-empty radio list with no
                // match yields an empty list rather than no data.
                response.setData(listSearch);
                for (int i = 0; i < listRadiosTemp.size(); i++) {
                    RadioModel radio = (RadioModel) listRadiosTemp.get(i);
                    String name = radio.getName();
                    String tags = radio.getTags();
                    if ((name != null && name.toLowerCase().startsWith(keyword)) || (tags != null && tags.toLowerCase().contains(keyword))) {
                        listSearch.add(radio.cloneObject());
                    }
                }
            }


        }
        return response;
    }

    /**
     * Writes through to TypedCache. It does nothing after release.
     */
    public void putList(int type, ArrayList<?> radioModels) {
        if (cache != null) {
            cache.putList(type, radioModels);
        }
    }

    public final boolean isCached(int type) {
        if (cache != null) {
            return cache.isCached(type);
        }
        return false;
    }

    public boolean isSingleApp() {
        // It is false while no UI config is loaded, which makes loadRadios return without doing
        // anything.
        return uiConfigModel != null && !uiConfigModel.isMultiApp();
    }

    /**
     * Releases the cache and clears the singleton. References kept by callers still work, but
     * their cache calls become no-ops.
     */
    public void release() {
        if (cache != null) {
            cache.release();
            cache = null;
        }
        instance = null;
    }

    public boolean isSameList(ArrayList<? extends FavoriteItem> listCache, ArrayList<? extends FavoriteItem> listNew) {
        try {
            int sizeCache = listCache != null ? listCache.size() : 0;
            int sizeNew = listNew != null ? listNew.size() : 0;
            // Two empty or null lists give false, because sizeNew must be positive. Otherwise the
            // lists must have equal size and elements equal pairwise in the same order.
            if (sizeNew > 0 && sizeCache == sizeNew) {
                for (int i = 0; i < sizeCache; i++) {
                    FavoriteItem radioCache = listCache.get(i);
                    FavoriteItem radioNew = listNew.get(i);
                    if (!radioCache.equals(radioNew)) {
                        return false;
                    }
                }


                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final File getTempDirectory(Context context) {
        File cacheDirectory = getCacheDirectory(context);
        if (cacheDirectory != null) {
            // Cache files live in a .temp subfolder of the app cache directory, created on demand.
            // A failed mkdirs is not checked.
            File file = new File(cacheDirectory, ".temp");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        return null;
    }

    /**
     * The favorites list is read once per call. Each item in the list is then checked against it
     * by id, so the cost grows with the product of the two sizes.
     */
    public void markFavorites(ArrayList<? extends FavoriteItem> list, int type) {
        ArrayList<?> listFavorite = getList(type);
        if (list != null && list.size() > 0) {
            for (FavoriteItem radio : list) {
                // A null or empty favorites list makes containsId return false, which clears every
                // flag.
                radio.setFavorite(containsId((ArrayList<FavoriteItem>) listFavorite, radio.getId()));
            }
        }
    }

    public final boolean containsId(ArrayList<? extends FavoriteItem> collection, long id) {
        try {
            if (collection != null && collection.size() > 0) {
                for (FavoriteItem favorite : collection) {
                    if (favorite.getId() == id) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getLastFmApiKey() {
        // With no UI config the player value defaults to 6. Any value of 4 or more returns null,
        // so for example uiPlayer 2 returns the configured key and 4 returns null.
        int uiPlayer = uiConfigModel != null ? uiConfigModel.getUiPlayer() : 6;
        if (uiPlayer >= 4) {
            return null;
        }
        return configureModel != null ? configureModel.getLastFmApiKey() : null;
    }

    public final void loadRadios(Context context, boolean refresh) {
        try {
            boolean isOnline = configureModel != null && configureModel.isOnlineApp();
            boolean singleApp = isSingleApp();
            // Radios are loaded only in single-app mode. Otherwise radioModel keeps its previous
            // value.
            if (!singleApp) {
                return;
            }
            Type type = new TypeToken<ApiResponse<RadioModel>>() {}.getType();
            if (!isOnline) {
                ApiResponse<RadioModel> response = JsonDataSource.loadFromAssets(context, "radios.json", type);
                if (response != null && response.isSuccess()) {
                    ArrayList<RadioModel> list = response.getData();
                    // Bundled radios are always written into the cache under id 9, even when there
                    // is no network involved.
                    putList(9, list);
                    radioModel = (list != null && list.size() > 0) ? list.get(0) : null;
                }
            } else {
                String cacheUrl = configureModel.getUrlEndPoint();
                String apiKey = configureModel.getApiKey();
                boolean hasCache = isCached(9);
                ArrayList<RadioModel> list = null;
                if (refresh || !hasCache) {
                    if (NetworkUtils.isOnline(context)) {

                        ApiResponse<RadioModel> radioResponse = JsonDataSource.fetchRadios(cacheUrl, apiKey, 0, 1);
                        if (radioResponse != null && radioResponse.isSuccess()) {
                            list = radioResponse.getData();
                            radioModel = (list != null && list.size() > 0) ? list.get(0) : null;
                            if (radioModel != null) {
                                putList(9, list);
                                // A successful fetch with a non-null first radio is cached and
                                // ends the method, so the disk fallback is skipped.
                                return;
                            }
                        }
                    }
                }
                // The fallback reloads id 9 from disk only if it was cached before this call. With
                // no cache and a failed fetch, radioModel is left unchanged.
                if (hasCache && (list == null || list.size() == 0)) {
                    invalidate(context, 9);
                    list = (ArrayList<RadioModel>) getList(9);
                    radioModel = (list != null && list.size() > 0) ? list.get(0) : null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void clearType(int typeCache) {
        if (cache != null) {
            cache.clear(typeCache);
        }
    }

    /**
     * Clears the type on the shared background executor, so this method returns before the
     * clearing has happened.
     */
    public void clearTypeInBackground(int typeCache) {
        AppExecutors.getInstance().backgroundExecutor().execute(() -> clearType(typeCache));
    }
}
