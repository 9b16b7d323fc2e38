package c.d.a.spider;

/**
 * 在子线程中解析商品页的视频地址
 */
public class ParseTask implements Runnable{

  public final VideoParser parser;

  /**
   * Runs the page fetch off the calling thread. An exception is only logged, and nothing is
   * reported to the listener.
   */
  @Override
  public void run() {

    try {
      parser.parse(parser.pageUrl);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public ParseTask(VideoParser parser){
    this.parser = parser;
  }

}
