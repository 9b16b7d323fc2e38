package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.norlavex.coupon.CouponApp;
import com.norlavex.coupon.dao.DaoStruct.AppInfo;

import coupon.stub.CouponService;
import coupon.stub.OnTheBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The update check, download, checks and prompt, on the TV box with the service stand-in. */
public class UpdateTest extends OnTheBox {

    boolean promptShown() {
        return box.activity.upgradePrompt != null && box.activity.upgradePrompt.isShowing();
    }

    /** Where the highlighted (primary-coloured) prompt button and the other one stand on screen. */
    int labelX(boolean lit) {
        int primary = box.activity.getResources().getColor(com.norlavex.coupon.R.color.colorPrimary);
        for (TextView label : new TextView[] {box.activity.upgradePrompt.upgradeButton, box.activity.upgradePrompt.cancelButton}) {
            if ((label.getCurrentTextColor() == primary) == lit) {
                int[] at = new int[2];
                label.getLocationOnScreen(at);
                return at[0];
            }
        }
        throw new AssertionError("no " + (lit ? "lit" : "unlit") + " button");
    }

    /** The update info as the service gives it, with this md5 and version. */
    static AppInfo info(String md5, int versionCode) {
        AppInfo info = new AppInfo();
        info.versionCode = versionCode;
        info.downLink = service.baseUrl() + "/files/update.apk";
        info.md5 = md5;
        info.contentNote = "";
        info.releaseNote = new String[] {"note"};
        return info;
    }

    static String servedMd5() throws Exception {
        return CouponService.md5Hex(Files.readAllBytes(service.updateFile.toPath()));
    }

    void check(AppInfo info) {
        UpdateHelper.checkUpdate(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsOfferedAndUpgradeStartsTheInstaller() throws Exception {
        assertTrue(box.passUntil(this::promptShown, 15));
        assertEquals("修复播放卡顿\n新增商品分类\n", box.activity.upgradePrompt.tipMessage.getText().toString());
        assertTrue(box.activity.upgradePrompt.upgradeFocused);
        assertTrue(new File(UpdateHelper.getApkDir(), "2.apk").isFile());

        box.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(box.activity.upgradePrompt.upgradeFocused);
        assertTrue(labelX(true) < labelX(false));
        box.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(box.activity.upgradePrompt.upgradeFocused);
        assertTrue(labelX(true) > labelX(false));
        box.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(promptShown());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.norlavex.coupon.file.provider/apk/2.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedUpdateAnswerOffersNothing() throws Exception {
        File served = service.updateFile;
        service.updateFile = new File("target/update/none.apk"); // the service answers 500
        try {
            box.pass(11);
        } finally {
            service.updateFile = served;
        }
        assertTrue(service.hitCount("/api/update") > 0);
        assertFalse(promptShown());
    }

    @Test
    public void md5MatchesInEitherCaseOnly() throws Exception {
        check(info("0123456789abcdef0123456789abcdef", 2));
        assertFalse(promptShown());
        assertEquals(0, UpdateHelper.getApkDir().listFiles().length);

        check(info(servedMd5().toUpperCase(), 2));
        assertTrue(promptShown());
    }

    @Test
    public void fileSignedByAnotherKeyIsDeletedAndNotOffered() throws Exception {
        shadowOf(CouponApp.instance.getPackageManager()).getInternalMutablePackageInfo(CouponApp.instance.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        check(info(servedMd5(), 2));
        assertFalse(promptShown());
        assertEquals(0, UpdateHelper.getApkDir().listFiles().length);
    }

    @Test
    public void versionNotNewerDeletesEveryCachedApk() throws Exception {
        File cached = new File(UpdateHelper.getApkDir(), "2.apk");
        Files.write(cached.toPath(), new byte[] {1});
        Files.write(new File(UpdateHelper.getApkDir(), "temp.apk").toPath(), new byte[] {1});
        check(info(servedMd5(), 1));
        assertFalse(promptShown());
        assertEquals(0, UpdateHelper.getApkDir().listFiles().length);
    }

    @Test
    public void verifiedFileIsReusedWithoutDownloading() throws Exception {
        check(info(servedMd5(), 2));
        box.activity.upgradePrompt.reset();
        int downloads = service.hitCount("/files/update.apk");
        check(info(servedMd5(), 2));
        assertTrue(promptShown());
        assertEquals(downloads, service.hitCount("/files/update.apk"));
    }

    @Test
    public void cancelAndBackHideThePromptWithoutInstalling() throws Exception {
        check(info(servedMd5(), 2));
        box.key(KeyEvent.KEYCODE_DPAD_LEFT);
        box.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(promptShown());

        check(info(servedMd5(), 2));
        box.key(KeyEvent.KEYCODE_BACK);
        assertFalse(promptShown());
        assertFalse(box.activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(box.activity.upgradePrompt);
    }
}
