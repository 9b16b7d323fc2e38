/*
 * Loads the product list on each call and exposes it as LiveData; a failure publishes an empty
 * list so observers still receive a value.
 */
package c.d.a.play;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.coupon.CouponRepository;
import app.util.ThreadHelper;

import com.norlavex.coupon.dao.DaoStruct;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ProductViewModel extends ViewModel {
  public CouponRepository repository = new CouponRepository();

  public final MutableLiveData<List<DaoStruct.Product>> products = new MutableLiveData<>();

  public void loadProducts() {

    repository.fetchProducts().subscribe(new SingleObserver<List<DaoStruct.Product>>() {
      @Override
      public void onSuccess(List<DaoStruct.Product> productList) {
        // postValue hands the list to observers on the main thread, whatever thread the result
        // arrives on. Each successful load also schedules an update check 10 seconds later.
        products.postValue(productList);

        Runnable runnable = () -> repository.checkUpdate();
        ThreadHelper.mainHandler.postDelayed(runnable,10000);

      }
      @Override
      public void onSubscribe(Disposable d) {

      }
      @Override
      public void onError(Throwable e) {
        products.postValue(new ArrayList<>());
      }
    });

  }
}
