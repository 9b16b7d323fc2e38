/*
 * Feeds product pages to the pager, inflating item_product for each holder and binding the product
 * at each position. Every bind also records the holder under its position, so PlayController can
 * reach a page's views through getHolder.
 */
package c.d.a.play;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavex.coupon.R;

import com.norlavex.coupon.dao.DaoStruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductPagerAdapter extends RecyclerView.Adapter<ProductViewHolder> {
  public List<DaoStruct.Product> products;

  /**
   * Maps each position to the holder last bound there; a rebind overwrites the entry and nothing
   * removes it.
   */
  public Map<Integer,ProductViewHolder> holderCache = new HashMap<>();

  public ProductPagerAdapter(List<DaoStruct.Product> products) {
    this.products = products;
  }

  @NonNull
  @Override
  public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
    holder.bind(products.get(position));
    holderCache.put(position, holder);
  }

  @Override
  public int getItemCount() {
    return products.size();
  }
  public ProductViewHolder getHolder(int position){
    // Returns null for a position that has not been bound yet.
    if(holderCache.containsKey(position)){
      return holderCache.get(position);
    }else{
      return null;
    }
  }
}
