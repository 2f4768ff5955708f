/*
 * Shows one banner image, sized and loaded from fragment arguments, and acts on taps according to
 * an ext code. Code 1 opens the URL in an external browser, and code 0 pushes an in-app
 * WebPageFragment with that URL. Any other code, or a blank URL, makes the tap do nothing.
 * Arguments are read once in onCreate and the bundle is then cleared.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

public class BannerImageFragment extends Fragment{

	private FragmentActivity activity;

	private View parentView;
	private static final String BANNER_FILE = "banner_file";
	private static final String BANNER_URL = "banner_url";
	private static final String BANNER_EXT = "banner_ext";
	private static final String BANNER_WIDTH = "banner_width";
	private static final String BANNER_HEIGHT = "banner_height";

	private String mBannerFile;
	private String mBannerUrl;
	private int mBannerExt;
	private int mBannerWidth;
	private int mBannerHeight;
	
	/**
	 * Use this factory instead of the constructor so that the five values travel in the arguments
	 * bundle under the keys above.
	 */
	public static BannerImageFragment newInstance(String bannerFile, String bannerUrl, int bannerExt, int width, int height) {
		BannerImageFragment fragment = new BannerImageFragment();
		Bundle args = new Bundle();
		args.putString(BANNER_FILE, bannerFile);
		args.putString(BANNER_URL, bannerUrl);
		args.putInt(BANNER_EXT, bannerExt);
		args.putInt(BANNER_WIDTH, width);
		args.putInt(BANNER_HEIGHT, height);
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
        if (bundle != null) {
			// Missing keys fall back to an empty file and URL, ext -1 (taps ignored) and a 0×0
			// size.
			mBannerFile = bundle.getString(BANNER_FILE, "");
			mBannerUrl = bundle.getString(BANNER_URL, "");
			mBannerExt = bundle.getInt(BANNER_EXT, -1);
			mBannerWidth = bundle.getInt(BANNER_WIDTH, 0);
			mBannerHeight = bundle.getInt(BANNER_HEIGHT, 0);

			// After clearing, any later read of these arguments finds them empty and gets the
			// defaults above.
			bundle.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		parentView = inflater.inflate(R.layout.fragment_banner_image, container, false);
		StartupActivity.setFontForContainer((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) parentView);

		ImageView imageView = parentView.findViewById(R.id.iv_banner);

		// Size is applied from the arguments before loading, and requestLayout makes the new
		// dimensions take effect.
		Lib.setLayoutSize(imageView, mBannerWidth, mBannerHeight);
		imageView.requestLayout();
		// An empty or null file name leaves the ImageView without a loaded image.
		if (mBannerFile != null && !mBannerFile.isEmpty()) {
			Lib.loadImage(imageView, mBannerFile);
		}

        imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// ext 1: open the url in an external browser
				if (mBannerExt == 1 && mBannerUrl != null && !mBannerUrl.trim().equals("")){
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mBannerUrl));
						startActivity(i);
					} catch(Exception e) {
		            	e.printStackTrace();

						// activity is set only when the attached context is a FragmentActivity, so
						// this alert depends on that attachment.
						Lib.ShowAlertDialog(activity, "", LocString.getString(activity, R.string.NO_BROWSER_LBL),
								LocString.getString(activity, R.string.OK_LBL_TAG), null);
					}
				} else if (mBannerExt == 0 && mBannerUrl != null && !mBannerUrl.trim().equals("")){

					//show default web screen with url mBannerUrl
					Bundle bundle = new Bundle();
					// These keys are the arguments WebPageFragment is given: the URL to load and a
					// flag for its footer.
					bundle.putString("webScreenLoadUrl", mBannerUrl);
					bundle.putBoolean("webViewFooter", true);
					Fragment fragment = new WebPageFragment();
					fragment.setArguments(bundle);
					FragmentUtil.add(activity, fragment, true);
				}
			}
        });
        
        return parentView;
    }

    @Override
    public void onAttach(Context context){
		super.onAttach(context);

		// A context that is not a FragmentActivity leaves activity null, which the click handlers
		// then pass on.
		if(context instanceof FragmentActivity){
			activity = (FragmentActivity)context; 
		}
    }

    @Override
    public void onDestroy(){

		mBannerFile = null;
		mBannerUrl = null;
		activity = null;
		parentView = null;

        super.onDestroy();
    }

}
