package org.melrarel.vip.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.R;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.c.ModInfo;
import org.melrarel.vip.c.PackageInfo2;
import org.melrarel.vip.c.ResourceInfo;
import org.melrarel.vip.c.UserInfo;
import org.melrarel.vip.service.BackgroundService;
import org.melrarel.vip.view.activities.LoginActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Tools{

    public static UserInfo userData;
    public static boolean userLoaded;
    public static List<PackageInfo2> installedApps = new CopyOnWriteArrayList<>();
    public static ArrayList<GameInfo> games = new ArrayList<>();
    // true once the installed-app scan has finished
    private static volatile boolean scanning = false;
    public static String formatSize(long size) {

        if(size <= 0) return "0";
        final String[] units = new String[]{ "B", "KB", "MB", "GB", "TB" };

        int digitGroups = (int)(Math.log10(size)/Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static File createTempDir(){
        File temp = new File(StoragePaths.EXTERNAL_STORAGE_PATH + "/.AR-" + System.nanoTime());
        if(!temp.exists()){
            temp.mkdir();
        }
        return temp;
    }

    public static UserInfo getUserData(){
        return userData;
    }

    public static int lastPathSeparatorIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        final int lastUnixPos = filename.lastIndexOf('/');
        final int lastWindowsPos = filename.lastIndexOf('\\');
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    public static boolean internalFileExists(String fName){
        Context context = AppStub.getAppContext();
        File file = context.getFileStreamPath(fName);
        return file.exists();
    }

    public static void deleteInternalFile(String fName){
        Context context = AppStub.getAppContext();
        File file = context.getFileStreamPath(fName);
        if(file.exists()){
            file.delete();
        }
    }

    private static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) AppStub.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BackgroundService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = AppStub.getAppContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean isScanning(){
        return scanning;
    }

    public static boolean isRtlLocale() {
        return isRtl(Locale.getDefault());
    }

    private static boolean isRtl(Locale locale) {
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static boolean hasWriteStoragePermission(String packageName){
        try {
            PackageManager pm = AppStub.getAppContext().getPackageManager();
            PackageInfo info    = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for(int i=0; i<info.requestedPermissions.length; i++){
                if((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    if(info.requestedPermissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Encodes a credential or session line for storage and for the portal; decodeCredential
     * reverses it.
     */
    public static String encodeCredential(String input) {
        return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Decodes what encodeCredential encoded, or gives null for what it cannot decode.
     */
    public static String decodeCredential(String input) {
        try {
            return new String(Base64.decode(input, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Keeps the session line in the saved token file.
     */
    public static void x3(String session) {
        saveSavedToken(session);
    }

    public static String[] getSavedCredentials(){
        SharedPreferences settings = AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
        String credentials = settings.getString(StoragePaths.credentialsKey, "null");
        if(credentials.equalsIgnoreCase("null")) return null;

        String dec_cred = decodeCredential(credentials);
        if(dec_cred == null){
            return null;
        }
        String[] split = dec_cred.split("::-::");
        return split;
    }

    public static void loadUserData(String user) {
        try{
            UserInfo userInfo = new Gson().fromJson(user,
                    new TypeToken<UserInfo>(){}.getType());
            Tools.setUserData(userInfo);
            if(userInfo == null) return;
            getUserData().deviceId = getDeviceId();
            userLoaded = true;
        } catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        if(getUserData() == null) return;
        fillAvatarUrl();
    }

    /**
     * This device's id.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(AppStub.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String readCachedGames(){
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        StringBuilder sb = new StringBuilder();
        try {
            String fName = "";

            // decode the file name
            int[] obfg = {
                    101,
                    151,
                    237,
                    28,
                    94,
                    118,
                    222,
                    19,
                    75,
                    35,
                    201,
                    245,
                    110
            };
            for(int em = 0; em < 13; em++) {
                int bdx = obfg[em] & 0xFF;
                bdx = (bdx >> 4) | (bdx << 4);
                bdx = bdx & 0xFF;
                bdx -= 227;
                bdx = bdx & 0xFF;
                bdx = (bdx << 6) | (bdx >> 2);
                bdx = bdx & 0xFF;
                bdx -= em;
                bdx = bdx & 0xFF;
                bdx++;
                bdx = bdx & 0xFF;
                bdx = (bdx << 1) | (bdx >> 7);
                bdx = bdx & 0xFF;
                bdx += 192;
                bdx = bdx & 0xFF;
                bdx = (bdx >> 4) | (bdx << 4);
                bdx = bdx & 0xFF;
                bdx += em;
                bdx = bdx & 0xFF;
                bdx += 176;
                bdx = bdx & 0xFF;
                fName += ((char) bdx);
            }

            fis = AppStub.getAppContext().openFileInput(fName);
            for (int readNum; (readNum = fis.read(buffer)) != -1;) {
                sb.append(new String(buffer, 0, readNum));
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String readStoredHash(){
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        StringBuilder sb = new StringBuilder();
        try {
            String fName = "";

            // decode the file name
            int[] ocx = {
                    206,
                    42,
                    234,
                    206,
                    62,
                    38,
                    194,
                    146,
                    246,
                    207,
                    202,
                    234,
                    181
            };

            for(int em = 0; em < 13; em++) {
                int cdx = ocx[em] & 0xFF;
                cdx ^= 0x4E;
                cdx = cdx & 0xFF;
                cdx ^= em;
                cdx = cdx & 0xFF;
                cdx ^= 0xED;
                cdx = cdx & 0xFF;
                cdx += em;
                cdx = cdx & 0xFF;
                cdx = (cdx << 1) | (cdx >> 7);
                cdx = cdx & 0xFF;
                cdx ^= 0xFF;
                cdx = cdx & 0xFF;
                cdx -= 1;
                cdx = cdx & 0xFF;
                cdx = (cdx << 5) | (cdx >> 3);
                cdx = cdx & 0xFF;
                cdx += 227;
                cdx = cdx & 0xFF;
                cdx ^= em;
                cdx = cdx & 0xFF;
                fName += ((char) (cdx));
            }
            fis = AppStub.getAppContext().openFileInput(fName);
            for (int readNum; (readNum = fis.read(buffer)) != -1;) {
                sb.append(new String(buffer, 0, readNum));
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String readSavedToken(){
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        StringBuilder sb = new StringBuilder();
        try {
            String fName = "";

            // decode the file name
            int[] ogx = {
                    102,
                    96,
                    56,
                    46,
                    88,
                    54,
                    34,
                    40,
                    30,
                    72,
                    30,
                    179,
                    12,
                    30,
                    36
            };
            for(int em = 0; em < 15; em++) {
                int gdx = ogx[em] & 0xFF;
                gdx++;
                gdx = gdx & 0xFF;
                gdx ^= 0xFF;
                gdx = gdx & 0xFF;
                gdx = (gdx << 1) | (gdx >> 7);
                gdx = gdx & 0xFF;
                gdx -= 3;
                gdx = gdx & 0xFF;
                gdx = (gdx << 6) | (gdx >> 2);
                gdx = gdx & 0xFF;
                gdx -= em;
                gdx = gdx & 0xFF;
                gdx--;
                gdx = gdx & 0xFF;
                gdx ^= 0xFC;
                gdx = gdx & 0xFF;
                gdx += em;
                gdx = gdx & 0xFF;
                gdx--;
                gdx = gdx & 0xFF;
                fName += ((char) gdx);
            }
            fis = AppStub.getAppContext().openFileInput(fName);
            for (int readNum; (readNum = fis.read(buffer)) != -1;) {
                sb.append(new String(buffer, 0, readNum));
            }
            fis.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }

    public static void scanInstalledSignedApps(){
        installedApps.clear();
        scanning = false;
        PackageManager pm = AppStub.getAppContext().getPackageManager();
        List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo appInfo : packs){
            try {
                if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0){
                        if(appInfo.packageName.equalsIgnoreCase("org.melrarel.tool")){
                            continue;
                        }
                        if(appInfo.packageName.equalsIgnoreCase("org.melrarel.vip")){
                            continue;
                        }
                        PackageInfo pckg = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNATURES);
                        Signature[] sign = pckg.signatures;
                        for(Signature mSign : sign){
                            final String TRUSTED_SIGNATURE = "308203c7308202afa00302010202043247df02300d06092a864886f70d01010b0500308193310b3009060355040613024d59311d301b0603550408131453656c616e676f7220446172756c20456873616e311230100603550407130943796265726a617961311b3019060355040a1312536167657220546563686e6f6c6f6769657331193017060355040b1310416e64726f69642052657075626c69633119301706035504031310416e64726f69642052657075626c6963301e170d3137303832343135313930325a170d3432303831383135313930325a308193310b3009060355040613024d59311d301b0603550408131453656c616e676f7220446172756c20456873616e311230100603550407130943796265726a617961311b3019060355040a1312536167657220546563686e6f6c6f6769657331193017060355040b1310416e64726f69642052657075626c69633119301706035504031310416e64726f69642052657075626c696330820122300d06092a864886f70d01010105000382010f003082010a02820101009f2b25bb71fb8c2e225cf9bee2a54b5aa83330c96649377b56bf0c6c787b79dc9093c651fc2dc160bf64bad3125f1b453f5a7a393dee52354297638e90a360b74344bbeed6bf244d66d22fd3ef23052ca26874293cc0468c94a378d9f888f54072208ed54a25c8bb6ab33c21e8174a663a2907f2bde7b5b91e72bea0c58d0a3eb25884fa2b3efe68445da7a51271254f6a2ecea33eaa73f7a14546c82622a67239f1ea1f63686d5fc6b85ea17e272eb5318fed930fe87f0347ea75aadb16f88ee9b261506d67dd702936b66dab879e6f68bab880997acc4e3dd26bac4e730591635015376da7da343ad0430f02295958c7692f9667df0fde2e29bd46dd603bf30203010001a321301f301d0603551d0e041604144c562b5f70c2b723491007e9ea1827c390c6eaa7300d06092a864886f70d01010b050003820101008af68225170d488798cee9fddeb897ac4a5d75533ac1710182027595f05f1f7b7a41825dbbb54e9da02e1960653e27222e05a7d1454141cc75b3dd93f9794898defd16f51213297a4e797f19b8d4082cda1375a40c3be654cb338b128719a1d065646fb54361c792bb660e8785b4cb503cfdae539328ee5dab308fe203b95ed58bebf1e1b6aa39df85aba0dbb3f675c3c08872ec1aee99d63bce29f5eff08421eb0c62f580cf6a742c915e48bfbd243616c175639e3338cb2cf804ebdf04919d8686f7bbbbc6d4fe7bd13f87c0376209f10d68fe12e4399ac821fdb6ce1698882b2b94db82aa05ddd6df0ec0e300484eb7723e22a36ce361b02329f69b7946a2";
                            if(mSign.toCharsString().equals(TRUSTED_SIGNATURE)){
                                String sum = computeFileMd5(appInfo.sourceDir);
                                if(sum == null) sum = "error";
                                long versioncode = PackageInfoCompat.getLongVersionCode(pckg);
                                PackageInfo2 pckg2 = new PackageInfo2(appInfo.packageName, pckg.versionName, versioncode, sum);
                                installedApps.add(pckg2);
                            }
                        }
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        scanning = true;
    }

    public static void scanInstalledSignedAppsAsync(){
        installedApps.clear();
        scanning = false;
        new Thread(() -> {
            PackageManager pm = AppStub.getAppContext().getPackageManager();
            List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo appInfo : packs){
                try {
                    if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        if((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0){
                            if(appInfo.packageName.equalsIgnoreCase("org.melrarel.tool")){
                                continue;
                            }
                            if(appInfo.packageName.equalsIgnoreCase("org.melrarel.vip")){
                                continue;
                            }
                            PackageInfo pckg = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNATURES);
                            Signature[] sign = pckg.signatures;
                            for(Signature mSign : sign){
                                final String TRUSTED_SIGNATURE = "308203c7308202afa00302010202043247df02300d06092a864886f70d01010b0500308193310b3009060355040613024d59311d301b0603550408131453656c616e676f7220446172756c20456873616e311230100603550407130943796265726a617961311b3019060355040a1312536167657220546563686e6f6c6f6769657331193017060355040b1310416e64726f69642052657075626c69633119301706035504031310416e64726f69642052657075626c6963301e170d3137303832343135313930325a170d3432303831383135313930325a308193310b3009060355040613024d59311d301b0603550408131453656c616e676f7220446172756c20456873616e311230100603550407130943796265726a617961311b3019060355040a1312536167657220546563686e6f6c6f6769657331193017060355040b1310416e64726f69642052657075626c69633119301706035504031310416e64726f69642052657075626c696330820122300d06092a864886f70d01010105000382010f003082010a02820101009f2b25bb71fb8c2e225cf9bee2a54b5aa83330c96649377b56bf0c6c787b79dc9093c651fc2dc160bf64bad3125f1b453f5a7a393dee52354297638e90a360b74344bbeed6bf244d66d22fd3ef23052ca26874293cc0468c94a378d9f888f54072208ed54a25c8bb6ab33c21e8174a663a2907f2bde7b5b91e72bea0c58d0a3eb25884fa2b3efe68445da7a51271254f6a2ecea33eaa73f7a14546c82622a67239f1ea1f63686d5fc6b85ea17e272eb5318fed930fe87f0347ea75aadb16f88ee9b261506d67dd702936b66dab879e6f68bab880997acc4e3dd26bac4e730591635015376da7da343ad0430f02295958c7692f9667df0fde2e29bd46dd603bf30203010001a321301f301d0603551d0e041604144c562b5f70c2b723491007e9ea1827c390c6eaa7300d06092a864886f70d01010b050003820101008af68225170d488798cee9fddeb897ac4a5d75533ac1710182027595f05f1f7b7a41825dbbb54e9da02e1960653e27222e05a7d1454141cc75b3dd93f9794898defd16f51213297a4e797f19b8d4082cda1375a40c3be654cb338b128719a1d065646fb54361c792bb660e8785b4cb503cfdae539328ee5dab308fe203b95ed58bebf1e1b6aa39df85aba0dbb3f675c3c08872ec1aee99d63bce29f5eff08421eb0c62f580cf6a742c915e48bfbd243616c175639e3338cb2cf804ebdf04919d8686f7bbbbc6d4fe7bd13f87c0376209f10d68fe12e4399ac821fdb6ce1698882b2b94db82aa05ddd6df0ec0e300484eb7723e22a36ce361b02329f69b7946a2";
                                if(mSign.toCharsString().equals(TRUSTED_SIGNATURE)){
                                    String sum = computeFileMd5(appInfo.sourceDir);
                                    if(sum == null) sum = "error";
                                    long versioncode = PackageInfoCompat.getLongVersionCode(pckg);
                                    PackageInfo2 pckg2 = new PackageInfo2(appInfo.packageName, pckg.versionName, versioncode, sum);
                                    installedApps.add(pckg2);
                                }
                            }
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            scanning = true;
        }).start();
    }

    public static void saveCredentials(String user, String pass){
        SharedPreferences settings = AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String joint = user + "::-::" + pass;
        String enc = encodeCredential(joint);
        editor.putString(StoragePaths.credentialsKey, enc);
        editor.apply();
        editor.commit();
    }

    public static void saveUserSession(){
        SharedPreferences settings = AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(StoragePaths.setting7, getUserData().licenseKey);
        String token = getUserData().userId + ";" + getUserData().deviceId + ";" + getUserData().tokenA;
        String enc = encodeCredential(token);
        editor.putString(StoragePaths.sessionKey, enc);
        editor.apply();
        editor.commit();
        String newToken = getUserData().licenseKey + ";" +
                getUserData().userId + ";" +
                getUserData().deviceId + ";" +
                getUserData().tokenA + ";" +
                "https://portal.example";
        x3(newToken);
    }

    public static void showSessionExpiredNotification(BackgroundService context){
        Intent i = new Intent(context, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 1000,
                i, 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "normalInfo")
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentTitle(context.getString(R.string.txtSessionExpiredTitle))
                        .setContentText(context.getString(R.string.txtSessionExpiredBody))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);
        Notification note = builder.build();
        NotificationManagerCompat notif = NotificationManagerCompat.from(context);
        notif.notify(3000, note);
    }

    public static void showUpdateNotification(BackgroundService context, ResourceInfo gameInfo){
        Intent i = new Intent(context, MainNavigationActivity.class);
        i.putExtra("isUpdate", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 1001,
                i, 0);
        Random rand = new Random();
        int random = rand.nextInt(10000) + 3001;
        if(gameInfo.updateType == 1){
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "updatedGame")
                            .setSmallIcon(R.drawable.notify_modupdate_v1)
                            .setContentTitle(context.getString(R.string.txtUpdateNewGame))
                            .setContentText(context.getString(R.string.txtUpdateNewGameBody, gameInfo.name))
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true);
            Notification note = builder.build();
            NotificationManagerCompat notif = NotificationManagerCompat.from(context);
            notif.notify(random, note);
        }else{
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "updatedGame")
                            .setSmallIcon(R.drawable.notify_modupdate_v1)
                            .setContentTitle(context.getString(R.string.txtUpdateUpdatedMod))
                            .setContentText(context.getString(R.string.txtUpdateUpdatedModBody, gameInfo.name))
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true);
            Notification note = builder.build();
            NotificationManagerCompat notif = NotificationManagerCompat.from(context);
            notif.notify(random, note);
        }
    }

    public static void fillAvatarUrl(){
        if(getUserData().avatar.equalsIgnoreCase("local_avatar")){
            String username = getUserData().userName;
            String firstChar = "?";
            for(int i=0; i<username.length(); i++){
                char c = username.charAt(i);
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    firstChar = Character.toString(c);
                    break;
                }
            }
            getUserData().avatar = "https://ui-avatars.com/api/?length=1&rounded=true&size=128&name=" + firstChar;
        }else{
            return;
        }
    }

    public static void loadResourceImage(Context context, ImageView target, int imageId){
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(imageId).apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(target);
    }

    public static void checkUpdates(List<GameInfo> gameLibrary){
        if(!isScanning()){
            return;
        }
        for(GameInfo libElement : gameLibrary){
            if(libElement.manifestData == null){
                continue;
            }
            for(PackageInfo2 installedApp : installedApps){
                if(libElement.packageName.equalsIgnoreCase(installedApp.packageName)){
                    libElement.gameInstalled = true;
                    if(Long.parseLong(libElement.versionCode) > installedApp.versionCode){
                        libElement.updateNeeded = true;
                    }else{
                        if(libElement.manifestData != null){
                           List<ModInfo> modCheck = libElement.manifestData.mods;
                           if(modCheck != null){
                               libElement.updateNeeded = true;
                               for(ModInfo modElement : modCheck){
                                   if(installedApp.packageMd5.equalsIgnoreCase(modElement.md5)){
                                       libElement.updateNeeded = false;
                                       break;
                                   }
                               }
                           }
                        }
                    }
                }
            }
        }
    }

    public static void setScanning(boolean stat){
        scanning = stat;
    }

    public static File getZipFile(String packageName, String version){
        String zipDir = StoragePaths.EXTERNAL_FILES_PATH + "/zips/" + packageName;
        ensureDirectory(zipDir);
        File zip = new File(zipDir + "/" + version);
        return zip;
    }

    public static void loadRoundedImage(Context context, ImageView target, String avatarUrl, int strokeWidth, int colorId){
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();
        if(strokeWidth > 0){
            Glide.with(context).load(avatarUrl).apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            target.setImageDrawable(resource);
                            try{
                                int _colorId = ContextCompat.getColor(context, colorId);
                                BitmapDrawable drawable = (BitmapDrawable) resource;
                                Bitmap bitmap = drawable.getBitmap();
                                if (bitmap != null) {
                                    Bitmap rounded = createCircleBitmap(bitmap, strokeWidth, _colorId);
                                    BitmapDrawable result = new BitmapDrawable(context.getResources(), rounded);
                                    target.setImageDrawable(result);
                                }else{
                                    target.setImageDrawable(resource);
                                }
                            }catch (Exception e) {
                                Timber.e(e, "onResourceReady: ");
                            }
                        }
                    });
        }else{
            Glide.with(context).load(avatarUrl).apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(target);
        }
    }

    public static String getUrlPath(String url){
        try {
            URL u = new URL(url);
            return getFileName(u.getPath());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void loadImage(Context context, ImageView target, String imageUrl){
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(imageUrl).apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(target);
    }

    public static String formatBinarySize(long bytes)
    {
        long divisor = 1;
        String prefix[] = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };
        for (String currentPrefix : prefix) {
            if (bytes < (divisor * 1024)) {
                DecimalFormat df = new DecimalFormat("#.##");
                return String.format("%s %s", df.format((double) bytes / divisor), currentPrefix);
            }
            divisor *= 1024;
        }
        return "-1 B";
    }

    public static void setUserData(UserInfo userData) {
        Tools.userData = userData;
    }

    public static void ensureDirectory(String dir){
        File direct = new File(dir);
        if(!direct.exists()){
            direct.mkdirs();
        }
    }

    public static void showLicenseNotification(BackgroundService context){
        Intent i = new Intent(context, MainNavigationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 2001,
                i, 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "licenseStatus")
                        .setSmallIcon(R.drawable.notify_license_v2)
                        .setContentTitle(context.getString(R.string.txtLicenseActive))
                        .setPriority(Notification.PRIORITY_LOW)
                        .setContentIntent(pIntent)
                        .setOngoing(true)
                        .setAutoCancel(true);
        Notification note = builder.build();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForeground(3002, note);
        }else{
            NotificationManagerCompat notif = NotificationManagerCompat.from(context);
            notif.notify(3002, note);
        }
    }

    public static void clearDirectory(File dir){
        if(dir.isDirectory()){
            File[] files = dir.listFiles();
            for(File file : files){
                deleteRecursively(file);
            }
        }
    }

    public static String hashString(String input){
        try {
            // decode the digest algorithm name
            int[] oxg = {
                    250,
                    80,
                    165
            };
            String ctm32 = "";
            for(int em = 0; em < 3; em++) {
                int gdx = oxg[em] & 0xFF;
                gdx -= 29;
                gdx = gdx & 0xFF;
                gdx -= em;
                gdx = gdx & 0xFF;
                gdx = (gdx << 6) | (gdx >> 2);
                gdx = gdx & 0xFF;
                gdx += 191;
                gdx = gdx & 0xFF;
                gdx ^= em;
                gdx = gdx & 0xFF;
                gdx = (gdx << 7) | (gdx >> 1);
                gdx = gdx & 0xFF;
                gdx ^= 0xFF;
                gdx = gdx & 0xFF;
                gdx -= 232;
                gdx = gdx & 0xFF;
                gdx ^= em;
                gdx = gdx & 0xFF;
                gdx += 81;
                gdx = gdx & 0xFF;
                ctm32 += ((char) gdx);
            }
            // decode the per-byte format pattern
            String s16m = "";
            int[] sxa = {
                    200,
                    212,
                    86,
                    191
            };
            for(int em = 0; em < 4; em++) {
                int mhi = sxa[em] & 0xFF;
                mhi += 25;
                mhi = mhi & 0xFF;
                mhi ^= em;
                mhi = mhi & 0xFF;
                mhi++;
                mhi = mhi & 0xFF;
                mhi -= em;
                mhi = mhi & 0xFF;
                mhi++;
                mhi = mhi & 0xFF;
                mhi ^= 0xFF;
                mhi = mhi & 0xFF;
                mhi--;
                mhi = mhi & 0xFF;
                mhi ^= 0x89;
                mhi = mhi & 0xFF;
                mhi = (mhi << 1) | (mhi >> 7);
                mhi = mhi & 0xFF;
                mhi ^= em;
                mhi = mhi & 0xFF;
                s16m += ((char) mhi);
            }
            MessageDigest md = MessageDigest.getInstance(ctm32);
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(String.format(s16m,digest[i]));
            }
            return hexString.toString().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteStoredToken(){
        try {
            String fName = "";

            // decode the file name
            int[] ogx = {
                    0x66,
                    0x60,
                    0x38,
                    0x2e,
                    0x58,
                    0x36,
                    0x22,
                    0x28,
                    30,
                    0x48,
                    30,
                    0xb3,
                    0x0c,
                    30,
                    0x24
            };
            for(int em = 0; em < 15; em++) {
                int gdx = ogx[em] & 0xFF;
                gdx++;
                gdx = gdx & 0xFF;
                gdx ^= 0xFF;
                gdx = gdx & 0xFF;
                gdx = (gdx << 1) | (gdx >> 7);
                gdx = gdx & 0xFF;
                gdx -= 3;
                gdx = gdx & 0xFF;
                gdx = (gdx << 6) | (gdx >> 2);
                gdx = gdx & 0xFF;
                gdx -= em;
                gdx = gdx & 0xFF;
                gdx--;
                gdx = gdx & 0xFF;
                gdx ^= 0xFC;
                gdx = gdx & 0xFF;
                gdx += em;
                gdx = gdx & 0xFF;
                gdx--;
                gdx = gdx & 0xFF;
                fName += ((char) gdx);
            }
            deleteInternalFile(fName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void verifyStoredFiles(){
        try {
            String ernfile1 = "";

            // decode the cached games file name
            int[] obfg = {
                    101,
                    151,
                    237,
                    28,
                    94,
                    118,
                    222,
                    19,
                    75,
                    35,
                    201,
                    245,
                    110
            };
            for(int em = 0; em < 13; em++) {
                int bdx = obfg[em] & 0xFF;
                bdx = (bdx >> 4) | (bdx << 4);
                bdx = bdx & 0xFF;
                bdx -= 227;
                bdx = bdx & 0xFF;
                bdx = (bdx << 6) | (bdx >> 2);
                bdx = bdx & 0xFF;
                bdx -= em;
                bdx = bdx & 0xFF;
                bdx++;
                bdx = bdx & 0xFF;
                bdx = (bdx << 1) | (bdx >> 7);
                bdx = bdx & 0xFF;
                bdx += 192;
                bdx = bdx & 0xFF;
                bdx = (bdx >> 4) | (bdx << 4);
                bdx = bdx & 0xFF;
                bdx += em;
                bdx = bdx & 0xFF;
                bdx += 176;
                bdx = bdx & 0xFF;
                ernfile1 += ((char) bdx);
            }

            String ernfile2 = "";

            // decode the stored hash file name
            int[] ocx = {
                    206,
                    42,
                    234,
                    206,
                    62,
                    38,
                    194,
                    146,
                    246,
                    207,
                    202,
                    234,
                    181
            };

            for(int em = 0; em < 13; em++) {
                int cdx = ocx[em] & 0xFF;
                cdx ^= 0x4E;
                cdx = cdx & 0xFF;
                cdx ^= em;
                cdx = cdx & 0xFF;
                cdx ^= 0xED;
                cdx = cdx & 0xFF;
                cdx += em;
                cdx = cdx & 0xFF;
                cdx = (cdx << 1) | (cdx >> 7);
                cdx = cdx & 0xFF;
                cdx ^= 0xFF;
                cdx = cdx & 0xFF;
                cdx -= 1;
                cdx = cdx & 0xFF;
                cdx = (cdx << 5) | (cdx >> 3);
                cdx = cdx & 0xFF;
                cdx += 227;
                cdx = cdx & 0xFF;
                cdx ^= em;
                cdx = cdx & 0xFF;
                ernfile2 += ((char) (cdx));
            }
            if(!internalFileExists(ernfile1) || !internalFileExists(ernfile2)){
                deleteInternalFile(ernfile1);
                deleteInternalFile(ernfile2);
                return;
            }
            String appList = readCachedGames();
            String remoteHash = readStoredHash();
            String hashNew = hashString(appList);
            if(!remoteHash.equalsIgnoreCase(hashNew)){
                deleteInternalFile(ernfile1);
                deleteInternalFile(ernfile2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearZipCache(){
        File zipCache = new File(StoragePaths.EXTERNAL_FILES_PATH + "/zips/");
        if(zipCache.exists()){
            Tools.deleteRecursively(zipCache);
            zipCache.mkdir();
        }else{
            zipCache.mkdir();
        }
    }

    public static void saveCachedGames(String data){
        if(data == null){
            return;
        }
        try {
            String ernfile1 = "";

            // decode the file name
            int[] obfg = {
                    101,
                    151,
                    237,
                    28,
                    94,
                    118,
                    222,
                    19,
                    75,
                    35,
                    201,
                    245,
                    110
            };
            for(int em = 0; em < 13; em++) {
                int bdx = obfg[em] & 0xFF;
                bdx = (bdx >> 4) | (bdx << 4);
                bdx = bdx & 0xFF;
                bdx -= 227;
                bdx = bdx & 0xFF;
                bdx = (bdx << 6) | (bdx >> 2);
                bdx = bdx & 0xFF;
                bdx -= em;
                bdx = bdx & 0xFF;
                bdx++;
                bdx = bdx & 0xFF;
                bdx = (bdx << 1) | (bdx >> 7);
                bdx = bdx & 0xFF;
                bdx += 192;
                bdx = bdx & 0xFF;
                bdx = (bdx >> 4) | (bdx << 4);
                bdx = bdx & 0xFF;
                bdx += em;
                bdx = bdx & 0xFF;
                bdx += 176;
                bdx = bdx & 0xFF;
                ernfile1 += ((char) bdx);
            }
            FileOutputStream fos = AppStub.getAppContext().openFileOutput(ernfile1, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            if (!dst.exists()) {
                dst.createNewFile();
            }
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                out.close();
            }
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
        }
    }

    public static Locale getLocale(Context context){
        String language = context.getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE)
                .getString(StoragePaths.languageKey, Locale.getDefault().getLanguage());
        return new Locale(language);
    }

    public static void saveStoredHash(String data){
        try {
            String ernfile2 = "";

            // decode the file name
            int[] ocx = {
                    206,
                    42,
                    234,
                    206,
                    62,
                    38,
                    194,
                    146,
                    246,
                    207,
                    202,
                    234,
                    181
            };
            for(int em = 0; em < 13; em++) {
                int cdx = ocx[em] & 0xFF;
                cdx ^= 0x4E;
                cdx = cdx & 0xFF;
                cdx ^= em;
                cdx = cdx & 0xFF;
                cdx ^= 0xED;
                cdx = cdx & 0xFF;
                cdx += em;
                cdx = cdx & 0xFF;
                cdx = (cdx << 1) | (cdx >> 7);
                cdx = cdx & 0xFF;
                cdx ^= 0xFF;
                cdx = cdx & 0xFF;
                cdx -= 1;
                cdx = cdx & 0xFF;
                cdx = (cdx << 5) | (cdx >> 3);
                cdx = cdx & 0xFF;
                cdx += 227;
                cdx = cdx & 0xFF;
                cdx ^= em;
                cdx = cdx & 0xFF;
                ernfile2 += ((char) (cdx));
            }
            FileOutputStream fos = AppStub.getAppContext().openFileOutput(ernfile2, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void createNotificationChannels(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            List<NotificationChannel> channels = new ArrayList<>();
            String name = "Game Update Information";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("updatedGame", name, importance);
            channels.add(channel);
            name = "Generic Notifications";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel("normalInfo", name, importance);
            channels.add(channel);
            name = "License Information";
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel("licenseStatus", name, importance);
            channels.add(channel);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = AppStub.getAppContext().getSystemService(NotificationManager.class);
            if(notificationManager != null){
                notificationManager.createNotificationChannels(channels);
            }
        }
    }

    public static void saveSavedToken(String data){
        if(data == null){
            return;
        }
        try {
            String fName = "";

            // decode the file name
            int[] ogx = {
                    0x66,
                    0x60,
                    0x38,
                    0x2e,
                    0x58,
                    0x36,
                    0x22,
                    0x28,
                    30,
                    0x48,
                    30,
                    0xb3,
                    0x0c,
                    30,
                    0x24
            };
            for(int em = 0; em < 15; em++) {
                int gdx = ogx[em] & 0xFF;
                gdx++;
                gdx = gdx & 0xFF;
                gdx ^= 0xFF;
                gdx = gdx & 0xFF;
                gdx = (gdx << 1) | (gdx >> 7);
                gdx = gdx & 0xFF;
                gdx -= 3;
                gdx = gdx & 0xFF;
                gdx = (gdx << 6) | (gdx >> 2);
                gdx = gdx & 0xFF;
                gdx -= em;
                gdx = gdx & 0xFF;
                gdx--;
                gdx = gdx & 0xFF;
                gdx ^= 0xFC;
                gdx = gdx & 0xFF;
                gdx += em;
                gdx = gdx & 0xFF;
                gdx--;
                gdx = gdx & 0xFF;
                fName += ((char) gdx);
            }
            FileOutputStream fos = AppStub.getAppContext().openFileOutput(fName, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void startBackgroundService(){
        if(!isServiceRunning()){
            Intent startIntent = new Intent(AppStub.getAppContext(), BackgroundService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                AppStub.getAppContext().startForegroundService(startIntent);
            }else{
                AppStub.getAppContext().startService(startIntent);
            }
        }
    }

    public static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                deleteRecursively(c);
        }
        f.delete();
    }

    /**
     * Starts the app again from its sign-in screen, in a new task.
     */
    public static void restartApp(){
        Intent intent = new Intent(AppStub.getAppContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppStub.getAppContext().startActivity(intent);
    }

    public static void stopBackgroundService(){
        Intent stopIntent = new Intent(AppStub.getAppContext(), BackgroundService.class);
        AppStub.getAppContext().stopService(stopIntent);
    }

    public static void cleanupTempDirs(){
        if(AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName,
                Context.MODE_PRIVATE).getBoolean(StoragePaths.deleteZipKey, false)){
            clearZipCache();
        }
        try{
            File externalStorageDir = new File(StoragePaths.EXTERNAL_STORAGE_PATH);
            for(File temp : externalStorageDir.listFiles()){
                if(temp.isDirectory()){
                    if(temp.getName().contains(".AR-")) {
                        Tools.deleteRecursively(temp);
                    }
                }
            }
        } catch (Exception e){

        }
    }

    @SuppressLint("InvalidAnalyticsName")
    public static void logout(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppStub.getAppContext());
        if(Tools.getUserData() != null){
            // decode the analytics parameter keys and event name
            int[] alf = new int[]{
                    0x30,
                    0x24,
                    0x23,
                    0x26,
                    0xff,
                    0xf9,
                    0x2f,
                    0x00,
                    0x00
            };
            String randoml = "";
            for(int em=0; em<alf.length; em++){
                int pxd = alf[em] & 0xFF;
                pxd -= 50;
                pxd = pxd & 0xFF;
                pxd ^= 0xD6;
                pxd = pxd & 0xFF;
                pxd -= 150;
                pxd = pxd & 0xFF;
                pxd ^= 0xFF;
                pxd = pxd & 0xFF;
                pxd++;
                pxd = pxd & 0xFF;
                pxd ^= em;
                pxd = pxd & 0xFF;
                pxd -= em;
                pxd = pxd & 0xFF;
                pxd--;
                pxd = pxd & 0xFF;
                pxd -= em;
                pxd = pxd & 0xFF;
                pxd--;
                pxd = pxd & 0xFF;
                randoml += (char)(pxd);
            }
            
            int[] qlm = new int[]{
                    0xb1,
                    0xa2,
                    0x99,
                    0xd4,
                    0x8b,
                    0xb4,
                    0xd5,
                    0x9c,
                    0xe3,
                    0xc6,
                    0xe7
            };
            String klii1 = "";
            for(int em=0; em<qlm.length; em++){
                int sfx = qlm[em] & 0xFF;
                sfx ^= 0xFF;
                sfx = sfx & 0xFF;
                sfx--;
                sfx = sfx & 0xFF;
                sfx ^= em;
                sfx = sfx & 0xFF;
                sfx ^= 0xE9;
                sfx = sfx & 0xFF;
                sfx = (sfx << 5) | (sfx >> 3);
                sfx = sfx & 0xFF;
                sfx--;
                sfx = sfx & 0xFF;
                sfx ^= em;
                sfx = sfx & 0xFF;
                sfx = (sfx << 2) | (sfx >> 6);
                sfx = sfx & 0xFF;
                sfx ^= 0x22;
                sfx = sfx & 0xFF;
                sfx -= em;
                sfx = sfx & 0xFF;
                klii1 += (char)(sfx);
            }
    
            int[] blikd = new int[]{
                    0xd1,
                    0xd7,
                    0xdf,
                    0xef,
                    0xf3,
                    0xf5,
                    0x4f,
                    0xdd,
                    0xc3,
                    0x1a,
                    0xfb,
                    0xc7,
                    0xf3
            };
            String klii2 = "";
            for(int em=0; em<blikd.length; em++){
                int aix = blikd[em] & 0xFF;
                aix = (aix << 2) | (aix >> 6);
                aix = aix & 0xFF;
                aix--;
                aix = aix & 0xFF;
                aix = (aix << 5) | (aix >> 3);
                aix = aix & 0xFF;
                aix ^= 0xFF;
                aix = aix & 0xFF;
                aix ^= 0x45;
                aix = aix & 0xFF;
                aix ^= em;
                aix = aix & 0xFF;
                aix += em;
                aix = aix & 0xFF;
                aix ^= em;
                aix = aix & 0xFF;
                aix ^= 0x1E;
                aix = aix & 0xFF;
                aix ^= em;
                aix = aix & 0xFF;
                klii2 += (char)(aix);
            }
    
            int[] slm = new int[]{
                    0xf5,
                    0xb4,
                    0x26,
                    0x06,
                    0xa2,
                    0xe0
            };
            String klii3 = "";
            for(int em=0; em<slm.length; em++){
                int filx = slm[em] & 0xFF;
                filx ^= 0xff;
                filx = filx & 0xFF;
                filx ^= em;
                filx = filx & 0xFF;
                filx++;
                filx = filx & 0xFF;
                filx += em;
                filx = filx & 0xFF;
                filx += 0x63;
                filx = filx & 0xFF;
                filx ^= 0x27;
                filx = filx & 0xFF;
                filx += 0x44;
                filx = filx & 0xFF;
                filx += em;
                filx = filx & 0xFF;
                filx = (filx << 3) | (filx >> 5);
                filx = filx & 0xFF;
                filx += em;
                filx = filx & 0xFF;
                klii3 += (char)(filx);
            }
    
            Bundle bundle = new Bundle();
            bundle.putInt(randoml, Tools.getUserData().userId);
            bundle.putString(klii1, Tools.getUserData().userName);
            bundle.putString(klii2, Tools.getUserData().deviceId);
    
            mFirebaseAnalytics.logEvent(klii3, bundle);
        }
        Tools.userData = null;
        SharedPreferences prefs = AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(StoragePaths.sessionKey).apply();
        editor.remove(StoragePaths.credentialsKey).apply();
        editor.commit();
        stopBackgroundService();
        Intent intent = new Intent(AppStub.getAppContext(), LoginActivity.class);
        //Clear all activities and start new task
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppStub.getAppContext().startActivity(intent);
    }

    public static JSONObject getLoginPayload() {
        JSONObject obj = new JSONObject();
        String userKey = "";
        String passKey = "";

        {
            // decode the key for the stored user value
            int[] anum = new int[]{
                    0xd3,
                    0x56,
                    0xe0,
                    0x58,
                    0xd4,
                    0x6a,
                    0xda,
                    0x63,
            };
            for(int em=0; em<anum.length; em++){
                int lxd = anum[em] & 0xFF;
                lxd -= em;
                lxd = lxd & 0xFF;
                lxd = (lxd << 1) | (lxd >> 7);
                lxd = lxd & 0xFF;
                lxd ^= 0xFF;
                lxd = lxd & 0xFF;
                lxd ^= em;
                lxd = lxd & 0xFF;
                lxd = (lxd << 1) | (lxd >> 7);
                lxd = lxd & 0xFF;
                lxd += 41;
                lxd = lxd & 0xFF;
                lxd = (lxd << 6) | (lxd >> 2);
                lxd = lxd & 0xFF;
                lxd ^= em;
                lxd = lxd & 0xFF;
                lxd -= 1;
                lxd = lxd & 0xFF;
                lxd -= em;
                lxd = lxd & 0xFF;
                userKey += (char)(lxd);
            }
        }

        {
            // decode the key for the stored password value
            int[] erg = new int[]{
                    0x1,
                    0x47,
                    0x19,
                    0x1b,
                    0x35,
                    0x97,
                    0x5,
                    0x7f,
            };
            for(int em=0; em<erg.length; em++){
                int tuu = erg[em] & 0xFF;
                tuu ^= 0x94;
                tuu = tuu & 0xFF;
                tuu--;
                tuu = tuu & 0xFF;
                tuu -= em;
                tuu = tuu & 0xFF;
                tuu += 0xf8;
                tuu = tuu & 0xFF;
                tuu ^= 0x4e;
                tuu = tuu & 0xFF;
                tuu ^= em;
                tuu = tuu & 0xFF;
                tuu += em;
                tuu = tuu & 0xFF;
                tuu--;
                tuu = tuu & 0xFF;
                tuu -= em;
                tuu = tuu & 0xFF;
                tuu = (tuu >> 2) | (tuu << 6);
                tuu = tuu & 0xFF;
                passKey += (char)(tuu);
            }
        }
        try{
            String[] cred = getSavedCredentials();
            if(cred != null) {
                obj.put(userKey, encodeCredential(cred[0]));
                obj.put(passKey, encodeCredential(cred[1]));
            } else{
                return null;
            }
        } catch( JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    public static String computeFileMd5(String sourceDir) {
        // decode the digest algorithm name
        int[] heifg = new int[]{
                0xfa,
                0x50,
                0xa5,
        };
        String oyei2 = "";
        for(int em=0; em<heifg.length; em++){
            int uif = heifg[em] & 0xFF;
            uif -= 29;
            uif = uif & 0xFF;
            uif -= em;
            uif = uif & 0xFF;
            uif = (uif << 6) | (uif >> 2);
            uif = uif & 0xFF;
            uif += 191;
            uif = uif & 0xFF;
            uif ^= em;
            uif = uif & 0xFF;
            uif = (uif << 7) | (uif >> 1);
            uif = uif & 0xFF;
            uif ^= 0xFF;
            uif = uif & 0xFF;
            uif -= 232;
            uif = uif & 0xFF;
            uif ^= em;
            uif = uif & 0xFF;
            uif += 81;
            uif = uif & 0xFF;
            oyei2 += (char)(uif);
        }

        // decode the per-byte format pattern
        int[] trqf = new int[]{
                0xc8,
                0xd4,
                0x56,
                0xbf,
        };
        String[] stre2 = trqf.length > 0 ? new String[trqf.length] : null;

        for(int em=0; em<trqf.length; em++){
            int cok = trqf[em] & 0xFF;
            cok += 25;
            cok = cok & 0xFF;
            cok ^= em;
            cok = cok & 0xFF;
            cok += 1;
            cok = cok & 0xFF;
            cok -= em;
            cok = cok & 0xFF;
            cok += 1;
            cok = cok & 0xFF;
            cok ^= 0xff;
            cok = cok & 0xFF;
            cok -= 1;
            cok = cok & 0xFF;
            cok ^= 0x89;
            cok = cok & 0xFF;
            cok = (cok << 1) | (cok >> 7);
            cok = cok & 0xFF;
            cok ^= em;
            cok = cok & 0xFF;
            stre2[em] = ("" + ((char)(cok)));
        }
        String hexFormat = "";
        for(int em=0; em<stre2.length; em++){
            hexFormat += stre2[em];
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(oyei2);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "file2md5()-> Exception while getting digest");
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(sourceDir);
        } catch (FileNotFoundException e) {
            Timber.e(e, "file2md5()-> Exception while getting FileInputStream");
            return null;
        }
        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5sum.length; i++) {
                hexString.append(String.format(hexFormat,md5sum[i]));
            }
            return hexString.toString().toLowerCase();
        } catch (IOException e) {
            throw new RuntimeException("file2md5()-> Unable to process file for MD5");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Timber.e(e, "file2md5()-> Exception on closing MD5 input stream");
                return null;
            }
        }
    }

    public static Bitmap createCircleBitmap(Bitmap bitmap, int strokeWidth, int colorId) {
        if (bitmap == null || (bitmap.isRecycled())) {
            return null;
        }
        int targetWidth = bitmap.getWidth() + strokeWidth;
        int targetHeight = bitmap.getHeight() + strokeWidth;
        Bitmap targetBitmap =
                Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        Canvas canvas = new Canvas(targetBitmap);
        float radius = targetWidth > targetHeight ? targetHeight / 2f : targetWidth / 2f;
        canvas.drawCircle(targetWidth / 2, targetHeight / 2, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorId);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(targetWidth / 2, targetHeight / 2, radius - strokeWidth / 2, paint);
        return targetBitmap;
    }

    public static long getAvailableStorage(){
        return getAvailableBytes(Environment.getExternalStorageDirectory());
    }

    private static long getAvailableBytes(File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize;
            long availableBlocks;
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
            return availableBlocks * blockSize;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getMaxGameVersion() {
        String data = Tools.readCachedGames();
        ArrayList<GameInfo> game_library = null;
        try{
            game_library = new Gson().fromJson(data,
                    new TypeToken<ArrayList<GameInfo>>(){}.getType());
        } catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        if(game_library == null) return 0;
        int max = 0;
        for(int i = 0; i < game_library.size(); i++) {
            if (game_library.get(i).resourceId > max) {
                max = game_library.get(i).resourceId;
            }
        }
        return max;
    }

    public static int getMaxGameBuild() {
        String data = Tools.readCachedGames();
        ArrayList<GameInfo> game_library = null;
        try{
            game_library = new Gson().fromJson(data,
                    new TypeToken<ArrayList<GameInfo>>(){}.getType());
        } catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        if(game_library == null) return 0;
        int max = 0;
        for(int i = 0; i < game_library.size(); i++) {
            if (game_library.get(i).currentVersionId > max) {
                max = game_library.get(i).currentVersionId;
            }
        }
        return max;
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        checkNoNullByte(path);
        int index = Tools.lastPathSeparatorIndex(path);
        return path.substring(index + 1);
    }

    private static void checkNoNullByte(String data) {
        final int length = data.length();
        for (int i = 0; i < length; i++) {
            if (data.charAt(i) == '\u0000') {
                throw new IllegalArgumentException("Null byte present in file/path name. There are no "
                        + "known legitimate use cases for such data, but several injection attacks "
                        + "may use it");
            }
        }
    }
}
