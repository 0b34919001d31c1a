/*
 * Builds a scrolling vertical list of plain text rows from the fragment arguments: the engineer
 * name, the district, then each form in the "settings" JSON as its title followed by its field
 * labels. The host activity must be a listener, which onAttach checks. onButtonPressed forwards a
 * URI to that listener while the fragment is attached and does nothing once onDetach has cleared
 * it.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.Logs.LogManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the engineer name and district and, for each field of the form definition passed in the
 * "settings" argument, its text. Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 */
public class GOFormTabFragment extends Fragment {
    private static final String TAG = "GOFormTabFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public GOFormTabFragment() {
    }

    /**
     * Factory that stores both strings in the arguments bundle under the param keys; onCreate
     * reads them back into mParam1 and mParam2.
     */
    public static GOFormTabFragment newInstance(String param1, String param2) {
        GOFormTabFragment fragment = new GOFormTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ScrollView holds the single vertical LinearLayout, so a long form scrolls as one
        // column.
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);

        Bundle args = getArguments();
        if (args != null) {
            addText(content, args.getString("engName"));
            addText(content, args.getString("engDistrict"));
            // Expected shape is an object whose values are forms. For example,
            // {"A":{"FormProperties":{"Text":"Visit"},"Category":{"Field":[{"Properties":{"Text":"Notes"}}]}}}
            // adds the rows Visit and Notes.
            String settings = args.getString("settings");
            if (settings != null) {
                try {
                    JSONObject forms = new JSONObject(settings);
                    Iterator<String> names = forms.keys();
                    while (names.hasNext()) {
                        JSONObject form = forms.getJSONObject(names.next());
                        // optString gives an empty string when Text is missing. getJSONObject and
                        // getJSONArray, however, throw when FormProperties, Category, Field or
                        // Properties is missing, which ends the loop.
                        addText(content, form.getJSONObject("FormProperties").optString("Text"));
                        JSONArray fields = form.getJSONObject("Category").getJSONArray("Field");
                        for (int i = 0; i < fields.length(); i++) {
                            addText(content, fields.getJSONObject(i).getJSONObject("Properties").optString("Text"));
                        }
                    }
                } catch (Exception ex) {
                    // A malformed settings string is logged instead of crashing the view, and any
                    // rows added before the failure stay on screen.
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error reading form settings", ex.getStackTrace(), ex);
                }
            }
        }
        return scrollView;
    }

    /**
     * Each row is a default TextView appended to the end of the column, so rows appear in call
     * order.
     */
    private void addText(LinearLayout content, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        content.addView(textView);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so an attached fragment always has its activity as mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Lets the fragment report interactions to its activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
