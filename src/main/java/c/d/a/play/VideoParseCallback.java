/*
 * Links one parse request to PlayController and remembers the product it belongs to.
 */
package c.d.a.play;

import android.util.Log;

import c.d.a.spider.VideoParser;

public class VideoParseCallback implements VideoParser.ParseListener{
  public final String productId;
  public final PlayController controller;

  public VideoParseCallback(PlayController controller, String productId) {
    this.controller = controller;
    this.productId = productId;
  }

  public void onSuccess(String result) {
    Log.i("PlayController","PlayController parseVideoPath video onSuccess:"+result);
    // Runs on the parse thread. A product already in the cache is neither stored nor started
    // again; a new address is played through postStartPlay, which moves the start onto the
    // controller's handler.
    if(!controller.parsedUrls.containsKey(productId)) {
      Log.d("PlayController","PlayController parseVideoPath video start play");
      controller.parsedUrls.put(productId, result);
      controller.postStartPlay(result);
    }
  }

  public void onError(String errInfo) {
    Log.d("PlayController","PlayController parseVideoPath video onError:"+errInfo);
    boolean fromError = true;
    // Both a parse failure and the timeout end here, and the page advances after 15 seconds.
    controller.scheduleNextPlay(fromError);
  }

}
