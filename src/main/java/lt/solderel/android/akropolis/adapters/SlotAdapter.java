/*
 * Supplies the rows of a list built from a string-array resource, with one row per entry. Every
 * row shows the same kind of text, chosen by two flags. The choice for its own position is shown
 * by default. The shared too-slow message is shown when tooSlow is set. The caller's temporary
 * string is shown after setTemporaryString. Calling setTooSlow leaves temporary mode, so the rows
 * show the choices or the too-slow message again.
 */
package lt.solderel.android.akropolis.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lt.solderel.android.akropolis.R;

import org.holoeverywhere.LayoutInflater;

public class SlotAdapter extends BaseAdapter {
	
	private final String[] choices;
	private boolean tooSlow = false;
	/**
	 * When true, this overrides tooSlow in getView. It starts false, setTemporaryString sets it
	 * and setTooSlow clears it.
	 */
	private boolean isTemp;
	
	private String temporaryString;
	
	public final String tooSlowString;
	
	private Context context;

	public SlotAdapter(Context c) {
		this.choices = c.getResources().getStringArray(
				R.array.entertainment_choices);
		this.tooSlowString = c.getResources().getString(
				R.string.entertaiment_too_slow);
		context = c;
	}

	public String getTemporaryString() {
		return temporaryString;
	}

	public void setTemporaryString(String temporaryString) {
		this.temporaryString = temporaryString;
		isTemp = true;
	}

	public boolean isTooSlow() {
		return tooSlow;
	}

	public void setTooSlow(boolean tooSlow) {
		this.tooSlow = tooSlow;
		isTemp = false;
	}

	@Override
	public int getCount() {
		return choices.length;
	}

	@Override
	public String getItem(int position) {
		return choices[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is passed in.
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			convertView = li.inflate(R.layout.entertainment_list_item, null);
		}
		
		TextView title = (TextView) convertView.findViewById(R.id.text);
		
		if (!isTemp) {
			title.setText(tooSlow ? tooSlowString : choices[position]);
		} else {
			title.setText(temporaryString);
		}
		
		// Only rows showing their own choice get a per-position style. Temporary and too-slow rows
		// use the default color.
		title.setTextAppearance(context, 
				!isTemp && !tooSlow ? getStyle(position) : R.style.entertain_default_color);
		
		return convertView;
	}
	
	/**
	 * Positions 0 to 7 each map to their own style. Any other position, for example 9, gets the
	 * default color.
	 */
	private int getStyle(int position) {
		
		int style;
		
		switch (position) { 
	    case 0: 
	    	style = R.style.entertain_yes;
	       break; 
	    case 1: 
	       style = R.style.entertain_no; 
	       break; 
	    case 2: 
	       style = R.style.entertain_maybe; 
	       break; 
	    case 3: 
	       style = R.style.entertain_trust; 
	       break; 
	    case 4: 
	       style = R.style.entertain_call_friend; 
	       break; 
	    case 5: 
	       style = R.style.entertain_why_not; 
	       break; 
	    case 6: 
	       style = R.style.entertain_next_time; 
	       break; 
	    case 7: 
	       style = R.style.entertain_joking; 
	       break; 
	    default : 
	    	style = R.style.entertain_default_color; 
	       
		}
		
		return style;
		
	}

}
