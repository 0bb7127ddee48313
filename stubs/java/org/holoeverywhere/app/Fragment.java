// Stands in for HoloEverywhere's Fragment, because the real library can't run under Robolectric.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.LayoutInflater;

/**
 * A support fragment whose callbacks take the holo inflater, the holo activity and the ABS menu
 * types; the native callbacks hand on to them.
 */
public class Fragment extends android.support.v4.app.Fragment {

    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(LayoutInflater.from(getActivity()), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        onAttach((Activity) activity);
    }

    public void onAttach(Activity activity) {
    }

    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        onCreateOptionsMenu(new MenuWrapper(menu), new MenuInflater(getActivity()));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItemWrapper(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }
}
