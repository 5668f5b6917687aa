package com.mivorio.dev638528.app990875;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * onCreatePreferences is overridden with an empty final body, so subclasses cannot override it.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
