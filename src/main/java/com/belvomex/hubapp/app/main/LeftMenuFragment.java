package com.belvomex.hubapp.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.ManageInvitesActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.fragment.BaseFragment;
import com.belvomex.hubapp.tracking.EventTracker;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

/**
 * The left menu of MainActivity: the user's hubs, in the order saved under "groupOrder" (the
 * server's drawer order, hubs it doesn't name yet after it by name), each with its unread
 * activity badge. Picking a hub makes it current; settings and pending invitations open from
 * here.
 */
public class LeftMenuFragment extends BaseFragment
        implements Observer, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "LeftMenuFragment";
    private static final String PREF_GROUP_ORDER = "groupOrder";

    @Inject Session mSession;
    @Inject EventTracker mEventTracker;
    @Inject SharedPreferences mPreferences;
    private HubApplication mApp;
    private GroupAdapter mAdapter;
    private ListView mList;
    private Button mInvitesButton;
    private final List<Group> mObservedGroups = new ArrayList<Group>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = (HubApplication) activity.getApplication();
        mApp.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.left_menu, container, false);

        mAdapter = new GroupAdapter(getActivity());
        mList = (ListView) view.findViewById(R.id.group_list);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchGroup(mAdapter.getItem(position));
            }
        });

        view.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventTracker.trackSettingsButtonPressed();
                // Started through the activity, so MainActivity gets the result (an upgrade).
                getActivity().startActivityForResult(
                        new Intent(getActivity(), SettingsPreferenceActivity.class),
                        MainActivity.REQUEST_SETTINGS);
            }
        });

        mInvitesButton = (Button) view.findViewById(R.id.invites_button);
        mInvitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventTracker.trackViewInvitesPressed();
                startActivity(new Intent(getActivity(), ManageInvitesActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSession.addObserver(this);
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        refresh();
        // Both answers land in the session or the preferences, which refresh the menu.
        mSession.refreshGroupOrder();
        mSession.refreshInvitations();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSession.deleteObserver(this);
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        observeGroups(Collections.<Group>emptyList());
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == mSession) {
            refresh();
        } else {
            // a hub's name or badge changed
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (PREF_GROUP_ORDER.equals(key)) {
            refresh();
        }
    }

    private void refresh() {
        final List<String> order = Arrays.asList(
                TextUtils.split(mPreferences.getString(PREF_GROUP_ORDER, ""), ","));
        List<Group> groups = new ArrayList<Group>(mSession.getGroups());
        Collections.sort(groups, new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                int left = order.indexOf(lhs.getId());
                int right = order.indexOf(rhs.getId());
                if (left >= 0 && right >= 0) {
                    return left - right;
                } else if (left >= 0 || right >= 0) {
                    // ordered hubs come first
                    return left >= 0 ? -1 : 1;
                }
                return nameOf(lhs).compareToIgnoreCase(nameOf(rhs));
            }
        });

        List<String> groupIds = new ArrayList<String>(groups.size());
        for (Group group : groups) {
            groupIds.add(group.getId());
        }
        // A saved order that misses joined hubs or names left ones is saved again. With none saved
        // yet, the server's order is still to come.
        if (!order.isEmpty() && !order.equals(groupIds)) {
            mSession.updateGroupOrder(groupIds);
        }

        mAdapter.clear();
        mAdapter.addAll(groups);
        observeGroups(groups);
        int current = groupIds.indexOf(mApp.getCurrentGroupId());
        if (current >= 0) {
            mList.setItemChecked(current, true);
        }

        int inviteCount = mSession.getInvitations().size();
        mInvitesButton.setVisibility(inviteCount > 0 ? View.VISIBLE : View.GONE);
        mInvitesButton.setText(getString(R.string.left_menu_invitations_format, inviteCount));
    }

    private void observeGroups(List<Group> groups) {
        for (Group group : mObservedGroups) {
            group.deleteObserver(this);
        }
        mObservedGroups.clear();
        for (Group group : groups) {
            group.addObserver(this);
            mObservedGroups.add(group);
        }
    }

    private void switchGroup(Group group) {
        if (!TextUtils.equals(group.getId(), mApp.getCurrentGroupId())) {
            mEventTracker.trackLeftMenuChangeGroup();
            mApp.setCurrentGroupId(group.getId());
            group.clearActivityBadge();
        }
        ((SlidingFragmentActivity) getActivity()).showContent();
    }

    private static String nameOf(Group group) {
        // the name is null until the hub's document has loaded
        return group.getName() == null ? "" : group.getName();
    }

    private static class GroupAdapter extends ArrayAdapter<Group> {
        private final LayoutInflater mInflater;

        GroupAdapter(Context context) {
            super(context, R.layout.left_menu_group_item);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : mInflater.inflate(R.layout.left_menu_group_item, parent, false);
            Group group = getItem(position);
            ((TextView) row.findViewById(R.id.group_name)).setText(nameOf(group));
            TextView badge = (TextView) row.findViewById(R.id.group_badge);
            int count = group.getActivityBadge();
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            badge.setText(String.valueOf(count));
            return row;
        }
    }
}
