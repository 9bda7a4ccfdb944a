package com.ea.easmarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ea.easmarthome.R;

/**
 * View binding of fragment_profile, as the view binding generator writes it.
 */
public final class FragmentProfileBinding {
    private final LinearLayout rootView;
    public final ImageView copyImageView;
    public final LinearLayout emailContainerLinearLayout;
    public final TextView emailTextView;
    public final TextView nameSurnameTextView;
    public final RecyclerView recyclerView;
    public final TextView versionTextView;

    private FragmentProfileBinding(LinearLayout rootView) {
        this.rootView = rootView;
        copyImageView = rootView.findViewById(R.id.copyImageView);
        emailContainerLinearLayout = rootView.findViewById(R.id.emailContainerLinearLayout);
        emailTextView = rootView.findViewById(R.id.emailTextView);
        nameSurnameTextView = rootView.findViewById(R.id.nameSurnameTextView);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        versionTextView = rootView.findViewById(R.id.versionTextView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentProfileBinding((LinearLayout) root);
    }
}
