/*
 * Edits one saved set of order filters, chosen by the "index" extra, through rows built by the
 * settings-list base class. onCreate loads the allowed filter templates and the collection at that
 * index, and closes at once if either is missing. update then adds one row for each template that
 * is in use and visible, and the filter type picks the kind of row. The three callbacks write
 * checkbox, spinner and list choices straight into the collection's filters, and mark it
 * user-modified when a value actually changes. finish saves the storage before the screen closes.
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

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFiltersEnum;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;

public class FilterAct extends SettingsListAct {

    /**
     * Filter templates from storage. Their use flag decides whether a row is shown, and their
     * values feed the distance spinner. This stays null until onCreate.
     */
    private OrderFilter[] allowedFilters = null;
    /**
     * The collection being edited. Its filters hold the user's choices and are looked up by the
     * same type code as the template.
     */
    private FiltersCollection filtersCollection = null;

    /**
     * Checkbox callback. codeReturn is the filter type given when the row was added, so
     * non-positive codes are ignored. setUserType runs only when the new checked state differs
     * from the stored one, so re-sending the same state leaves the collection's type as it was.
     */
    private SettingsListAct.ICheckBoxClick iCheckBoxClick = new SettingsListAct.ICheckBoxClick() {
        @Override
        public void onResult(int codeReturn, boolean isChacked) {
            if (codeReturn > 0) {
                OrderFilter filter = filtersCollection.getOrderFilter(codeReturn);
                if (filter.use != isChacked) {
                    filtersCollection.setUserType();
                }
                filter.use = isChacked;
            }
        }
    };
    /**
     * Spinner callback. An empty selection or a non-positive code is ignored. Afterwards the
     * filter holds exactly one value. For example, stored values ["5"] and a pick of "10" mark the
     * collection user-modified and leave ["10"].
     */
    private SettingsListAct.ISpinnerClick iSpinnerClick = new SettingsListAct.ISpinnerClick() {
        @Override
        public void onResult(int codeReturn, String value) {
            if (!value.equals("") && codeReturn > 0) {
                OrderFilter filter = filtersCollection.getOrderFilter(codeReturn);
                if (!filter.values.contains(value)) {
                    filtersCollection.setUserType();
                }
                filter.values.clear();
                filter.values.add(value);
            }
        }
    };
    /**
     * Button callback. It builds the selectable items from the filter's current values and opens a
     * list. On return it marks the collection user-modified only if the returned values differ
     * from the stored ones, then stores them.
     */
    private SettingsListAct.IButtonClick iButtonClick = new SettingsListAct.IButtonClick() {
        @Override
        public void onResult(int codeReturn) {
            // This is final so the list callback writes to this same filter object.
            final OrderFilter filter = filtersCollection.getOrderFilter(codeReturn);
            OrderFiltersEnum orderFiltersEnum = OrderFiltersEnum.value(codeReturn);
            ArrayList<TMDriverClasses.ListItem> valuesList = OrderFilterStorage.getValuesForSettings(orderFiltersEnum, filter.values);
            openList(codeReturn, valuesList, orderFiltersEnum.getCaptionForSettings(), new IOpenListValuesReturn() {
                @Override
                public void onResult(int codeReturn, ArrayList<String> values) {
                    if (!filter.values.equals(values)) {
                        filtersCollection.setUserType();
                    }
                    filter.setValues(values);
                }
            });
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays -1 when the intent has no extras or no "index" key.
        int idx = -1;
        if (getIntent().getExtras() != null) {
            idx = getIntent().getExtras().getInt("index", -1);
        }


        allowedFilters = OrderFilterStorage.getFiltersAllowedList();
        filtersCollection = OrderFilterStorage.getOrderFilterCollection(idx);
        // Without templates or a collection there is nothing to edit, so the screen closes before
        // any view is wired. The overridden finish still saves.
        if (allowedFilters == null || allowedFilters.length == 0 || filtersCollection == null) {
            finish();
            return;
        }

        // The name is filled in before the watcher is attached, so this first setText does not
        // mark the collection user-modified.
        editName.setText(filtersCollection.getName());
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Every edit, even one that restores the original text, renames the collection and
                // marks it user-modified.
                filtersCollection.setName(arg0.toString());
                filtersCollection.setUserType();
            }
        });
        ((TextView) findViewById(R.id.tv_caption)).setText(R.string.s_filter_name);
    }


    @Override
    public void finish() {
        // Saves before the base finish, so changes made through the callbacks persist.
        OrderFilterStorage.save();
        super.finish();
    }

    @Override
    public void update() {
        // Guards against building rows when no templates were loaded.
        if (allowedFilters == null) {
            finish();
            return;
        }
        // Rows are rebuilt from scratch on each call, so the list reflects the current collection.
        clearView();

        for (OrderFilter filterUI : allowedFilters) {
            // A null slot or a template that is switched off gives no row.
            if (filterUI == null || !filterUI.use) {
                continue;
            }
            if (!OrderFilterStorage.isVisibleFilter(filterUI.type)) {
                continue;
            }

            // filterUI supplies the row's layout data, such as the type and the spinner choices.
            // filterData supplies the current state shown in the row.
            OrderFilter filterData = filtersCollection.getOrderFilter(filterUI.type);

            // Types not listed in this switch get no row.
            switch (OrderFiltersEnum.value(filterUI.type)) {
                case CountryOrders:
                case YandexOrders:
                case OECOrders:
                case PriorOrders:
                case ShowOrdersWithoutCoords:
                case HideOrdersWithoutCoords:
                    addCheckBox(filterUI, filterData);
                    break;
                case SourceZones:
                case SourceParks:
                case DestParks:
                case DestZones:
                    addCheckBoxAndButton(filterUI, filterData);
                    break;
                case OrderDistances:
                    addCheckBoxAndSpinner(filterUI, filterData);
                    break;
                case CityCountryOrdersEnabled:
                    addCheckViewAndSpinnerWithListItem(filterUI, filterData);
                    break;
            }
        }


    }

    private void addCheckBoxAndSpinner(OrderFilter filterUI, OrderFilter filterData) {
        // Spinner choices come from the template's values, and the current selection comes from
        // the collection's value.
        addCheckBoxAndSpinner(OrderFiltersEnum.value(filterUI.type).toString(), filterUI.type, filterData.use, filterUI.values, filterData.getValue(), iCheckBoxClick, iSpinnerClick);
    }

    private void addCheckViewAndSpinnerWithListItem(OrderFilter filterUI, OrderFilter filterData) {
        ArrayList<TMDriverClasses.ListItem> data = OrderFilterStorage.getValuesForSpinner(filterUI.type);
        // The stored value is read as an index into the spinner items. -1 is the fallback passed
        // to str2Int.
        int idx = Utils.str2Int(filterData.getValue(), -1);
        addCheckBoxAndSpinner(OrderFiltersEnum.value(filterUI.type).toString(), filterUI.type, filterData.use, data, idx, iCheckBoxClick, iSpinnerClick);
    }

    private void addCheckBoxAndButton(OrderFilter filterUI, OrderFilter filterData) {
        // The button opens the list editor that iButtonClick handles.
        addCheckBoxAndButton(OrderFiltersEnum.value(filterUI.type).toString(), filterUI.type, getString(R.string.filter_settings), filterData.use, iCheckBoxClick, iButtonClick);
    }

    private void addCheckBox(OrderFilter filterUI, OrderFilter filterData) {
        addCheckBox(OrderFiltersEnum.value(filterUI.type).toString(), filterUI.type, filterData.use, iCheckBoxClick);
    }


    /**
     * Start activity
     *
     * @param context current activity context
     * @return true if activity started, false if activity not started
     */
    public static boolean show(Context context, int idx) {
        // Passes the collection position as "index", which onCreate reads back. Returns false
        // instead of throwing if the activity cannot be found.
        try {
            Intent intent = new Intent(context, FilterAct.class);
            intent.putExtra("index", idx);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }
}
