/*
 * Drives auto-playing product videos in a ViewPager2 through one shared instance. A page selection
 * stops any pending advance, hides the player and calls playAt. After 500 ms, playAt takes a video
 * address from the product, from the parsedUrls cache or from a background VideoParser run, and
 * starts PlayerView. A completion, a player error or a parse failure calls scheduleNextPlay, whose
 * delayTimer later runs delaySwitchCallback to move the pager on, which selects a page and starts
 * the cycle again. updatePlayState keeps each product's isPlaying flag and its holder's cover and
 * play icon in step with the player.
 */
package c.d.a.play;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.util.BaseTimer;
import app.util.ThreadHelper;
import c.d.a.spider.ParseTask;
import c.d.a.spider.VideoParser;

import com.norlavex.coupon.dao.DaoStruct;
import com.norlavex.coupon.ui.PlayerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayController {
  private static final String TAG = "PlayController";

  public ViewPager2 pager;
  public RelativeLayout playerContainer;
  public PlayerView playerView;

  public List<DaoStruct.Product> products;

  /**
   * Position whose playback playAt last began. It is set inside the delayed runnable, so it lags
   * the pager by up to 500 ms, and here it is read only for logging.
   */
  public int currentIndex;
  /**
   * Video addresses found by parsing, keyed by product id. VideoParseCallback.onSuccess fills it
   * and playAt consults it before starting a new parse; nothing here removes entries.
   */
  public Map<String, String> parsedUrls = new HashMap<>();

  /**
   * Created by the first playAt that needs parsing and then reused, so each new parse replaces its
   * listener and pageUrl.
   */
  public VideoParser videoParser = null;

  public boolean paused = false;

  public static PlayController instance = null;

  /**
   * Size of the player container the first time a prepared video sees it with a non-zero width,
   * kept in static fields for the life of the process.
   */
  public static int screenWidth=0;
  public static int screenHeight=0;

  public ImageView coverView = null;
  public RelativeLayout coverContainer = null;
  /**
   * Timer for the delayed move to the next page; scheduleNextPlay arms it and onPageSelected stops
   * it.
   */
  public BaseTimer delayTimer = new BaseTimer();

  public static PlayController getInstance() {
    //双重校验
    if (null == instance) {
      synchronized (PlayController.class) {
        if (null == instance) {
          instance = new PlayController();
        }
      }
    }
    return instance;
  }

  public ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
    @Override
    public void onPageScrollStateChanged(int state) {
      // Any state other than idle, that is dragging or settling, stops and hides the player as
      // soon as a swipe begins.
      if(state != ViewPager2.SCROLL_STATE_IDLE){
        hidePlayer();
      }

    }
    @Override
    public void onPageSelected(final int newPosition) {
      Log.d(TAG,"PlayController pager onPageSelected");
      // Stopping the timer first keeps an armed auto-advance from firing after the user has
      // already changed page.
      delayTimer.stop();
      resetPlayback();
      hidePlayer();
      playAt(newPosition);
    }
  };

  public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
      Log.i(TAG, "PlayController video onPrepared:" + currentIndex);
      if (mediaPlayer == null) {
        return ;
      }

      int videoWidth = mediaPlayer.getVideoWidth();
      int videoHeight = mediaPlayer.getVideoHeight();
      int videoviewWidth = playerContainer.getWidth() ;
      int videoviewHeight = playerContainer.getHeight() ;

      Log.d(TAG, "PlayController video's width,height;videoview's width,height:"+videoWidth+","+videoHeight+","+videoviewWidth+","+videoviewHeight);

      //store the main screen size
      if( (screenWidth==0||screenHeight==0) && videoviewWidth>0){
        // Captured once, from the first prepare whose container has been laid out; a zero width
        // means layout has not happened yet.
        screenWidth = videoviewWidth;
        screenHeight = videoviewHeight;
      }

      // Fits the video inside the container with its aspect ratio kept, scaling by the smaller of
      // the two ratios. For a 1920x1080 container and a 1280x720 video both ratios are 1.5, so the
      // first branch gives 1920x1080; for a 720x1280 video the width ratio 2.67 exceeds the height
      // ratio 0.84, so the second branch gives 607x1080.
      ViewGroup.LayoutParams lp = playerView.getLayoutParams();

      //的宽度和高度都等比例缩放到videoView内
      if((double) videoviewWidth / videoWidth<=(double) videoviewHeight / videoHeight ){
        //映射到最窄的宽度
        lp.width = (int) (videoWidth * ((double)videoviewWidth / videoWidth));
        lp.height = (int) (videoHeight * ((double)videoviewWidth / videoWidth));
      }
      if((double) videoviewWidth / videoWidth > (double) videoviewHeight / videoHeight ){
        //映射到最窄的高度
        lp.width = (int) (videoWidth * ((double)videoviewHeight / videoHeight));
        lp.height = (int) (videoHeight * ((double)videoviewHeight / videoHeight));
      }

      Log.d(TAG,"lp :width:"+lp.width+",height:"+lp.height);

      //设置videoView的大小
      playerView.setLayoutParams(lp);

    }
  };

  public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
      Log.d(TAG,"video onCompletion:"+currentIndex);
      // On completion, the posted steps hide the player, show the cover again and wait 5 seconds
      // before advancing.
      resetPlayback();

      Runnable runnable = () -> {
        Log.d(TAG,"PlayController onCompletionListener timer");
        hidePlayer();
        updatePlayState(false);
        scheduleNextPlay(false);//默认播放完成，继续播放
      };
      ThreadHelper.mainHandler.post(runnable);

    }
  };

  public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
      Log.d(TAG,"video onError:"+currentIndex);
      // Unlike completion, the error path does not hide the player here and waits 15 seconds
      // before advancing.
      resetPlayback();

      //to play next
      boolean fromError = true;
      scheduleNextPlay(fromError);
      //如果这里返回false，则系统会回调onCompletion()
      return true;
    }
  };

  public BaseTimer.TimerCallback delaySwitchCallback = new BaseTimer.TimerCallback() {
    public void onTick() {
      // Wraps to the first page after the last. With 5 products and the pager on item 4, nextPos
      // is 5, equal to the size, so item 0 is shown without animation; the new selection reaches
      // onPageSelected, which starts playback there.
      int nextPos = pager.getCurrentItem()+1;
      Log.d(TAG,"PlayController mDelaySwitchCb enter："+nextPos);

      if(coverContainer!=null){
        coverContainer.setVisibility(View.INVISIBLE);
      }

      if(products.size()==nextPos){
        pager.setCurrentItem(0,false);
      }else {
        pager.setCurrentItem(nextPos, true);
      }
    }
  };

  /**
   * Does nothing before playerView is set; otherwise it stops playback and hides the container.
   */
  private void hidePlayer(){
    //show coverview
    if(playerView!=null) {
      playerView.stop();
      playerContainer.setVisibility(View.INVISIBLE);
    }
  }

  public final void resetPlayback(){

  }


  /**
   * Touches views, so parse results reach it through postStartPlay rather than directly from the
   * parse thread.
   */
  public void startPlay(String path){
    playerView.playVideo(path);
    playerContainer.setVisibility(View.VISIBLE);
    updatePlayState(true);
  }

  public final void postStartPlay(String path){
    // Posted on handler, so a later playAt, which clears the queue of handler, drops a start that
    // has not run yet.
    handler.post(() -> startPlay(path));
  }

  public final void updatePlayState(boolean isPlaying){
    // Works on the pager's current item, not on currentIndex. When the adapter has no holder for
    // that page, only the product flag changes.
    if(products==null) return;
    int curPos = pager.getCurrentItem();

    if(products.get(curPos)!=null){
      products.get(curPos).isPlaying = isPlaying;

      ProductPagerAdapter adapter = ((ProductPagerAdapter)pager.getAdapter());
      ProductViewHolder holder = adapter.getHolder(curPos);
      if(holder!=null){
        // Playing hides the cover image and play icon so the video shows through; stopping shows
        // them again.
        holder.coverImage.setVisibility(isPlaying?View.GONE:View.VISIBLE);
        holder.playIcon.setVisibility(isPlaying?View.GONE:View.VISIBLE);
      }
    }
  }

  public Handler handler = new Handler();

  /**
   * Replaces any armed advance with a new delay: 15 seconds after an error, 5 seconds after a
   * normal completion. The timer's tick runnable is posted straight to its handler, with
   * delaySwitchCallback as the callback.
   */
  public final void scheduleNextPlay(boolean fromError){

    int interval = 0;
    if(fromError){
      interval = 15*1000;
      Log.d(TAG,"PlayController playNext start 15s");
    }else{
      interval = 5*1000;
      Log.d(TAG,"PlayController playNext start 5s");
    }
    delayTimer.stop();
    delayTimer.delayMillis = interval;
    delayTimer.callback = delaySwitchCallback;
    delayTimer.handler.postDelayed(delayTimer.tickRunnable, delayTimer.delayMillis);
  }

  /**
   * Marks the page as not playing, then clears every pending callback on handler, which cancels
   * starts still waiting from earlier selections, so pages passed quickly do not start their
   * videos.
   */
  public final void playAt(final int position){
    Log.d(TAG,"PlayController play:"+position);

    //更改后播放前使用该显示的图片更新界面
    updatePlayState(false);

    //移除队列中的所有事件
    handler.removeCallbacksAndMessages(null);
    //延迟播放
    handler.postDelayed(() -> {

      Log.d(TAG,"PlayController start play:"+position);

      // Set only once the delay has run.
      currentIndex = position;

      //显示二维码
      if(coverView!=null){
        // Shows the selected product's QR bitmap on the shared cover, but only if that page's
        // holder has been bound.
        ProductPagerAdapter adapter = ((ProductPagerAdapter)pager.getAdapter());
        ProductViewHolder holder = adapter.getHolder(position);
        if(holder!=null){
          coverView.setImageBitmap(holder.qrBitmap);
          coverContainer.setVisibility(View.VISIBLE);
        }
      }

      // The bounds check comes after the cover update; a null list or an out-of-range position
      // stops here with nothing playing.
      if(products==null || position<0 || position >= products.size()) return;
      DaoStruct.Product product = products.get(position);

      String productId = product.id;
      String videoPath = product.videoUrl;
      String htmlPath = product.linkUrl;

      // Address order is the product's own videoUrl, then a cached parse result, then a fresh
      // parse of the product page.
      if(!TextUtils.isEmpty(videoPath)){
        handler.post(() -> startPlay(videoPath));
      }else{
        //使用缓存视频播放video
        String cachedPath = parsedUrls.get(productId);
        if(!TextUtils.isEmpty(cachedPath)){
          postStartPlay(cachedPath);
        } else {
          //Parse the path of video
          Log.d(TAG,"PlayController parse video html:"+htmlPath);
          if(videoParser==null )
            videoParser = new VideoParser();

          // A fresh callback carries this product's id, and replacing the listener detaches the
          // callback of any earlier request.
          videoParser.listener = new VideoParseCallback(this,productId);
          //控制等待时长
          videoParser.handler.removeCallbacks(videoParser.timeoutTask);
          // Restarts the 3 second limit; if no result arrives by then, timeoutTask reports an
          // error and the page advances after 15 seconds.
          videoParser.handler.postDelayed(videoParser.timeoutTask, 3000);
          //start thread to process task
          String link = System.getProperty("coupon.item.url", "https://detail.tmall.com/item.htm?id=");
          // parse compares its own url with this field, so a thread still fetching an older
          // product's page cannot report once the field is replaced.
          videoParser.pageUrl = link+productId;

          Log.d(VideoParser.TAG,"PARSE URL:"+videoParser.pageUrl);

          new Thread(new ParseTask(videoParser)).start();

        }
      }
    },500);
  }
}
