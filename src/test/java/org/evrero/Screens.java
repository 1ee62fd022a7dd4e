package org.evrero;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: reads what a screen shows.
 */
final class Screens {
	/** Texts of every visible TextView under root, in layout order. */
	static List<String> texts(View root) {
		List<String> found = new ArrayList<String>();
		collect(root, found);
		return found;
	}

	private static void collect(View view, List<String> found) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) found.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
		}
	}
}
