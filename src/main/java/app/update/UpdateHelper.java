/*
 * Keeps the app up to date from a server description of the latest build. checkUpdate compares the
 * server version code with the installed one. When nothing is newer, it clears stored APKs.
 * Otherwise it reuses or downloads the APK into the external apk directory. A download is streamed
 * to temp.apk while its MD5 is computed. It becomes <versionCode>.apk only when the digest matches
 * and the archive is signed like the installed app. The verified file is then handed to the static
 * listener on the main thread.
 */
package app.update;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.norlavex.coupon.CouponApp;
import com.norlavex.coupon.dao.DaoStruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateHelper {
    //计算MD5值
    public static char HEX_DIGITS[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    /**
     * Writes two lowercase hex characters per byte, high nibble first, so a 16-byte MD5 gives 32
     * characters. The 0x0f mask drops sign extension: byte 0xA3 (-93) >> 4 is -6, and -6 & 0x0f is
     * 10, giving "a3".
     */
    static public String toHex(byte[] bytes) {
        final int  n = bytes.length;
        StringBuffer result = new StringBuffer(n * 2);
        for (int i = 0; i < n; i ++) {
            byte b = bytes[i];
            result.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return result.toString();
    }

    /**
     * Read only when the posted task runs on the main thread, so whichever listener is set at that
     * moment gets the event; if it is null the event is dropped.
     */
    public static DaoStruct.UpgradeListener listener = null;

    /**
     * The archive must parse, carry this app's package name and have a signature set equal to the
     * installed app's. HashSet equality ignores order and duplicates. Null or empty archive
     * signatures, null installed signatures or any exception give false.
     */
    private static boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = CouponApp.instance.getPackageManager();
            String packageName = CouponApp.instance.getPackageName();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !packageName.equals(archiveInfo.packageName) || archiveInfo.signatures == null) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            Log.i("UpdateHelper", "read apk signature error");
            return false;
        }
    }

    public static void installApk(File apkFile) {
        Log.i("UpdateHelper", "call install apk");
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Required because the activity is started from the application context rather than from
        // an Activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(apkFile);
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            uri = FileProvider.getUriForFile(CouponApp.instance, "com.norlavex.coupon.file.provider", apkFile);

            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        CouponApp.instance.startActivity(installIntent);
    }

    /**
     * Returns true as soon as the event is posted, even if no listener is set when it runs.
     * Returns false, posting nothing, when the file is missing, is not a regular file or fails the
     * signature check.
     */
    public static boolean installDownloadedApk(final File apkFile, final DaoStruct.AppInfo appInfo) {
        Log.i("UpdateHelper", "attempt to install apk");
        if (apkFile.exists() && apkFile.isFile() && isSignedLikeInstalledApp(apkFile)) {
            CouponApp.instance.postToMainThread(()-> {
                DaoStruct.UpgradeListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.event(apkFile, appInfo);
                }
            });
            return true;
        }
        return false;
    }

    public static void checkUpdate(DaoStruct.AppInfo appInfo) {

        // Stays -1 if the installed version cannot be read, so the method stops right after
        // joining the release notes.
        int cur_version_number = -1;
        try {
            cur_version_number = CouponApp.instance.getPackageManager().getPackageInfo(CouponApp.instance.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.i("UpdateHelper", "get version code error");
            e.printStackTrace();
        }

        // Runs before the version check, so notes are joined even when no update follows; notes
        // {"Fix", "New UI"} append "Fix\nNew UI\n".
        if (appInfo.releaseNote != null) {
            for (int j = 0; j < appInfo.releaseNote.length; j ++) {
                appInfo.contentNote += appInfo.releaseNote[j];
                appInfo.contentNote += "\n";
            }
        }

        if (cur_version_number < 0) {
            return;
        }

        // No newer build exists, so every regular .apk file in the directory is deleted, including
        // temp.apk.
        if (appInfo.versionCode <= cur_version_number) {
            Log.i("UpdateHelper", "is latest version");
            File[] apkFiles = getApkDir().listFiles();
            for (File f : apkFiles) {
                if (f.getName().endsWith(".apk")) {
                    if (f.isFile()) {
                        Log.i("UpdateHelper", "delete useless apk");
                        f.delete();
                    }
                }
            }

            return;
        }

        // Verified builds are kept by version code, e.g. 42 becomes 42.apk, so an earlier download
        // of the same build is reused without fetching again.
        File targetApkFile = new File(getApkDir(), String.format("%d.apk", appInfo.versionCode));

        if (installDownloadedApk(targetApkFile, appInfo)) {
            return;
        }

        Log.i("UpdateHelper", "downloading apk");
        // The versioned name only ever receives a file after both checks pass.
        File tempFile = new File(getApkDir(), "temp.apk");
        tempFile.delete();

        InputStream is = null;
        OutputStream os = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(appInfo.downLink).openConnection();
            conn.setConnectTimeout(15 * 1000);
            is = conn.getInputStream();
            os = new FileOutputStream(tempFile);

            int length = -1;
            byte[] buf = new byte[1024];
            MessageDigest digest;
            try {
                // Returning here still runs the finally block, which closes both streams.
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                return;
            }
            // Each chunk of up to 1024 bytes is written and hashed with the same length, so the
            // digest covers exactly the saved bytes.
            while(-1 != (length = is.read(buf))) {
                Log.i("UpdateHelper", "downloading apk");
                os.write(buf, 0, length);
                digest.update(buf, 0, length);
            }

            is.close();
            os.close();

            String md5str = toHex(digest.digest());
            Log.i("UpdateHelper", "server md5: " + appInfo.md5);
            Log.i("UpdateHelper", "local md5: " + md5str);

            // toHex yields lowercase, so both sides are lowercased; a mismatch deletes the temp
            // file.
            if (md5str.toLowerCase().equals(appInfo.md5.toLowerCase())){

                // installDownloadedApk checks the signature again on the renamed file before
                // notifying.
                if (isSignedLikeInstalledApp(tempFile)) {
                    tempFile.renameTo(targetApkFile);
                    installDownloadedApk(targetApkFile, appInfo);
                } else {
                    Log.i("UpdateHelper", "apk signature is not match");
                    tempFile.delete();
                }
            } else {
                Log.i("UpdateHelper", "md5 is not match");
                tempFile.delete();
            }

        }catch (Exception e) {
            Log.i("UpdateHelper", "download apk error");
            e.printStackTrace();
        } finally {

            // Covers the early return and exceptions; closing streams that are already closed is
            // harmless here, and errors are only printed.
            try {
                if (null != is)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != os)
                    os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static File getApkDir() {
        File dir = CouponApp.instance.getExternalFilesDir("apk");
        return dir;
    }
}
