/*
 * Edits one stored distribution-parameter collection, picked by the "index" extra, as rows on a
 * SettingsListAct screen. update builds one row for each allowed parameter, choosing a spinner,
 * checkbox or button by parameter type. Each row reports back through one of three callbacks, and
 * these write straight into the shared collection object. A changed value or an edited name sets
 * the collection's systemType to the user type. Leaving through finish saves the storage and sends
 * the current collection.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.CityCountryOrderEnum;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class DistribOrdersParamsAct extends SettingsListAct {
    /**
     * Parameters the storage allows. Only entries whose use flag is set get a row, and their
     * values supply the spinner choices.
     */
    private DistribOrdersParamsMisc.DistribOrdersParam[] allowedDistribOrdersParams = null;
    /**
     * The collection being edited, taken from the storage list by index. All three callbacks and
     * the name watcher change this object directly.
     */
    private DistribOrdersParamsMisc.DistribCollection distribOrdersParamsCollection = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "index" extra falls back to -1, which the check below rejects.
        int index = getIntent().getExtras().getInt("index", -1);
        allowedDistribOrdersParams = DistribOrdersParamsStorage.getDistribOrdersParamsAllowedList();
        // The screen closes at once when there are no allowed parameters or the index lies outside
        // 0..size-1; for example, index 2 with two collections closes it. finish still saves and
        // sends on this path.
        if ((allowedDistribOrdersParams == null) || (allowedDistribOrdersParams.length == 0) || (index <= -1) ||
            (DistribOrdersParamsStorage.getDistribOrdersParamsCollections() == null) || (index >= DistribOrdersParamsStorage.getDistribOrdersParamsCollections().size())) {
            finish();
        }
        else
        {
            distribOrdersParamsCollection = (DistribOrdersParamsMisc.DistribCollection) DistribOrdersParamsStorage.getDistribOrdersParamsCollections().get(index);

            editName.setText(distribOrdersParamsCollection.getName());
            editName.addTextChangedListener(new TextWatcher(){
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit marks the collection as a user collection, even retyping the same
                    // text, because no comparison is made here.
                    distribOrdersParamsCollection.setName(editable.toString());
                    distribOrdersParamsCollection.systemType = Enums.CollectionType.User.getNumber();
                }
            });

            ((TextView)findViewById(R.id.tv_caption)).setText(R.string.distrib_name);
        }

    }

    /**
     * Runs on every exit, including the early closes from onCreate and update, so storage is saved
     * and the current collection sent each time.
     */
    @Override
    public void finish() {
        DistribOrdersParamsStorage.save();
        DistribOrdersParamsStorage.sendCurrentDistribCollection();
        super.finish();
    }

    private ICheckBoxClick iCheckBoxClick = new ICheckBoxClick() {
        @Override
        public void onResult(int codeReturn, boolean isChecked) {
            // codeReturn carries the parameter's type number, and values of 0 or below are
            // ignored. systemType changes only when the checkbox actually flips the stored flag.
            if (codeReturn > 0) {
                if (distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).use != isChecked) {
                    distribOrdersParamsCollection.systemType = Enums.CollectionType.User.getNumber();
                }
                distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).use = isChecked;
            }
        }
    };

    private ISpinnerClick iSpinnerClick = new ISpinnerClick() {
        @Override
        public void onResult(int codeReturn, String value) {

            // Empty selections and non-positive codes change nothing.
            if (!value.equals("") && (codeReturn > 0)) {
                String tmpValue = value;
                // Only DefaultDriverReleaseTime needs translating. Its two localized labels become
                // the stored codes "0" (not used) and "-1" (auto calc), and minute strings such as
                // "15" pass through unchanged. Other types store the chosen text as is.
                switch (DistribOrdersParamsStorage.DistribOrdersParamsEnum.value(codeReturn)) {
                    case DefaultDriverReleaseTime: {
                        if (value.equals(Core.getString(R.string.s_not_use)))
                            tmpValue = "0";
                        else if (value.equals(Core.getString(R.string.s_auto_calc)))
                            tmpValue = "-1";
                        else
                            tmpValue = value;
                    }
                    break;
                }

                // Checked before clearing. If the pick is already among the stored values,
                // systemType stays as it was. Either way the parameter ends up with exactly one
                // value and is switched on.
                if (!distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).values.contains(tmpValue)) {
                    distribOrdersParamsCollection.systemType = Enums.CollectionType.User.getNumber();
                }
                distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).values.clear();
                distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).values.add(tmpValue);
                distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).use = true;
            }
        }
    };

    private IButtonClick iButtonClick = new IButtonClick() {
        @Override
        public void onResult(int codeReturn) {
            // Opens a selectable list of the parameter's choices, built by getValuesForSettings
            // from the values now stored.
            DistribOrdersParamsStorage.DistribOrdersParamsEnum type = DistribOrdersParamsStorage.DistribOrdersParamsEnum.value(codeReturn);
            final ArrayList<TMDriverClasses.ListItem> listValues = DistribOrdersParamsStorage.getValuesForSettings(type, distribOrdersParamsCollection.getDistribOrdersParams(type.getNumber()).values);

            // Types with no case below open the list with an empty caption.
            String caption = "";
            switch (type) {
                case MarketOrderClass: {
                    caption = getString(R.string.distrib_market_class_order_caption);
                }
                break;
                case CityCountryOrders: {
                    caption = getString(R.string.distrib_list_caption)+getString(R.string.distrib_list_type_orders);
                } break;
                case SourceParks: {
                    caption = getString(R.string.distrib_list_caption)+getString(R.string.filter_list_source_parks);
                } break;
                case SourceZones: {
                    caption = getString(R.string.distrib_list_caption)+getString(R.string.filter_list_source_zones);
                } break;
                case DestParks: {
                    caption = getString(R.string.distrib_list_caption)+getString(R.string.filter_list_dest_parks);
                } break;
                case DestZones: {
                    caption = getString(R.string.distrib_list_caption)+getString(R.string.filter_list_dest_zones);
                } break;
            }

            openList(codeReturn, listValues, true, caption, new IOpenListValuesReturn() {
                @Override
                public void onResult(int codeReturn, ArrayList<String> values) {
                    // ArrayList.equals compares elements in order, so the same items in a new
                    // order also mark the collection as a user collection.
                    if (!distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).values.equals(values)) {
                        distribOrdersParamsCollection.systemType = Enums.CollectionType.User.getNumber();
                    }
                    // The returned list replaces the stored values. An empty selection switches
                    // the parameter off, and any selection switches it on.
                    distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).use = values.size() > 0;
                    distribOrdersParamsCollection.getDistribOrdersParams(codeReturn).values = values;
                }
            });
        }
    };

    @Override
    public void update() {
        try {
            if ((allowedDistribOrdersParams == null) || (allowedDistribOrdersParams.length == 0)) {
                finish();
            } else
            {
                clearView();
                for (DistribOrdersParamsMisc.DistribOrdersParam allowedDistrib: allowedDistribOrdersParams) {
                    // Null entries and entries with use false are skipped. Rows appear in the
                    // order of the allowed array.
                    if ((allowedDistrib != null) && allowedDistrib.use) {
                        // The current state comes from the edited collection, while spinner
                        // choices come from the allowed entry.
                        DistribOrdersParamsMisc.DistribOrdersParam distrib = distribOrdersParamsCollection.getDistribOrdersParams(allowedDistrib.type);
                        int codeReturn = allowedDistrib.type;
                        DistribOrdersParamsStorage.DistribOrdersParamsEnum type = DistribOrdersParamsStorage.DistribOrdersParamsEnum.value(allowedDistrib.type);

                        switch (type) {
                            case SourceAddressRadius:
                            case SourceTimeLimit:
                            {
                                // The spinner preselects the first stored value, or "" when
                                // nothing is stored.
                                String s = ((distrib.values != null) && (distrib.values.size() > 0)) ? distrib.values.get(0) : "";
                                addTextViewAndSpinner(type.toString(), codeReturn, allowedDistrib.values, s, iSpinnerClick);
                            }
                            break;
                            case OECMarket:
                            case YandexMarket:
                            {
                                addCheckBox(type.toString(), codeReturn, distrib.use, iCheckBoxClick);
                            }
                            break;
                            case SourceParks:
                            case SourceZones:
                            case DestParks:
                            case DestZones:
                            {
                                final ArrayList<TMDriverClasses.ListItem> listValues = DistribOrdersParamsStorage.getValuesForSettings(type, distrib.values);

                                // The button label sums up the enabled flags. All enabled gives
                                // the "all" text, some gives "special", and none gives the
                                // filter-settings text; for example, 2 of 3 enabled shows
                                // "special". An empty list leaves foundAll true, so it shows
                                // "all".
                                boolean foundOne = false;
                                boolean foundAll = true;
                                for(TMDriverClasses.ListItem listItem : listValues) {
                                    if (listItem.enabled)
                                        foundOne = true;
                                    else
                                        foundAll = false;
                                }
                                String buttonName;
                                if (foundAll)
                                    buttonName = getString(R.string.s_all);
                                else
                                    buttonName = getString(foundOne ? R.string.s_special : R.string.filter_settings);

                                addTextViewAndButton(type.toString(), codeReturn, buttonName, iButtonClick);
                                }
                             break;
                            case CityCountryOrders: {
                                // Stored codes are shown as enum names joined by ";", so two codes
                                // give "A;B". A string that does not parse reaches value() as the
                                // fallback -1.
                                StringBuilder ccoValues = new StringBuilder();
                                if ((distrib.values != null) && (distrib.values.size() > 0)) {
                                    for (String s : distrib.values) {
                                        ccoValues.append((ccoValues.length() > 0) ? ";" : "").append(CityCountryOrderEnum.value(Utils.str2Int(s, -1)).toString());
                                    }
                                }
                                // With no stored codes, the button shows the filter-settings text
                                // instead.
                                if (ccoValues.length() == 0) ccoValues.append(getString(R.string.filter_settings));
                                addTextViewAndButton(type.toString(), codeReturn, ccoValues.toString(), iButtonClick);
                            }
                            break;
                            case MarketOrderClass: {
                                // Same labelling as above, using the market order class enum.
                                StringBuilder mocValues = new StringBuilder();
                                if ((distrib.values != null) && (distrib.values.size() > 0)) {
                                    for (String s : distrib.values) {
                                        mocValues.append((mocValues.length() > 0) ? ";" : "").append(DistribOrdersParamsStorage.MarketOrderClassEnum.value(Utils.str2Int(s, -1)).toString());
                                    }
                                }
                                if (mocValues.length() == 0) mocValues.append(getString(R.string.filter_settings));
                                addTextViewAndButton(type.toString(), codeReturn, mocValues.toString(), iButtonClick);
                            }
                            break;
                        }
                    }
                }

                // This row depends on the server setting, not on the allowed list.
                if (ServerSettings.isUseDriverRelease()) {
                    int codeReturn = DistribOrdersParamsStorage.DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber();
                    DistribOrdersParamsMisc.DistribOrdersParam distrib = distribOrdersParamsCollection.getDistribOrdersParams(codeReturn);

                    // Choices run: the "not used" label, each positive template minute, then "auto
                    // calc". For example, templates [0, 10, 20] give not used, 10, 20, auto calc.
                    ArrayList<String> values = new ArrayList<>();
                    values.add(getString(R.string.s_not_use));
                    for (int minute: ServerSettings.getDriverReleaseMinutesTemplates()
                         ) {
                        if (minute > 0) values.add(""+minute);
                    }
                    values.add(getString(R.string.s_auto_calc));
                    String defaultValue = ((distrib.values != null) && (distrib.values.size() > 0)) ? distrib.values.get(0) : "";
                    // Reverses the spinner mapping, so a stored "0" or "-1" preselects its label.
                    if (defaultValue.equals("0"))
                        defaultValue = getString(R.string.s_not_use);
                    else if (defaultValue.equals("-1"))
                        defaultValue = getString(R.string.s_auto_calc);

                    addTextViewAndSpinner(getString(R.string.distrib_driver_release_time_defaut), codeReturn, values, defaultValue, iSpinnerClick);
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, and the rows added before it stay on screen.
            Logger.error(e);
        }
    }

    // ====================================
    // =============== Static =============
    // ====================================

    public static boolean show(Context context, int index) {
        // Returns false only when no activity resolves the intent. onCreate reads "index" from the
        // extra set here.
        boolean result = false;
        try {
            Intent intent = new Intent(context, DistribOrdersParamsAct.class);
            intent.putExtra("index", index);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ignored) {}
        return result;
    }

}
