/*
 * Walks a SearchView's view tree recursively and tints it white. Text and hint colours turn white,
 * and image views and backgrounds get a white lighting filter. The SearchView itself is kept
 * expanded, and its own background is left untouched; views of any other kind are only logged.
 */
package com.cymelia.docushare.android.helpers;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

public class SearchViewStyleHelper {
	private static final String TAG = SearchViewStyleHelper.class.getSimpleName();

	public static void applyDocuShareStyle(SearchView searchView) {
        traverseAndStyle(searchView, 0);
	}
	
    private static void traverseAndStyle(View current, int index) {      
        // Order matters here: SearchView is a ViewGroup and EditText is a TextView, so the
        // narrower check must come first or the wider branch would take the view.
        if (current instanceof SearchView) {
        	SearchView searchView = (SearchView) current;
        	searchView.setIconifiedByDefault(false);
            for (int i = 0, childCount = searchView.getChildCount(); i < childCount; i++) {
            	traverseAndStyle(searchView.getChildAt(i), i);
            }
        } else if (current instanceof ViewGroup) {
        	ViewGroup viewGroup = (ViewGroup) current;
        	styleBackground(viewGroup);
            for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; i++) {
            	traverseAndStyle(viewGroup.getChildAt(i), i);
            }
        } else if (current instanceof EditText) {
        	EditText editText = (EditText) current;
        	styleBackground(editText);
        	editText.setTextColor(Color.WHITE);
        	editText.setHintTextColor(Color.WHITE);
        } else if (current instanceof TextView) {
        	TextView textView = (TextView) current;
        	textView.setTextColor(Color.WHITE);
        	styleBackground(textView);
        } else if (current instanceof ImageView) {
        	ImageView imageView = (ImageView) current;
        	// LightingColorFilter(WHITE, WHITE) multiplies each colour channel by 255/255 and adds
        	// 255, so every pixel comes out white while alpha is kept.
        	imageView.setColorFilter(new LightingColorFilter(Color.WHITE, Color.WHITE));
        	styleBackground(imageView);
        } else {
        	Log.i(TAG, "Skipping styling for " + current);
        }
    }

	/**
	 * A view without a background drawable is left as it is.
	 */
	private static void styleBackground(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			background.setColorFilter(new LightingColorFilter(Color.WHITE, Color.WHITE));
		}
	}
}
