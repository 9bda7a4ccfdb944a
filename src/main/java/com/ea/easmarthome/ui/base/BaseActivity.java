package com.ea.easmarthome.ui.base;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.fragment.app.FragmentActivity;
import com.ea.easmarthome.api.Api;
import com.ea.easmarthome.ui.custom.alert.EAAlert;

public class BaseActivity extends FragmentActivity {

    private final EAAlert alert = new EAAlert();
    private ProgressBar loadingView;

    public void setScreenTitle(int titleId) {
        setTitle(titleId);
    }

    public EAAlert getAlert() {
        return alert;
    }

    public void show(EAAlert alert) {
        alert.show(getSupportFragmentManager(), null);
    }

    public Api getApi() {
        return Api.get(this);
    }

    /**
     * A spinner over the screen's content until hideLoadingView.
     */
    public void showLoadingView() {
        if (loadingView == null) {
            loadingView = new ProgressBar(this);
            addContentView(loadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoadingView() {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }
}
