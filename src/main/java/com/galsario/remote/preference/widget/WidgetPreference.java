/*
 * A Preference row that shows a text value and an image, using the preference_widget layout that
 * every constructor sets. The setters store their input in fields and, only on a real change,
 * notify dependents and call notifyChanged so the row is rebound. On each bind, onBindViewHolder
 * caches the row's rib_value and rib_image views and refreshViews copies the stored state into
 * them, so values set before the first bind appear once the row is shown.
 */
package com.galsario.remote.preference.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.galsario.classroom.R;
import com.galsario.remote.utils.ObjectsX;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RIB widget that is a {@code Preference}-extended widget
 *
 */
public class WidgetPreference extends Preference {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    private String value;
    private ImageView imageView;
    /**
     * Boxed so null can mean no image has been chosen yet; the layout's own image then stays as it
     * is.
     */
    private Integer imageResId;
    private TextView valueView;

    /**
     * Both views are null until the first bind, so this only updates views from the most recently
     * bound row.
     */
    private void refreshViews() {
        if (valueView != null) {
            valueView.setText(value);
        }
        if (imageView != null && imageResId != null) {
            imageView.setImageResource(imageResId);
        }
    }

    public WidgetPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_widget);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The holder can be reused for another row, so these references are refreshed on every
        // bind rather than kept from the first.
        valueView = (TextView) holder.findViewById(R.id.rib_value);
        imageView = (ImageView) holder.findViewById(R.id.rib_image);
        refreshViews();
    }

    public void setImageResId(int imageResId) {
        // The null test comes first because comparing a null Integer with an int would unbox it
        // and throw; a non-null Integer is compared by numeric value.
        if (this.imageResId == null || (this.imageResId != imageResId)) {
            this.imageResId = imageResId;
            notifyDependencyChange(shouldDisableDependents());
            // notifyChanged leads to a new bind, which runs refreshViews with the new resource.
            notifyChanged();
        }
    }

    public void setValue(String value) {
        boolean changed = false;
        // safeEquals accepts null on either side, so setting null twice, or the same text again,
        // causes no rebind.
        if (!ObjectsX.safeEquals(this.value, value)) {
            this.value = value;
            changed = true;
        }

        if (changed) {
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    /**
     * Returns null before the row has been bound.
     */
    public TextView getValueView() {
        return valueView;
    }

    public WidgetPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_widget);
    }

    public WidgetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_widget);
    }

    public WidgetPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_widget);
    }
}
