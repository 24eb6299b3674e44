/*
 * Binds PreferenceBean items to rows that each hold a title, an optional summary and a checkbox.
 * Each checkbox is read from the app's SharedPreferences and falls back to the bean's default. The
 * adapter also handles the row clicks: a click toggles the bean and sets the checkbox.
 * onCheckedChanged then commits the new value and notifies the optional listener.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.bean.PreferenceBean;
import com.galsario.remote.utils.Common;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceListAdapter extends ArrayAdapter<PreferenceBean> implements
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
  private static final String LOG_TAG = "ST-Main";
  private static final Logger mLogger = LoggerFactory.getLogger("ST-Main");
  private int mResource;
  private SharedPreferences mPrefs;
  private LayoutInflater mInflater;
  private OnPreferenceChangedListener mListener = null;

  public PreferenceListAdapter(Context context, int resource, List<PreferenceBean> objects) {
    super(context, resource, objects);
    mResource = resource;
    mPrefs = Common.getPreferences(getContext());
    mInflater = LayoutInflater.from(context);
  }

  public void setListener(OnPreferenceChangedListener listener) {
    mListener = listener;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PreferenceBean preference = getItem(position);

    // Rows are inflated once with a ViewHolder in the tag and reused afterwards.
    if (convertView == null) {
      ViewHolder newHolder = new ViewHolder();
      View layout = mInflater.inflate(mResource, null);
      newHolder.titleView = (TextView) layout.findViewById(R.id.prefTitle);
      newHolder.summaryView = (TextView) layout.findViewById(R.id.prefSummary);
      newHolder.checkBox = (CheckBox) layout.findViewById(R.id.prefCheckbox);
      layout.setTag(newHolder);
      convertView = layout;
    }

    ViewHolder holder = (ViewHolder) convertView.getTag();
    // Tagging the checkbox with its bean lets onCheckedChanged find the preference key.
    holder.checkBox.setTag(preference);

    try {
      holder.titleView.setText(preference.mTitle);
      if (holder.summaryView != null) {
        holder.summaryView.setText(preference.mSummary);
      }
      // mDefValue must be a Boolean; any failure while binding is logged, and the row is returned
      // as it is.
      holder.checkBox.setChecked(mPrefs.getBoolean(preference.mPrefKey,
              (Boolean) preference.mDefValue));
      // The checkbox does not take clicks, so a tap reaches onItemClick through the list row.
      holder.checkBox.setClickable(false);
    } catch (Exception ex) {
      mLogger.error( "PreferenceListAdapter::getView bind view failed", ex);
    }
    return convertView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The id is used as the position; ArrayAdapter returns the position as the item id.
    int itemPosition = (int) id;
    try {
      PreferenceBean preference = getItem(itemPosition);
      if (preference == null) {
        return;
      }

      preference.toggleChecked();
      ViewHolder holder = (ViewHolder) view.getTag();
      // The listener is attached only around this setChecked call, so only a row click writes the
      // preference; rebinding in getView never does.
      holder.checkBox.setOnCheckedChangeListener(this);
      holder.checkBox.setChecked((Boolean) preference.mDefValue);
      holder.checkBox.setOnCheckedChangeListener(null);

    } catch (Exception ex) {
      mLogger.error( "PreferenceListAdapter::onItemClick bind view failed", ex);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton btn, boolean check) {
    PreferenceBean preference = (PreferenceBean) btn.getTag();
    if (preference == null) {
      return;
    }

    // commit() writes synchronously before the listener is told.
    mPrefs.edit().putBoolean(preference.mPrefKey, check).commit();
    if (mListener != null) {
      mListener.onPreferenceChanged(preference.mPrefKey, check);
    }
  }

  /**
   * The callback that receives the key and new value after each stored change.
   */
  public interface OnPreferenceChangedListener {
    public void onPreferenceChanged(String key, Object value);
  }

  private static class ViewHolder {
    TextView titleView;
    TextView summaryView;
    CheckBox checkBox;
  }
}
