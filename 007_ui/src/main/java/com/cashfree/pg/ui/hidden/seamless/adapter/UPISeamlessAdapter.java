/*
 * Turns a list of UPI apps into RecyclerView rows: one tappable row per app, an optional "more"
 * row, and a closing logo row. setUpiApps stores the source list and rebuilds upiObjects, the flat
 * row list that getItemCount, getItemViewType and onBindViewHolder all read; until it runs the
 * adapter shows no rows. Each row's view type is its UPIObjectType ordinal, which
 * onCreateViewHolder maps back to one of three holders. Tapping an app row reports its id, icon
 * and name to the select listener. Tapping the more row flips the expanded flag and rebuilds the
 * rows, which also fires the expansion listener.
 */
package com.cashfree.pg.ui.hidden.seamless.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.ui.R;

import java.util.ArrayList;

public class UPISeamlessAdapter extends RecyclerView.Adapter<UPISeamlessAdapter.BaseUPIViewHolder> {

    private final UPIAppSelectListener upiAppSelectListener;
    private final CFTheme cfTheme;
    private final ListExpansionListener listExpansionListener;
    /**
     * Starts collapsed; it only has an effect when there are more than five apps (see updateData).
     */
    private boolean isExpanded = false;
    private ArrayList<CFUPIApp> cfupiApps = new ArrayList<>();
    private ArrayList<UPIObject> upiObjects = new ArrayList<>();
    /**
     * Bound to the more row's click. The Boolean argument is ignored: each call toggles isExpanded
     * and rebuilds every row, since the row count itself changes.
     */
    private final IAction<Boolean> onMoreClick = aBoolean -> {
        isExpanded = !isExpanded;
        updateData();
        notifyDataSetChanged();
    };

    public UPISeamlessAdapter(CFTheme cfTheme, UPIAppSelectListener upiAppSelectListener, ListExpansionListener listExpansionListener) {
        this.cfTheme = cfTheme;
        this.upiAppSelectListener = upiAppSelectListener;
        this.listExpansionListener = listExpansionListener;
    }

    @SuppressLint("InflateParams")
    @Override
    public @NonNull
    BaseUPIViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types are UPIObjectType ordinals from getItemViewType, so this mapping and the enum
        // order must stay in step; any value other than LOGO or MORE yields an app row.
        if (viewType == UPIObjectType.LOGO.ordinal()) {
            return new UPILogoViewHolder(parent.getContext());
        } else if (viewType == UPIObjectType.MORE.ordinal()) {
            return new UPIMoreViewHolder(parent.getContext(), cfTheme, onMoreClick);
        }

        return new UPIViewHolder(parent.getContext(), cfTheme, upiAppSelectListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final BaseUPIViewHolder holder, int position) {
        // Only APP rows carry an app; MORE and LOGO rows are built with a null app, and their
        // holders never read it.
        UPIObject upiObject = upiObjects.get(position);

        switch (upiObject.upiObjectType) {
            case APP:
                holder.onBind(holder.itemView, position, upiObject.cfupiApp);
                break;
            case MORE:
                holder.onBind(holder.itemView, position, null);
                break;
            case LOGO:
                holder.onBind(holder.itemView, position, null);
                break;
        }

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseUPIViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return upiObjects.get(position).upiObjectType.ordinal();
    }

    @Override
    public int getItemCount() {
        return upiObjects.size();
    }

    /**
     * The given list is held by reference, not copied, and the whole row list is rebuilt, so a
     * full data-set change is reported.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setUpiApps(ArrayList<CFUPIApp> cfupiApps) {
        this.cfupiApps = cfupiApps;
        updateData();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from scratch. With more than five apps while collapsed, 8 apps give 5 app
     * rows, a MORE row and the LOGO row (7 rows). Expanded, the same 8 apps give 8 app rows plus
     * LOGO (9 rows), and the expansion listener is told first. With five or fewer apps, every app
     * gets a row and there is no MORE row; an empty list yields only the LOGO row.
     */
    private void updateData() {
        upiObjects = new ArrayList<>();

        if (cfupiApps.size() > 5) {
            if (!isExpanded) {
                for (int index = 0; index < 5; index++) {
                    upiObjects.add(new UPIObject(cfupiApps.get(index), UPIObjectType.APP));
                }
                upiObjects.add(new UPIObject(null, UPIObjectType.MORE));
            } else {
                // Fires on every rebuild while expanded, including later setUpiApps calls, and
                // runs before the caller's notifyDataSetChanged.
                listExpansionListener.onListExpanded();
                for (CFUPIApp cfupiApp : cfupiApps) {
                    upiObjects.add(new UPIObject(cfupiApp, UPIObjectType.APP));
                }
            }
        } else {
            for (CFUPIApp cfupiApp : cfupiApps) {
                upiObjects.add(new UPIObject(cfupiApp, UPIObjectType.APP));
            }
        }
        // The LOGO row is appended last, whatever the app count.
        upiObjects.add(new UPIObject(null, UPIObjectType.LOGO));
    }

    public interface UPIAppSelectListener {
        void onSelect(String appId, String appImg, String appName);
    }

    public interface ListExpansionListener {
        void onListExpanded();
    }

    enum UPIObjectType {
        APP,
        MORE,
        LOGO
    }

    protected static abstract class BaseUPIViewHolder extends RecyclerView.ViewHolder {

        public BaseUPIViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * cfupiApp is non-null only for APP rows.
         */
        public abstract void onBind(@NonNull View itemView, final int position, CFUPIApp cfupiApp);
    }

    protected static class UPIViewHolder extends BaseUPIViewHolder {

        private final UPIAppSelectListener upiAppSelectListener;
        private final CFTheme cfTheme;

        @SuppressLint("InflateParams")
        public UPIViewHolder(Context context,
                             CFTheme cfTheme,
                             UPIAppSelectListener upiAppSelectListener
        ) {
            // Inflated with no parent, so the layout_* attributes on the XML root are not applied.
            super(LayoutInflater.from(context).inflate(R.layout.cf_dialog_item_upi_seamless, null));
            this.cfTheme = cfTheme;
            this.upiAppSelectListener = upiAppSelectListener;
        }

        @Override
        public void onBind(@NonNull final View itemView, final int position, CFUPIApp cfupiApp) {
            ImageView upiImageView = itemView.findViewById(R.id.app_img);
            TextView upiAppText = itemView.findViewById(R.id.app_name);

            setVHTheme(upiAppText);

            // Assumes a non-null app; onBindViewHolder passes one only for APP rows.
            upiAppText.setText(cfupiApp.getDisplayName());

            // Code to decode the Base64 string to bytes
            byte[] decodedBytes = Base64.decode(cfupiApp.getBase64Icon(), Base64.NO_WRAP);

            // Code to convert the bytes to a Bitmap object
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // Update your UI with the decoded Bitmap image
            upiImageView.setImageBitmap(decodedBitmap);

            // The listener receives the raw Base64 icon string, not the decoded bitmap, along with
            // the app id and display name.
            itemView.setOnClickListener(view -> upiAppSelectListener.onSelect(cfupiApp.getAppId(), cfupiApp.getBase64Icon(), cfupiApp.getDisplayName()));
        }

        private void setVHTheme(TextView upiAppText) {
            // Color.parseColor throws IllegalArgumentException if the theme's text colour is not a
            // parseable colour string.
            int textColor = Color.parseColor(this.cfTheme.getPrimaryTextColor());
            upiAppText.setTextColor(textColor);
        }
    }

    protected static class UPIMoreViewHolder extends BaseUPIViewHolder {

        private final IAction<Boolean> onClick;
        private final CFTheme cfTheme;

        @SuppressLint("InflateParams")
        public UPIMoreViewHolder(Context context, CFTheme cfTheme, IAction<Boolean> onClick) {
            super(LayoutInflater.from(context).inflate(R.layout.cf_dialog_item_upi_seamless_more, null));
            this.cfTheme = cfTheme;
            this.onClick = onClick;
        }

        @Override
        public void onBind(@NonNull final View itemView, final int position, CFUPIApp cfupiApp) {
            TextView upiAppText = itemView.findViewById(R.id.app_name);
            setVHTheme(upiAppText);
            // Passes true, but the adapter's handler ignores the value and just toggles.
            itemView.setOnClickListener(view -> {
                onClick.onAction(true);
            });
        }

        private void setVHTheme(TextView upiAppText) {
            int textColor = Color.parseColor(this.cfTheme.getPrimaryTextColor());
            upiAppText.setTextColor(textColor);
        }
    }

    protected static class UPILogoViewHolder extends BaseUPIViewHolder {

        @SuppressLint("InflateParams")
        public UPILogoViewHolder(Context context) {
            super(LayoutInflater.from(context).inflate(R.layout.cf_dialog_item_upi_seamless_logo, null));


            // The layout is inflated without a parent, so this container is given explicit layout
            // params here: full width, with height wrapping its content.
            FrameLayout flParent = itemView.findViewById(R.id.fl_parent);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, // Set the width to match parent
                    FrameLayout.LayoutParams.WRAP_CONTENT  // Set the height to wrap content
            );
            flParent.setLayoutParams(layoutParams);
        }

        /**
         * The logo row is static, so binding has nothing to do.
         */
        @Override
        public void onBind(@NonNull final View itemView, final int position, CFUPIApp cfupiApp) {
        }
    }

    /**
     * One row of the flat list: an app paired with APP, or a null app paired with MORE or LOGO.
     */
    public static class UPIObject {
        final CFUPIApp cfupiApp;
        final UPIObjectType upiObjectType;

        public UPIObject(CFUPIApp cfupiApp, UPIObjectType upiObjectType) {
            this.cfupiApp = cfupiApp;
            this.upiObjectType = upiObjectType;
        }
    }
}
