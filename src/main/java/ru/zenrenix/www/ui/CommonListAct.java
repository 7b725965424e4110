/*
 * Abstract base for screens that show a scrollable list. Subclasses supply the item count, the
 * items, per-row view setup and the tap action, and a private adapter bound to the layout's
 * ListView inflates the rows. Setting an add listener appends one extra row after the items that
 * acts as an add button, and setting settings or delete listeners shows those buttons on item
 * rows. Each item row and its buttons carry the item position in their tag, which the click
 * handlers read back. Deletion goes through a confirmation dialog before the subclass listener
 * runs, and the list is refreshed on every resume.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * Абстрактный класс для активити, в которых на экране отображаются
 * вертикальные списки элементов произвольной длины
 * Разбор полета:
 * Для списка, содержащего count элементов {0, 1, 2...(count-1)}, дополнительно
 * отображаются: кнопка "Добавить" (по умолчанию отключена) и для каждого элемента:
 * кнопка "Удалить" и кнопка "Настройки" (и те, и другие по умолчанию отключенны)
 */
public abstract class CommonListAct extends CommonAct {
    private ListAdapter listAdapter;

    /**
     * Reads the position that configureItem stored in the row tag; if the tag is not an Integer,
     * onClickItem receives -1.
     */
    private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int position = -1;
            if (view.getTag() instanceof Integer) {
                position = (Integer) view.getTag();
            }
            onClickItem(position);
        }
    };

    /**
     * Null listeners act as off switches: the visibility checks return false while they are unset.
     * A change shows up on the next update().
     */
    private View.OnClickListener addBtnOnClickListener = null;
    private View.OnClickListener settingsBtnOnClickListener = null;
    private View.OnClickListener deleteBtnOnClickListener = null;
    /**
     * Delete buttons get this wrapper instead of the subclass listener, so delete() can ask for
     * confirmation first.
     */
    private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            delete(v);
        }
    };

    /**
     * Количество записей в списке
     */
    protected abstract int getListCount();

    /**
     * @return Для кнопки "Добавить" должен возвращать null
     */
    protected abstract Object getListItem(int position);

    /**
     * Called for item rows only, after the base class has set up the shared row views, so the
     * subclass settles the row's final look.
     */
    protected abstract void configureView(int position, View view);

    protected abstract void onClickItem(int position);

    /**
     * Ресурс для заголовка окна
     *
     * @return id - ресурс строки заголовка, 0 - заголовок не задаётся
     */
    protected int getCaptionResource() {
        // 0 makes setCaption leave the caption view unchanged, since only positive ids are
        // applied.
        return 0;
    }

    protected int getTextNotDataResource() {
        return R.string.s_no_data;
    }

    /**
     * При необходимости переопределяется в наследнике. По умолчанию это
     * layout с заголовком окна, надписью "Нет данных" и списком
     */
    protected int getContentView() {
        return R.layout.simple_list;
    }

    /**
     * Переопределяется в наследнике, если макет "элемента списка" отличается от
     * complex_list_item
     *
     * @return id - ресурс для каждого элемента списка
     */
    protected int getRowLayoutResource() {
        return R.layout.complex_list_item;
    }

    /**
     * setContentView must run before the helpers, because they look up views in that layout; each
     * helper skips its view if the layout lacks it.
     */
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getContentView());
        setViewNotDataText();
        setCaption();
        setListView();
    }

    /**
     * Задаёт текст надписи, показываемой при пустом списке
     */
    private void setViewNotDataText() {
        TextView textView = findViewById(R.id.tv_no_data);
        if (textView != null) {
            textView.setText(getTextNotDataResource());
        }
    }

    private void setCaption() {
        TextView textView = findViewById(R.id.tv_caption);
        if (textView != null && getCaptionResource() > 0) {
            textView.setText(getCaptionResource());
        }
    }

    private void setListView() {
        // The adapter is created only if the layout has a ListView with this id.
        ListView listView = findViewById(R.id.linearLayout);
        if (listView != null) {
            listAdapter = new ListAdapter();
            listView.setAdapter(listAdapter);
        }
    }

    protected void setAddBtnOnClickListener(View.OnClickListener listener) {
        addBtnOnClickListener = listener;
    }

    protected void setSettingBtnOnClickListener(View.OnClickListener listener) {
        settingsBtnOnClickListener = listener;
    }

    protected void setDeleteBtnOnClickListener(View.OnClickListener listener) {
        deleteBtnOnClickListener = listener;
    }

    protected boolean isAddBtnVisibility() {
        return addBtnOnClickListener != null;
    }

    /**
     * The base ignores position; a subclass can override this to show the button for some rows
     * only.
     */
    protected boolean isSettingsBtnVisibility(int position) {
        return settingsBtnOnClickListener != null;
    }

    protected boolean isDeleteBtnVisibility(int position) {
        return deleteBtnOnClickListener != null;
    }

    protected void setTranscriptMode() {
        // Unlike the other helpers, this one needs the list view to be present in the layout.
        ListView listView = findViewById(R.id.linearLayout);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    protected void onResume() {
        super.onResume();
        update();
    }

    /**
     * Restarts the layout animation, redraws the rows from the subclass data and shows the no-data
     * text when the adapter count is zero. The count includes the add row, so a list with no items
     * but an add listener has count 1 and the no-data text stays hidden.
     */
    public void update() {
        ListView listView = findViewById(R.id.linearLayout);
        if (listView != null) {
            listView.startLayoutAnimation();
        }
        listAdapter.notifyDataSetChanged();
        setViewVisibility(findViewById(R.id.tv_no_data), listAdapter.getCount() <= 0);
    }

    protected void setAnimInRight() {
        setAnimationInList(R.anim.anim_translate_right);
    }

    protected void setAnimInLeft() {
        setAnimationInList(R.anim.anim_translate_left);
    }

    protected void setAnimBlink() {
        setAnimationInList(R.anim.anim_blink);
    }

    private void setAnimationInList(int idAnimation) {
        ListView listView = findViewById(R.id.linearLayout);
        if (listView != null) {
            // Starts from the shared anim_layout controller and swaps in the given per-row
            // animation, which plays on the next update().
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.anim_layout);
            controller.setAnimation(this, idAnimation);
            listView.setLayoutAnimation(controller);
        }
    }

    private class ListAdapter extends BaseAdapter {
        /**
         * Item count plus one for the add row when it is enabled: with 3 items and an add
         * listener, positions 0 to 2 are items and position 3 is the add button.
         */
        public int getCount() {
            int n = getListCount();
            if (isAddBtnVisibility())
                n++;
            return n;
        }

        public Object getItem(int position) {
            // For the add-row position this asks the subclass for a position past the items, which
            // the subclass is expected to answer with null.
            return getListItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled between item and add positions, so both configure methods set
            // every shared view's visibility, tag and listener explicitly instead of relying on
            // inflated defaults.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(getRowLayoutResource(), null);
            }
            if (isAddBtnVisibility() && (position >= getListCount())) {
                configureAddBtn(row);
            } else {
                configureItem(position, row);
            }
            return row;
        }
    }

    private void configureAddBtn(View row) {
        setViewVisibility(row.findViewById(R.id.iv_add), true);
        setViewVisibility(row.findViewById(R.id.tv_info), false);
        setViewVisibility(row.findViewById(R.id.btn_setting), false);
        setViewVisibility(row.findViewById(R.id.btn_del), false);
        ((TextView) row.findViewById(R.id.tv_text)).setText(R.string.btn_add);
        ImageView ivAdd = row.findViewById(R.id.iv_add);
        ivAdd.setImageDrawable(getResources().getDrawable(R.drawable.btn_add));
        // The tag is cleared so this row carries no position, and taps go straight to the add
        // listener.
        row.setTag(null);
        row.setOnClickListener(addBtnOnClickListener);
        row.setBackgroundResource(R.drawable.sel_row);
    }

    /**
     * Each button gets the row position as its tag so the shared listeners can tell which item was
     * hit. The settings button calls the subclass listener directly, while delete goes through the
     * confirmation wrapper.
     */
    private void configureItem(int position, View row) {
        setViewVisibility(row.findViewById(R.id.iv_add), false);
        setViewVisibility(row.findViewById(R.id.tv_info), true);
        setViewVisibility(row.findViewById(R.id.btn_setting), isSettingsBtnVisibility(position));
        setButton(row.findViewById(R.id.btn_setting), position, settingsBtnOnClickListener);
        setViewVisibility(row.findViewById(R.id.btn_del), isDeleteBtnVisibility(position));
        setButton(row.findViewById(R.id.btn_del), position, deleteOnClickListener);
        row.setTag(position);
        row.setOnClickListener(itemOnClickListener);
        configureView(position, row);
    }

    private void setButton(View button, Object tag, View.OnClickListener listener) {
        if (button != null) {
            button.setTag(tag);
            button.setOnClickListener(listener);
        }
    }

    /**
     * Looks up the item at the tagged position. If there is one, the confirmation text is built
     * from its toString() and the subclass delete listener runs only on OK. If the subclass
     * returns null for that position, the listener runs at once without asking.
     */
    private void delete(final View view) {
        int position = -1;
        if (view.getTag() instanceof Integer) {
            position = (Integer) view.getTag();
        }
        Object listItem = getListItem(position);
        if (listItem != null) {
            String msg = String.format(getString(R.string.s_deletion_question), getListItem(position).toString());
            DialogMsg dlg = new DialogMsg(this);
            dlg.showMessageWithOkAndCancel(R.string.s_deletion_title, msg,
                    new DialogMsg.IDialogQuestionListener() {
                        public void onResult(boolean result) {
                            if (result) {
                                deleteBtnOnClickListener.onClick(view);
                            }
                        }
                    });
        } else {
            deleteBtnOnClickListener.onClick(view);
        }
    }

}
