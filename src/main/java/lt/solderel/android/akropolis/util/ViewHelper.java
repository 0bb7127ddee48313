/*
 * Static helpers that show or hide views and look up child views by id, cast to a widget type.
 * Hiding uses GONE, so a hidden view takes no layout space. The id-based methods throw
 * NullPointerException if findViewById finds nothing. The find methods return null for a missing
 * id and throw ClassCastException if the view has another type.
 */
package lt.solderel.android.akropolis.util;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.holoeverywhere.widget.LinearLayout;

public class ViewHelper {

	/*
	 * Some generic functionality for easier handling of views in Java code.
	 */

	public static void show(View parent, int id) {
		parent.findViewById(id).setVisibility(View.VISIBLE);
	}

	public static void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void hide(View parent, int id) {
		parent.findViewById(id).setVisibility(View.GONE);
	}

	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	public static TextView findTextView(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	public static EditText findEditView(View parent, int id) {
		return (EditText) parent.findViewById(id);
	}

	public static ImageView findImageView(View parent, int id) {
		return (ImageView) parent.findViewById(id);
	}

	public static ImageButton findImageButton(View parent, int id) {
		return (ImageButton) parent.findViewById(id);
	}

	public static Button findButton(View parent, int id) {
		return (Button) parent.findViewById(id);
	}

	/**
	 * The cast targets the HoloEverywhere LinearLayout, not the Android one.
	 */
	public static LinearLayout findLinearLayout(View parent, int id) {
		return (LinearLayout) parent.findViewById(id);
	}

}
