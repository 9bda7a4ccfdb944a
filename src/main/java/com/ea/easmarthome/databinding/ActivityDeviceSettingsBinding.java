package com.ea.easmarthome.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ea.easmarthome.R;

/**
 * View binding of activity_device_settings, as the view binding generator writes it.
 */
public final class ActivityDeviceSettingsBinding {
    private final LinearLayout rootView;
    public final TextView deviceKeyTextView;
    public final RecyclerView recyclerView;

    private ActivityDeviceSettingsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        deviceKeyTextView = rootView.findViewById(R.id.deviceKeyTextView);
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityDeviceSettingsBinding inflate(LayoutInflater inflater) {
        return new ActivityDeviceSettingsBinding(
                (LinearLayout) inflater.inflate(R.layout.activity_device_settings, null, false));
    }
}
