/*
 * Main screen, driven by key events: a vertical ViewPager2 of products shares one video player and
 * a preview panel. onCreate hands the views and listeners to the PlayController singleton,
 * registers for upgrade notices with UpdateHelper, and observes the application's product list,
 * which fills the pager through showProducts. dispatchKeyEvent handles key-downs in priority
 * order: an open upgrade prompt first, then pause state, then paging with wrap-around. BACK needs
 * two presses within one second to exit, and OK toggles pause and moves the preview panel.
 */
package com.norlavex.coupon.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import common.res.ResourceHolder;
import app.update.UpdateHelper;
import c.d.a.play.PlayController;
import c.d.a.play.ProductPagerAdapter;
import c.d.a.play.UpgradeTipView;

import com.norlavex.coupon.CouponApp;
import com.norlavex.coupon.R;
import com.norlavex.coupon.dao.DaoStruct;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public ViewPager2 viewPager;
    public ImageView bannerImage;
    public TextView emptyView;

    /**
     * Number of pages, set from the product count in showProducts and used by the UP and DOWN
     * wrap-around.
     */
    public int pageCount;
    /**
     * Stays false until a non-empty product list arrives; until then every key except BACK gets
     * default handling.
     */
    public boolean hasProducts;

    /**
     * Time of the last unconfirmed BACK press in milliseconds, or -1 when no exit is pending.
     */
    public long lastBackPressTime = -1;

    public UpgradeTipView upgradePrompt = null;
    /**
     * APK handed over by the upgrade listener and installed when the user confirms.
     */
    public File pendingUpdateFile = null;

    public RelativeLayout hintLayer = null;
    public RelativeLayout previewLayer = null;

    /**
     * Shows or hides the hint layer and animates the preview layer over 200 ms. Showing moves it
     * up and left by the offset dimensions and scales it to preview width divided by panel width,
     * e.g. 2.0 when the preview width is twice the panel width. Hiding returns it to translation 0
     * and scale 1. The early returns mean a repeated call with the same value starts no animation,
     * and a GONE hint layer is left alone in both directions.
     */
    public final void setPanelVisible(boolean visible) {

        ViewPropertyAnimator previewAnimator = null;
        if(visible) {
            if (hintLayer.getVisibility() != View.INVISIBLE) {
                return;
            }

            hintLayer.setVisibility(View.VISIBLE);

            int startOffsetX = ResourceHolder.getPixelSize(R.dimen.coupon_panel_offset_x);
            int startOffsetY = ResourceHolder.getPixelSize(R.dimen.coupon_panel_offset_y);
            float origSize = ResourceHolder.resources.getDimension(R.dimen.coupon_panel_width);
            float newSize = ResourceHolder.resources.getDimension(R.dimen.coupon_panel_preview_width);
            float scale = newSize / origSize;

            previewAnimator = previewLayer.animate()
                    .alpha(1.0f).translationX(0 - startOffsetX).translationY(0 - startOffsetY)
                    .scaleXBy(1.0f).scaleX(scale).scaleYBy(1.0f).scaleY(scale);
        } else {

            if(hintLayer.getVisibility() != View.VISIBLE) {
                return;
            }

            hintLayer.setVisibility(View.INVISIBLE);

            previewAnimator = previewLayer.animate()
                    .alpha(1.0f).translationX(0).translationY(0)
                    .scaleXBy(1.0f).scaleX(1.0f).scaleYBy(1.0f).scaleY(1.0f);
        }

        previewAnimator.setDuration(200).start();
    }

    /**
     * Only ACTION_DOWN is handled here; key-ups go to the default handling so each press acts
     * once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        int code = event.getKeyCode();

        Log.i("MainActivity", "MainActivity code:" + code);

        if(KeyEvent.KEYCODE_BACK == code) {

            // The prompt takes BACK first, so BACK never pauses, resumes or exits while the prompt
            // is showing.
            if (this.upgradePrompt != null && this.upgradePrompt.isShowing()) {
                this.upgradePrompt.reset();
                return true;
            }

            // BACK while paused resumes playback, restarts the next-play schedule and hides the
            // panel instead of counting toward exit.
            if (PlayController.getInstance().paused) {
                PlayController playController = PlayController.getInstance();
                playController.paused = false;
                playController.playerView.setPaused(false);
                playController.scheduleNextPlay(true);
                this.setPanelVisible(false);
                return true;
            }

            // Example: presses at 0 and 800 ms exit. Presses at 0 and 1500 ms show the toast
            // twice, and the second press restarts the one-second window from 1500.
            long clickedTime = System.currentTimeMillis();
            if (this.lastBackPressTime < 0) {
                this.lastBackPressTime = clickedTime;
                Toast.makeText(getApplicationContext(), R.string.press_more_to_exit, Toast.LENGTH_SHORT).show();
                return true;
            } else if (clickedTime - lastBackPressTime < 1000L) {
                this.lastBackPressTime = -1;
                finish();
                return true;
            } else {
                this.lastBackPressTime = clickedTime;
                Toast.makeText(getApplicationContext(), R.string.press_more_to_exit, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        // Without products the pager has no adapter and pageCount is 0, so paging and the pause
        // toggle never run against an empty pager.
        if(!this.hasProducts) {
            return super.dispatchKeyEvent(event);
        }

        switch (code) {
            case KeyEvent.KEYCODE_DPAD_RIGHT: {

                // upgradeFocused: true while the upgrade button has the focus, false while it is on
                // cancel.
                if (this.upgradePrompt != null && this.upgradePrompt.isShowing()) {

                    UpgradeTipView prompt = this.upgradePrompt;
                    if (!prompt.upgradeFocused) {
                        prompt.upgradeFocused = true;
                        prompt.setButtonFocused(prompt.upgradeButton, true);
                        prompt.setButtonFocused(prompt.cancelButton, false);
                    }

                    // Consumed even when focus is already on upgrade, so the key never reaches the
                    // views behind the prompt.
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {

                if (this.upgradePrompt != null && this.upgradePrompt.isShowing()) {

                    UpgradeTipView prompt = this.upgradePrompt;
                    if (prompt.upgradeFocused) {
                        prompt.upgradeFocused = false;
                        prompt.setButtonFocused(prompt.upgradeButton, false);
                        prompt.setButtonFocused(prompt.cancelButton, true);
                    }

                    return true;
                }
                break;
            }
            // UP is ignored while the prompt is open or playback is paused. From page 0 it jumps
            // without animation to the last page; with pageCount 5, page 0 goes to 4, and page 3
            // smooth-scrolls to 2.
            case KeyEvent.KEYCODE_DPAD_UP: {

                if (this.upgradePrompt != null && this.upgradePrompt.isShowing()) {
                    return true;
                }

                if(PlayController.getInstance().paused) {
                    return true;
                }

                int pageNum = viewPager.getCurrentItem() - 1;
                previewLayer.setVisibility(View.INVISIBLE);
                if (pageNum < 0) {
                    viewPager.setCurrentItem(pageCount - 1, false);
                } else {
                    viewPager.setCurrentItem(pageNum, true);
                }

                return true;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {

                if (this.upgradePrompt != null && this.upgradePrompt.isShowing()) {
                    return true;
                }

                if(PlayController.getInstance().paused) {
                    return true;
                }

                int pageNum =  viewPager.getCurrentItem() + 1;
                previewLayer.setVisibility(View.INVISIBLE);

                // DOWN on the last page (current + 1 equals pageCount) wraps to page 0 without
                // animation; e.g. page 4 of 5 goes to 0.
                if (pageCount == pageNum) {
                    viewPager.setCurrentItem(0, false);
                } else {
                    viewPager.setCurrentItem(pageNum, true);
                }

                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER: {
               Log.i("MainActivity", "MainActivity key ok start");

                // With the prompt open, OK reports 1 (upgrade) or 0 (cancel) to the prompt's
                // upgradeEvent, if one is set.
                if (this.upgradePrompt != null && this.upgradePrompt.isShowing()) {
                    UpgradeTipView prompt = this.upgradePrompt;
                    int result = prompt.upgradeFocused ? 1 : 0;
                    DaoStruct.UpgradeEvent listener = prompt.upgradeEvent;
                    if (listener != null) {
                        listener.event(result);
                    }
                    Log.i("MainActivity", "MainActivity key ok view");
                    return true;
                }

                if (viewPager != null) {

                    // Toggles pause. Pausing stops delayTimer so no next item is scheduled,
                    // resuming reschedules it, and the panel is shown exactly while paused.
                    boolean paused = PlayController.getInstance().paused;

                    PlayController playController = PlayController.getInstance();
                    playController.paused = !paused;
                    playController.playerView.setPaused(playController.paused);

                    if (playController.paused) {
                        playController.delayTimer.stop();
                    } else {
                        playController.scheduleNextPlay(true);
                    }

                    this.setPanelVisible(playController.paused);

                    return true;
                }

                break;
            }
            default:break;
        }


        return super.dispatchKeyEvent(event);
    }

    public ConstraintLayout rootLayout = null;

    /**
     * Registers as the application's current activity and gives the pager, player, cover views and
     * listeners to PlayController. The product observer is added last; LiveData delivers only once
     * the activity is started, and by then the controller is fully set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CouponApp.instance.currentActivity = this;
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootLayout = findViewById(R.id.main_layout);

        PlayerView playerView = findViewById(R.id.video_preview);
        RelativeLayout mainLayout = findViewById(R.id.touch_container);
        viewPager = findViewById(R.id.view_pager);
        emptyView = findViewById(R.id.img_empty);

        bannerImage = findViewById(R.id.panel_banner);

        hintLayer = findViewById(R.id.coupon_hint_container);
        previewLayer = findViewById(R.id.coupon_preview_container);

        PlayController playController = PlayController.getInstance();
        playController.coverView = bannerImage;
        playController.coverContainer = previewLayer;

        // Vertical orientation matches the UP and DOWN paging in dispatchKeyEvent.
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        viewPager.setOffscreenPageLimit(1);    // an adjactent preloading

        playController.pager = viewPager;
        playController.playerView = playerView;
        playController.playerContainer = mainLayout;

        playController.pager.registerOnPageChangeCallback(playController.pageChangeListener);
        playController.playerView.setOnPreparedListener(playController.preparedListener);
        playController.playerView.setOnCompletionListener(playController.completionListener);
        playController.playerView.setOnErrorListener(playController.errorListener);

        // UpdateHelper.listener is static, so this activity's listener receives upgrade notices
        // until something replaces it.
        UpdateHelper.listener = this.upgradeListener;

        // Each new list rebuilds the pager, then clears PlayController's parsedUrls and replaces
        // its products, so entries from an earlier list are dropped.
        CouponApp.instance.service.products.observe(this, new Observer<List<DaoStruct.Product>>() {
            @Override
            public void onChanged(List<DaoStruct.Product> products) {
                MainActivity.this.showProducts(products);

                PlayController playController = PlayController.getInstance();
                playController.parsedUrls.clear();
                playController.products = products;
            }
        });
    }

    /**
     * Adds a full-screen UpgradeTipView over the content and keeps the APK for a later install. It
     * shows the note with upgrade focused and wires the prompt's upgradeEvent, so OK in
     * dispatchKeyEvent lands in upgradeEvent below.
     */
    public DaoStruct.UpgradeListener upgradeListener = new DaoStruct.UpgradeListener() {
        @Override
        public void event(File apk, DaoStruct.AppInfo appInfo) {
            Log.i("test", "update info:" + appInfo.contentNote);

            MainActivity.this.upgradePrompt = new UpgradeTipView(MainActivity.this);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            MainActivity.this.addContentView(MainActivity.this.upgradePrompt, param);

            MainActivity.this.pendingUpdateFile = apk;

            // show the prompt with the upgrade button focused
            UpgradeTipView prompt = MainActivity.this.upgradePrompt;
            prompt.upgradeFocused = true;
            prompt.upgradeEvent = upgradeEvent;
            prompt.tipMessage.setText(appInfo.contentNote);
            prompt.setButtonFocused(prompt.upgradeButton, true);
            prompt.setButtonFocused(prompt.cancelButton, false);
            prompt.setVisibility(View.VISIBLE);
            Log.i("test", "update info show");
        }
    };

    /**
     * Installs only when a file was stored; the prompt is reset after either choice.
     */
    public DaoStruct.UpgradeEvent upgradeEvent = new DaoStruct.UpgradeEvent() {
        @Override
        public void event(int result) {
            // 1 means the user chose to upgrade
            if(result == 1) {
                if(MainActivity.this.pendingUpdateFile != null) {
                    UpdateHelper.installApk(MainActivity.this.pendingUpdateFile);
                }
            }

            MainActivity.this.upgradePrompt.reset();
        }
    };

    /**
     * Static entry point that forwards to showProducts on the given activity.
     */
    public static void dispatchProducts(MainActivity obj, List<DaoStruct.Product> products) {
        obj.showProducts(products);
    }

    /**
     * An empty list only shows the empty view, leaving hasProducts and pageCount unchanged. A
     * non-empty list sets the themed background, enables key navigation and installs a new
     * adapter. A null list throws, since isEmpty is called on it.
     */
    public final void showProducts(List<DaoStruct.Product> products) {
        if(products.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {

            Drawable background = ContextCompat.getDrawable(this, R.color.theme_event_bg_color);
            rootLayout.setBackground(background);

            hasProducts = true;
            pageCount = products.size();
            viewPager.setAdapter(new ProductPagerAdapter(products));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // the app does not keep running in the background
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
