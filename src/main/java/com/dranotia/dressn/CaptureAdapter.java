/*
 * Binds a list of captures to rows of the layout passed in, and loads each row's image from the
 * capture's local file path through SmartImageView.
 */
package com.dranotia.dressn;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

/**
 * Shows each capture's image file in a row of the given layout (list_row).
 */
public class CaptureAdapter extends ArrayAdapter<CaptureItem> {
    private final int mLayout;

    public CaptureAdapter(Context context, int layout, ArrayList<CaptureItem> items, FragmentManager fragmentManager) {
        super(context, layout, items);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. A fresh row is inflated with attachToRoot false,
        // which leaves adding it to the parent to the list.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        SmartImageView image = (SmartImageView) convertView.findViewById(R.id.list_image);
        image.setImageUrl("file://" + getItem(position).path);
        return convertView;
    }
}
