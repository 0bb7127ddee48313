/*
 * Provides app-wide services: a lazily created install id, the chosen city, a shared HTTP client
 * and a small string cache kept in private files. Each cache entry has two parts under the same
 * CACHE_-prefixed key: the value in an app file and its save time in the SharedPreferences file
 * "prefs". putInCache writes both, getFromCache reads the file, and hasCacheExpired and
 * getCacheDate read the timestamp. onCreate must run first, because every other method uses prefs
 * or http.
 */
package lt.solderel.android.akropolis;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.github.ignition.support.http.IgnitedHttp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import lt.solderel.android.akropolis.entities.City;

import org.holoeverywhere.app.Application;
import org.joda.time.DateTime;

public class AkropolisApplication extends Application {

    private final static String TAG = "AkropolisApplication";

    private final static String PREF_UID = "PREF_UID";
    private final static String PREF_CITY = "PREF_CITY";

    /**
     * Used both as the cache file name prefix and as the prefs key prefix for the save timestamp.
     */
    private final static String CACHE_PREFIX = "CACHE_";

    /**
     * Created once in onCreate and handed out unchanged by getHttp.
     */
    private IgnitedHttp http;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        this.http = new IgnitedHttp(this);
        // This one private prefs file holds the uid, the city id, the "Check" flag and the cache
        // timestamps.
        this.prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Every image load defaults to caching on disc unless a caller passes other options.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * The id is made on first call and then reused. "and" plus a UUID with its four hyphens
     * removed gives 3 + 32 = 35 characters.
     */
    public String getUid() {
        String uid = this.prefs.getString(PREF_UID, null);
        if (uid == null) {
            uid = "and" + UUID.randomUUID().toString().replace("-", "");
            this.setPref(PREF_UID, uid);
        }
        return uid;
    }

    /**
     * Only the numeric id is stored, and commit writes it before returning.
     */
    public void setCity(City city) {
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putInt(PREF_CITY, city.id);
        ed.commit();
    }

    public City getCity() {
        // App version hack: reset the stored city once for version code 7 and later
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int code = pInfo.versionCode;
            // The "Check" flag is what keeps the reset to one time. If the package lookup fails,
            // the reset is skipped and the stored id is read as is.
            boolean check = prefs.getBoolean("Check", false);
            if (!check && code >= 7) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(PREF_CITY, 0);
                editor.putBoolean("Check", true);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Get city id
        int cityId = this.prefs.getInt(PREF_CITY, 0);
        // A stored 0, or no stored id, means no city has been chosen.
        return cityId == 0 ? null : City.byId(this, cityId);
    }

    /**
     * Registered means a non-null city comes back for the stored id.
     */
    public boolean isRegistered() {
        return this.getCity() != null;
    }

    private void setPref(String key, String value) {
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public IgnitedHttp getHttp() {
        return this.http;
    }

    /**
     * Scans the app's file names for CACHE_ plus key. This checks only that the entry exists, not
     * whether it has expired.
     */
    public boolean hasInCache(String key) {
        String pKey = CACHE_PREFIX + key;
        for (String fileName : this.fileList()) {
            if (fileName.equals(pKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * MODE_PRIVATE replaces any earlier file. The timestamp is updated only after the write and
     * close succeed. Any failure is printed and swallowed.
     */
    public void putInCache(String key, String value) {
        try {
            FileOutputStream fos = this.openFileOutput(CACHE_PREFIX + key, Context.MODE_PRIVATE);
            fos.write(value.getBytes());
            fos.close();
            this.updateCacheDate(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable entry gives "" rather than null.
     */
    public String getFromCache(String key) {
        String s;
        try {
            FileInputStream fis = this.openFileInput(CACHE_PREFIX + key);
            s = this.readFile(fis);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to get data from cache with key: " + key + ". Returning empty string.");
            s = "";
        }
        return s;
    }

    /**
     * Unlike getFromCache, an IOException here gives null.
     */
    public String getBundledData(int resourceId) {
        String s = null;
        try {
            InputStream is = this.getResources().openRawResource(resourceId);
            s = this.readFile(is);
        } catch (IOException e) {
        }
        return s;
    }

    /**
     * A key that was never saved reads as 0, so it always counts as expired.
     */
    public boolean hasCacheExpired(String key) {
        // Cache expires after one hour
        long saved = this.prefs.getLong(CACHE_PREFIX + key, 0);
        return System.currentTimeMillis() - saved > 3600000;
    }

    public void updateCacheDate(String key) {
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putLong(CACHE_PREFIX + key, System.currentTimeMillis());
        ed.commit();
    }

    /**
     * A key that was never saved formats epoch zero in the default time zone.
     */
    public String getCacheDate(String key) {
        long saved = this.prefs.getLong(CACHE_PREFIX + key, 0);
        DateTime date = new DateTime(saved);
        return String.format("%04d-%02d-%02d",
                date.getYearOfEra(), date.getMonthOfYear(), date.getDayOfMonth());
    }

    /**
     * readLine drops the line breaks, so content "a\nb" comes back as "ab".
     */
    private String readFile(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        for (String line; (line = r.readLine()) != null; ) {
            sb.append(line);
        }
        is.close();
        r.close();
        return sb.toString();
    }
}
