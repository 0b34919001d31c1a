/*
 * A java.net CookieStore that keeps cookies in memory and also in a SharedPreferences file chosen
 * per signed-in user. The constructor names the file from a hash of the current user name and
 * loads every stored entry into the cache. add updates the cache and writes the cookie as JSON
 * under its name. Values of token cookies, as judged by the login provider, are encrypted before
 * they are written and decrypted on load. Lookups ignore the URI and return copies of the cache.
 * destroy drops the singleton so that the next getInstance binds to whoever is signed in then.
 */
package com.soldenix.clickmobile.marsupials.Networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.Encryption;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookiesStorage implements CookieStore {

    private static final String KEY_COMMENT = "comment";
    private static final String KEY_COMMENT_URL = "comment_url";
    private static final String KEY_DISCARD = "discard";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_MAX_AGE = "max_age";
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";
    private static final String KEY_PORT_LIST = "port_list";
    private static final String KEY_SECURE = "secure";
    private static final String KEY_VERSION = "version";
    private static final String KEY_VALUE = "value";
    private static CookiesStorage mInstance;
    private SharedPreferences mSP;
    private String spName;
    private Encryption encryption = new Encryption();

    /**
     * In-memory copy of the stored cookies. get and getCookies hand out copies of it.
     */
    private List<HttpCookie> mCache;

    private CookiesStorage(Context context) {
        // One preferences file per user
        try {
            // The file name is "CookiesStorage" plus a SHA-256 of the user name. If hashing
            // throws, the Base64 of the name's bytes is used instead. spName is also the key
            // argument for encrypt and decrypt.
            spName = "CookiesStorage" + encryption.toSha256(Authentication.getInstance().getCurrentUserName());
        }
        catch (Exception e){
            spName = "CookiesStorage" + Base64.encodeToString(Authentication.getInstance().getCurrentUserName().getBytes(), Base64.DEFAULT);
        }

        mSP = context.getSharedPreferences(spName , Context.MODE_PRIVATE);
        mCache = new ArrayList<>();
        loadToCache();
    }

    private void loadToCache() {

        // Clears first so that a reload does not duplicate entries.
        mCache.clear();

        // Each preference key is a cookie name, and its value is the cookie's JSON.
        for (String key : mSP.getAll().keySet())
            try {
                JSONObject cookieJsonObj = new JSONObject(mSP.getString(key, ""));
                HttpCookie cookie;
                if (Authentication.getInstance().getLoginProvider().isTokenCookie(key)){
                    // Token cookies are stored encrypted as a JSON array of bytes
                    String encryptedJsonValue = cookieJsonObj.getString(KEY_VALUE);
                    // The encrypted value was saved with Arrays.toString, for example "[12, -5,
                    // 7]", which also parses as a JSON array.
                    JSONArray arr = new JSONArray(encryptedJsonValue);
                    int size = arr.length();
                    byte[] value = new byte[size];
                    for (int i=size-1; i >= 0; i--){
                        // Each element goes through its decimal text. A value outside -128..127
                        // throws, and the whole cookie is skipped.
                        value[i] = Byte.valueOf(String.valueOf(arr.getInt(i)));
                    }
                    cookie = new HttpCookie(key, encryption.decrypt(spName, value));
                }
                else
                    cookie = new HttpCookie(key, cookieJsonObj.getString(KEY_VALUE));
                // The optional fields are tested with has() because add puts possibly null values,
                // and org.json's put with a null value removes the key.
                if (cookieJsonObj.has(KEY_COMMENT))
                    cookie.setComment(cookieJsonObj.getString(KEY_COMMENT));
                if (cookieJsonObj.has(KEY_COMMENT_URL))
                    cookie.setCommentURL(cookieJsonObj.getString(KEY_COMMENT_URL));
                // discard, max_age, secure and version are read without a check. If any is missing
                // the entry throws and is skipped.
                cookie.setDiscard(cookieJsonObj.getBoolean(KEY_DISCARD));
                if (cookieJsonObj.has(KEY_DOMAIN))
                    cookie.setDomain(cookieJsonObj.getString(KEY_DOMAIN));
                cookie.setMaxAge(cookieJsonObj.getInt(KEY_MAX_AGE));
                if (cookieJsonObj.has(KEY_PATH))
                    cookie.setPath(cookieJsonObj.getString(KEY_PATH));
                if (cookieJsonObj.has(KEY_PORT_LIST))
                    cookie.setPortlist(cookieJsonObj.getString(KEY_PORT_LIST));
                cookie.setSecure(cookieJsonObj.getBoolean(KEY_SECURE));
                cookie.setVersion(cookieJsonObj.getInt(KEY_VERSION));
                mCache.add(cookie);
            }
            catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * Returns the single instance of Cookies Storage class
     */
    public static CookiesStorage getInstance() {

        // The first call fixes the file to the user signed in at that moment, and later calls keep
        // it until destroy.
        if (mInstance == null)
            mInstance = new CookiesStorage(ClickMobileApplication.getAppContext());
        return mInstance;
    }



    /**
     * Adds the cookie to the collection and persists it.
     *
     * @param uri  The {@link URI}
     * @param cookie the {@link HttpCookie}
     */


    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {

        if (cookie != null) {
            // HttpCookie equality uses name, domain and path, so removing before adding replaces
            // an equal cookie instead of keeping two.
            mCache.remove(cookie);
            mCache.add(cookie);

            try {
                JSONObject cookieJsonObj = new JSONObject();
                cookieJsonObj.put(KEY_COMMENT, cookie.getComment());
                cookieJsonObj.put(KEY_COMMENT_URL, cookie.getCommentURL());
                cookieJsonObj.put(KEY_DISCARD, cookie.getDiscard());
                cookieJsonObj.put(KEY_DOMAIN, cookie.getDomain());
                cookieJsonObj.put(KEY_MAX_AGE, cookie.getMaxAge());
                cookieJsonObj.put(KEY_NAME, cookie.getName());
                cookieJsonObj.put(KEY_PATH, cookie.getPath());
                cookieJsonObj.put(KEY_PORT_LIST, cookie.getPortlist());
                cookieJsonObj.put(KEY_SECURE, cookie.getSecure());
                // Token values are encrypted with spName and stored as the text of the byte array,
                // which loadToCache parses back.
                if (Authentication.getInstance().getLoginProvider().isTokenCookie(cookie.getName()))
                    cookieJsonObj.put(KEY_VALUE, Arrays.toString(encryption.encrypt(spName, cookie.getValue())));
                else
                cookieJsonObj.put(KEY_VALUE, cookie.getValue());
                cookieJsonObj.put(KEY_VERSION, cookie.getVersion());
                // The key is the name alone, so on disk a later cookie with the same name replaces
                // an earlier one even when the domains differ.
                mSP.edit().putString(cookie.getName(), cookieJsonObj.toString()).apply();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    @Override
    public List<HttpCookie> get(URI uri) {
        // The URI is ignored: every cached cookie is returned, as a fresh list that the caller may
        // change.
        return new ArrayList<>(mCache);
    }

    /**
     * Get all the cookies in the storage.
     *
     * @return An {@link List<HttpCookie>} of {@link HttpCookie}
     * that in cookie storage at the time or an empty list if
     * there are no cookies in the storage.
     */


    @Override
    public List<HttpCookie> getCookies() {
        return new ArrayList<>(mCache);
    }


    /**
     * URIs are not tracked by this storage.
     *
     * @return An empty list.
     */


    @Override
    public List<URI> getURIs() {
        // Returns an empty list, since cookies are not stored by URI.
        return Collections.emptyList();
    }

    /**
     * Removes a cookie from storage.
     *
     * @param uri  The {@link URI}
     * @param cookie The {@link HttpCookie}
     * @return true if the cookie exists and was removed, otherwise false
     * @throws NullPointerException if {@code cookie} is {@code null}.
     */


    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null)
            throw new NullPointerException("cookie == null");
        // Removes the stored entry by name, and then removes the equal cookie from the cache.
        mSP.edit().remove(cookie.getName()).apply();

        return mCache.remove(cookie);
    }

    public void removeLocationServiceCookie(){
        try {
            int i = 0;
            // Removes only the first cached cookie named "service", ignoring case. The break right
            // after the removal means the loop never goes on over the changed list.
            for (HttpCookie cookie : mCache) {
                if ("service".equalsIgnoreCase(cookie.getName())) {
                    mCache.remove(i);
                    break;
                }
                i++;
            }
            // The stored key is removed by its exact lowercase name, whether or not a cached
            // cookie matched.
            mSP.edit().remove("service").apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removing all cookies from the cookie storage.
     *
     * @return true if something was removed, otherwise false
     */


    @Override
    public boolean removeAll() {
        mSP.edit().clear().apply();
        // Despite its name, the variable is true when the cache held cookies before it was
        // cleared.
        boolean empty = !mCache.isEmpty();
        mCache.clear();
        return empty;
    }

    public static void destroy() {
        // The next getInstance builds a new store, picking the file from the current user and
        // reloading it.
        mInstance = null;
    }
}
