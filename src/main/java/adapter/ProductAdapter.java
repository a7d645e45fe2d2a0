/*
 * Shows the product list as rows with name, info, price and a buy button. The list is read from
 * ShipPrefs once, in the constructor, so later config changes only show in a new adapter. A tap on
 * buy hands that row's Product to the ProductSelectListener.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Product;
import app.model.ShipPrefs;

import com.fenvezo.lunavpn.R;
import com.fenvezo.lunavpn.activity.ProductActivity;

import java.util.List;
import java.util.Locale;

/**
 * The products the last config brought. Each row carries its Product as the view's tag.
 */
public class ProductAdapter extends BaseAdapter {
    private final Context context;
    private final ProductActivity.ProductSelectListener listener;
    private final List<Product> products;

    public ProductAdapter(Context context, ProductActivity.ProductSelectListener listener) {
        this.context = context;
        this.listener = listener;
        // Read once; this adapter never reloads it.
        this.products = ShipPrefs.getInstance(context).getProductList();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.product_item, parent, false);
        }
        final Product product = getItem(position);
        ((TextView) view.findViewById(R.id.textName)).setText(product.getProductName());
        ((TextView) view.findViewById(R.id.textInfo)).setText(product.getInfo());
        // A null price leaves the price text empty; 4.5 shows as "$4.50", and Locale.US keeps the
        // dot whatever the device language.
        Double price = product.getPrice();
        ((TextView) view.findViewById(R.id.textPrice)).setText(price == null ? "" : String.format(Locale.US, "$%.2f", price));
        // Rebound on every call so a recycled row buys its current product, not the one it showed
        // before.
        view.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check, so the constructor must get a non-null listener.
                listener.onProductSelected(product);
            }
        });
        view.setTag(product);
        return view;
    }
}
