/*
 * Lists the product time entries of a selfie video and lets the user edit or delete one through a
 * chain of dialogs, reporting results to the listener. newInstance stores both lists as arguments.
 * onCreateView restores them, and setProductsList prepares each ProductTime with the product list
 * before binding the rows. Tapping a row opens an edit/delete/cancel dialog. Delete asks again
 * and, if confirmed, removes the entry from productsTime in place and passes the whole list to
 * onDeleteProduct. With only one entry left, deleting shows an information dialog instead.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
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
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Product;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.ProductsListAdapter;

import java.util.ArrayList;

public class SelfieVideoChangeProductsFragment extends Fragment {

    private RecyclerView rvProducts;

    private static final String PRODUCTS_TIME = "PRODUCTS_TIME";
    private static final String PRODUCTS = "PRODUCTS";

    private FragmentActivity activity;
    private SelfieVideoChangeProductsFragmentListener listener;

    /**
     * These empty defaults are replaced in onCreateView by whatever the arguments hold, so they
     * may become null if a key is absent.
     */
    private ArrayList<ProductTime> productsTime = new ArrayList<>();
    private ArrayList<Product> products = new ArrayList<>();

    private ProductsListAdapter adapter;

    public SelfieVideoChangeProductsFragment() {
        // Required empty public constructor
    }

    public static SelfieVideoChangeProductsFragment newInstance(ArrayList<ProductTime> productsTime,
                                                                ArrayList<Product> products) {
        final SelfieVideoChangeProductsFragment fragment = new SelfieVideoChangeProductsFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(PRODUCTS_TIME, productsTime);
        args.putParcelableArrayList(PRODUCTS, products);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selfie_video_products,
                container, false);

        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        Bundle args = getArguments();
        if (args != null) {
            // These same list objects are later changed in place by deletion.
            productsTime = args.getParcelableArrayList(PRODUCTS_TIME);
            products = args.getParcelableArrayList(PRODUCTS);
        }

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(LocString.getString(activity, R.string.SELECT_EDIT_PRODUCT_TITLE_LBL_TAG));

        rvProducts = view.findViewById(R.id.rv_products);
        setProductsList();
        return view;
    }

    /* Override */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Other contexts fall back to getActivity(), which may still be null.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        } else {
            activity = getActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both night modes refresh the rows so they rebind with the current theme. Any other value
        // of the masked bits does nothing.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    private void handleDarkMode() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setListener(SelfieVideoChangeProductsFragmentListener listener) {
        this.listener = listener;
    }

    /* initUI */
    private void setProductsList() {
        // With a null or empty list no adapter is created, so handleDarkMode does nothing and
        // onReady never fires.
        if (productsTime != null && productsTime.size() > 0) {
            for (ProductTime productTime : productsTime) {
                // Runs for every entry before the adapter exists, so whatever it sets on an entry
                // is in place when the rows first bind.
                productTime.setNameAndThumb(products);
            }

            RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
            if (dividerDrawable != null)
                ((DividerItemDecoration) dividerItemDecoration).setDrawable(dividerDrawable);

            rvProducts.setHasFixedSize(true);
            rvProducts.setLayoutManager(new LinearLayoutManager(activity));

            // The adapter shares this fragment's productsTime object, which is why removing from
            // it and then calling notifyDataSetChanged updates the rows.
            adapter = new ProductsListAdapter(productsTime, new ProductsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int pos) {
                    // pos indexes productsTime directly, matching the adapter's row order.
                    ProductTime product = productsTime.get(pos);
                    onProductSelected(product, pos);
                }
            });

            rvProducts.addItemDecoration(dividerItemDecoration);
            rvProducts.setAdapter(adapter);
            // Reaches the listener only if setListener ran before onCreateView.
            if (listener != null)
                listener.onReady();
        }
    }

    private void onProductSelected(final ProductTime product, final int pos) {
        // The three handlers that follow belong, in order, to the edit, delete and cancel buttons.
        Lib.ShowAlertDialog(activity, null,
                LocString.getString(activity, R.string.WHAT_DO_YOU_WANT_TO_DO_LBL_TAG),
                LocString.getString(activity, R.string.EDIT_LBL2_TAG),
                LocString.getString(activity, R.string.DELETE_LBL_TAG),
                LocString.getString(activity, R.string.CANCEL_LBL2_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // Each handler takes the Dialog from the clicked view's tag. The cast
                        // throws if the tag holds anything else.
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.dismiss();
                        // The choice dialog is dismissed before the edit callback runs.
                        onEditProduct(product, pos);
                    }
                }, new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.dismiss();
                        // pos is the row tapped when the choice dialog opened. The choice dialog
                        // closes before the confirmation dialog opens.
                        onDeleteProduct(pos);

                    }
                }, new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.dismiss();
                    }
                });
    }

    private void onEditProduct(ProductTime product, int pos) {
        if (listener != null)
            listener.onEditProductSelected(product, pos);
    }

    private void onDeleteProduct(final int pos) {

        // Deleting needs at least two entries. For example, with size 1 only the cannot-delete
        // notice appears and nothing is removed.
        if (productsTime.size() > 1) {
            String msg = "";
            // A null name is replaced so String.format receives text rather than null.
            if (productsTime.get(pos).getName() != null) {
                msg = productsTime.get(pos).getName();
            }
            Lib.ShowAlertDialog(activity, null,
                    String.format(LocString.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), msg),
                    LocString.getString(activity, R.string.OK_LBL_TAG),
                    LocString.getString(activity, R.string.CANCEL_LBL_TAG),
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.dismiss();
                            // Removes the entry from the list shared with the adapter, refreshes
                            // all rows, then reports that same shortened list to the listener.
                            productsTime.remove(pos);
                            adapter.notifyDataSetChanged();
                            if (listener != null)
                                listener.onDeleteProduct(productsTime);
                        }
                    }, null);
        } else {
            Lib.ShowAlertDialog(activity, null,
                    LocString.getString(activity, R.string.CANNOT_DELETE_ONLY_PRODUCT),
                    LocString.getString(activity, R.string.OK_LBL_TAG),
                    null);
        }
    }

    /**
     * Interface that is notified for corresponding changes
     */
    public interface SelfieVideoChangeProductsFragmentListener {
        void onEditProductSelected(ProductTime productTime, int pos);

        /**
         * Receives the list after the removal, not a copy.
         */
        void onDeleteProduct(ArrayList<ProductTime> productsTime);

        void onReady();
    }
}
