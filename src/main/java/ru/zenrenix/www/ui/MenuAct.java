/*
 * Pop-up menu whose first ListItem supplies the header and whose remaining items become buttons.
 * show puts the list in the intent and starts this activity for a result. A click, or a long click
 * for items marked longClicked, sends the chosen ListItem back under the same key and closes the
 * screen.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

public class MenuAct extends CommonAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.context_menu);
        getWindow().setBackgroundDrawableResource(R.color.c_translucent_black);
        // With no extras or an empty list the menu stays open with no items; it does not finish
        // itself.
        if (getIntent() == null || getIntent().getExtras() == null) return;
        ArrayList<ListItem> items = (ArrayList<ListItem>) getIntent().getExtras().get("cm_menu");
        if (items == null || items.size() == 0) return;

        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        TextView header = (TextView) findViewById(R.id.tv_header);
        // The first item only supplies the header text; it is removed so it gets no button.
        header.setText(String.valueOf(items.get(0).name));
        items.remove(0);

        for (final ListItem item : items) {
            // Rows are inflated against the root to get its layout params but are added by hand,
            // hence attachToRoot is false.
            View row = layoutInflater.inflate(R.layout.menu_item, rootLayout, false);
            ImgButton ib = (ImgButton) row.findViewById(R.id.ib);
            ib.setText(item.name);
            ib.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rootLayout.addView(row);
            setMenuClickListener(ib, item);
        }
    }

    private void setMenuClickListener(ImgButton v, final ListItem item) {
        if (item.longClicked) {
            // Long-click items are given the screen's topmostView through setAnimView.
            v.setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    returnResult(item);
                    // Returning true consumes the long click.
                    return true;
                }
            });
        } else {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnResult(item);
                }
            });
        }
    }

    private void returnResult(ListItem item) {
        Intent result = new Intent();
        // The caller gets the chosen item itself, under the key cm_menu, the same key as the list
        // it sent.
        result.putExtra("cm_menu", item);
        setResult(RESULT_OK, result);
        finish();
    }

    public static boolean show(Activity activity, ArrayList<ListItem> items, int requestCode) {
        boolean result = false;
        try {
            Intent intent = new Intent(activity, MenuAct.class);
            intent.putExtra("cm_menu", items);
            activity.startActivityForResult(intent, requestCode);
            result = true;
        } catch (ActivityNotFoundException ignored) {
        }
        return result;
    }
}
