/*
 * Hosts a small wizard of child fragments that either re-orders a list of selfie video items or
 * lets the user view, edit, tag products on, or delete one item. The arguments pick the mode,
 * `initViews` fills `views` with screen names, and `currentView` indexes that list while
 * `navigateToView` swaps the matching child into `selfie_parent`. Each child reports back through
 * one of the implemented listener interfaces, and the callback either moves `currentView` or sends
 * a backend call through `ServiceApiHelper`. On success the host's
 * `SelfieVideoEditFragmentListener` is told and this fragment removes itself if it is on top.
 * Product tagging passes data from the pick screen to the trimmer through the shared temp fields.
 */
package com.pridalor.nm.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.Product;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.model.message.SelfieVideoDeleteMessage;
import com.pridalor.nm.model.message.SelfieVideoEditMessage;
import com.pridalor.nm.model.message.SelfieVideoOrderMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.SelfieVideoUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements every child screen's listener, so all child events return here and are turned into
 * navigation steps or backend calls.
 */
public class SelfieVideoChangeFragment extends ExtFragment implements SelfieVideoChangeOptionsFragment.SelfieVideoEditDeleteFragmentListener,
		SelfieVideoChangeInfoFragment.SelfieVideoChangeEditFragmentListener,
		SelfieVideoChangeReSortFragment.SelfieVideoChangeReSortFragmentListener, SelfieVideoChangeProductsFragment.SelfieVideoChangeProductsFragmentListener,
		SelfieVideoProductsFragment.SelfieVideoProductsFragmentListener, SelfieVideoTrimmerFragment.SelfieVideoTrimmerFragmentListener {

	/**
	 * `SORT` is chosen when the arguments carry a list and `EDIT` when they carry a single item;
	 * `initViews` builds a different screen list for each.
	 */
	public enum ViewType {
		SORT,
		EDIT
	}

	/*Use this flag to know what edit screen the user has chosen
	so you can show the proper view.*/
	public enum SubViewEditType {
		EDIT_TITLE_MESSAGE,
		EDIT_PRODUCTS,
		ADD_PRODUCTS
	}


	/**
	 * The host is only notified after the backend confirms a change; `onSelfieEdited` also returns
	 * the position that was passed to the edit-mode `newInstance`.
	 */
	public interface SelfieVideoEditFragmentListener {
		public void onSelfieEdited(MediaItem selfie, int pos);
		public void onSelfieDeleted(MediaItem selfie);
		public void onSelfieReSorted(ArrayList<MediaItem> selfies);
	}

	private static final String TAG = SelfieVideoChangeFragment.class.getSimpleName();
	private static final String SELFIE_ITEMS = "SELFIE_ITEMS";
	private static final String SELFIE_ITEM = "SELFIE_ITEM";
	private static final String SELFIE_ITEM_POS = "SELFIE_ITEM_POS";
	private static final String SELFIE_PRODUCTS = "SELFIE_PRODUCTS";

	private ViewType viewType;
	private SubViewEditType subViewType;
	private FragmentActivity activity;
	private SelfieVideoEditFragmentListener listener;

	/**
	 * Ordered screen names for the current mode: `MainView`, `EditView`, `VideoTrimmer` in edit
	 * mode, or just `SortView` in sort mode.
	 */
	private ArrayList<String> views = new ArrayList<String>();
	private ArrayList<MediaItem> selfies;
	/**
	 * Collects new product tags made in the add flow while `fromRebuildFlow` is true; they reach
	 * `selfie.times` only on a later non-rebuild trimmer result.
	 */
	private ArrayList<ProductTime> productsToAdd = new ArrayList<ProductTime>();
	private ArrayList<Product> availableProducts;

	private MediaItem selfie;
	private SelfieVideoChangeInfoFragment editFragment;
	private SelfieVideoProductsFragment productsFragment;
	private SelfieVideoChangeProductsFragment editProductsFragment;
	private SelfieVideoTrimmerFragment trimmerFragment;
	private SelfieVideoChangeReSortFragment customSortFragment;
	private FrameLayout parent;
	/**
	 * Holds the most recent request helper so `onDetach` can call `stopCall` on it.
	 */
	private ServiceApiHelper request;
	private TextView tvTitle;
	/**
	 * Index into `views`; Back lowers it, and at -1 `navigateToView` removes this fragment instead
	 * of showing a screen.
	 */
	private int currentView = 0;
	/**
	 * Stays -1 in sort mode; in edit mode it holds the list position from the arguments and is
	 * passed back to the host.
	 */
	private int selfieSelectedIndex = -1;
	/**
	 * Set by `onEditProductSelected` before the trimmer opens; a non-null value makes the trimmer
	 * open preloaded with this entry's times.
	 */
	private ProductTime tempSelectedProductTime;
	/**
	 * Set by `onSelectedProduct` in the add flow; its id becomes the id of the new `ProductTime`
	 * in `onTimeSelected`.
	 */
	private Product tempSelectedProduct;
	/**
	 * Index in `selfie.times` where the edited entry is written back; reset to -1 after use.
	 */
	private int tempSelectedProductTimeIndex;

	/*Use this constructor when user wants to sort the selfie items.*/
	public static SelfieVideoChangeFragment newInstance(ArrayList<MediaItem> selfies, ArrayList<Product> products) {
		// The `SELFIE_ITEMS` key is what makes `onCreateView` choose sort mode; the products list
		// is stored too, but it is only read in the edit branch.
		SelfieVideoChangeFragment fragment = new SelfieVideoChangeFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(SELFIE_ITEMS, selfies);
		bundle.putParcelableArrayList(SELFIE_PRODUCTS, products);
		fragment.setArguments(bundle);
		return fragment;
	}

	/*Use this constructor when user wants to view, edit or delete an existing selfie item.*/
	public static SelfieVideoChangeFragment newInstance(MediaItem selfie, int pos, ArrayList<Product> products) {
		// The `SELFIE_ITEM` key selects edit mode, and `pos` becomes `selfieSelectedIndex`.
		SelfieVideoChangeFragment fragment = new SelfieVideoChangeFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(SELFIE_ITEM, selfie);
		bundle.putInt(SELFIE_ITEM_POS, pos);
		bundle.putParcelableArrayList(SELFIE_PRODUCTS, products);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_selfie_video, container, false);
		StartupActivity.setFontForContainer((ViewGroup)parentView);
		StartupActivity.setAlphaToImages((ViewGroup) parentView);

		// `SELFIE_ITEMS` is checked first, so sort mode wins if both keys are present; without
		// arguments `viewType` stays null and `initViews` adds no screens.
		Bundle bundle = getArguments();
		if(bundle != null) {
			if(bundle.containsKey(SELFIE_ITEMS)) {
				viewType = ViewType.SORT;
				selfies = bundle.getParcelableArrayList(SELFIE_ITEMS);

			} else if(bundle.containsKey(SELFIE_ITEM)) {
				viewType = ViewType.EDIT;
				selfie = bundle.getParcelable(SELFIE_ITEM);
				selfieSelectedIndex = bundle.getInt(SELFIE_ITEM_POS);
				availableProducts = bundle.getParcelableArrayList(SELFIE_PRODUCTS);
			}
		}

		View header = parentView.findViewById(R.id.header);
		View toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);

		ImageView menu = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
		ImageView help = (ImageView) parentView.findViewById(R.id.ButtonHelp);
		TextView tvNext = (TextView)parentView.findViewById(R.id.tv_next_label);
		TextView tvBack = (TextView)parentView.findViewById(R.id.tv_back_label);
		ImageView next = (ImageView)parentView.findViewById(R.id.iv_next_icon);
		ImageView back = (ImageView)parentView.findViewById(R.id.iv_back_icon);
		parent = (FrameLayout) parentView.findViewById(R.id.selfie_parent);
		tvTitle = (TextView) parentView.findViewById(R.id.tv_title);

		header.setBackgroundColor(Branding.appTopToolbarColor);
		toolbar.setBackgroundColor(Branding.appTopToolbarColor);
		ImageViewCompat.setImageTintList(menu, ColorStateList.valueOf(Branding.appAccentColor));
		ImageViewCompat.setImageTintList(help, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(next, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(back, ColorStateList.valueOf(Branding.appDefaultColorDark));
		tvTitle.setTextColor(Branding.appAccentColor);
		// `activity` is assigned in `onAttach`, which the framework calls before `onCreateView`.
		tvNext.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
		tvBack.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

		Lib.setNavigationStyles(activity, parentView);
		showNavToolbar(true);

		parentView.findViewById(R.id.view_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// On screens that own a save or done action, the click is forwarded to that child, and
		// navigation waits for the child's listener callback; on any other screen Next simply
		// advances one screen.
		parentView.findViewById(R.id.view_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = views.get(currentView);
				if(name.equals("EditView") && editFragment != null && editFragment.isAdded()) {
					editFragment.onSaveChanges();
				} else if(name.equals("SortView") && customSortFragment != null && customSortFragment.isAdded()) {
					customSortFragment.onSaveChanges();
				} else if(name.equals("VideoTrimmer") && trimmerFragment != null && trimmerFragment.isAdded()) {
					trimmerFragment.onDoneSelected();
				} else {
					currentView++;
					navigateToView();
				}
			}
		});

		// `initViews` must fill `views` before `navigateToView` reads `views.get(currentView)`;
		// with `currentView` at 0, edit mode opens on `MainView` and sort mode on `SortView`.
		initViews();
		navigateToView();
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		StartupActivity.setColorToImages((ViewGroup)parentView.findViewById(R.id.toolbar));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reads the night bits from the current resources configuration rather than from
		// `newConfig`, and restyles only when they are explicitly NO or YES, not UNDEFINED.
		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if(nightModeFlags == Configuration.UI_MODE_NIGHT_NO
				|| nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
			handleDarkMode();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof FragmentActivity) {
			this.activity = (FragmentActivity)context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops whichever backend call was started last, using the helper kept in `request`.
		if(request != null) {
			request.stopCall();
		}
	}

	@Override
	public void onBackPressed() {
		// From the first screen this makes `currentView` -1, which makes `navigateToView` remove
		// the fragment.
		currentView--;
		navigateToView();
	}

	@Override
	public void onEditSelected() {
		// Each of the three option callbacks records which sub-flow was chosen and then moves from
		// `MainView` (0) to `EditView` (1), where `navigateToView` uses `subViewType` to pick the
		// child screen.
		subViewType = SubViewEditType.EDIT_TITLE_MESSAGE;
		currentView++;
		navigateToView();
	}

	@Override
	public void onEditProductsSelected() {
		subViewType = SubViewEditType.EDIT_PRODUCTS;
		currentView++;
		navigateToView();
	}

	@Override
	public void onAddProductsSelected() {
		subViewType = SubViewEditType.ADD_PRODUCTS;
		currentView++;
		navigateToView();
	}

	@Override
	public void onSelfieEdited(MediaItem selfie) {
		editSelfie(selfie);
	}

	@Override
	public void onDeleted(MediaItem selfie) {
		deleteSelfie(selfie);
	}

	@Override
	public void onNewSortedSelfies(ArrayList<MediaItem> newOrder) {
		customSortSelfies(newOrder);
	}

	@Override
	public void onDeleteProduct(ArrayList<ProductTime> products) {
		/*Update the selfie products.*/
		selfie.times = products;
		editSelfie(selfie);
	}

	@Override
	public void onReady() {
		// Called by a child once it has loaded; `fadeIn` removes the progress shown by `fadeOut`.
		// On the trimmer, the Next button that `onShowVideoTrimerView` left hidden now becomes
		// visible with the Done label.
		fadeIn();
		String name = views.get(currentView);
		if(name.equals("VideoTrimmer")) {
			if(trimmerFragment != null && trimmerFragment.isAdded()) {
				showNextButton(true, false, LocString.getString(activity, R.string.DONE_LBL_TAG));
			}
		}
	}

	@Override
	public void onEditProductSelected(ProductTime product, int pos) {
		// Because `tempSelectedProductTime` is now non-null, the trimmer opens preloaded with this
		// entry, and `onTimeSelected` writes the new times back at `pos`.
		tempSelectedProductTime = product;
		tempSelectedProductTimeIndex = pos;
		//Go to the trimmer screen.
		currentView++;
		navigateToView();
	}

	@Override
	public void onSelectedProduct(Product product, int pos) {
		// Shows Next as an icon only; tapping it takes the plain-advance branch from `EditView`
		// (1) to `VideoTrimmer` (2). `tempSelectedProductTime` was cleared in
		// `onShowProductsView`, so the trimmer opens without preset times.
		tempSelectedProduct = product;
		showNextButton(true, true, null);
	}

	@Override
	public void onTimeSelected(Bitmap icon, int productId, double start, double stop, boolean fromRebuildFlow) {
		// The two product flows format times differently: the edit flow uses `Double.toString`, so
		// 2.0 becomes "2.0", while the add flow uses `###.###`, so 2.0 becomes "2" and 3.14159
		// becomes "3.142".
		switch (subViewType) {
			case EDIT_PRODUCTS:
				//In this flow tempSelectedProductTime and pos have already been set first. so use them.
				tempSelectedProductTime.setStartTime(Double.toString(start));
				tempSelectedProductTime.setStopTime(Double.toString(stop));
				//Replace it at the same pos.
				selfie.times.set(tempSelectedProductTimeIndex, tempSelectedProductTime);

				//Reset global flags
				tempSelectedProductTime = null;
				// Marks the index as unused until the next `onEditProductSelected`.
				tempSelectedProductTimeIndex = -1;

				/*We have been here from the rebuild flow. So we need to edit the screen view.
				* instead of making an api edit call.*/
				if(fromRebuildFlow) {
					//Go back one screen to show the products again.
					currentView--;
					// Moves from the trimmer (2) back to the product screen (1) and rebuilds it
					// from the current data; in the edit flow the list already shows the new
					// times.
					navigateToView();
				} else {
					//If not from rebuild flow then make a selfie update call.
					editSelfie(selfie);
				}
				break;
			case ADD_PRODUCTS:
				//In this flow tempSelectedProduct is set first.
				ProductTime product = new ProductTime(Integer.toString(tempSelectedProduct.getId()),
						new DecimalFormat("###.###").format(start), new DecimalFormat("###.###").format(stop));
				//Add it to the productsToAdd
				productsToAdd.add(product);

				//Reset global flags
				tempSelectedProduct = null;

				/*We have been here from the rebuild flow. So we need to edit the screen view.
				* instead of making an api edit call.*/
				if(fromRebuildFlow) {
					//Go back one screen to show the products again.
					currentView--;
					// In the add flow the new tag stays in `productsToAdd` here, so the rebuilt
					// screen lists the available products rather than the tags.
					navigateToView();
				} else {
					//If not from rebuild flow then make a selfie update call.
					selfie.times.addAll(productsToAdd);
					// The list is cleared after merging, so a later addition does not append
					// earlier entries a second time.
					productsToAdd.clear();
					editSelfie(selfie);
				}
				break;
			// Title and message edits never reach the trimmer, so no time result is expected for
			// this case.
			case EDIT_TITLE_MESSAGE:
				break;
		}
	}

	//This method will handle the dark VS light style on runtime.
	private void handleDarkMode() {
		// Re-applies image tinting and alpha after a night-mode change, and uses the light variant
		// of the accent color for the title instead of the raw accent used in `onCreateView`.
		StartupActivity.setColorToImages((ViewGroup)parentView.findViewById(R.id.toolbar));
		StartupActivity.setAlphaToImages((ViewGroup)parentView);
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
	}

	/**
	 * With no listener set, backend calls still run, but nobody outside is told of the result.
	 */
	public void setListener(final SelfieVideoEditFragmentListener listener) {
		this.listener = listener;
	}

	//------------------------------//
	//----Api calls to Backend------//
	//--------------------------------//
	private void editSelfie(final MediaItem selfie) {
		// Sends the whole item as an edit message. On success the host gets the item with
		// `selfieSelectedIndex`, and the fragment closes only if it is the top fragment. On
		// failure the progress is removed, an alert is shown, and the fragment stays open.
		RequestObject ro = new RequestObject(SelfieVideoEditMessage.create(selfie), Constants.MsgTypeSelfieVideoEdit);
		request = ServiceApiHelper.getInstance(activity);
		request.enqueue(ro, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject response) {
				if(listener != null) {
					listener.onSelfieEdited(selfie, selfieSelectedIndex);
				}
				if(FragmentUtil.amITop(activity, SelfieVideoChangeFragment.this)) {
					FragmentUtil.remove(getActivity());
				}
			}

			@Override
			public void onMsgFailure(String error) {
				Lib.RemoveProgress();
				onErrorMessage();
			}

			@Override
			public void onHttpFailure() {
				Lib.RemoveProgress();
				onErrorMessage();
			}
		});
	}

	private void deleteSelfie(final MediaItem selfie) {
		// Deletes in two steps: the stored video first through `SelfieVideoUtil.deleteFromAWS`,
		// and only after that succeeds, the backend record. Both steps use the field
		// `this.selfie`, while the listener receives the parameter.
		Lib.ShowProgress(activity);
		//First delete the selfie item from aws.
		SelfieVideoUtil.deleteFromAWS(activity, this.selfie.id, new SelfieVideoUtil.SelfieVideoUtilDeleteListener() {
			@Override
			public void onError(String error) {
				Lib.RemoveProgress();
				onErrorMessage();
			}

			@Override
			public void onSuccess() {
				//Delete selfie item from backend
				final RequestObject ro = new RequestObject(SelfieVideoDeleteMessage.create(SelfieVideoChangeFragment.this.selfie), Constants.MsgTypeSelfieVideoDelete);
				request = ServiceApiHelper.getInstance(activity);
				request.enqueue(ro, false, new ServiceApiHelper.CallBack<JSONObject>() {
					@Override
					public void onMsgReceive(JSONObject response) {
						Lib.RemoveProgress();
						if(listener != null) {
							listener.onSelfieDeleted(selfie);
						}
						if(FragmentUtil.amITop(activity, SelfieVideoChangeFragment.this)) {
							FragmentUtil.remove(getActivity());
						}
					}

					@Override
					public void onMsgFailure(String error) {
						Lib.RemoveProgress();
						onErrorMessage();
					}

					@Override
					public void onHttpFailure() {
						Lib.RemoveProgress();
						onErrorMessage();
					}
				});
			}
		});
	}

	private void customSortSelfies(final ArrayList<MediaItem> selfies) {
		// Builds the order message from the list exactly as the sort child returned it; on success
		// the same list is handed to the host.
		RequestObject ro = new RequestObject(SelfieVideoOrderMessage.create(selfies), Constants.MsgTypeSelfieVideoOrder);
		request = ServiceApiHelper.getInstance(activity);
		request.enqueue(ro, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject response) {
				Lib.RemoveProgress();
				if(listener != null) {
					listener.onSelfieReSorted(selfies);
				}
				if(FragmentUtil.amITop(activity, SelfieVideoChangeFragment.this)) {
					FragmentUtil.remove(getActivity());
				}
			}

			@Override
			public void onMsgFailure(String error) {
				Lib.RemoveProgress();
				onErrorMessage();
			}

			@Override
			public void onHttpFailure() {
				Lib.RemoveProgress();
				onErrorMessage();
			}
		});
	}

	//---------------------------//
	//------Internal methods---------//
	//------------------------------//
	private void initViews() {
		// Clearing first keeps repeated calls from duplicating screen names.
		views.clear();
		if(viewType == ViewType.EDIT) {
			views.add("MainView");
			views.add("EditView");
			views.add("VideoTrimmer");
		} else if(viewType == ViewType.SORT) {
			views.add("SortView");
		}
	}

	/*All views that belong to the SelfieType will pass from this
	* central place. If user presses back at any point then
	* decrease the currentView value and call the navigateToView again.
	* Going back past the first view removes this fragment.*/
	private void navigateToView() {
		// Maps each screen name to a number and dispatches on it; an unknown name leaves -1, which
		// shows nothing. Numbers 1 and 2 also depend on `subViewType`, so `EDIT_TITLE_MESSAGE` at
		// number 2 shows no screen.
		if(currentView >= 0) {
			int position = -1;
			String name = views.get(currentView);
			switch (name) {
				case "MainView": position = 0; break;
				case "EditView": position = 1; break;
				case "VideoTrimmer": position = 2; break;
				case "SortView": position = 3; break;
			}
			switch (position) {
				case 0:
					//Show Main view
					onShowMainView();
					break;
				case 1:
					switch (subViewType) {
						case EDIT_TITLE_MESSAGE:
							//Show EditView
							onShowEditTitleMessageView();
							break;
						case EDIT_PRODUCTS:
							//Show EditProductView
							onShowEditProductsView();
							break;
						case ADD_PRODUCTS:
							//Show ProductsView
							onShowProductsView();
							break;
					}
					break;
				case 2:
					//Show VideoTrimmer view
					switch (subViewType) {
						case EDIT_TITLE_MESSAGE:
							break;
						case EDIT_PRODUCTS:
							onShowVideoTrimerView();
							break;
						case ADD_PRODUCTS:
							onShowVideoTrimerView();
							break;
					}
					break;
				case 3:
					//Show SortView
					onShowSortView();
					break;
			}
		} else {
			// Past the first screen the fragment removes itself, but only when it is the top
			// fragment.
			if(FragmentUtil.amITop(activity, this)) {
				FragmentUtil.remove(getActivity());
			}
		}
	}

	private void onShowMainView() {
		// Every screen change starts with `fadeOut`, which shows progress and sets the container
		// alpha to 0 at once. The child's `onReady` then calls `fadeIn` to bring it back. Passing
		// a null title hides the title view.
		fadeOut();
		setTitleToolbar(null);
		showBackButton(true, null);
		showNextButton(false, false, null);
		SelfieVideoChangeOptionsFragment fragment = SelfieVideoChangeOptionsFragment.newInstance(-1, selfie);
		fragment.setListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, fragment).commit();
	}

	private void onShowEditTitleMessageView() {
		fadeOut();
		setTitleToolbar(null);
		showBackButton(true, null);
		// With the Save label, a Next click goes to `editFragment.onSaveChanges` instead of
		// advancing.
		showNextButton(true, false, LocString.getString(activity, R.string.SAVE_LBL_TAG));
		editFragment = SelfieVideoChangeInfoFragment.newInstance(selfie);
		editFragment.setListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, editFragment).commit();
	}

	/*Shows the products that the user has already tagged.*/
	private void onShowEditProductsView() {
		fadeOut();
		setTitleToolbar(null);
		showBackButton(true, null);
		showNextButton(false, false, null);
		// Clearing both temp fields means the trimmer reached from this list opens preloaded only
		// for an entry picked in `onEditProductSelected`.
		tempSelectedProductTime = null;
		tempSelectedProduct = null;
		editProductsFragment = SelfieVideoChangeProductsFragment.newInstance(selfie.times, availableProducts);
		editProductsFragment.setListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, editProductsFragment).commit();
	}

	/*Shows the available products which the user can select to tag.*/
	private void onShowProductsView() {
		fadeOut();
		setTitleToolbar(null);
		showBackButton(true, null);
		showNextButton(false, false, null);
		tempSelectedProductTime = null;
		tempSelectedProduct = null;
		// Lists the products the user can pick from; a pick arrives in `onSelectedProduct`.
		productsFragment = SelfieVideoProductsFragment.newInstance(availableProducts);
		productsFragment.setListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, productsFragment).commit();
	}

	private void onShowVideoTrimerView() {
		fadeOut();
		setTitleToolbar(null);
		showBackButton(true, null);
		// The button stays invisible while the trimmer loads; the Done label is set now, and
		// `onReady` makes the button visible.
		showNextButton(false, false, LocString.getString(activity, R.string.DONE_LBL_TAG));
		// A non-null `tempSelectedProductTime` means an existing tag is being edited, so its times
		// are handed to the trimmer.
		if(tempSelectedProductTime != null) {
			trimmerFragment = SelfieVideoTrimmerFragment.newInstance(selfie.id, selfie.thumbnailUrl,
					selfie.lengthInSec, tempSelectedProductTime);
		} else {
			trimmerFragment = SelfieVideoTrimmerFragment.newInstance(selfie.id, selfie.thumbnailUrl, selfie.lengthInSec);
		}
		trimmerFragment.setListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, trimmerFragment).commit();
	}

	private void onShowSortView() {
		fadeOut();
		setTitleToolbar(null);
		showBackButton(true, null);
		// Save is shown only when there is something to reorder: one item leaves Next hidden,
		// while three items show it.
		showNextButton(false, false, LocString.getString(activity, R.string.SAVE_LBL_TAG));
		if(selfies != null && selfies.size() > 1) {
			showNextButton(true, false, LocString.getString(activity, R.string.SAVE_LBL_TAG));
		}
		customSortFragment = SelfieVideoChangeReSortFragment.newInstance(selfies);
		customSortFragment.setListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, customSortFragment).commit();
	}

	private void onErrorMessage() {
		// Shows one generic localized error dialog with an OK button, used by every failure path
		// of the backend calls.
		Lib.ShowAlertDialog(activity,
				LocString.getString(activity, R.string.ERROR_LBL_TAG),
				LocString.getString(activity, R.string.ERROR_MSG),
				LocString.getString(activity, R.string.OK_LBL_TAG),
				null);
	}

	/*Show/Hide the bottom navigation toolbar
	* @param show: boolean flag*/
	private void showNavToolbar(boolean show) {
		// When shown, the bottom toolbar is visible and `top_toolbar` gets a -5dp bottom margin;
		// when hidden, the negative margin moves to `toolbar` and the bottom toolbar is GONE. The
		// layout params are changed in place.
		View toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
		RelativeLayout amazonNav = (RelativeLayout) parentView.findViewById(R.id.toolbar);
		LinearLayout androidNav = (LinearLayout) parentView.findViewById(R.id.top_toolbar);

		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams) amazonNav.getLayoutParams();
		ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) androidNav.getLayoutParams();
		if(show) {
			mlp1.bottomMargin = 0;
			mlp2.bottomMargin = -1 * Lib.converDpToPixel(activity, 5);
			toolbar.setVisibility(View.VISIBLE);
		}
		else {
			mlp1.bottomMargin = -1 * Lib.converDpToPixel(activity, 5);
			mlp2.bottomMargin = 0;
			toolbar.setVisibility(View.GONE);
		}
	}

	private void setTitleToolbar(final String title) {
		// A null or empty title hides the title view entirely.
		if (title != null && !title.isEmpty()) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
		}
		else {
			tvTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the button with INVISIBLE, which keeps its space, but hides the icon with GONE. A null
	 * or empty label falls back to the localized Next text. Any exception, for example a missing
	 * view, is printed and ignored.
	 */
	private void showNextButton(final boolean showButton, final boolean showIconOnly, final String label) {
		try {
			View button = parentView.findViewById(R.id.view_next);
			View icon = parentView.findViewById(R.id.iv_next_icon);
			if(showButton) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}

			if(showIconOnly) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}

			TextView tv = (TextView)parentView.findViewById(R.id.tv_next_label);
			if(label != null && label.length() > 0) {
				tv.setText(label);
			} else {
				tv.setText(LocString.getString(activity, R.string.NEXT_LBL_TAG));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The label is replaced only when a non-empty one is given; otherwise the current text stays.
	 */
	private void showBackButton(final boolean showButton, final String label) {
		try {
			View button = parentView.findViewById(R.id.view_back);
			if(showButton) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}

			if(label != null && label.length() > 0) {
				TextView tv = (TextView)parentView.findViewById(R.id.tv_back_label);
				tv.setText(label);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A duration of 0 makes the container disappear immediately while the new child loads.
	 */
	private void fadeOut() {
		try {
			Lib.ShowProgress(activity);
			animateTogether(0, ObjectAnimator.ofFloat(parent, View.ALPHA, 0.0f));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void fadeIn() {
		try {
			Lib.RemoveProgress();
			// Fades the container back in over 1000 ms after the child reports it is ready.
			animateTogether(1000, ObjectAnimator.ofFloat(parent, View.ALPHA, 1.0f));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays all the given animators in parallel with one shared duration.
	 */
	private void animateTogether(final int duration, final ObjectAnimator... anims) {
		try {
			AnimatorSet AnimSet = new AnimatorSet();
			AnimSet.playTogether(anims);
			AnimSet.setDuration(duration);
			AnimSet.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
