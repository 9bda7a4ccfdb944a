/*
 * A dialog fragment whose settings are read only when onCreateDialog builds the AlertDialog, so
 * they must be in place before show. The message type picks the title, or none. The two hidden
 * flags decide which of the positive, negative and close buttons appear. Only the positive handler
 * and the close handler run caller code.
 */
package com.ea.easmarthome.ui.custom.alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.ea.easmarthome.R;

/**
 * The app's alert. One instance is reused: each use sets what it needs before show. With both
 * buttons hidden the alert has a close button, whose handler runs once.
 */
public class EAAlert extends DialogFragment {

    public enum MessageType { None, Success, Error }

    private boolean positiveButtonHidden;
    private boolean negativeButtonHidden;
    private MessageType messageType = MessageType.None;
    /**
     * These defaults hold only until a setter changes them; on a reused instance the last value
     * set stays.
     */
    private int positiveButtonText = R.string.ok;
    private int negativeButtonText = R.string.cancel;
    private int messageId;
    private String message;
    private Runnable onPositiveButtonTapped;
    private Runnable onAlertCloseTapped;

    public EAAlert() {
        // Not cancelable, so Back and taps outside don't dismiss it; only a button closes it.
        setCancelable(false);
    }

    public boolean getPositiveButtonHidden() { return positiveButtonHidden; }

    public void setPositiveButtonHidden(boolean hidden) { positiveButtonHidden = hidden; }

    public boolean getNegativeButtonHidden() { return negativeButtonHidden; }

    public void setNegativeButtonHidden(boolean hidden) { negativeButtonHidden = hidden; }

    public MessageType getMessageType() { return messageType; }

    public void setMessageType(MessageType type) { messageType = type; }

    public int getPositiveButtonText() { return positiveButtonText; }

    public void setPositiveButtonText(int textId) { positiveButtonText = textId; }

    public int getNegativeButtonText() { return negativeButtonText; }

    public void setNegativeButtonText(int textId) { negativeButtonText = textId; }

    public void setMessage(int messageId) {
        this.messageId = messageId;
        // Clears the string so the resource id is used. setMessage(String) leaves messageId alone,
        // and any non-null string takes precedence in onCreateDialog.
        message = null;
    }

    public void setMessage(String message) { this.message = message; }

    public void setOnPositiveButtonTapped(Runnable onTapped) { onPositiveButtonTapped = onTapped; }

    public void setOnAlertCloseTapped(Runnable onTapped) { onAlertCloseTapped = onTapped; }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(message != null ? message : getString(messageId));
        if (messageType != MessageType.None)
            builder.setTitle(messageType == MessageType.Success ? R.string.success : R.string.error);
        if (!positiveButtonHidden)
            builder.setPositiveButton(positiveButtonText, (dialog, which) -> {
                if (onPositiveButtonTapped != null) onPositiveButtonTapped.run();
            });
        // A null listener still closes the dialog, because AlertDialog dismisses on any of its
        // buttons.
        if (!negativeButtonHidden) builder.setNegativeButton(negativeButtonText, null);
        if (positiveButtonHidden && negativeButtonHidden)
            builder.setNeutralButton(R.string.close, (dialog, which) -> {
                Runnable onTapped = onAlertCloseTapped;
                // Cleared before running, so the handler fires once even though the instance is
                // reused; a later use must set it again.
                onAlertCloseTapped = null;
                if (onTapped != null) onTapped.run();
            });
        return builder.create();
    }

    /**
     * Shows the alert on the main thread, from any thread, unless it is already up.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Applies queued fragment transactions first, so that isAdded reflects any pending add
            // or dismiss. A second show while the alert is up then does nothing.
            manager.executePendingTransactions();
            if (!isAdded()) showNow(manager, tag);
        });
    }
}
