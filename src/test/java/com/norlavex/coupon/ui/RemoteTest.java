package com.norlavex.coupon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import c.d.a.play.PlayController;
import c.d.a.play.ProductViewHolder;

import coupon.stub.OnTheBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/** Browsing, video, pause and exit with the remote, on the TV box with the service stand-in. */
public class RemoteTest extends OnTheBox {

    int page() {
        return box.activity.viewPager.getCurrentItem();
    }

    /** Presses down, at least once, until the product with this id shows. */
    void goTo(String id) {
        for (int i = 0; i < 4; i++) {
            box.key(KeyEvent.KEYCODE_DPAD_DOWN);
            if (PlayController.getInstance().products.get(page()).id.equals(id)) {
                break;
            }
        }
        assertEquals(id, PlayController.getInstance().products.get(page()).id);
    }

    /** The page stays for the first seconds, and the next one (wrapping) shows once the further seconds pass. */
    void staysThenMovesOn(int from, double stays, double further) throws InterruptedException {
        box.pass(stays);
        assertEquals(from, page());
        box.pass(further);
        assertEquals((from + 1) % 4, page());
    }

    boolean playing() {
        return PlayController.getInstance().playerContainer.getVisibility() == View.VISIBLE;
    }

    @Test
    public void cardShowsTheProductCouponPricesCoverAndCroppedQrCode() throws Exception {
        goTo("1001");
        ProductViewHolder card = box.holder();
        assertEquals("保温杯 500ml", card.titleView.getText().toString());
        assertEquals("杯具旗舰店", card.shopView.getText().toString());
        assertEquals("10元", card.couponView.getText().toString());
        assertEquals("有效期：2026/12/01-2026/12/31", card.validityView.getText().toString());
        assertEquals("￥59.90", card.originalPriceView.getText().toString());
        assertTrue((card.originalPriceView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("￥49.90", card.priceView.getText().toString());
        assertTrue(box.passUntil(() -> card.coverImage.getDrawable() != null, 2));

        // 160 px with a 30 px quiet zone, cropped to a 4 px white margin
        assertEquals(108, card.qrBitmap.getWidth());
        assertEquals(108, card.qrBitmap.getHeight());
        assertEquals(Color.WHITE, card.qrBitmap.getPixel(3, 3));
        assertEquals(Color.BLACK, card.qrBitmap.getPixel(4, 4));
        assertEquals(Color.BLACK, card.qrBitmap.getPixel(103, 4));
    }

    @Test
    public void upAndDownMoveOnePageAndWrapAtBothEnds() {
        assertEquals(0, page());
        box.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(3, page());
        box.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, page());
        box.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, page());
        box.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, page());
    }

    @Test
    public void videoUrlPlaysWhenThePageShowsAndIsSizedToItsAspect() throws Exception {
        goTo("1001");
        assertFalse(playing());
        box.pass(0.5);
        assertTrue(playing());
        assertEquals(service.baseUrl() + "/files/1001.mp4", box.video().getVideoPath());
        assertEquals(View.VISIBLE, box.activity.previewLayer.getVisibility());
        assertEquals(View.GONE, box.holder().playIcon.getVisibility());

        ViewGroup.LayoutParams lp = PlayController.getInstance().playerView.getLayoutParams();
        box.prepared(1280, 720);
        assertEquals(480, lp.width);
        assertEquals(270, lp.height);
        box.prepared(720, 1280);
        assertEquals(151, lp.width);
        assertEquals(270, lp.height);
    }

    @Test
    public void pageVideosAreParsedFromBothFormsAndCached() throws Exception {
        goTo("1002");
        assertTrue(box.passUntil(this::playing, 3));
        String hubUrl = "https://cloud.video.taobao.com/play/u/880042/p/1/e/6/t/1/260001.mp4";
        assertEquals(hubUrl, box.video().getVideoPath());

        goTo("1003");
        assertTrue(box.passUntil(this::playing, 3));
        assertEquals("http://cloud.video.example/play/u/770011/p/1/e/6/t/1/260002.mp4", box.video().getVideoPath());

        int fetches = service.hitCount("/item");
        goTo("1002");
        box.pass(0.5);
        assertTrue(playing());
        assertEquals(hubUrl, box.video().getVideoPath());
        assertEquals(fetches, service.hitCount("/item"));
    }

    @Test
    public void pageAnsweringAfterTheNextWasAskedForIsNotPlayedThere() throws Exception {
        service.pageDelayMillis = 500;
        try {
            goTo("1002");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            goTo("1003");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(box.passUntil(this::playing, 2));
            assertEquals("http://cloud.video.example/play/u/770011/p/1/e/6/t/1/260002.mp4", box.video().getVideoPath());
        } finally {
            service.pageDelayMillis = 0;
        }
    }

    @Test
    public void endMovesOnAfterFiveSecondsAndFromTheLastPageToTheFirst() throws Exception {
        box.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(box.passUntil(() -> playing() || PlayController.getInstance().delayTimer.callback != null, 3));
        box.command("end");
        staysThenMovesOn(3, 4.9, 0.2);
    }

    @Test
    public void pageWithoutVideoMovesOnAfterFifteenSeconds() throws Exception {
        goTo("1004");
        int from = page();
        box.pass(14.5);
        assertFalse(playing());
        assertEquals(from, page());
        box.pass(1);
        assertEquals((from + 1) % 4, page());
    }

    @Test
    public void failedVideoMovesOnAfterFifteenSeconds() throws Exception {
        goTo("1001");
        box.pass(0.5);
        box.command("fail");
        staysThenMovesOn(page(), 14.9, 0.2);
    }

    @Test
    public void unansweredPageTimesOutAfterThreeSecondsThenMovesOnAfterFifteen() throws Exception {
        System.setProperty("coupon.item.url", service.baseUrl() + "/missing?id=");
        try {
            goTo("1002");
            int from = page();
            box.pass(3.6);
            assertNull(PlayController.getInstance().videoParser.listener);
            staysThenMovesOn(from, 14, 1.2);
        } finally {
            service.pointAppHere();
        }
    }

    @Test
    public void malformedPageAddressTimesOutAfterThreeSeconds() throws Exception {
        System.setProperty("coupon.item.url", "item.htm?id=");
        try {
            goTo("1002");
            box.pass(3.6);
            assertNull(PlayController.getInstance().videoParser.listener);
        } finally {
            service.pointAppHere();
        }
    }

    @Test
    public void centerPausesIntoThePanelAndCenterOrBackResumes() throws Exception {
        goTo("1001");
        box.pass(0.5);
        box.command("end");
        box.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ShadowVideoView.PAUSE, box.video().getCurrentVideoState());
        assertEquals(View.VISIBLE, box.activity.hintLayer.getVisibility());
        assertNull(PlayController.getInstance().delayTimer.callback);
        int paused = page();
        box.key(KeyEvent.KEYCODE_DPAD_DOWN);
        box.key(KeyEvent.KEYCODE_DPAD_UP);
        box.pass(6);
        assertEquals(paused, page());

        box.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ShadowVideoView.START, box.video().getCurrentVideoState());
        assertEquals(View.INVISIBLE, box.activity.hintLayer.getVisibility());
        box.key(KeyEvent.KEYCODE_DPAD_CENTER);
        box.key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, box.activity.hintLayer.getVisibility());
        assertFalse(box.activity.isFinishing());
        staysThenMovesOn(paused, 14, 1.2);
    }

    @Test
    public void backTwiceWithinASecondExits() throws Exception {
        box.key(KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        box.pass(1.2);
        ShadowToast.reset();
        box.key(KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(box.activity.isFinishing());
        box.pass(0.9);
        box.key(KeyEvent.KEYCODE_BACK);
        assertTrue(box.activity.isFinishing());
    }
}
