/*
 * Shows a dialog-styled list of checkboxes over a caller's ListItem list and lets the user tick
 * items, with a button that toggles all of them. show stores the caller's own list in a static
 * field, so each tick writes the checked flag straight into the caller's ListItem objects. The
 * result sent back is only RESULT_OK with no data, and the caller reads the flags from its own
 * list. While the screen is resumed, a static handler lets a later show call with the same request
 * code swap in a new list and redraw it. When the must-select-one flag is set, the back key closes
 * the screen only once at least one item is checked.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.utils.Logger;

public class ListWithCheckBoxAct extends CommonAct {
    private static boolean isShow = false;
    /**
     * Holds the caller's list itself, not a copy; the checkbox listeners and the toggle button
     * change its items in place.
     */
    public static ArrayList<TMDriverClasses.ListItem> listActivity = null;
    private static Handler handler = null;
    private static int requestCode = -1;
    /**
     * Comes from the intent extra isMustSelectOne and is read only by canFinish.
     */
    private boolean isMustSelectOne = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        setContentView(R.layout.list_activity);
        if (getIntent().getExtras() != null) {
            int headerIcon = getIntent().getExtras().getInt("headerIcon", 0);
            String headerText = getIntent().getExtras().getString("headerText");
            isMustSelectOne = getIntent().getExtras().getBoolean("isMustSelectOne", false);
            TextView tvCaption = (TextView) findViewById(R.id.tv_caption);
            if (headerIcon == 0 && headerText.equals("")) {
                tvCaption.setVisibility(View.GONE);
            } else {
                tvCaption.setVisibility(View.VISIBLE);
                tvCaption.setText(headerText);
                if (headerIcon != 0) {
                    Drawable img = getResources().getDrawable(headerIcon);
                    tvCaption.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                } else {
                    tvCaption.setCompoundDrawables(null, null, null, null);
                }
            }
            findViewById(R.id.btn_check_uncheck_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the whole group. If any item is unchecked, all become checked;
                    // otherwise all become unchecked. For example, [checked, unchecked] gives two
                    // checked, and [checked, checked] gives none checked.
                    boolean check = false;
                    for (ListItem elemList : listActivity) {
                        if (!elemList.checked) {
                            check = true;
                            break;
                        }
                    }
                    for (ListItem elemList : listActivity) {
                        elemList.checked = check;
                    }
                    // The views are rebuilt from the list because the flags were changed directly,
                    // not through the checkboxes.
                    update();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isShow and a fresh handler are set on every resume, so show can refresh the list only
        // after the screen has resumed and before it finishes.
        isShow = true;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                update();
            }
        };
        update();

    }

    @Override
    public void finish() {
        // Общая процедура при возврате из диалогов
        // - вернуть done
        // - обнулить статические переменные
        isShow = false;
        // The result carries no data; callers see the choices in the list they passed to show.
        setResult(RESULT_OK, null);
        // Clearing isShow and the handler here makes the next show call start a new screen;
        // listActivity and requestCode are left as they are.
        handler = null;
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the screen only when canFinish allows it; otherwise a toast asks for
                // a selection, and the key is still consumed.
                if (canFinish()) {
                    finish();
                } else {
                    Core.showToast(R.string.err_must_select_one);
                }
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private void update() {
        // Заполняем список
        if (listActivity != null) {
            LinearLayout listLinearLayout = (LinearLayout) findViewById(R.id.list_info);
            listLinearLayout.removeAllViews();
            listLinearLayout.clearAnimation();
            for (int i = 0; i < listActivity.size(); i++) {
                listLinearLayout.addView(getLinearLayout(i, listActivity.get(i)));
            }
        } else {
            // With no list there is nothing to show, so the screen closes; this path calls finish
            // without checking canFinish.
            finish();
        }
    }

    private LinearLayout getLinearLayout(int index, ListItem elem) {
        LinearLayout result = new LinearLayout(this);

        try {
            CheckBox checkBox = new CheckBox(this);

            TableLayout.LayoutParams lpView = new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.MATCH_PARENT,
                    android.widget.TableLayout.LayoutParams.WRAP_CONTENT);
            checkBox.setLayoutParams(lpView);
            checkBox.setGravity(Gravity.CENTER_VERTICAL);

            checkBox.setEnabled(elem.enabled);
            checkBox.setClickable(elem.enabled);
            // The checked state is set before the listener is attached, so filling the view does
            // not write back into the list.
            checkBox.setChecked(elem.checked);
            checkBox.setSingleLine(true);
            if (Preferences.isDayTheme()) {
                checkBox.setBackgroundResource(R.drawable.sel_btn_simple_day);
                checkBox.setTextColor(Color.BLACK);
            } else {
                checkBox.setBackgroundResource(R.drawable.sel_btn_simple_night);
                checkBox.setTextColor(0xfff5f5f5);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // The row position comes from the tag set below,
                                                        // which maps the box back to its list item.
                                                        int index = (int) buttonView.getTag();
                                                        listActivity.get(index).checked = isChecked;
                                                    }
                                                }
            );
            checkBox.setTag(index);

            // Only positive ids load an icon; otherwise the box gets no compound drawable.
            if (elem.icon > 0) {
                Drawable img = getResources().getDrawable(elem.icon);
                if (img != null) {
                    //noinspection SuspiciousNameCombination
                    img.setBounds(0, 0, 30, 50);
                }
                checkBox.setCompoundDrawables(img, null, null, null);
            }
            checkBox.setText("        " + elem.name);

            // Добавляем кнопку в родительский layout
            result.addView(checkBox);

        } catch (Exception e) {
            // A failed row is logged and left as an empty layout, so the rest of the list still
            // shows.
            Logger.error(e.toString());
        }
        return result;
    }

    public static boolean show(String headerText, int headerIcon, boolean isMustSelectOne, Activity act, ArrayList<ListItem> list, int pRequestCode) {

        boolean result = true;
        try {
            if (act == null || list == null || list.size() <= 0) {
                result = false;
            } else {
                // While the screen is open for the same request code, only the list is replaced;
                // the header, icon and must-select flag from this call are not applied.
                if (isShowed(pRequestCode)) {
                    updateList(list);
                } else {
                    // The list is stored before the activity starts, so update has data on the
                    // first onResume.
                    listActivity = list;
                    requestCode = pRequestCode;
                    Intent intent = new Intent(act, ListWithCheckBoxAct.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("headerText", headerText);
                    intent.putExtra("headerIcon", headerIcon);
                    intent.putExtra("isMustSelectOne", isMustSelectOne);
                    act.startActivityForResult(intent, pRequestCode);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            result = false;
        }
        return result;
    }

    private static void updateList(ArrayList<ListItem> list) {
        try {
            listActivity = list;
            // Without a handler, the new list is only stored and is drawn on the next resume.
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static boolean isShowed(int pRequestCode) {
        return isShow && requestCode == pRequestCode;
    }

    private boolean canFinish() {
        // Without the flag the screen can always close. With it, at least one checked item is
        // needed, so a list with every item unchecked keeps the screen open.
        if (isMustSelectOne) {
            boolean found = false;
            for (ListItem elemList : listActivity) {
                if (elemList.checked) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
