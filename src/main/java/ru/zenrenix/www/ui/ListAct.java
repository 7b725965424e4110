/*
 * Shows a translucent, title-less list of buttons built from ListItem entries and hands the chosen
 * entry's code back to the caller. A caller uses one of the static show methods, which copy the
 * list into static fields and then either start the activity or, if it is already open for the
 * same request code, refresh it through the static handler. The open screen rebuilds its buttons
 * from that shared list on resume and on each handler message. A pick goes to the stored listener
 * if one is set, otherwise into the activity result, and all static state is cleared on a pick or
 * on pause.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

public class ListAct extends CommonAct {
    /**
     * True from onCreate (with extras) until a pick or the first pause. Together with requestCode
     * it decides whether show refreshes the open screen instead of starting a new one.
     */
    private static boolean isShow = false;
    /**
     * Static copy of the caller's list that update draws from; null means nothing to show, so
     * update closes the screen.
     */
    private static ArrayList<ListItem> listActivity = null;
    /**
     * Created in onCreate only when extras exist; any message on it rebuilds the buttons, which is
     * how show updates an open screen.
     */
    private static Handler handler = null;
    private static int requestCode = -1;
    /**
     * Set by the listener variant of show; when non-null the picked code goes here instead of into
     * setResult.
     */
    private static IStringResultListener resultListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent);
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_activity);
        findViewById(R.id.btn_check_uncheck_all).setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int headerIcon = extras.getInt("headerIcon", 0);
            String headerText = extras.getString("headerText");
            TextView tvCaption = (TextView) findViewById(R.id.tv_caption);
            if (headerIcon == 0 && headerText.equals("")) {
                tvCaption.setVisibility(View.GONE);
            } else {
                tvCaption.setVisibility(View.VISIBLE);
                tvCaption.setText(headerText);
                if (headerIcon != 0) {
                    // getDrawableImage gives null for ids of zero or less, so only a real resource
                    // id produces an icon.
                    tvCaption.setCompoundDrawablesWithIntrinsicBounds(getDrawableImage(headerIcon), null, null, null);
                } else {
                    tvCaption.setCompoundDrawables(null, null, null, null);
                }
            }
            isShow = true;
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    update();
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Once onPause has cleared the list, update finds it null and
        // finishes, so the screen does not outlive being left.
        update();
    }

    @Override
    public void onPause() {
        // Leaving the screen without a pick drops the list, handler, request code and listener, so
        // a later show call does not see a stale open screen.
        if (isShow) {
            isShow = false;
            clearData();
        }
        super.onPause();
    }

    private void update() {
        LinearLayout listLinearLayout = (LinearLayout) findViewById(R.id.list_info);
        if (listActivity != null && listLinearLayout != null) {
            // Old rows are removed first so a refresh replaces the buttons rather than appending
            // to them.
            listLinearLayout.removeAllViews();
            listLinearLayout.clearAnimation();
            for (int i = 0; i < listActivity.size(); i++) {
                listLinearLayout.addView(getLinearLayout(i, listActivity.get(i)));
            }
        } else {
            finish();
        }
    }

    private LinearLayout getLinearLayout(int index, ListItem elem) {
        LinearLayout result = new LinearLayout(this);
        result.setPadding(2, 2, 2, 2);

        try {
            ImgButton imgButton = getNewImgButton();
            imgButton.setText(elem.name);
            imgButton.setEnabled(elem.enabled);
            imgButton.setClickable(elem.enabled);
            // The tag is what returnResult sends back: the item's codeReturn, or the row position
            // as text when that is empty. For example, the third row with no code returns "2".
            imgButton.setTag(Utils.isEmpty(elem.codeReturn) ? ("" + index) : elem.codeReturn);
            // setCompoundDrawables draws with the drawable's own bounds, which getImage fixes at
            // 50 by 50.
            imgButton.setCompoundDrawables(getImage(elem.icon), null, null, null);
            if (elem.longClicked) {
                imgButton.setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
                imgButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        returnResult((String) v.getTag());
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            } else {
                imgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnResult((String) v.getTag());
                    }
                });
            }
            result.addView(imgButton);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    private Drawable getDrawableImage(int drawable) {
        Drawable result = null;
        // Zero or negative ids are treated as no image.
        if (drawable > 0) {
            result = getResources().getDrawable(drawable);
        }
        return result;
    }

    private Drawable getImage(int drawable) {
        Drawable result = getDrawableImage(drawable);
        if (result != null) {
            result.setBounds(0, 0, 50, 50);
        }
        return result;
    }

    private ImgButton getNewImgButton() {
        ImgButton result = new ImgButton(this);
        // Параметры
        result.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setTypeface(null, Typeface.BOLD);
        result.setSingleLine(false);
        // The night theme uses a fixed opaque color instead of black.
        result.setTextColor(Preferences.isDayTheme() ?  Color.BLACK : 0xfff5f5f5);
        Utils.setButtonColor(result, Enums.ButtonColorEnum.simple);
        return result;
    }

    private void returnResult(String codeReturn) {
        isShow = false;
        // The listener is read before clearData nulls the static field; otherwise it would be
        // lost.
        IStringResultListener listener = resultListener;
        clearData();
        // Without a listener the code goes back through onActivityResult under the key codeReturn.
        if (listener == null) {
            Intent result = new Intent();
            result.putExtra("codeReturn", codeReturn);
            setResult(RESULT_OK, result);
        } else {
            listener.onResult(codeReturn);
        }
        finish();
    }

    public static boolean show(String headerText, Activity act, ArrayList<ListItem> list, IStringResultListener resultListener) {
        boolean result = false;
        try {
            // The listener is stored before the overload runs, and this path always uses request
            // code -1. If the list is refused, the previously stored listener is put back.
            IStringResultListener previous = ListAct.resultListener;
            ListAct.resultListener = resultListener;
            // Android delivers no activity result for a negative request code, so with -1 the pick
            // reaches the caller only through the listener.
            result = show(headerText, 0, act, list, -1);
            if (!result) {
                ListAct.resultListener = previous;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    public static boolean show(String headerText, int headerIcon, Activity act, ArrayList<ListItem> list, int pRequestCode) {
        boolean result = true;
        try {
            // A null activity or a null or empty list returns false and leaves the stored state
            // untouched.
            if (act == null || list == null || list.size() <= 0) {
                result = false;
            } else {
                // The list itself is copied, so later additions or removals in the caller's list
                // do not reach the screen; the ListItem objects inside are shared.
                listActivity = new ArrayList<>(list);
                // Called again with the same request code while the screen is open, only the list
                // is swapped and a redraw is requested; the header text and icon passed now are
                // ignored.
                if (isShowed(pRequestCode)) {
                    updateList();
                } else {
                    // Stored before launching so isShowed can match it on the next call; isShow
                    // only becomes true later, in onCreate.
                    requestCode = pRequestCode;
                    Intent intent = new Intent(act, ListAct.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("headerText", headerText);
                    intent.putExtra("headerIcon", headerIcon);
                    act.startActivityForResult(intent, pRequestCode);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            result = false;
        }
        return result;
    }

    private static void updateList() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public static boolean isShowed(int pRequestCode) {
        // Both conditions must hold, so a screen open for a different request code does not count.
        return isShow && requestCode == pRequestCode;
    }

    private void clearData() {
        listActivity = null;
        handler = null;
        requestCode = -1;
        resultListener = null;
    }

    public interface IStringResultListener {
        void onResult(String codeReturn);
    }
}
