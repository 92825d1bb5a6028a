/*
 * Base for fragments that gives them a Settings object plus snackbar and permission helpers like
 * those of the activity base, with each helper guarded against the fragment having no context or
 * activity. settings exists only once onViewCreated has run with a context, and is null before
 * then.
 */
package de.ixralio.checkin.datacollector.activity.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import de.ixralio.checkin.datacollector.util.Settings;

public abstract class BaseFragment extends Fragment {
    protected Settings settings;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.settings = (this.getContext() != null) ? new Settings(this.getContext()) : null;
    }

    protected boolean checkPermission(String permission) {
        // Returns false while detached, since there is no context to check against.
        return (getContext() != null && ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns null when the fragment has no activity. Otherwise it returns the content frame's
     * first child, or the window's decor root when that child is missing.
     */
    private View getRootView() {
        ViewGroup contentViewGroup = getActivity() != null ? getActivity().findViewById(android.R.id.content) : null;
        View rootView = null;
        if (contentViewGroup != null){
            rootView = contentViewGroup.getChildAt(0);
        }

        return rootView != null ? rootView :  getActivity() != null ? getActivity().getWindow().getDecorView().getRootView() : null;
    }

    protected void showSnackbar(String text, String buttonText, View.OnClickListener buttonClick) {
        // With no root view the snackbar is dropped silently, and the same happens for null or
        // empty text.
        if(this.getRootView() != null) {
            if(text != null && !text.isEmpty()) {
                Snackbar.make(this.getRootView(), text, Snackbar.LENGTH_LONG).setAction(buttonText, buttonClick).show();
            }
        }
    }
}
