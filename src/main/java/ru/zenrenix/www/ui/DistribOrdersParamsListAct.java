/*
 * Lists the stored distribution-parameter collections on a CollectionListAct screen. listItems is
 * a snapshot taken from storage in onResume and again after each delete. Row buttons find their
 * row by the position in the view tag, and storage is always addressed by that item's id. Tapping
 * a row makes its collection current and closes the screen, and finish saves and sends it. Add
 * creates a collection and opens its editor.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

public class DistribOrdersParamsListAct extends CollectionListAct {

    private View.OnClickListener addOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The editor opens on the new collection's index, and the list picks it up through
            // onResume on return.
            int index = DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
            DistribOrdersParamsStorage.showDistribSettings(index);
        }
    };

    private View.OnClickListener settingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row position comes from the view tag, but storage receives the item's id, not
            // the position.
            int i = (v.getTag() instanceof Integer) ? (int)v.getTag() : -1;
            DistribOrdersParamsStorage.showDistribSettings(listItems.get(i).id);
        }
    };

    private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = (v.getTag() instanceof Integer) ? (int)v.getTag() : -1;
            DistribOrdersParamsStorage.removeDistribOrdersCollection(listItems.get(i).id);
            // The snapshot is reloaded after removal because positions shift, then update redraws
            // the rows.
            listItems = DistribOrdersParamsStorage.getListItems();
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAddBtnOnClickListener(addOnClickListener);
        setDeleteBtnOnClickListener(deleteOnClickListener);
        setSettingBtnOnClickListener(settingsOnClickListener);
    }

    // ========= list ========

    ArrayList<TMDriverClasses.ListItem> listItems = new ArrayList<>();

    @Override
    protected int getTextNotDataResource() {
        return R.string.distrib_not;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.distrib;
    }

    @Override
    protected int getListCount() {
        return listItems.size();
    }

    @Override
    protected TMDriverClasses.ListItem getListItem(int position) {
        return listItems.get(position);
    }

    @Override
    protected boolean isAddBtnVisibility() {
        // The add button shows only when storage allows collections that are not system ones.
        return DistribOrdersParamsStorage.isCanSetNotSystemDistrib();
    }

    @Override
    protected void onResume() {
        // Reloaded before super.onResume, so changes made in the settings editor are already in
        // listItems when the base class resumes.
        listItems = DistribOrdersParamsStorage.getListItems();
        super.onResume();
    }

    @Override
    protected void onClickItem(int position) {
        // Selecting a row makes that collection current, and the finish below then saves and sends
        // it.
        DistribOrdersParamsStorage.setCurrentIndex(listItems.get(position).id);
        finish();
    }

    @Override
    public void finish() {
        DistribOrdersParamsStorage.save();
        DistribOrdersParamsStorage.sendCurrentDistribCollection();
        super.finish();
    }

    // ====================================
    // =============== Static =============
    // ====================================

    public static boolean show(Context context) {
        // Returns false only when no activity resolves the intent.
        boolean result = false;
        try {
            context.startActivity(new Intent(context, DistribOrdersParamsListAct.class));
            result = true;
        } catch (ActivityNotFoundException ignored) { }
        return result;
    }

}
