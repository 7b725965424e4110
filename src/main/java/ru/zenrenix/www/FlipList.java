/*
 * Builds a paged grid of ParkButtons inside a TableRow, holding rowCount rows of colCount buttons
 * per page. Calls must run in this order: startAdding, which creates a fresh ViewFlipper, then
 * addButton for each button, then finishAdding. finishAdding pads the last page, returns to the
 * page shown before the rebuild and adds a page counter. Horizontal flings on the parent or on any
 * button go to the same detector to move between pages. addButton needs startAdding first, because
 * addPage adds to viewFlipper.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.ParkButton;

/**
 * Страничный список ParkBattons
 */
public class FlipList {

    private LinearLayout m_currenPage = null;

    private TableRow m_currentRow = null;

    private int m_btnCount = 0;
    private int lastPage = 0;

    private Context m_context;

    private int m_colCount;
    private int m_rowCount;

    private GestureDetector m_gestureDetector;

    private ViewFlipper viewFlipper;
    private TextView pageCounter;

    private LinearLayout m_list;

    public FlipList(Context context, TableRow parent, boolean IsParking, int rowCount, int colCount){

        m_context = context;
        m_colCount = colCount;
        m_rowCount = rowCount;

        // Clears the parent and fills it with a vertical m_list, which later holds the flipper row
        // and the page counter.
        parent.removeAllViews();

        m_list = new LinearLayout(context);
        m_list.setOrientation(LinearLayout.VERTICAL);
        parent.addView(m_list, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

        m_gestureDetector = new GestureDetector(new FlipGestureDetector());

        parent.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return m_gestureDetector.onTouchEvent(event);
            }
        });
    }

    class FlipGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Example: a swipe of 150 px at 250 px/s flips; 100 px or 150 px/s does not.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try{
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // right to left swipe  -----//----Screen---->
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showNext();
                    return false;
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showPrev();
                    return false;
                }
            }
            catch (Exception e) {
                Logger.error(e);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event makes the parent's listener consume it, so the move and up
            // events that make a fling keep arriving.
            return true;
        }

    }

    private void showNext() {
        // ViewFlipper wraps from the last page to the first, so this bound stops a flip past the
        // end; showPrev does the same at page 0.
        if ((viewFlipper != null) && (viewFlipper.getDisplayedChild() + 1 < viewFlipper.getChildCount())) {
            viewFlipper.setInAnimation(m_context, R.anim.slide_in_right);
            viewFlipper.setOutAnimation(m_context, R.anim.slide_out_left);
            viewFlipper.showNext();
            updatePageCounter();
        }
    }

    private void showPrev() {
        if ((viewFlipper != null) && (viewFlipper.getDisplayedChild() - 1 >= 0)) {
            viewFlipper.setInAnimation(m_context, R.anim.slide_in_left);
            viewFlipper.setOutAnimation(m_context, R.anim.slide_out_right);
            viewFlipper.showPrevious();
            updatePageCounter();
        }
    }

    private void addPage() {
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        m_currenPage = new LinearLayout(m_context);
        m_currenPage.setOrientation(LinearLayout.VERTICAL);
        viewFlipper.addView(m_currenPage, lp);
    }

    private void addRow() {

        // Rows are added only after a page exists.
        if (m_currenPage != null) {

            TableRow.LayoutParams lp;
            lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m_context.getResources()
                    .getDisplayMetrics());
            lp.topMargin = margin;
            lp.bottomMargin = margin;

            m_currentRow = new TableRow(m_context);
            m_currenPage.addView(m_currentRow, lp);
        }

    }

    public void addButton(ParkButton btn) {
        // A new page starts every rows*cols buttons; with 3 rows of 4, buttons 0, 12 and 24 each
        // open a page.
        if ((m_btnCount == 0) || (m_btnCount % (m_rowCount * m_colCount) == 0)) addPage();

        // A new row starts every colCount buttons; with 4 columns, at buttons 0, 4 and 8.
        if ((m_btnCount == 0) || (m_btnCount % m_colCount == 0)) addRow();

        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The event is passed to the detector but false is returned, so the button still
                // gets its own touch and click handling.
                m_gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        TableRow.LayoutParams lp;
        lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m_context.getResources()
                .getDisplayMetrics());
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        m_currentRow.addView(btn, lp);
        m_btnCount++;
    }

    public void finishAdding() {
        // Example with 3 rows, 4 columns and 14 buttons: ost = 2, so needRows = 3 - 0 = 3. Because
        // the row is partial, needRows drops to 2 and needBtns = 2 invisible buttons complete it.
        // Then 2 empty rows are added, keeping the last page the same height as the others.
        int ost = m_btnCount % (m_rowCount * m_colCount);
        if (ost != 0) {
            int needRows = m_rowCount - (ost / m_colCount);
            if (ost % m_colCount != 0) {
                --needRows;
                int needBtns = m_colCount - ost % m_colCount;
                for (int i = 0; i < needBtns; ++i) {
                    ParkButton b = new ParkButton(m_context);
                    // INVISIBLE rather than GONE keeps the space, so real buttons in a partial row
                    // stay the same width as elsewhere.
                    b.setVisibility(View.INVISIBLE);
                    // The recursive addButton raises m_btnCount, but it stays inside the current
                    // row, so no extra row or page is started.
                    addButton(b);
                }
            }

            for (int i = 0; i < needRows; i++)
                addRow();

        }

        // Returns to the page shown before the rebuild, but not past the new last page; lastPage 2
        // with only 2 pages stops at index 1.
        while ((viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) && (lastPage != viewFlipper.getDisplayedChild()))
            viewFlipper.showNext();

        // A new counter is made for each pass; startAdding has already cleared the previous one
        // from m_list.
        pageCounter = new TextView(m_context);

        m_list.addView(pageCounter, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        pageCounter.setGravity(Gravity.RIGHT);
        pageCounter.setPadding(pageCounter.getPaddingLeft(), pageCounter.getPaddingTop(), 5, pageCounter.getPaddingBottom());
        updatePageCounter();
    }

    private void updatePageCounter(){
        // Shows the s_page string followed by the 1-based page and the page count, e.g. "2/5".
        if (pageCounter != null) pageCounter.setText(m_context.getString(R.string.s_page) + (viewFlipper.getDisplayedChild() + 1) + "/" + viewFlipper.getChildCount());

    }

    public void startAdding() {

        // The old flipper's position is saved before it is replaced; on the first pass viewFlipper
        // is null and lastPage stays 0.
        if (viewFlipper != null)
            lastPage = viewFlipper.getDisplayedChild();

        TableRow listRow = new TableRow(m_context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);
        lp.weight = 10;

        viewFlipper = new ViewFlipper(m_context);
        listRow.addView(viewFlipper, lp);

        // Removes the previous flipper row and page counter before the new row is added.
        m_list.removeAllViews();
        m_list.addView(listRow, lp);

        // The reset makes the first addButton open a page and a row, since the count is 0.
        m_currenPage = null;
        m_currentRow = null;
        m_btnCount = 0;
    }

}
