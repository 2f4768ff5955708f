/*
 * Created through newInstance, which stores the two coordinates in the fragment's arguments;
 * onCreateView reads them back before initView colours the toolbar and button, sets localized
 * labels, and prints both values. The open button and the displayed text share formatCoordinate,
 * so the geo URI carries the same six-decimal values the user sees. Back, from the toolbar or the
 * system, removes the fragment only while it is at the top of the stack.
 */
package com.pridalor.nm.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

import java.util.Locale;

/**
 * Shows where an event takes place. The map itself belongs to a maps app, so the screen shows the
 * coordinates and opens them in that app with a geo: intent.
 */
public class MapViewFragment extends ExtFragment {
    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String LATITUDE = "LATITUDE";
    private static final String LONGITUDE = "LONGITUDE";

    private FragmentActivity activity;
    private double latitude;
    private double longitude;

    public MapViewFragment() {
    }

    /**
     * Arguments, unlike fields, are restored when the system recreates the fragment, so the point
     * survives that.
     */
    public static Fragment newInstance(double latitude, double longitude) {
        MapViewFragment fragment = new MapViewFragment();
        Bundle args = new Bundle();
        args.putDouble(LATITUDE, latitude);
        args.putDouble(LONGITUDE, longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_map_view, container, false);

        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        // Missing arguments or keys leave the coordinates at 0.0.
        Bundle args = getArguments();
        if (args != null) {
            latitude = args.getDouble(LATITUDE, 0);
            longitude = args.getDouble(LONGITUDE, 0);
        }

        // After the arguments are read, since initView prints the coordinates.
        initView();

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the view tree held by the base class.
        parentView = null;
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    private void initView() {
        View toolbar = parentView.findViewById(R.id.toolbar);
        TextView tvTitle = parentView.findViewById(R.id.tv_title);
        TextView tvBack = parentView.findViewById(R.id.tv_back_label);
        TextView tvCoordinates = parentView.findViewById(R.id.tv_message);
        Button btnOpen = parentView.findViewById(R.id.btn_open_map);

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        // The title uses the light variant of the accent colour.
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvBack.setTextColor(Branding.appDefaultColorDark);
        btnOpen.setBackgroundColor(Branding.appDefaultColorDark);

        tvTitle.setText(LocString.getString(activity, R.string.MAP_LBL_TAG));
        tvBack.setText(LocString.getString(activity, R.string.CLOSE_LBL_TAG));
        btnOpen.setText(LocString.getString(activity, R.string.OPEN_IN_MAPS_LBL_TAG));

        // Two lines, "label: value", for example "…: 40.712800" then "…: -74.006000".
        tvCoordinates.setText(LocString.getString(activity, R.string.LATITUDE_LBL_TAG) + ": " + formatCoordinate(latitude)
                + "\n" + LocString.getString(activity, R.string.LONGITUDE_LBL_TAG) + ": " + formatCoordinate(longitude));

        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        parentView.findViewById(R.id.view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        btnOpen.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openInMaps();
            }
        });
    }

    /**
     * Locale.US always gives a dot separator; a locale with a decimal comma would turn 40.7128
     * into "40,712800" and break the comma between latitude and longitude in the geo URI. Values
     * round to six decimals: 1.5 gives "1.500000".
     */
    private static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * For example 40.7128, -74.006 gives "geo:40.712800,-74.006000?q=40.712800,-74.006000", which
     * maps apps show as a pin.
     */
    private void openInMaps() {
        String point = formatCoordinate(latitude) + "," + formatCoordinate(longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG),
                    LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG));
        }
    }

    private void onBack() {
        // A back press while another fragment covers this one does nothing.
        if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }
}
