/*
 * Shows a list of products passed in through the fragment arguments and lets the user mark one of
 * them. newInstance puts the list into the arguments bundle, and onCreateView reads it back and
 * builds the RecyclerView. The adapter's click callback marks the row and forwards the product and
 * its index to the listener. The listener must be set before the view is created, because onReady
 * fires once at the end of setProductsList and is not repeated. The activity field, taken in
 * onAttach, is needed for the strings, the divider and the layout manager.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.model.Product;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.ProductsListAdapter;

import java.util.ArrayList;

/**
 * Step that lists the category's products so the user can pick the one shown in the video. A tap
 * marks the row and reports the product; the parent then shows Next.
 */
public class SelfieVideoProductsFragment extends Fragment {
    /**
     * Bundle key shared by newInstance and onCreateView; if the two ever differed, the list would
     * come back null and the step would show no rows.
     */
    private static final String PRODUCTS = "PRODUCTS";

    private FragmentActivity activity;
    private SelfieVideoProductsFragmentListener listener;
    /**
     * Starts as an empty list, so the adapter and the click bounds check never see null when the
     * arguments carry no list; onCreateView replaces it with the bundled list.
     */
    private ArrayList<Product> products = new ArrayList<>();
    /**
     * Created in setProductsList and null until the view exists, which is why
     * onConfigurationChanged checks it.
     */
    private ProductsListAdapter adapter;
    private RecyclerView rvProducts;

    public interface SelfieVideoProductsFragmentListener {
        void onSelectedProduct(Product product, int pos);

        void onReady();
    }

    public SelfieVideoProductsFragment() {
    }

    /**
     * The system rebuilds fragments through the empty constructor, so the list travels in the
     * arguments bundle instead of a field; putParcelableArrayList requires Product to be
     * Parcelable.
     */
    public static SelfieVideoProductsFragment newInstance(ArrayList<Product> products) {
        SelfieVideoProductsFragment fragment = new SelfieVideoProductsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PRODUCTS, products);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_video_products, container, false);

        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        Bundle args = getArguments();
        if (args != null) {
            // getParcelableArrayList returns null when the key is absent, and the field then keeps
            // its empty default.
            ArrayList<Product> list = args.getParcelableArrayList(PRODUCTS);
            if (list != null)
                products = list;
        }

        TextView tvTitle = view.findViewById(R.id.tv_title);
        // activity is set in onAttach, which Android calls before onCreateView.
        tvTitle.setText(LocString.getString(activity, R.string.SELECT_PRODUCT_TITLE_LBL_TAG));

        rvProducts = view.findViewById(R.id.rv_products);
        setProductsList();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        } else {
            activity = getActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Either night-mode value leads to a full rebind, so rows redraw with the new mode's
        // colors; an undefined mode skips the rebind.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    public void setListener(SelfieVideoProductsFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Must run after rvProducts is found and products is set, because the adapter receives the
     * same list object that the click handler indexes into.
     */
    private void setProductsList() {
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (dividerDrawable != null)
            ((DividerItemDecoration) dividerItemDecoration).setDrawable(dividerDrawable);

        rvProducts.setHasFixedSize(true);
        rvProducts.setLayoutManager(new LinearLayoutManager(activity));

        // The click handler reads products and adapter from the fields at tap time, so both must
        // still refer to this list and this adapter.
        adapter = new ProductsListAdapter(products, new ProductsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int pos) {
                // The adapter reports -1 while a layout is pending.
                if (pos < 0 || pos >= products.size())
                    return;
                // The row is marked before the listener runs, so the highlight matches what is
                // reported. For example, a tap on row 2 of five highlights row 2 and then reports
                // products.get(2) with pos 2.
                adapter.setSelectedPos(pos);
                if (listener != null)
                    listener.onSelectedProduct(products.get(pos), pos);
            }
        });

        rvProducts.addItemDecoration(dividerItemDecoration);
        rvProducts.setAdapter(adapter);

        // Called even for an empty list, so the parent never stays faded out.
        if (listener != null)
            listener.onReady();
    }
}
