package com.ea.easmarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ea.easmarthome.R;
import com.google.android.gms.ads.AdView;

/**
 * View binding of fragment_home, as the view binding generator writes it.
 */
public final class FragmentHomeBinding {
    private final LinearLayout rootView;
    public final AdView adView;
    public final LinearLayout bannerContainerLinearLayout;
    public final TextView noDeviceTextView;
    public final RecyclerView recyclerView;
    public final LinearLayout removeAdsLinearLayout;
    public final LinearLayout wifiConnectionConstraintLayout;
    public final TextView wifiConnectionTextView;

    private FragmentHomeBinding(LinearLayout rootView) {
        this.rootView = rootView;
        adView = rootView.findViewById(R.id.adView);
        bannerContainerLinearLayout = rootView.findViewById(R.id.bannerContainerLinearLayout);
        noDeviceTextView = rootView.findViewById(R.id.noDeviceTextView);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        removeAdsLinearLayout = rootView.findViewById(R.id.removeAdsLinearLayout);
        wifiConnectionConstraintLayout = rootView.findViewById(R.id.wifiConnectionConstraintLayout);
        wifiConnectionTextView = rootView.findViewById(R.id.wifiConnectionTextView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                              boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentHomeBinding((LinearLayout) root);
    }
}
