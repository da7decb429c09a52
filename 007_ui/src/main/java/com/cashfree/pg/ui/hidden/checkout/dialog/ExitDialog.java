/*
 * Confirmation dialog with Yes and No buttons in the theme's primary text colour. No only closes
 * it, while Yes runs the given action and then closes it.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.Action;
import com.google.android.material.button.MaterialButton;

public class ExitDialog extends AlertDialog {
    private final Action successAction;
    private AppCompatTextView messageTextView;
    private AppCompatTextView titleTextView;
    private MaterialButton materialButtonNo;
    private MaterialButton materialButtonYes;
    private final CFTheme cfTheme;

    public ExitDialog(@NonNull Context context, CFTheme cfTheme, Action successAction) {
        super(context);
        this.successAction = successAction;
        this.cfTheme = cfTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_dialog_exit);

        materialButtonNo = findViewById(R.id.btn_no);
        materialButtonYes = findViewById(R.id.btn_yes);
        titleTextView = findViewById(R.id.tv_title);
        messageTextView = findViewById(R.id.tv_message);

        // setTheme uses all four views without null checks, so it must run after they are looked
        // up.
        setTheme();

        if (null != materialButtonNo) {
            materialButtonNo.setOnClickListener(view -> dismiss());
        }

        if (null != materialButtonYes) {
            materialButtonYes.setOnClickListener(view -> {
                // The action runs before the dialog is dismissed, so it can still use the dialog's
                // context.
                successAction.onAction();
                dismiss();
            });

        }
    }

    private void setTheme() {
        final int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        // A ColorStateList uses the first state set that matches, so an enabled button shows the
        // primary text colour and a disabled one (-state_enabled) shows gray.
        final ColorStateList okTextButtonColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                },
                new int[]{
                        primaryTextColor,
                        Color.GRAY
                }
        );

        final ColorStateList cancelTextButtonColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                },
                new int[]{
                        primaryTextColor,
                        Color.GRAY
                }
        );

        materialButtonYes.setTextColor(okTextButtonColor);
        materialButtonNo.setTextColor(cancelTextButtonColor);

        // Title and message take the same primary colour as the button text.
        titleTextView.setTextColor(primaryTextColor);
        messageTextView.setTextColor(primaryTextColor);
    }
}
