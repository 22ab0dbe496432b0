/*
 * Backs the navigation drawer with a list of maps and treats any row whose "image" value is the
 * string "0" as a header. Ordinary rows are bound by SimpleAdapter through the from and to arrays.
 * Header rows get their own inflated layout and their own view type, so recycled views of the two
 * kinds never mix, and they report as disabled so clicks on them do nothing.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The drawer rows. A row whose image is "0" is a section header: it shows its name in
 * drawer_list_section and can't be chosen.
 */
public class DrawerAdapter extends SimpleAdapter {

    /**
     * Kept only to inflate the header layout; SimpleAdapter binds the ordinary rows itself.
     */
    private final Context context;

    public DrawerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    private boolean isSection(int position) {
        return "0".equals(((Map<?, ?>) getItem(position)).get("image"));
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is an ordinary row and type 1 is a header; getItemViewType must stay within this
        // count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row instead of treating every row as
        // clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSection(position)) {
            return super.getView(position, convertView, parent);
        }
        // Because headers have their own view type, convertView here is either null or a recycled
        // header view, never an ordinary row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_section, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.label)).setText((String) ((Map<?, ?>) getItem(position)).get("name"));
        return convertView;
    }
}
