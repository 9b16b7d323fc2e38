package c.d.a.play;

import b.k.m;
import b.k.q;

import app.coupon.CouponRepository;
import app.util.ThreadHelper;

import com.norlavex.coupon.dao.DaoStruct;

import d.a.k;
import d.a.m.b_2;

import java.util.ArrayList;
import java.util.List;

public class ProductViewModel extends q {
  public CouponRepository repository = new CouponRepository();

  public final m<List<DaoStruct.Product>> products = new m<>();

  public void loadProducts() {

    // Publishes the fetched list. On failure it publishes an empty list, so observers always
    // receive a value.
    repository.fetchProducts().a(new k() {
      @Override
      public void a(Object o) {
        List productList = (List) o;
        products.a(productList);

        // The update check runs 10 s after every successful load, on the main handler.
        Runnable runnable = () -> repository.checkUpdate();
        ThreadHelper.mainHandler.postDelayed(runnable,10000);

      }
      @Override
      public void a(b_2 d) {

      }
      @Override
      public void a(Throwable e) {
        products.a(new ArrayList());
      }
    });

  }
}
