/*
 * Lists the saved filter collections through the collection-list base class and lets the user add,
 * edit, delete or pick one. A row's position is also its storage index: it is stored as the item
 * id, and the settings and delete buttons read it back from the view tag. Picking a row makes that
 * collection current and closes the screen. finish saves storage and sends the current collection,
 * so any close through finish reports the selection.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;

public class FilterListAct extends CollectionListAct {
    /**
     * Creates a new collection and immediately opens its editor at the index that is returned.
     */
    private View.OnClickListener addOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idx = OrderFilterStorage.addOrderFiltersCollection();
            OrderFilterStorage.showOrderFilterSettings(idx);
        }
    };
    private View.OnClickListener settingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing or non-Integer tag becomes -1, which is passed on to storage as is.
            int idx = v.getTag() instanceof Integer ? (int) v.getTag() : -1;
            OrderFilterStorage.showOrderFilterSettings(idx);
        }
    };
    private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idx = v.getTag() instanceof Integer ? (int) v.getTag() : -1;

            OrderFilterStorage.removeOrderFiltersCollection(idx);
            // Rebuilds the list so the removed row disappears.
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three row and toolbar buttons are handled by the listeners above.
        setAddBtnOnClickListener(addOnClickListener);
        setDeleteBtnOnClickListener(deleteOnClickListener);
        setSettingBtnOnClickListener(settingsOnClickListener);
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.filter_not;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.btn_order_filters;
    }

    @Override
    protected int getListCount() {
        return OrderFilterStorage.getOrderFiltersCollectionsCount();
    }

    @Override
    protected TMDriverClasses.ListItem getListItem(int position) {
        // Returns null when no collection exists at this position.
        TMDriverClasses.ListItem item = null;
        FiltersCollection collection = OrderFilterStorage.getOrderFilterCollection(position);
        if (collection != null) {
            item = new TMDriverClasses.ListItem();

            item.id = position;
            // Only the row of the current collection is marked enabled.
            item.enabled = position == OrderFilterStorage.getCurrentIndex();

            item.name = collection.getName();

            // systemType is mapped to a collection type. Default types are highlighted, and the
            // type's text becomes the row description.
            Enums.CollectionType type = Enums.CollectionType.value(collection.systemType);
            item.highlighted = type.isDefault();
            item.description = type.toString();
            item.tag = type;
        }

        return item;
    }

    @Override
    protected void onClickItem(int position) {
        // The selection is saved and sent by finish.
        OrderFilterStorage.setCurrentIndex(position);
        finish();
    }

    @Override
    public void finish() {
        // Saves storage, then sends the current collection, before the base close.
        OrderFilterStorage.save();

        OrderFilterStorage.sendCurrentOrderFiltersCollection();
        super.finish();
    }

    /**
     * Start activity
     *
     * @param context current activity context
     * @return true if activity started, false if activity not started
     */
    public static boolean show(Context context) {
        // Returns false instead of throwing if the activity cannot be found.
        try {
            Intent intent = new Intent(context, FilterListAct.class);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }
}
