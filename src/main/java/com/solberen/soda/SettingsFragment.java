/*
 * Inflates the settings screen and sets its one translated text view, then asks the hosting
 * activity to rebuild its connection fragments on every resume.
 */
package com.solberen.soda;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragment extends TrackedFragment
{
    final static String TAG = "SettingsFragment";
    
    
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        Log.d(TAG, "SettingsFragment.onCreateView");
        
        final View v = inflater.inflate(KR.get("layout/solberen_soda_settings"), null);
        
        // Pairs a view id with a translation key; here there is one pair, for the settings text.
        Xlate.setTextAndContentDescription(v, new Pair[]{new Pair<Integer, String>(KR.get("id/solberen_soda_settings_text"), "solberen.soda.settings.text")}, getActivity());

        return v;
    }

    
    
    @Override
    public void onResume()
    {
        Log.d(TAG, "SettingsFragment.onResume");
        // The cast below requires the host to be a SodaActivity; any other host would throw
        // ClassCastException.
        super.onResume();
        
        ((SodaActivity)this.getActivity()).replaceConnectionFragments();
    }
}
