/*
 * Groups the help pages as static nested fragments, one per topic. Each page inflates its own
 * layout, passes it through ViewUtil.setupView, and sets the action bar title only in single-pane
 * mode. Some pages also fill text at runtime, using a fixed support address, a number or the
 * product's app name.
 */
package com.galsario.remote.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.utils.ViewUtil;

/**
 * Holds no state of its own; it only groups the fragments, which are static so they can be created
 * without an outer instance.
 */
public class HelpPersonal {

  public static class GestureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View mRoot = inflater.inflate(R.layout.fragment_help_gesture, container, false);

      ViewGroup container1 = (ViewGroup) mRoot.findViewById(R.id.fragment_gesture);

      // Tablets in multi-pane mode get the portrait tablet gesture table; otherwise the handset
      // table is used. The inflate call does not attach the table, so it is added to the inner
      // container here.
      int layoutId = ViewUtil.isMultiPane() ? R.layout.gesture_table_tablet_invert_portrait
              : R.layout.gesture_table_handset_invert;
      container1.addView(inflater.inflate(layoutId, container, false));

      ViewUtil.setupView(mRoot, getActivity());
      
      if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_help_gesture);
      
      return mRoot;
    }
  }

  public static class QuestionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      View mRoot = inflater.inflate(R.layout.fragment_help_qs, container, false);
      ViewUtil.setupView(mRoot, getActivity());

      TextView ticketTxt = (TextView) mRoot.findViewById(R.id.ticket_link);
      // Each link line is the localized prefix followed by a space and a fixed support address.
      ticketTxt
              .setText(getResources().getString(R.string.help_qs_visit)
                      + " https://support.example/tickets/new");

      TextView forumTxt = (TextView) mRoot.findViewById(R.id.forums_link);
      forumTxt.setText(getResources().getString(R.string.help_qs_visit)
              + " https://support.example/categories/20046452");
      
      if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_help_questions);
      
      return mRoot;
    }

  }

  // computer list
  public static class ComputerListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
            Bundle savedInstanceState) {

      View mRoot = inflater.inflate(R.layout.fragment_help_streamer, viewGroup, false);

      ViewUtil.setupView(mRoot, getActivity());

      TextView mOfflineStreamTxt = (TextView) mRoot.findViewById(R.id.offline_stream_txt);
      // The string's format placeholder is filled with 30.
      String string = String.format(getActivity().getApplicationContext().getString(
              R.string.help_streamer_list_2_offline), Integer.valueOf(30));
      // The null check lets a layout without this view still load.
      if (mOfflineStreamTxt != null) {
        mOfflineStreamTxt.setText(string);
      }
      
      if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_help_computer_list);

      return mRoot;
    }
  }

  // host session
  public static class HostSessionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      View mRoot = inflater.inflate(R.layout.fragment_help_host_session, container, false);

      ViewUtil.setupView(mRoot, getActivity());
      
      if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_help_host_session);

      return mRoot;
    }
  }

  // find computer
  public static class FindComputerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
      View mRoot = inflater.inflate(R.layout.fragment_help_discovery, container, false);

      TextView mOfflineStreamTxt = (TextView) mRoot.findViewById(R.id.help_discovery3_content);
      // The placeholder is filled with the app name, resolved from the resource id supplied by the
      // current product policy.
      String string = String.format(getResources().getString(
              R.string.help_discovery_3_context), getResources().getString(ProductPolicy.ProductPolicyHolder.getPolicy().getAppNameResId()));
      
      if (mOfflineStreamTxt != null) {
        mOfflineStreamTxt.setText(string);
      }

      // Here setupView runs after the text is set, whereas the other pages call it first.
      ViewUtil.setupView(mRoot, getActivity());
      
      if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_help_find_computer);
      
      return mRoot;
    }
  }

}
