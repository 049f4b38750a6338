/*
 * Hosts a tab bar that swaps one fresh fragment at a time into fragment_container: Internet for
 * position 1, History for 2, and Payment for 0 or any other position. Each tab change or
 * reselection builds a new instance, so that screen is reloaded.
 */
package com.zenrenia.fulusagentpanel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The first screen is placed only on a fresh start: after recreation the fragment manager
        // restores the previous fragment, and replacing it here would throw that away.
        if (savedInstanceState == null) {
            showTab(0);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
    }

    private void showTab(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new Internet_Fragment();
                break;
            case 2:
                fragment = new History_Fragment();
                break;
            // Position 0 and any position without its own case both fall through to Payment.
            default:
                fragment = new Payment_Fragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
