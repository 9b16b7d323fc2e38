package c.d.a.play;

import b.n.d.s;

import com.norlavex.coupon.dao.DaoStruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductPagerAdapter extends s.f_2<ProductViewHolder> {
  public List<DaoStruct.Product> products;

  public Map<Integer,ProductViewHolder> holderCache = new HashMap<>();

  public ProductPagerAdapter(List<DaoStruct.Product> products) {
    this.products = products;
  }

  @Override
  public int a() {
    return products.size();
  }
  /**
   * Returns the cached holder for a position, or null when none is cached for it.
   */
  public ProductViewHolder getHolder(int position){
    if(holderCache.containsKey(position)){
      return holderCache.get(Integer.valueOf(position));
    }else{
      return null;
    }
  }
}
