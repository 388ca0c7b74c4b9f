/*
 * Shows one row per feature and records what the user picks, in one of two modes chosen at
 * construction. In show mode each row acts as a filter: spinner and chip choices go into the
 * shared Sub.featureFilter list at the row's position, checkbox options are appended to it, and
 * each such change calls Sub.doFilter. Otherwise each row builds a JSON entry with is_mandatory,
 * id, feature_id and static, and stores it in the shared Submit.adsFeature array at the row's
 * position, with checked checkbox options appended after those entries. In edit mode these entries
 * and their widgets start from the saved values in the feature's filter JSON. getItemViewType and
 * onCreateViewHolder pick a layout from the feature's show or kind string, onBindViewHolder parses
 * the feature's options and attaches the listeners, and nested featuresListAdapter lists report
 * checks back through onItemCheck.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.models.featuresModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the checkbox callback so that the nested option lists created in onBindViewHolder can
 * report checks back to this adapter, which then updates the mode's shared state.
 */
public class filterAdapter extends RecyclerView.Adapter<filterAdapter.ViewHolder> implements featuresListAdapter.OnItemCheckListener {
    /**
     * Feature rows in adapter order. A row's index in this list is also its slot index in
     * Sub.featureFilter and in Submit.adsFeature.
     */
    ArrayList<featuresModel> featuresModels;
    Context context;
    /**
     * isShow selects filter mode, which writes Sub.featureFilter; otherwise rows write
     * Submit.adsFeature. isEdit makes submit rows start from the feature's saved filter JSON, and
     * it is also passed on to every featuresListAdapter.
     */
    boolean isShow, isEdit;
    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder inflates by.
     */
    final int staticShow = 1;
    final int radioBoxShow = 2;
    final int checkBoxShow = 3;
    final int booleanShow = 4;
    final int noneShow = 5;

    /**
     * Stores the given list reference as it is, so the list's size at call time is what
     * getItemCount reports.
     */
    public filterAdapter(Context context, ArrayList<featuresModel> featuresModels, boolean isShow, boolean isEdit) {
        this.featuresModels = featuresModels;
        this.context = context;
        this.isShow = isShow;
        this.isEdit = isEdit;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Each view type inflates its own layout. The ViewHolder looks up every widget id in each
        // of them, so a holder only has the widgets that its layout contains.
        if (type == staticShow) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_textbox, parent, false);
            return new ViewHolder(view);
        } else if (type == radioBoxShow) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_spinner, parent, false);
            return new ViewHolder(view);
        } else if (type == checkBoxShow) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_multi_list, parent, false);
            return new ViewHolder(view);
        } else if (type == booleanShow) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_boolean, parent, false);
            return new ViewHolder(view);
        } else if (type == noneShow) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_none, parent, false);
            return new ViewHolder(view);
        } else {
            // getItemViewType maps unknown kinds to noneShow, so this is reached only if that
            // mapping and these constants drift apart.
            throw new RuntimeException("there is no type that matches the type " + type + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Sized to the whole list, but a bind only ever fills the slot for its own row. The
        // listeners created below capture this array, so each bind's listeners work on that one
        // row's JSON object.
        final JSONObject[] featureItem = new JSONObject[featuresModels.size()];
        // The first bind of a Sub's filters sets the filter list to one -1 per feature. -1 means
        // "no filter" for that position, and the list is indexed by adapter position. Rows bound
        // later, and Submit's rows, keep the filters chosen.
        if (isShow && Sub.featureFilter.size() < featuresModels.size()) {
            Sub.featureFilter.clear();
            for (int i = 0; i < featuresModels.size(); i++) {
                Sub.featureFilter.add(-1);
            }
        }
        // Parses the feature's items string, a JSON array of objects with id and title, into maps
        // for the spinners and option lists. A malformed array, or an item without id or title,
        // makes the bind fail with a RuntimeException. Later code relies on the option order:
        // index 0 and index 1 carry meaning for chip and text rows.
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(featuresModels.get(position).getItems());
            for (int k = 0; k < array.length(); k++) {
                JSONObject item = array.getJSONObject(k);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", item.getString("id"));
                map.put("title", item.getString("title"));
                items.add(map);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Show mode only sets labels and option lists here. The chosen values are written by the
        // spinner, chip and checkbox listeners attached later in this method.
        if (isShow) {
            switch (featuresModels.get(position).getShow()) {
                case "static":
                    // Only the hint is set for a show-mode text row. The text watcher is added
                    // only in submit mode, so typing in this mode changes no filter.
                    viewHolder.til.setHint(featuresModels.get(position).getTitle());
                    break;
                case "boolean":
                    // The label is set here; the row's checked state reaches Sub.featureFilter
                    // through the chip listener below.
                    viewHolder.cp.setText(featuresModels.get(position).getTitle());
                    break;
                // A select-all entry with id -1 is put at index 0, so spinner index k maps to
                // items[k]. Choosing index 0 resets this row's filter to -1.
                case "radiobox":
                    viewHolder.list_title_tv.setText(featuresModels.get(position).getTitle());
                    HashMap<String, String> mapAll = new HashMap<>();
                    mapAll.put("id", "-1");
                    mapAll.put("title", context.getString(R.string.select_all));
                    items.add(0, mapAll);
                    SimpleAdapter adapter = new SimpleAdapter(context, items,
                            R.layout.features_spinner_item,
                            new String[]{"id", "title"},
                            new int[]{R.id.item_id_tv, R.id.item_title_tv});
                    viewHolder.spinner.setAdapter(adapter);
                    break;
                // Parses the same items string again into items2. The nested list receives this
                // copy together with the feature id, and it reports each check through
                // onItemCheck.
                case "checkbox":
                    viewHolder.list_title_tv.setText(featuresModels.get(position).getTitle());
                    ArrayList<HashMap<String, String>> items2 = new ArrayList<>();
                    try {
                        JSONArray array2 = new JSONArray(featuresModels.get(position).getItems());
                        for (int k = 0; k < array2.length(); k++) {
                            JSONObject item = array2.getJSONObject(k);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", item.getString("id"));
                            map.put("title", item.getString("title"));
                            items2.add(map);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    viewHolder.rcv.setHasFixedSize(true);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                    viewHolder.rcv.setLayoutManager(mLayoutManager);
                    featuresListAdapter adapter2 = new featuresListAdapter(context, items2, this, featuresModels.get(viewHolder.getAdapterPosition()).getId(), featuresModels.get(position).getIs_mandatory(), isEdit);
                    viewHolder.rcv.setAdapter(adapter2);
                    break;
                case "none":
                    break;
            }
        } else {
            // A recycled row drops the text watcher of its earlier bind, whose featureItem has no
            // entry for this position.
            viewHolder.tiet.removeTextChangedListener(viewHolder.watcher);
            // The row's entry is rebuilt on every bind. In edit mode it stays empty until a saved
            // value is found; a new submission instead starts from a placeholder.
            featureItem[viewHolder.getAdapterPosition()] = new JSONObject();
            JSONArray edited = null;
            // In edit mode getFilter must be a JSON array of saved entries, each with id,
            // static_val and a feature object holding the feature id. Outside edit mode edited
            // stays null, and the edit branches below wrap it in requireNonNull.
            if (isEdit) {
                try {
                    edited = new JSONArray(featuresModels.get(viewHolder.getAdapterPosition()).getFilter());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    // A new submission first stores a placeholder at this row's index, with id and
                    // feature_id set to -2 and static set to "-2". JSONArray.put with an index
                    // pads any gap before it with nulls, so rows can be bound in any order.
                    featureItem[viewHolder.getAdapterPosition()].put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                    featureItem[viewHolder.getAdapterPosition()].put("id", -2);
                    featureItem[viewHolder.getAdapterPosition()].put("feature_id", -2);
                    featureItem[viewHolder.getAdapterPosition()].put("static", "-2");
                    Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                    SentryLogcatAdapter.e("mmm: ", Submit.adsFeature.toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // In submit mode the branch follows kind rather than show, which matches the way
            // getItemViewType picks the layout in this mode.
            switch (featuresModels.get(position).getKind()) {
                case "static":
                    // A trailing asterisk marks a mandatory feature. Radiobox and checkbox titles
                    // follow the same rule.
                    if (featuresModels.get(position).getIs_mandatory()) {
                        viewHolder.til.setHint(featuresModels.get(position).getTitle() + " " + "*");
                    } else {
                        viewHolder.til.setHint(featuresModels.get(position).getTitle());
                    }
                    if (isEdit) {
                        // findEditedDataById returns an empty object when no saved entry has this
                        // feature id. So length() == 0 means nothing was saved, and the row's
                        // entry stays empty.
                        JSONObject edi = findEditedDataById(Objects.requireNonNull(edited), featuresModels.get(position).getId());
                        if (edi.length() != 0) {
                            try {
                                featureItem[viewHolder.getAdapterPosition()].put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                                featureItem[viewHolder.getAdapterPosition()].put("id", edi.getInt("id"));
                                // feature_id comes from the saved entry's nested feature object,
                                // not from the model. static takes the saved static_val text.
                                featureItem[viewHolder.getAdapterPosition()].put("feature_id", edi.getJSONObject("feature").getInt("id"));
                                featureItem[viewHolder.getAdapterPosition()].put("static", edi.getString("static_val"));
                                Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                                SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                                // The watcher was removed above and is added again only after this
                                // switch. So this prefill does not rewrite the entry through
                                // afterTextChanged.
                                viewHolder.tiet.setText(edi.getString("static_val"));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        // With no saved value, a static row stays as the placeholder minus static:
                        // is_mandatory, id -2 and feature_id -2 remain until text is typed.
                        featureItem[viewHolder.getAdapterPosition()].remove("static");
                    }
                    break;
                case "boolean":
                    viewHolder.cp.setText(featuresModels.get(position).getTitle());
                    if (isEdit) {
                        JSONObject edi = findEditedDataById(Objects.requireNonNull(edited), featuresModels.get(position).getId());
                        if (edi.length() != 0) {
                            try {
                                featureItem[viewHolder.getAdapterPosition()].put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                                featureItem[viewHolder.getAdapterPosition()].put("id", edi.getInt("id"));
                                featureItem[viewHolder.getAdapterPosition()].put("feature_id", edi.getJSONObject("feature").getInt("id"));
                                featureItem[viewHolder.getAdapterPosition()].put("static", edi.getString("static_val"));
                                Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                                SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                                // The chip starts checked only when the saved static_val is
                                // exactly "1". Any other value leaves it unchecked.
                                viewHolder.cp.setChecked(edi.getString("static_val").equals("1"));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        try {
                            featureItem[viewHolder.getAdapterPosition()].put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                            // Boolean features use their first option for checked and their second
                            // for unchecked. A new row starts unchecked: it stores option 1's id
                            // with static "0". An option list with fewer than two entries makes
                            // items.get(1) throw.
                            featureItem[viewHolder.getAdapterPosition()].put("id", Integer.parseInt(Objects.requireNonNull(items.get(1).get("id"))));
                            featureItem[viewHolder.getAdapterPosition()].put("feature_id", featuresModels.get(viewHolder.getAdapterPosition()).getId());
                            featureItem[viewHolder.getAdapterPosition()].put("static", "0");
                            Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                            SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                case "radiobox":
                    if (featuresModels.get(position).getIs_mandatory()) {
                        viewHolder.list_title_tv.setText(featuresModels.get(position).getTitle() + " " + "*");
                    } else {
                        viewHolder.list_title_tv.setText(featuresModels.get(position).getTitle());
                    }
                    // A select entry with id -1 is put at index 0. Choosing it strips id,
                    // feature_id and static from the row's entry, so that only is_mandatory is
                    // left.
                    HashMap<String, String> mapSelect = new HashMap<>();
                    mapSelect.put("id", "-1");
                    mapSelect.put("title", context.getString(R.string.select_title));
                    items.add(0, mapSelect);
                    SimpleAdapter adapter1 = new SimpleAdapter(context, items,
                            R.layout.features_spinner_item,
                            new String[]{"id", "title"},
                            new int[]{R.id.item_id_tv, R.id.item_title_tv});
                    viewHolder.spinner.setAdapter(adapter1);
                    if (isEdit) {
                        JSONObject edi = findEditedDataById(Objects.requireNonNull(edited), featuresModels.get(position).getId());
                        if (edi.length() != 0) {
                            try {
                                featureItem[viewHolder.getAdapterPosition()].put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                                featureItem[viewHolder.getAdapterPosition()].put("id", edi.getInt("id"));
                                featureItem[viewHolder.getAdapterPosition()].put("feature_id", edi.getJSONObject("feature").getInt("id"));
                                featureItem[viewHolder.getAdapterPosition()].put("static", edi.getString("static_val"));
                                Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                                SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                                // The search runs after the select entry was inserted, so the
                                // index already counts it. For example, with items select(-1), 7,
                                // 9 and a saved id of 9, getItemSelect returns 2 and the spinner
                                // shows option 9.
                                int selectedItem = getItemSelect(items, edi.getInt("id"));
                                viewHolder.spinner.setSelection(selectedItem, true);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    break;
                case "checkbox":
                    if (featuresModels.get(position).getIs_mandatory()) {
                        viewHolder.list_title_tv.setText(featuresModels.get(position).getTitle() + " " + "*");
                    } else {
                        viewHolder.list_title_tv.setText(featuresModels.get(position).getTitle());
                    }
                    viewHolder.rcv.setHasFixedSize(true);
                    LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                    viewHolder.rcv.setLayoutManager(mLayoutManager2);
                    // In submit mode the nested list gets items itself; this branch adds no
                    // placeholder.
                    featuresListAdapter adapter3 = new featuresListAdapter(context, items, this, featuresModels.get(viewHolder.getAdapterPosition()).getId(), featuresModels.get(position).getIs_mandatory(), isEdit);
                    viewHolder.rcv.setAdapter(adapter3);
                    if (isEdit) {
                        // Collects every saved entry for this feature, because a checkbox feature
                        // can have several options saved.
                        JSONArray savedEntries = arrangeEditedDataById(Objects.requireNonNull(edited), featuresModels.get(position).getId());
                        if (savedEntries.length() != 0) {
                            adapter3.setCheckedItems(savedEntries);
                            for (int i = 0; i < savedEntries.length(); i++) {
                                JSONObject entry = new JSONObject();
                                try {
                                    JSONObject saved = savedEntries.getJSONObject(i);
                                    entry.put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                                    entry.put("id", saved.getInt("id"));
                                    entry.put("feature_id", saved.getJSONObject("feature").getInt("id"));
                                    // Each saved option is rebuilt into the same shape that
                                    // onItemCheck appends, with static taken from the saved
                                    // static_val.
                                    entry.put("static", saved.getString("static_val"));
                                    SentryLogcatAdapter.e("mas: ", entry.toString());
                                    // Checked options are appended after the per-row entries
                                    // instead of being stored at the row index, once: a row bound
                                    // again finds them there. onItemCheck removes them again by
                                    // option id.
                                    if (findIndexById(Submit.adsFeature, saved.getInt("id")) == -1) {
                                        Submit.adsFeature.put(entry);
                                    }
                                    SentryLogcatAdapter.e("sam: ", Submit.adsFeature.toString());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            SentryLogcatAdapter.e("sam: ", Submit.adsFeature.toString());
                        }
                    }
                    break;
            }
            // Added after the prefill so that only edits made by the user reach the row's entry.
            // The holder keeps this watcher in its watcher field.
            viewHolder.tiet.addTextChangedListener(viewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String content = "" + s.toString();
                    // Clearing the text strips id, feature_id and static, and writes the stripped
                    // entry back to the row's slot. Whatever else the entry holds, such as
                    // is_mandatory, stays.
                    if (content.equals("")) {
                        featureItem[viewHolder.getAdapterPosition()].remove("id");
                        featureItem[viewHolder.getAdapterPosition()].remove("feature_id");
                        featureItem[viewHolder.getAdapterPosition()].remove("static");
                        try {
                            Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                            SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        try {
                            // Typed text is stored under the first option's id, so a static
                            // feature's value travels with items[0]'s id. An empty option list
                            // makes get(0) throw here.
                            featureItem[viewHolder.getAdapterPosition()].put("id", Integer.parseInt(Objects.requireNonNull(items.get(0).get("id"))));
                            featureItem[viewHolder.getAdapterPosition()].put("feature_id", featuresModels.get(viewHolder.getAdapterPosition()).getId());
                            featureItem[viewHolder.getAdapterPosition()].put("static", content);
                            Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                            SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }
        // Attached on every bind, whatever the row kind. In show mode, index 0 is the select-all
        // entry and maps to -1; any other index k stores items[k]'s id in this row's slot of
        // Sub.featureFilter.
        viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                if (isShow) {
                    // Example: with items select-all(-1), 7, 9, choosing index 2 sets this row's
                    // slot to 9. Sub.doFilter then runs with the updated list.
                    if (itemPosition == 0) {
                        Sub.featureFilter.set(viewHolder.getAdapterPosition(), -1);
                    } else {
                        Sub.featureFilter.set(viewHolder.getAdapterPosition(), Integer.parseInt(Objects.requireNonNull(items.get(itemPosition).get("id"))));
                    }
                    Sub.doFilter(context);
                    SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                } else {
                    // In submit mode the select entry is recognised by its "-1" id rather than by
                    // its index. It strips the value fields from the row's entry.
                    if (Objects.requireNonNull(items.get(itemPosition).get("id")).equals("-1")) {
                        featureItem[viewHolder.getAdapterPosition()].remove("id");
                        featureItem[viewHolder.getAdapterPosition()].remove("feature_id");
                        featureItem[viewHolder.getAdapterPosition()].remove("static");
                        try {
                            Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                            SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        try {
                            // A real choice stores the option's id as id and its title as static,
                            // along with the feature's id and mandatory flag.
                            featureItem[viewHolder.getAdapterPosition()].put("is_mandatory", featuresModels.get(position).getIs_mandatory());
                            featureItem[viewHolder.getAdapterPosition()].put("id", Integer.parseInt(Objects.requireNonNull(items.get(itemPosition).get("id"))));
                            featureItem[viewHolder.getAdapterPosition()].put("feature_id", featuresModels.get(viewHolder.getAdapterPosition()).getId());
                            featureItem[viewHolder.getAdapterPosition()].put("static", items.get(itemPosition).get("title"));
                            Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                            SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // In show mode, checking filters by the first option's id and unchecking resets the row's
        // slot to -1; both then call Sub.doFilter.
        viewHolder.cp.setOnCheckedChangeListener((buttonView, b) -> {
            if (isShow) {
                if (b) {
                    Sub.featureFilter.set(viewHolder.getAdapterPosition(), Integer.parseInt(Objects.requireNonNull(items.get(0).get("id"))));
                } else {
                    Sub.featureFilter.set(viewHolder.getAdapterPosition(), -1);
                }
                Sub.doFilter(context);
                SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
            } else {
                if (b) {
                    try {
                        // In submit mode, checked writes option 0's id with static "1" and
                        // unchecked writes option 1's id with static "0", the same pair that a new
                        // boolean row starts from.
                        featureItem[viewHolder.getAdapterPosition()].put("id", Integer.parseInt(Objects.requireNonNull(items.get(0).get("id"))));
                        featureItem[viewHolder.getAdapterPosition()].put("feature_id", featuresModels.get(viewHolder.getAdapterPosition()).getId());
                        featureItem[viewHolder.getAdapterPosition()].put("static", "1");
                        Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                        SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        featureItem[viewHolder.getAdapterPosition()].put("id", Integer.parseInt(Objects.requireNonNull(items.get(1).get("id"))));
                        featureItem[viewHolder.getAdapterPosition()].put("feature_id", featuresModels.get(viewHolder.getAdapterPosition()).getId());
                        featureItem[viewHolder.getAdapterPosition()].put("static", "0");
                        Submit.adsFeature.put(viewHolder.getAdapterPosition(), featureItem[viewHolder.getAdapterPosition()]);
                        SentryLogcatAdapter.e("featureFilter", Sub.featureFilter.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // Row clicks and long clicks reach this listener, which ignores them.
        viewHolder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
            }
        });
    }

    /**
     * Returns the index of the first map whose id string equals itemId in decimal, or -1 when none
     * matches. The match is on strings, so the result depends on how the id text is written in the
     * items JSON.
     */
    int getItemSelect(ArrayList<HashMap<String, String>> items, int itemId) {
        int selectedItemPosition = -1;
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, String> item = items.get(i);
            if (Objects.equals(item.get("id"), String.valueOf(itemId))) {
                selectedItemPosition = i;
                break;
            }
        }
        return selectedItemPosition;
    }

    @Override
    public int getItemCount() {
        return featuresModels.size();
    }

    /**
     * Show mode takes the layout from the feature's show field and submit mode from its kind
     * field, so one feature can look different in the two modes. Any other string, like none, gets
     * the empty layout.
     */
    @Override
    public int getItemViewType(int position) {
        String itemType;
        if (isShow) {
            itemType = featuresModels.get(position).getShow();
        } else {
            itemType = featuresModels.get(position).getKind();
        }
        switch (itemType) {
            case "static":
                return staticShow;

            case "radiobox":
                return radioBoxShow;

            case "checkbox":
                return checkBoxShow;

            case "boolean":
                return booleanShow;

            case "none":
                return noneShow;

            default:
                return noneShow;
        }
    }

    /**
     * Called by featuresListAdapter for checkbox options. A check appends a new entry to
     * adsFeature; an uncheck removes the first entry whose "id" equals the option id. That relies
     * on option ids not repeating among adsFeature entries.
     * In show mode the option's id is added to or removed from Sub.featureFilter instead.
     */
    @Override
    public void onItemCheck(int position, boolean isChecked, ArrayList<HashMap<String, String>> items, int featureId, boolean isMandatory) {
        if (isShow) {
            // The id is boxed as an Integer so that featureFilter.remove removes that value rather
            // than the element at that index. Appended ids sit after the one slot per row set up
            // in onBindViewHolder.
            Integer id = Integer.valueOf(Objects.requireNonNull(items.get(position).get("id")));
            if (isChecked) {
                Sub.featureFilter.add(id);
            } else {
                Sub.featureFilter.remove(id);
            }
            Sub.doFilter(context);
            return;
        }
        if (isChecked) {
            // The new entry has the same shape as the per-row entries, with the option title as
            // static, which is also how saved options are rebuilt during an edit bind.
            JSONObject entry = new JSONObject();
            try {
                entry.put("is_mandatory", isMandatory);
                entry.put("id", Integer.parseInt(Objects.requireNonNull(items.get(position).get("id"))));
                entry.put("feature_id", featureId);
                entry.put("static", items.get(position).get("title"));
                SentryLogcatAdapter.e("mas: ", entry.toString());
                Submit.adsFeature.put(entry);
                SentryLogcatAdapter.e("sam: ", Submit.adsFeature.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            Submit.adsFeature.remove(findIndexById(Submit.adsFeature, Integer.parseInt(Objects.requireNonNull(items.get(position).get("id")))));
            SentryLogcatAdapter.e("sam: ", Submit.adsFeature.toString());
        }
    }

    /**
     * Collects, in array order, every saved entry whose feature.id equals idToFind, and returns an
     * empty array when none match. An entry that lacks a feature object, or whose feature has no
     * id, fails with a RuntimeException.
     */
    public JSONArray arrangeEditedDataById(JSONArray jsonArray, int idToFind) {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.getJSONObject("feature").getInt("id") == idToFind) {
                    selected.put(object);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return selected;
    }

    /**
     * Returns the first saved entry whose feature.id equals idToFind, or a new empty JSONObject
     * when none does. Callers test length() to tell the two cases apart.
     */
    public JSONObject findEditedDataById(JSONArray jsonArray, int idToFind) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject candidate = jsonArray.getJSONObject(i);
                if (candidate.getJSONObject("feature").getInt("id") == idToFind) {
                    return candidate;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return object;
    }

    /**
     * Holds whichever widgets the inflated layout contains. findViewById returns null for any id
     * the layout lacks, so each field is set only for the row kinds whose layout has that widget.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        Chip cp;
        RecyclerView rcv;
        Spinner spinner;
        TextInputLayout til;
        TextInputEditText tiet;
       TextView list_title_tv;
        /**
         * Last TextWatcher attached in onBindViewHolder. It stays attached to tiet until the next
         * bind of this holder replaces it.
         */
        TextWatcher watcher;
        private ItemClickListener clickListener;

        ViewHolder(View v) {
            super(v);
            cp = v.findViewById(R.id.cp);
            rcv = v.findViewById(R.id.rcv);
            spinner = v.findViewById(R.id.spinner);
            til = v.findViewById(R.id.til);
            tiet = v.findViewById(R.id.tiet);
            list_title_tv = v.findViewById(R.id.list_title_tv);
            // The whole item view listens for taps and long presses and forwards both to
            // clickListener, with a flag telling them apart.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Expects setClickListener to have run already, which onBindViewHolder does on every
            // bind.
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no plain click follows it.
            clickListener.onClick(view, getPosition(), true);
            return true;
        }
    }

    /**
     * Row click callback. isLongClick is true for a long press and false for a tap.
     */
    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

    /**
     * Linear search for the first element whose id equals the given one. Elements without an id,
     * such as entries stripped after a cleared field or a select choice, are skipped. A
     * JSONException, for example from an element that is not an object, ends the search and gives
     * -1.
     */
    public int findIndexById(JSONArray array, int id) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.has("id") && obj.getInt("id") == id) {
                    return i; // Return index if match found by "id"
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1; // Return -1 if ID not found
    }
}
