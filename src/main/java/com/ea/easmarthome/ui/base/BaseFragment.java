/*
 * Base class for the screens that MainActivity hosts. Each subclass builds its view in
 * getFragmentView. From here it also gets the API, the clipboard, the host's loading view and an
 * alert of its own. Every helper reaches the context or activity through requireContext or
 * requireActivity, so it may be called only while the fragment is attached; otherwise it throws
 * IllegalStateException.
 */
package com.ea.easmarthome.ui.base;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.ea.easmarthome.api.Api;
import com.ea.easmarthome.objects.User;
import com.ea.easmarthome.ui.custom.alert.EAAlert;
import com.ea.easmarthome.ui.main.MainActivity;

/**
 * A screen of MainActivity, which is a BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * One alert per screen, created with the fragment and reused for every message that screen
     * shows.
     */
    private final EAAlert alert = new EAAlert();

    public abstract View getFragmentView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Subclasses build their view in getFragmentView instead of overriding this method.
        return getFragmentView(inflater, container, savedInstanceState);
    }

    public EAAlert getAlert() {
        return alert;
    }

    public void show(EAAlert alert, FragmentManager fragmentManager) {
        // Shows the alert passed in, which need not be this screen's own, with no tag.
        alert.show(fragmentManager, null);
    }

    public Api getApi() {
        return Api.get(requireContext());
    }

    public ClipboardManager getClipboardManager() {
        return (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Casts the host, so this throws ClassCastException in an activity that isn't a BaseActivity.
     */
    public void showLoadingView() {
        ((BaseActivity) requireActivity()).showLoadingView();
    }

    public void hideLoadingView() {
        ((BaseActivity) requireActivity()).hideLoadingView();
    }

    /**
     * Forgets the signed-in user and starts the app anew.
     */
    public void logout() {
        User.Companion.getShared().logout(requireContext());
        // NEW_TASK with CLEAR_TASK finishes every activity in the task, so Back can't return to a
        // signed-in screen. The new MainActivity loads User.shared in onCreate, after the logout
        // above.
        startActivity(new Intent(requireContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
