package c.d.a.spider;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import c.d.a.play.VideoParseCallback;

import com.norlavex.coupon.CouponApp;

import g.a.d_2;
import g.a.f.c_2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoParser {
  public static final String TAG ="VideoSpider";

  public ParseListener listener = null;

  public Handler handler = new Handler();
  public WebView webView = new WebView(CouponApp.instance);

  public String pageUrl = "";

  public interface ParseListener{
  }

  /**
   * Fires when no result arrived in time. It stops the web view, reports an error and clears
   * listener, so a later parse result reaches no callback.
   */
  public Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {

      if(listener!=null){
        webView.stopLoading();

        ((VideoParseCallback) listener).onError("video parse time out");

        listener = null;


      }
    }
  };

  /**
   * Fetches the page with a desktop User-Agent and searches the HTML for a video address. It runs
   * on the ParseTask thread, so the callbacks run on that thread too.
   */
  public final void parse2(String mUrl) throws IOException {
    c_2.c_3 request = new c_2.c_3();
    new c_2.d_2();
    c.c.a.c0.a_2.a(mUrl, "Must supply a valid URL");
    String requestUrl;
    // If normalising the URL throws, the raw string is used as given.
    try {
      requestUrl = c_2.a(new URL(mUrl)).toExternalForm();
    } catch (Exception e) {
      requestUrl = mUrl;
    }
    try {
      request.a(new URL(requestUrl));
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Malformed URL: " + mUrl, e);
    }
    c.c.a.c0.a_2.a((Object) "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.117 Safari/537.36",
        "User agent must not be null");
    request.d("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.117 Safari/537.36");
    c_2.d_2 response = c_2.d_2.a(request, null);

    Log.d(TAG,"PARSE URLcrawl:"+mUrl);

    //以字符串形式读取页面内容
    c.c.a.c0.a_2.b(response.j,
        "Request must be executed (with .execute(), .get(), or .post() before getting response body");
    // The body can be read only once. The finally block marks it consumed and releases the
    // response even when reading fails.
    if (response.e == null) {
      c.c.a.c0.a_2.a(response.k, "Request has already been read (with .parse())");
      try {
        response.e = g.a.f.b_2.a(response.f, ((c_2.c_3) response.m).a());
      } catch (IOException e) {
        throw new d_2(e);
      } finally {
        response.k = true;
        response.a();
      }
    }
    // Falls back to UTF-8 when the response names no charset. The rewind lets the buffer be
    // decoded again.
    String charset = response.h;
    String html = Charset.forName(charset == null ? "UTF-8" : charset).decode(response.e).toString();
    response.e.rewind();

    // Capture group 2 goes before group 1 in the built path. If the pattern does not match, this
    // returns with no callback, and the timeout reports the error.
    if(html.contains("Hub.config.set")){

      Pattern pattern = Pattern.compile("\"videoId\":\"(.*?)\",\"autoplay\":\"1\",\"(.*?)\"");
      Matcher matcher = pattern.matcher(html);
      if(matcher.find()){
        Log.d(TAG,"PARSE URLcrawl videoid:"+matcher.group(1));
        Log.d(TAG,"PARSE URLcrawl videoownerid:"+matcher.group(2));
        String  cloudVideoUrl = "https://cloud.video.taobao.com/play/u/"+matcher.group(2)+"/p/1/e/6/t/1/"+matcher.group(1)+".mp4";
        Log.d(TAG,"PARSE URLcrawl video url:"+cloudVideoUrl);

        if(!TextUtils.isEmpty(cloudVideoUrl) ){
          handler.removeCallbacks(timeoutTask);
          if(listener!=null){
            ((VideoParseCallback) listener).onSuccess(cloudVideoUrl);
          }
        }
      }
      return ;
    }
    if(html.contains("imgVedioUrl")){
      Pattern pattern = Pattern.compile("\"imgVedioUrl\":\"(.*?)swf");
      Matcher matcher = pattern.matcher(html);
      if(matcher.find()){
        // Swaps one path segment and replaces the trailing swf with mp4, then adds the http:
        // prefix.
        String cloudVideoUrl = "http:"+matcher.group(1).replace("/1/t/8", "/6/t/1")+"mp4";
        Log.d(TAG,"PARSE URLcrawl video url:"+cloudVideoUrl);

        if(!TextUtils.isEmpty(cloudVideoUrl) ){
          handler.removeCallbacks(timeoutTask);
          if(listener!=null){
            ((VideoParseCallback) listener).onSuccess(cloudVideoUrl);
          }
        }
      }
      return ;

    } else {
      //当前无视频
      handler.removeCallbacks(timeoutTask);
      if(listener!=null){
        ((VideoParseCallback) listener).onError("This goods has no video");

      }

    }
  }

}
