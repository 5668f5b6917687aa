package com.mivorio.dev638528.app990875;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * a is overridden with an empty final body, so subclasses cannot override it.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
