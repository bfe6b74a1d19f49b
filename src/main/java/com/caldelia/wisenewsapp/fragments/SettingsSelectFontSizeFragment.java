/*
 * Lets the user pick the app's font size from a list of labels with checkboxes. Label i of
 * selectArray pairs with abbreviation i of caldelia's font-size abbreviation array, and the
 * current choice is found by matching caldelia's stored font size against those abbreviations. A
 * tap saves the matching abbreviation under "font_size" in shared preferences, updates caldelia,
 * applies it through Utilities and rebuilds the list. The title and labels are saved across
 * recreation so the no-argument constructor can be restored.
 */
package com.caldelia.wisenewsapp.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsSelectFontSizeFragment extends Fragment {
    private ImageButton back;
    private TextView title;
    private Caldelia caldelia;
    private Utilities utilities;
    private ListView selectListView;
    private String[] selectArray;
    private String[] fontSizeAbbArray;
    private String titleString;
    private String selected;


    /**
     * Used when the system recreates the fragment; the title and labels then come from the saved
     * state in initData.
     */
    public SettingsSelectFontSizeFragment() { }

    /**
     * selectArray must have at least as many entries as the abbreviation array, aligned by index.
     */
    public SettingsSelectFontSizeFragment(String title, String[] selectArray) {
        titleString = title;
        this.selectArray = selectArray;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.settings_select, container, false);
        initComponent(view);
        updateView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        back.setOnTouchListener(OnTouchAlpha);
        back.setOnClickListener(OnClickBack);
        selectListView.setOnItemClickListener(OnItemClickListView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The application object is saved whole and later copied back into the live one with
        // setCaldelia.
        outState.putSerializable("caldelia", caldelia);
        outState.putString("titleString", titleString);
        outState.putStringArray("selectArray", selectArray);
    }

    private void initData(Bundle savedInstanceState) {
        caldelia = (Caldelia) getActivity().getApplication();
        utilities = new Utilities(getActivity());

        if (savedInstanceState != null) {
            caldelia.setCaldelia((Caldelia) savedInstanceState.getSerializable("caldelia"));
            titleString= savedInstanceState.getString("titleString");
            selectArray = savedInstanceState.getStringArray("selectArray");
        }

        fontSizeAbbArray = caldelia.getFontSizeAbbArray();

        // Example: if the current font size equals abbreviation 2, selected becomes
        // selectArray[2]; if nothing matches, selected keeps its prior value.
        for (int i=0; i<fontSizeAbbArray.length; i++) {
            if (caldelia.getFontSize().equals(fontSizeAbbArray[i])) {
                selected = selectArray[i];
                break;
            }
        }
    }

    private void initComponent(View view) {
        back = (ImageButton) view.findViewById(R.id.back);
        title = (TextView) view.findViewById(R.id.title);
        selectListView = (ListView) view.findViewById(R.id.select);
    }

    /*--- Event Section ---*/
    private View.OnTouchListener OnTouchAlpha = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Dims the button to 0.2 alpha while pressed and restores full alpha on any other
            // action; returning false lets the click listener still fire.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                v.setAlpha((float) 1);
            } else {
                v.setAlpha((float)0.2);
            }
            return false;
        }
    };

    private View.OnClickListener OnClickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    private AdapterView.OnItemClickListener OnItemClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only visible child rows are walked; the first visible position maps each child to
            // its item position.
            for (int i=0; i<adapterView.getChildCount(); i++) {
                // Example: with first visible position 3, a tap on position 5 matches child 2, and
                // every other visible child is unchecked.
                if (i + adapterView.getFirstVisiblePosition() == position) {
                    CheckBox checkBox = (CheckBox) adapterView.getChildAt(i).findViewById(R.id.right_checkbox);
                    checkBox.setChecked(true);

                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(caldelia.getXML(), 0).edit();
                    for (int j=0; j<fontSizeAbbArray.length; j++) {
                        // Finds the first label equal to the tapped one; with distinct labels that
                        // is the same index, and its abbreviation is the one saved and applied.
                        if (selectArray[position].equals(selectArray[j])) {
                            editor.putString("font_size", fontSizeAbbArray[j]);
                            caldelia.setFontSize(fontSizeAbbArray[j]);
                            utilities.switchFontSize(getActivity(), utilities.getFontSize(fontSizeAbbArray[j]));
                            // Rebuilds the adapter so every row's checkbox matches the new size,
                            // including rows that are not currently visible.
                            updateView();
                            break;
                        }
                    }
                    // Commits synchronously once per matching child, even if no label matched and
                    // nothing was put.
                    editor.commit();
                } else {
                    CheckBox checkBox = (CheckBox) adapterView.getChildAt(i).findViewById(R.id.right_checkbox);
                    checkBox.setChecked(false);
                }
            }
        }
    };

    /**
     * Each label becomes a one-entry map under "left_text", the key SimpleAdapter binds to the
     * R.id.left_text view.
     */
    private List<Map<String, String>> getData(String[] array) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i=0; i<array.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("left_text", array[i]);
            list.add(map);
        }
        return list;
    }

    private void updateView() {
        // Recomputed here as well so that a rebuild after a change marks the newly chosen size.
        for (int i=0; i<fontSizeAbbArray.length; i++) {
            if (caldelia.getFontSize().equals(fontSizeAbbArray[i])) {
                selected = selectArray[i];
                break;
            }
        }

        title.setText(titleString);
        // A new adapter is made on each call, and its getView sets every row's checkbox from
        // selected, so reused rows do not keep an old mark.
        selectListView.setAdapter(new SimpleAdapter(getActivity(), getData(selectArray), R.layout.left_one_line_right_checkbox_list_item, new String[]{"left_text"}, new int[]{R.id.left_text}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((CheckBox) row.findViewById(R.id.right_checkbox)).setChecked(selectArray[position].equals(selected));
                return row;
            }
        });
        // Posted so that it runs after layout, when the list's child rows exist.
        selectListView.post(new Runnable() {
            @Override
            public void run() {
                // Marks are reapplied here only once every item has a row on screen; otherwise the
                // adapter's rows carry them.
                if (selectListView.getChildCount() == selectArray.length) {
                    for (int i = 0; i < selectListView.getChildCount(); i++) {
                        View listItem = selectListView.getChildAt(i);

                        //Check select item
                        TextView itemName = (TextView) listItem.findViewById(R.id.left_text);
                        // Rows are matched by their displayed text rather than by position.
                        if (selected.equals(itemName.getText().toString())) {
                            CheckBox checkBox = (CheckBox) listItem.findViewById(R.id.right_checkbox);
                            checkBox.setChecked(true);
                        }
                    }
                }
            }
        });
    }
}
