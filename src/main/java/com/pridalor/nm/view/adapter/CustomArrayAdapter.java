/*
 * Shows strings in rows inflated from a layout chosen by the caller, with each string placed in
 * the given TextView as white text on the brand's default color. A new row is inflated only when
 * no recycled view is offered, so fonts and image alpha are set once per row view while text and
 * colors are set on every call.
 */
package com.pridalor.nm.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridalor.nm.model.Branding;
import com.pridalor.nm.view.StartupActivity;

import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> data;
    private int resource;
    private int textViewResourceId;

    public CustomArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.resource = resource;
        this.context = context;
        this.data = (List<String>) objects;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {

        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);

                //Change fonts
                StartupActivity.setFontForContainer((ViewGroup) convertView);
                StartupActivity.setAlphaToImages((ViewGroup) convertView);
            }

            TextView tv = convertView.findViewById(textViewResourceId);
            tv.setTextColor(Color.WHITE);
            tv.setText(data.get(position));
            // Masking with 0x00ffffff drops the alpha byte, so the background is always opaque;
            // for example 0x80336699 becomes "#336699".
            convertView.setBackgroundColor(Color.parseColor(String.format("#%06X", 0x00ffffff & Branding.appDefaultColor)));
        } catch (Exception e){
            // After an exception the view is returned as it stands, which is null if inflation
            // itself failed.
            e.printStackTrace();
        }

        return convertView;
    }
}
