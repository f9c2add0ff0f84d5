/*
 * Shows installed activities as expandable rows, each with an icon, a label, a color circle and a
 * blacklist switch. setApps replaces the list, and onBindViewHolder reads each package's color and
 * blacklist state from the "colorPrefs" preferences and wires the row's listeners. The color
 * button opens a picker through ColorPickerClickListener. Its save and reset listeners reach back
 * into this adapter through the static accessors and repaint the holder. The blacklist is loaded
 * once into an in-memory set and written back whole on each switch change, which keeps the set and
 * the stored value in step.
 */
package app.apps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ColorUtils;
import app.ui.DisplayUtils;

import com.welvelia.msb.R;
import com.welvelia.msb.widgets.CircleColorView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    /**
     * The activity supplies the preferences, the font asset and the dialog context. packageManager
     * is used only to load icons and labels during binding.
     */
    public AppListAdapter(Activity activity, PackageManager packageManager) {
        super();

        this.activity = activity;
        this.packageManager = packageManager;

        prefs = activity.getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");

        // Packages without a stored color fall back to this value: opaque dark grey, unless
        // "default_color" has been stored.
        defaultColor = prefs.getInt("default_color", 0xFF222222);
        // Copy, since the set returned by SharedPreferences must not be modified in place.
        blacklist = new HashSet<String>(prefs.getStringSet("blacklist", new HashSet<String>()));
    }

    /**
     * These static accessors give ColorPickerClickListener, SaveColorListener and
     * ResetColorListener package-level read access to private fields.
     */
    static Activity getActivity(AppListAdapter adapter) {
        return adapter.activity;
    }

    static int getDefaultColor(AppListAdapter adapter) {
        return adapter.defaultColor;
    }

    static SharedPreferences getPrefs(AppListAdapter adapter) {
        return adapter.prefs;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(final AppListAdapter.AppViewHolder holder, int position) {
        // Icon and label are loaded again on every bind rather than cached, so the PackageManager
        // is queried each time a row is bound.
        final ResolveInfo info = apps.get(position);
        final Drawable icon = info.loadIcon(packageManager);
        final String label = info.loadLabel(packageManager).toString();

        // setCompoundDrawables draws with the drawable's current bounds instead of its intrinsic
        // size, so the bounds must be set first. Here they fix the icon at 24dp square.
        final int size = DisplayUtils.dpToPx(activity, 24.0F);
        icon.setBounds(0, 0, size, size);

        holder.labelView.setCompoundDrawables(icon, null, null, null);
        holder.labelView.setText(label);

        final String packageName = info.activityInfo.packageName;
        // The package name is the preferences key for the color, so all activities of one package
        // show the same color.
        final int color = prefs.getInt(packageName, defaultColor);

        // expanded is not reset on bind, so a recycled holder keeps the open or closed state of
        // the row it showed before.
        holder.headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.toggleDetails();
            }
        });

        holder.blacklistSwitch.setSwitchTypeface(typeface);
        holder.labelView.setTypeface(typeface);

        holder.bindColor(color);

        // The listener captures this package name and holder, so the dialog's result is written
        // under this row's key and painted onto these views.
        holder.colorButton.setOnClickListener(new ColorPickerClickListener(this, packageName, holder));

        // The previous bind's listener is dropped first, so showing this package's state does not
        // change the blacklist entry of the package shown before.
        holder.blacklistSwitch.setOnCheckedChangeListener(null);
        holder.blacklistSwitch.setChecked(blacklist.contains(packageName));
        holder.blacklistSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (isChecked) {
                    blacklist.add(packageName);
                } else {
                    if (blacklist.contains(packageName)) {
                        blacklist.remove(packageName);
                    }
                }

                // The whole set is written back on every change, and apply stores it
                // asynchronously.
                prefs.edit().putStringSet("blacklist", blacklist).apply();
            }
        });
    }

    @Override
    public AppListAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_apps_view, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Items are copied into the adapter's own list, so later changes to the caller's list do not
     * show until setApps runs again. notifyDataSetChanged rebinds every visible row.
     */
    public void setApps(List<ResolveInfo> list) {
        apps.clear();
        apps.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Holds one row's views and whether its details panel is open. expanded starts false, so the
     * first header tap runs the opening branch.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        CircleColorView colorCircle;
        TextView labelView;
        LinearLayout headerView, detailsView, colorButton;
        SwitchCompat blacklistSwitch;

        boolean expanded = false;

        AppViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(R.id.label);
            colorCircle = itemView.findViewById(R.id.color_circle);
            headerView = itemView.findViewById(R.id.header_view);
            detailsView = itemView.findViewById(R.id.details_view);
            colorButton = itemView.findViewById(R.id.custom_color_button);
            blacklistSwitch = itemView.findViewById(R.id.blacklist_switch);
        }

        /**
         * Collapsing slides the details view up by animating its top margin to minus its own
         * height while fading it out, then sets it to GONE when the set ends. Expanding sets it to
         * VISIBLE at the start, animates the margin back to 0 and fades it in after a delay.
         * Example: a 120 px tall panel collapses from topMargin 0 to -120.
         */
        void toggleDetails() {
            if (expanded) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) detailsView.getLayoutParams();

                // The slide starts from the current topMargin rather than a fixed value, so it
                // begins wherever the panel sits.
                ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, -detailsView.getHeight());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.topMargin = (int) animation.getAnimatedValue();
                        // setLayoutParams requests a new layout. Changing the field alone would
                        // not move the view.
                        detailsView.setLayoutParams(params);
                    }
                });

                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(detailsView, View.ALPHA, 0f);

                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.playTogether(animator, alphaAnimator);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        detailsView.setVisibility(View.GONE);
                    }
                });
                set.start();

                // The flag flips as soon as the animation starts, not when it ends.
                expanded = false;
            } else {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) detailsView.getLayoutParams();

                ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.topMargin = (int) animation.getAnimatedValue();
                        detailsView.setLayoutParams(params);
                    }
                });

                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(detailsView, View.ALPHA, 1f);
                // The 160 ms delay lets the panel slide partly open before it starts to fade in.
                alphaAnimator.setStartDelay(160);

                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.playTogether(animator, alphaAnimator);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        detailsView.setVisibility(View.VISIBLE);
                    }
                });
                set.start();

                expanded = true;
            }
        }

        /**
         * Paints the circle and the header with one color and uses it as the switch thumb's
         * checked tint, while the unchecked thumb stays light grey. The label is white when
         * ColorUtils.isDark reports a dark color and black otherwise.
         */
        void bindColor(int color) {
            colorCircle.setColor(color);
            headerView.setBackgroundColor(color);

            labelView.setTextColor(ColorUtils.isDark(color) ? Color.WHITE : Color.BLACK);

            // Entries match the state sets below by index: entry 0 is for unchecked and entry 1
            // for checked.
            int[] colors = { 0xFFECECEC, color };
            ColorStateList buttonStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{ android.R.attr.state_checked}
                    },
                    colors
            );
            // A state-based tint list makes the thumb follow the switch's checked state without
            // another bind.
            DrawableCompat.setTintList(DrawableCompat.wrap(blacklistSwitch.getThumbDrawable()), buttonStateList);
        }
    }

    /**
     * Mutable copy of the stored blacklist: the package names whose switch is on.
     */
    private Set<String> blacklist;
    private List<ResolveInfo> apps = new ArrayList<>();

    private Activity activity;
    private SharedPreferences prefs;
    private PackageManager packageManager;
    private Typeface typeface;

    private int defaultColor;
}
