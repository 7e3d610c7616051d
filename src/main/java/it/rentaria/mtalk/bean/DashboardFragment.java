/*
 * Lists the dashboard tabs, each tying together an item id, a layout, a localized label and a
 * factory for its fragment. A static map, filled once from values(), turns a selected item id back
 * into its tab. fromPosition indexes by declaration order, so reordering the constants changes
 * which tab a position returns. The base methods throw, so a constant without its own override
 * fails on first use.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.fragment.FragmentAccount;
import it.rentaria.mtalk.fragment.FragmentCall;
import it.rentaria.mtalk.fragment.FragmentCallLog;
import it.rentaria.mtalk.fragment.FragmentContacts;
import it.rentaria.mtalk.fragment.FragmentSettings;
import it.rentaria.mtalk.fragment.base.FragmentBase;

import java.util.HashMap;
import java.util.Map;

public enum DashboardFragment {

    Account {

        // Each call creates a new fragment instance; nothing is cached.
        public FragmentBase buildFragment() {
            return new FragmentAccount();
        }

        public String getLabel() {
            // The label is read from resources on each call, so it follows the current locale.
            return Application.getInstance().getString(R.string.account);
        }

        public int getItemId() {
            return R.id.tab_account;
        }

        public int getLayoutId() {
            return R.layout.fragment_account;
        }

    },

    CallLog {

        public FragmentBase buildFragment() {
            return new FragmentCallLog();
        }

        public String getLabel() {
            return Application.getInstance().getString(R.string.call_log);
        }

        public int getItemId() {
            return R.id.tab_call_log;
        }

        public int getLayoutId() {
            return R.layout.fragment_call_log;
        }

    },

    Call {

        public FragmentBase buildFragment() {
            return new FragmentCall();
        }

        public String getLabel() {
            return Application.getInstance().getString(R.string.call);
        }

        public int getItemId() {
            return R.id.tab_call;
        }

        public int getLayoutId() {
            return R.layout.fragment_call;
        }

    },

    Contacts {

        public FragmentBase buildFragment() {
            return new FragmentContacts();
        }

        public String getLabel() {
            return Application.getInstance().getString(R.string.contacts);
        }

        public int getItemId() {
            return R.id.tab_contacts;
        }

        public int getLayoutId() {
            return R.layout.fragment_contacts;
        }

    },

    Settings {

        public FragmentBase buildFragment() {
            return new FragmentSettings();
        }

        public String getLabel() {
            return Application.getInstance().getString(R.string.settings);
        }

        public int getItemId() {
            return R.id.tab_settings;
        }

        public int getLayoutId() {
            return R.layout.fragment_settings;
        }

    };

    /**
     * The enum constants are created before this static initializer runs, so values() is complete
     * when the map is filled below.
     */
    private static final Map<Integer, DashboardFragment> mItemIdsMap = new HashMap<>();

    static {
        for (final DashboardFragment fragment : DashboardFragment.values()) {
            // If two constants returned the same item id, only the later one would stay in the
            // map.
            mItemIdsMap.put(fragment.getItemId(), fragment);
        }
    }

    public int getItemId() {
        throw new AssertionError();
    }

    public int getLayoutId() {
        throw new AssertionError();
    }

    public String getLabel() {
        throw new AssertionError();
    }

    /**
     * The tag is the constant name, for example "CallLog", because toString is not overridden.
     */
    public String getTag() {
        return this.toString();
    }

    public FragmentBase buildFragment() {
        throw new AssertionError();
    }

    /**
     * Returns null for an item id that no constant uses.
     */
    public static DashboardFragment fromItem(int itemId) {
        return mItemIdsMap.get(itemId);
    }

    /**
     * Position 0 gives Account and position 4 gives Settings; any value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DashboardFragment fromPosition(int position) {
        return values()[position];
    }

}
