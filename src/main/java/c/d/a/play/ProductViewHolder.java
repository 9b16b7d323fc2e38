/*
 * Shows one product's title, shop, coupon, validity dates and prices, and turns its share link
 * into a QR bitmap for the cover that PlayController displays. bind fills the text views, then
 * encodes the link into a grid of black and white pixels and crops the grid to the code plus a 4
 * pixel white border.
 */
package c.d.a.play;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import common.res.ResourceHolder;

import com.norlavex.coupon.R;
import com.norlavex.coupon.dao.DaoStruct;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class ProductViewHolder extends RecyclerView.ViewHolder {
  public TextView titleView;
  public TextView shopView;
  public TextView couponView;
  public TextView validityView;
  public TextView originalPriceView;
  public TextView priceView;

  public ImageView coverImage;
  public ImageView playIcon;

  /**
   * Built by bind and read by PlayController.playAt; stays null when encoding fails.
   */
  public Bitmap qrBitmap;

  public ProductViewHolder(@NonNull View root) {
    super(root);

    coverImage = root.findViewById(R.id.coverImage);
    playIcon = root.findViewById(R.id.to_play_icon);

    titleView = root.findViewById(R.id.product_title);
    shopView = root.findViewById(R.id.baoyou);
    couponView = root.findViewById(R.id.coupon_price);
    validityView = root.findViewById(R.id.coupon_shixiao);
    originalPriceView = root.findViewById(R.id.original_price);
    priceView = root.findViewById(R.id.cur_price);
    // The strike-through marks the original price as replaced by the current one.
    originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
  }

  public void bind(DaoStruct.Product product){
    coverImage.setVisibility(View.VISIBLE);

    Glide.with(coverImage)
      .load(product.pic)
      .into(coverImage);

    titleView.setText(product.title);
    shopView.setText(product.shopTitle);

    String coupon =  product.couponAmount+"元";
    couponView.setText(coupon);

    // beginTime and endTime are millisecond timestamps held as decimal strings, formatted in the
    // default time zone; a non-numeric value makes Long.parseLong throw before the QR code is
    // built.
    String beginDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date(Long.parseLong(product.beginTime)));
    String endDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date(Long.parseLong(product.endTime)));
    String validity = String.format("有效期：%s-%s",beginDate,endDate);
    validityView.setText(validity);

    String originalPrice = "￥"+product.price;
    originalPriceView.setText(originalPrice);
    String curPrice = "￥"+product.realPrice;
    priceView.setText(curPrice);

    // Drops the bitmap from the previous bind before a new one is built for this product. It is not
    // recycled, as the QR cover may still show it.
    qrBitmap = null;
    String content = product.shareUrl;
    int qrCodeDimension = ResourceHolder.getPixelSize(R.dimen.qr_code_size);
    Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
    // The lowest error correction level needs the fewest modules for the same content.
    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
    hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //内容所使用字符集编码

    BitMatrix bitMatrix = null;
    try {
      bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,qrCodeDimension, qrCodeDimension,hints);
    } catch (WriterException e) {
      // On failure the holder keeps the text it has already set and has no bitmap.
      e.printStackTrace();
      qrBitmap = null;
      return;
    }
    // The scan runs row by row and records the first dark pixel, the left end of the code's top
    // dark row.
    int firstBlackPointX = 0;
    int firstBlackPointY = 0;
    boolean findBlackPoint = false;
    int[] pixels = new int[qrCodeDimension * qrCodeDimension];
    for (int y = 0; y < qrCodeDimension; y++) {
      for (int x = 0; x < qrCodeDimension; x++) {
        if (bitMatrix.get(x, y)) {
          if(!findBlackPoint){
            findBlackPoint = true;
            firstBlackPointX = x;
            firstBlackPointY = y;
          }
          pixels[y * qrCodeDimension + x] = Color.BLACK;
        } else {
          pixels[y * qrCodeDimension + x] = Color.WHITE;
        }
      }
    }
    // The smaller of x and y becomes the margin on all sides. For a 200 pixel grid whose first
    // dark pixel is at (16,16), keeping 4 white pixels gives a margin of 12, so the bitmap is 200
    // - 24 = 176 pixels square.
    firstBlackPointX = Math.min(firstBlackPointX,firstBlackPointY);
    //保留4像素的白边
    firstBlackPointX -= 4;
    qrBitmap = Bitmap.createBitmap(firstBlackPointX*-2+qrCodeDimension, firstBlackPointX*-2+qrCodeDimension, Bitmap.Config.ARGB_8888);
    // Copies the 176x176 window that starts at row 12, column 12, which is offset 12*200+12 = 2412
    // into the full grid, using the grid width 200 as the stride.
    qrBitmap.setPixels(pixels, firstBlackPointX*qrCodeDimension+firstBlackPointX, qrCodeDimension, 0, 0, firstBlackPointX*-2+qrCodeDimension, firstBlackPointX*-2+qrCodeDimension);

  }
}
