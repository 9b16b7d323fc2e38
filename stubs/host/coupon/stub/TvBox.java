package coupon.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.d.a.play.PlayController;
import c.d.a.play.ProductPagerAdapter;
import c.d.a.play.ProductViewHolder;
import c.d.a.play.UpgradeTipView;

import com.norlavex.coupon.CouponApp;
import com.norlavex.coupon.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the TV box that hosts the app: it boots the app in Robolectric on a TV-sized screen,
 * turns typed commands into remote keys, plays the video decoder's part, moves the clock, and
 * prints what the screen shows. Its package manager knows the installed app's signature (the
 * update key that the build makes) and reads archives' signers (ArchivePackageManager).
 * Run by start.sh; main() starts the coupon service stand-in and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = ArchivePackageManager.class)
public class TvBox {

    public MainActivity activity;

    public static void main(String[] args) throws Exception {
        CouponService service = serve(600 * 1000L);
        System.out.println("coupon service at " + service.baseUrl());
        Result result = JUnitCore.runClasses(TvBox.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        service.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        TvBox box = boot();
        System.out.println(box.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            System.out.println("> " + line);
            try {
                box.command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println(box.screen());
        }
    }

    /** Starts the coupon service stand-in on a free port with the build's update file, and points the app at it. */
    public static CouponService serve(long tokenLifeMillis) throws Exception {
        CouponService service = new CouponService(0, new File("stubs/service"), tokenLifeMillis);
        service.updateFile = new File("target/update/update.apk");
        service.start().pointAppHere();
        return service;
    }

    /**
     * Switches the box on: installs the app with the update key's signature, starts the launcher
     * activity, and waits (in real time, the clock standing) for the first product list answer.
     */
    public static TvBox boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed package reports the update key's certificate as its signer, whereas a real
        // install takes its signers from the APK's own signing.
        installed.signatures = new Signature[] {updateKeySignature()};
        PlayController.instance = null;
        TvBox box = new TvBox();
        box.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long until = System.currentTimeMillis() + 20000;
        while (CouponApp.instance.service.products.getValue() == null && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        box.pass(0.1);
        return box;
    }

    /** The certificate of the key that the build signs the update file with. */
    public static Signature updateKeySignature() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update/update.p12")) {
            store.load(in, "android".toCharArray());
        }
        return new Signature(store.getCertificate("update").getEncoded());
    }

    public void command(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "up": key(KeyEvent.KEYCODE_DPAD_UP); break;
            case "down": key(KeyEvent.KEYCODE_DPAD_DOWN); break;
            case "left": key(KeyEvent.KEYCODE_DPAD_LEFT); break;
            case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
            case "center": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "wait": pass(Double.parseDouble(w[1])); break;
            case "prepared": prepared(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
            // Completion comes only from the end command, passing a fresh MediaPlayer, not from a
            // decoder reaching the end of the file as on a device.
            case "end": video().getOnCompletionListener().onCompletion(new MediaPlayer()); idle(); break;
            case "fail": video().getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); idle(); break;
            default: throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** A press of the remote: key down, then key up. */
    public void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * Lets time pass for the app in 100 ms steps. Before each step the app's background work (its
     * own threads and the io scheduler's) gets up to 2 s of real time to finish.
     */
    public void pass(double seconds) throws InterruptedException {
        for (long left = Math.round(seconds * 1000); left > 0; left -= 100) {
            Thread.sleep(5);
            for (long until = System.currentTimeMillis() + 2000; appBusy() && System.currentTimeMillis() < until; ) {
                Thread.sleep(5);
            }
            // The main looper's clock moves only here, in steps of at most 100 ms, rather than on
            // its own as on a device; for example, wait 0.25 idles 100, then 100, then 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
    }

    static boolean appBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if (name.matches("Thread-\\d+")
                    || name.startsWith("RxCachedThreadScheduler") && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Lets time pass, as pass does, until the condition holds or the seconds are up. */
    public boolean passUntil(BooleanSupplier condition, double seconds) throws InterruptedException {
        for (long left = Math.round(seconds * 1000); left > 0 && !condition.getAsBoolean(); left -= 100) {
            pass(0.1);
        }
        return condition.getAsBoolean();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The decoder has prepared the current video, which is width x height. */
    public void prepared(final int width, final int height) {
        // Unlike a real MediaPlayer, which reports the decoded video's size, this one returns the
        // width and height given in the prepared command.
        video().getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        });
        idle();
    }

    public ShadowVideoView video() {
        return shadowOf(PlayController.getInstance().playerView.videoView);
    }

    public ProductViewHolder holder() {
        ProductPagerAdapter adapter = (ProductPagerAdapter) activity.viewPager.getAdapter();
        return adapter == null ? null : adapter.getHolder(activity.viewPager.getCurrentItem());
    }

    /** What the screen shows, one fact a line. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        PlayController pc = PlayController.getInstance();
        ProductViewHolder h = holder();
        if (activity.viewPager.getAdapter() != null) {
            s.append("page: ").append(activity.viewPager.getCurrentItem() + 1).append(" of ")
                    .append(activity.viewPager.getAdapter().getItemCount()).append('\n');
        }
        if (h != null) {
            s.append("title: ").append(h.titleView.getText()).append('\n');
            s.append("shop: ").append(h.shopView.getText()).append('\n');
            s.append("coupon: ").append(h.couponView.getText()).append('\n');
            s.append("validity: ").append(h.validityView.getText()).append('\n');
            boolean struck = (h.originalPriceView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
            s.append("original price: ").append(h.originalPriceView.getText()).append(struck ? " (struck through)" : "").append('\n');
            s.append("price: ").append(h.priceView.getText()).append('\n');
            s.append("cover: ").append(shown(h.coverImage)).append(", play icon: ").append(shown(h.playIcon)).append('\n');
        }
        s.append("qr cover: ").append(shown(activity.previewLayer));
        if (pc.coverView.getDrawable() instanceof BitmapDrawable) {
            Bitmap qr = ((BitmapDrawable) pc.coverView.getDrawable()).getBitmap();
            s.append(", qr ").append(qr.getWidth()).append('x').append(qr.getHeight());
        }
        s.append('\n');
        ViewGroup.LayoutParams lp = pc.playerView.getLayoutParams();
        s.append("player: ").append(shown(pc.playerContainer)).append(", path: ").append(video().getVideoPath())
                .append(", ").append(video().getCurrentVideoState() == ShadowVideoView.PAUSE ? "paused" : "not paused")
                .append(", size: ").append(lp.width).append('x').append(lp.height).append('\n');
        s.append("pause panel: ").append(activity.hintLayer.getVisibility() == View.VISIBLE ? "open" : "closed").append('\n');
        s.append("empty view: ").append(shown(activity.emptyView)).append('\n');
        if (activity.upgradePrompt != null && activity.upgradePrompt.isShowing()) {
            UpgradeTipView prompt = activity.upgradePrompt;
            TextView lit = prompt.upgradeFocused ? prompt.upgradeButton : prompt.cancelButton;
            TextView other = prompt.upgradeFocused ? prompt.cancelButton : prompt.upgradeButton;
            int[] litAt = new int[2];
            int[] otherAt = new int[2];
            lit.getLocationOnScreen(litAt);
            other.getLocationOnScreen(otherAt);
            s.append("upgrade prompt: shown, text: ").append(prompt.tipMessage.getText().toString().replace("\n", " | "))
                    .append(", highlighted: ").append(lit.getText()).append(litAt[0] < otherAt[0] ? " (left)" : " (right)")
                    .append(", other: ").append(other.getText()).append('\n');
        } else {
            s.append("upgrade prompt: hidden\n");
        }
        s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null) {
            s.append("started: action ").append(started.getAction()).append(", data ").append(started.getData())
                    .append(", type ").append(started.getType()).append('\n');
        }
        s.append("finishing: ").append(activity.isFinishing() ? "yes" : "no");
        return s.toString();
    }

    private static String shown(View v) {
        return v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
