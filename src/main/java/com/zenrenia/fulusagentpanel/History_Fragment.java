/*
 * Hosts a two-tab history screen in a child container. The paid list is shown by default, and tab
 * positions 0 and 1 swap in a new paid or cancelled list fragment. Selecting and reselecting a tab
 * both replace the child with a new instance, so reselecting rebuilds the list. For the cancelled
 * list, that rebuild means a new server request.
 */
package com.zenrenia.fulusagentpanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public class History_Fragment extends Fragment {
    FrameLayout fragment_container;
    public History_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_, container, false);

        // Kept as a field, but the transactions below address the container by its id.
        fragment_container = view.findViewById(R.id.fragment_container2);
        TabLayout tabLayout = view.findViewById(R.id.tabLayouthistory);

        // Puts tab 0's content in place at once, without waiting for a selection event. The child
        // fragment manager ties the list fragments to this fragment's lifecycle.
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container2, new Paid_item_show_Fragment())
                    .commit();
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Skips the swap when this fragment is detached or the activity is finishing.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

                // Positions other than 0 and 1 fall through with no change.
                switch (tab.getPosition()) {
                    case 0:
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container2, new Paid_item_show_Fragment())
                                .commit();
                        break;
                    case 1:
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container2, new Cancel_Item_Show_Fragment())
                                .commit();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting repeats the selection logic, replacing the current child with a new
                // instance of the same list.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

                switch (tab.getPosition()) {
                    case 0:
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container2, new Paid_item_show_Fragment())
                                .commit();
                        break;
                    case 1:
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container2, new Cancel_Item_Show_Fragment())
                                .commit();
                        break;
                }
            }
        });

        return view;
    }
}
