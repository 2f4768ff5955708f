/*
 * Builds a flat list screen from the app-menu JSON held in Globals. initView styles the toolbar
 * from Branding and shows the user name when one is set. collectMenuItems then fills two lists in
 * step: items keeps each JSON entry, and labels keeps its display text at the same index. The
 * ListView shows labels, and a tap looks up the entry at the same position and passes its action,
 * subaction, options, label and argument to StartupActivity.menuCB.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.util.LocString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stands in for the home screen when the left menu cannot be built. It lists every server menu
 * entry that can be read (left menu first, then the home grid rows), skipping broken ones, and
 * sends a tap to StartupActivity.menuCB like the drawer does.
 */
public class SubAppFragment extends ExtFragment {

    /**
     * Set only when the context is a FragmentActivity; otherwise it stays null.
     */
    private FragmentActivity activity;
    /**
     * Index-aligned with labels: items.get(i) is the entry whose text is labels.get(i).
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    public SubAppFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in the inherited field so initView and onDestroyView can reach it.
        parentView = inflater.inflate(R.layout.fragment_sub_app, container, false);

        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        initView();

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference lets the old view hierarchy be freed while the fragment instance
        // lives on.
        parentView = null;
        super.onDestroyView();
    }

    /**
     * This screen is the root of the stack, like the main view, so back is ignored.
     */
    @Override
    public void onBackPressed() {
    }

    private void initView() {
        View toolbar = parentView.findViewById(R.id.toolbar);
        TextView tvTitle = parentView.findViewById(R.id.tv_title);
        TextView tvUserName = parentView.findViewById(R.id.txt_user_name);
        TextView tvEmpty = parentView.findViewById(R.id.emptyListTV);
        ListView listView = parentView.findViewById(R.id.list_view);

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        String title = Branding.aboutAppName;
        // A missing or empty app name falls back to the localized menu label.
        if (title == null || title.isEmpty())
            title = LocString.getString(activity, R.string.MENU_LBL_TAG);
        tvTitle.setText(title);

        if (Globals.userName != null && !Globals.userName.isEmpty()) {
            tvUserName.setText(Globals.userName);
            tvUserName.setVisibility(View.VISIBLE);
        } else {
            tvUserName.setVisibility(View.GONE);
        }

        // Must run before the adapter is created, because the ArrayAdapter is handed the labels
        // list itself and is not told about later changes.
        collectMenuItems();

        // items can only be empty when no entry survives and logout is hidden, because otherwise a
        // logout entry is added.
        if (items.isEmpty()) {
            tvEmpty.setText(LocString.getString(activity, R.string.NO_MENU_ITEMS_MSG_TAG));
            tvEmpty.setVisibility(View.VISIBLE);
        }

        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Applies the app font to every row, including recycled ones.
                View v = super.getView(position, convertView, parent);
                StartupActivity.setFontToView(v);
                return v;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView position is the same index into items and labels.
                onItemSelected(position);
            }
        });

        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
    }

    /**
     * Reads "menu" and "main" (rows of items), or the same keys under bottomButton.subapp when the
     * top-level keys are missing. Entries are kept in order; one with the same action and
     * subaction as an earlier entry is dropped. Logout is added last unless present or hidden.
     */
    private void collectMenuItems() {
        // Clearing first makes a repeated call rebuild the lists instead of appending to them.
        items.clear();
        labels.clear();
        // Holds action|subaction keys of the entries already taken, across both the menu and the
        // grid rows.
        HashSet<String> seen = new HashSet<>();

        JSONObject subApp = null;
        try {
            // If reading bottomButton fails, subApp stays null and only the top-level keys are
            // used.
            JSONObject bottomButton = Globals.getAppMenusObjectForKey("bottomButton");
            if (bottomButton != null && bottomButton.has("subapp"))
                subApp = bottomButton.getJSONObject("subapp");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Left menu entries
        try {
            JSONArray menu = null;
            // A top-level "menu" wins even when subapp has one as well.
            if (Globals.hasAppMenusObjectForKey("menu"))
                menu = Globals.getAppMenusArrayForKey("menu");
            else if (subApp != null && subApp.has("menu"))
                menu = subApp.getJSONArray("menu");
            addItems(menu, seen);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Home grid rows
        try {
            JSONArray main = null;
            if (Globals.hasAppMenusObjectForKey("main"))
                main = Globals.getAppMenusArrayForKey("main");
            else if (subApp != null && subApp.has("main"))
                main = subApp.getJSONArray("main");
            // Each element of main is a row array; optJSONArray gives null for an element that is
            // not an array, and addItems skips null.
            if (main != null) {
                for (int i = 0; i < main.length(); i++) {
                    addItems(main.optJSONArray(i), seen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A logout entry with no subaction has the key "logout|", so it prevents a second logout;
        // a logout with a subaction does not.
        if (!seen.contains("logout|") && !Branding.HideMenuLogout) {
            try {
                JSONObject logout = new JSONObject();
                // Only action is set, so onItemSelected passes an empty subaction and argument and
                // null options.
                logout.put("action", "logout");
                items.add(logout);
                labels.add(LocString.getString(activity, R.string.LOGOUT2_TAG));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry has its own try, so one malformed entry is skipped without losing the rest.
     */
    private void addItems(JSONArray array, HashSet<String> seen) {
        if (array == null)
            return;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                String action = item.optString("action", "");
                // "closemenu" is the drawer's own Home entry, which the drawer build may have put
                // into the menu array; this screen is home already.
                if (action.isEmpty() || action.equals("closemenu"))
                    continue;
                // For example, action "web" with subaction "news" gives "web|news"; a later entry
                // with both values equal is dropped even if its label or argument differs.
                String key = action + "|" + item.optString("subaction", "");
                if (seen.contains(key))
                    continue;
                String label = getLabel(item);
                // An entry with no readable label shows its action text.
                if (label.isEmpty())
                    label = action;
                // The key is recorded only after the entry passes every check.
                seen.add(key);
                items.add(item);
                labels.add(label);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same order as the drawer: the device-language entry, else the KEY through the branded
     * strings, then a bundled string of that name, then the KEY itself; "en" when neither exists.
     */
    private String getLabel(JSONObject item) {
        String title = "";
        try {
            JSONObject labelObj = item.optJSONObject("label");
            if (labelObj == null)
                return item.optString("label", "");

            // "en" is the result unless a later branch replaces it.
            title = labelObj.optString("en", "");
            String lang = Lib.getLanguage();
            // isNull is true for a missing key as well as for JSON null, so a language absent from
            // the object falls through to KEY.
            if (lang != null && !labelObj.isNull(lang)) {
                title = labelObj.getString(lang);
            } else if (labelObj.has("KEY")) {
                String key = labelObj.getString("KEY");
                title = key;
                String localized = LocString.getString(key);
                // A null or empty result moves on to the bundled string resource.
                if (localized != null && !localized.isEmpty()) {
                    title = localized;
                } else {
                    // getIdentifier returns 0 when no string resource has that name, which leaves
                    // title as the key.
                    int resourceId = getResources().getIdentifier(key, "string", activity.getPackageName());
                    if (resourceId != 0)
                        title = getString(resourceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    private void onItemSelected(int position) {
        // menuCB lives on StartupActivity, so with any other host the tap is ignored.
        if (position < 0 || position >= items.size() || !(activity instanceof StartupActivity))
            return;

        JSONObject item = items.get(position);
        String action = item.optString("action", "");
        String subaction = item.optString("subaction", "");
        String argument = item.optString("argument", "");
        JSONObject options = null;
        try {
            // getString returns the text of either a string or a nested object, which is then
            // parsed; a parse error leaves options null and the tap still goes through.
            if (item.has("options") && !item.isNull("options"))
                options = new JSONObject(item.getString("options"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((StartupActivity) activity).menuCB(action, subaction, options, labels.get(position), argument);
    }
}
