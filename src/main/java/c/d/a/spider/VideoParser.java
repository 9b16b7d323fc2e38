/*
 * Finds a playable video address for a product page and reports it to the current listener. The
 * caller sets listener and pageUrl, posts timeoutTask, then runs parse on another thread; parse
 * fetches the page with jsoup and tries two text patterns. Whichever of parse and timeoutTask
 * takes the lock first while a listener is set reports and clears it, so the other finds null and
 * stays silent.
 */
package c.d.a.spider;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.norlavex.coupon.CouponApp;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoParser {
  public static final String TAG ="VideoSpider";

  public ParseListener listener = null;

  /**
   * Runs timeoutTask on the thread that created this parser.
   */
  public Handler handler = new Handler();
  /**
   * Built on the application context; timeoutTask stops its loading when time runs out.
   */
  public WebView webView = new WebView(CouponApp.instance);

  public String pageUrl = "";

  public interface ParseListener{
    void onSuccess(String result);
    void onError(String errInfo);
  }

  public Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {

      synchronized (VideoParser.this) {
        if(listener!=null){
          webView.stopLoading();

          listener.onError("video parse time out");

          listener = null;


        }
      }
    }
  };

  /**
   * Fetches the page with a desktop User-Agent and searches the HTML for a video address. It runs
   * on the ParseTask thread, so the callbacks run on that thread too. Under the timeout's lock, a
   * result reaches the listener only while url is still the page asked for, and then clears it.
   */
  public final void parse(String url) throws IOException {
    Connection.Response response = Jsoup.connect(url)
        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.117 Safari/537.36")
        .execute();

    Log.d(TAG,"PARSE URLcrawl:"+url);

    //以字符串形式读取页面内容
    String html = response.body();

    if(html.contains("Hub.config.set")){

      // Group 1 is the video id and group 2 is the text after the autoplay field, used as the
      // owner segment of the address; both lazy groups stop at the first closing quote.
      Pattern pattern = Pattern.compile("\"videoId\":\"(.*?)\",\"autoplay\":\"1\",\"(.*?)\"");
      Matcher matcher = pattern.matcher(html);
      // With no match nothing is reported here, so the attempt ends with the error from
      // timeoutTask.
      if(matcher.find()){
        Log.d(TAG,"PARSE URLcrawl videoid:"+matcher.group(1));
        Log.d(TAG,"PARSE URLcrawl videoownerid:"+matcher.group(2));
        String  cloudVideoUrl = "https://cloud.video.taobao.com/play/u/"+matcher.group(2)+"/p/1/e/6/t/1/"+matcher.group(1)+".mp4";
        Log.d(TAG,"PARSE URLcrawl video url:"+cloudVideoUrl);

        if(!TextUtils.isEmpty(cloudVideoUrl) ){
          synchronized (this) {
            if(listener!=null && url.equals(pageUrl)){
              handler.removeCallbacks(timeoutTask);
              listener.onSuccess(cloudVideoUrl);
              listener = null;
            }
          }
        }
      }
      return ;
    }
    if(html.contains("imgVedioUrl")){
      Pattern pattern = Pattern.compile("\"imgVedioUrl\":\"(.*?)swf");
      Matcher matcher = pattern.matcher(html);
      if(matcher.find()){
        String cloudVideoUrl = "http:"+matcher.group(1).replace("/1/t/8", "/6/t/1")+"mp4";
        Log.d(TAG,"PARSE URLcrawl video url:"+cloudVideoUrl);

        if(!TextUtils.isEmpty(cloudVideoUrl) ){
          synchronized (this) {
            if(listener!=null && url.equals(pageUrl)){
              handler.removeCallbacks(timeoutTask);
              listener.onSuccess(cloudVideoUrl);
              listener = null;
            }
          }
        }
      }
      return ;

    } else {
      //当前无视频
      synchronized (this) {
        // Reached only when neither marker is in the page, since the first branch returns; this is
        // the only branch of parse that reports an error directly.
        if(listener!=null && url.equals(pageUrl)){
          handler.removeCallbacks(timeoutTask);
          listener.onError("This goods has no video");
          listener = null;
        }
      }

    }
  }

}
