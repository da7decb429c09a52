package com.cashfree.pg.ui.hidden.checkout;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

/**
 * NFC foreground dispatch for the checkout screen: while enabled, a card held to the phone is
 * delivered to the activity's onNewIntent instead of to another app. The activity builds this
 * only when the device has an NFC adapter.
 */
public class NfcCardManager {

    private final AppCompatActivity activity;
    private final NfcAdapter nfcAdapter;
    private final PendingIntent pendingIntent;

    public NfcCardManager(AppCompatActivity activity) {
        this.activity = activity;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // SINGLE_TOP hands the tag to the running instance. The system adds the tag extra to the
        // intent, so from API 31 it must be mutable.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The activity enables dispatch in onResume, but builds this after its config loads, when
        // it is usually resumed already; dispatch starts here then, not at the next resume.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            enableDispatch();
        }
    }

    /**
     * Main thread, while the activity is resumed. No filters: every tag comes, and the reader
     * decides whether it is a card.
     */
    public void enableDispatch() {
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void disableDispatch() {
        nfcAdapter.disableForegroundDispatch(activity);
    }
}
