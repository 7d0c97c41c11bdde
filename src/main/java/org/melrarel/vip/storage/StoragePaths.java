package org.melrarel.vip.storage;

import android.os.Environment;

/**
 * Names of the app's preferences and their keys, the storage folders, and the portal's address.
 */
public class StoragePaths {

    /** The shared preferences file that holds all keys below. */
    public static final String prefsName = "vip_settings";
    /** Boolean: empty the zip cache on the next start. */
    public static final String deleteZipKey = "delete_zips";
    /** The saved credentials, encoded by Tools.encodeCredential. */
    public static final String credentialsKey = "credentials";
    /** The stored session, encoded by Tools.encodeCredential. */
    public static final String sessionKey = "session";
    /** The account's licence key. */
    public static final String setting7 = "license_key";
    /** String set: the cookies the portal set. */
    public static final String cookiesKey = "cookies";
    /** The portal's session cookie, the one kept in cookiesKey. */
    public static final String cookieName = "portal_session";
    /** The chosen language code and its position in the settings list. */
    public static final String languageKey = "language";
    public static final String languagePositionKey = "language_position";

    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** Downloaded zips are kept under zips/ here. */
    public static final String EXTERNAL_FILES_PATH = EXTERNAL_STORAGE_PATH + "/Android/data/org.melrarel.vip/files";
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /** The portal's address; the system property portal.url points it elsewhere, e.g. at a server on this machine. */
    public static final String baseUrl = System.getProperty("portal.url", "https://portal.example/");
}
