/*
 * Shows each Settings entry of a SettingsGroup as a tile built in code: a light gray area with the
 * entry's display name over it. setData appends the group's settings and refreshes the list, and
 * getView builds a fresh tile on every call without reusing convertView.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;

import java.util.ArrayList;

/**
 * An adapter that shows each setting of a group as a tile with its display name
 */
public class MainScreenAdapter extends ArrayAdapter<Settings> {
    private final LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<Pair<String, String>> itemsList;

    public MainScreenAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends without clearing, so calling it twice lists each setting twice; a null group only
     * triggers the refresh. Tiles follow the iteration order of the group's map values.
     */
    public void setData(SettingsGroup settingsGroup) {
        if (settingsGroup != null) {
            addAll(settingsGroup.getSettingsGroup().values());
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view tree is built on each call and convertView is ignored, so scrolling rebuilds
        // every tile.
        RelativeLayout itemRoot = new RelativeLayout(context);
        LinearLayout.LayoutParams itemRootLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        itemRootLP.gravity = Gravity.CENTER;
        itemRoot.setLayoutParams(itemRootLP);

        /* Add image to the screen */
        ImageView backgroundImageView = new ImageView(context);
        LinearLayout.LayoutParams backgroundImageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Heights are raw pixels: the gray background is 500 px tall and the text area 250 px, so
        // the name covers the upper 250 px of the tile on any screen density.
        backgroundImageLP.height = 500;
        backgroundImageView.setLayoutParams(backgroundImageLP);
        backgroundImageView.setBackgroundColor(Color.LTGRAY);
        itemRoot.addView(backgroundImageView);

        /* Add text to screen */
        Settings setting = getItem(position);
        TextView textView = new TextView(context);
        // The display name serves both as the visible text and as the content description.
        String textToDisplay = setting.getPropertyDisplayName();
        textView.setText(textToDisplay);
        textView.setContentDescription(setting.getPropertyDisplayName());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 250));
        itemRoot.addView(textView);

        return itemRoot;
    }
}
