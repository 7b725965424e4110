/*
 * Lists the user's non-deleted bank cards on top of CommonListAct, which draws rows through
 * getListCount, getListItem and configureView. update reloads the list and the can-add flag from
 * BankCardStorage before the base class redraws. The activity registers itself with the storage on
 * resume and clears that on pause. Adding opens AddNewBankCardAct for a result and passes the
 * returned card to the storage. Deleting takes the row index from the button's tag, and tapping an
 * unauthorized card asks the storage to authorize it.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;

public class BankCardListAct extends CommonListAct {

    private ArrayList<BankCard> bankCardList;
    private boolean canAddCard;

    /**
     * This is the request code for AddNewBankCardAct, matched in onActivityResult.
     */
    private static final int ADD_CARD = 0;

    // region - Private Fields
    // --------------- Private Fields  ----------------
    private View.OnClickListener addOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (BankCardStorage.getInstance().checkCanAddCard()) {
                AddNewBankCardAct.show(BankCardListAct.this, ADD_CARD);
            }
        }
    };
    private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The delete button's tag holds the row position. A tag that is not an Integer becomes
            // -1, for which getListItem returns null.
            int position = (v.getTag() instanceof Integer) ? ((Integer)v.getTag()) : -1;
            deleteBankCard(position);
        }
    };
    // endregion

    // region - Sys
    // --------------- Sys ----------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAddBtnOnClickListener(addOnClickListener);
        setDeleteBtnOnClickListener(deleteOnClickListener);
    }

    @Override
    protected Object getListItem(int position) {
        // The bounds check turns -1, or a stale index after the list shrinks, into null instead of
        // an exception.
        return (bankCardList != null && position >= 0 && position < bankCardList.size())
                ? bankCardList.get(position) : null;
    }

    @Override
    protected void configureView(int position, View row) {
        BankCard bankCard = (BankCard) getListItem(position);

        if (bankCard != null) {
            // bind title
            TextView tvText = (TextView) row.findViewById(R.id.tv_text);
            tvText.setMaxLines(1);
            tvText.setText(bankCard.getTitle(this));

            ImageView ivAdd = (ImageView) row.findViewById(R.id.iv_add);
            // Authorized cards show their brand icon, and unauthorized ones show info text on a
            // light red background instead. The background is set in both cases.
            setViewVisibility(ivAdd, bankCard.authorized);
            ivAdd.setImageDrawable(bankCard.cardBrand.getDrawable(this));

            TextView tvColor = (TextView) row.findViewById(R.id.tv_info);
            setViewVisibility(tvColor, !bankCard.authorized);
            tvColor.setText(bankCard.getInfo(this));
            row.setBackgroundColor(getResources().getColor(
                    !bankCard.authorized ? R.color.c_translucent_low_red : R.color.transparent));
        }
    }

    @Override
    protected int getListCount() {
        // The count stays zero until the first update loads the list.
        return (bankCardList != null) ? bankCardList.size() : 0;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.s_bank_cards_list;
    }

    @Override
    protected boolean isAddBtnVisibility() {
        return canAddCard;
    }

    @Override
    protected void onClickItem(int position) {
        BankCard bankCard = (BankCard) getListItem(position);

        // Taps on authorized cards do nothing.
        if (!bankCard.authorized) {
            BankCardStorage.getInstance().authBankCard(bankCard);
        }
    }

    /**
     * The storage holds this activity only between resume and pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BankCardStorage.getInstance().setBankCardListAct(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BankCardStorage.getInstance().setBankCardListAct(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only ADD_CARD results with RESULT_OK are handled, so a cancelled add changes nothing.
        switch (requestCode) {
            case ADD_CARD:
                if (resultCode == RESULT_OK) {
                    BankCard bankCard = (BankCard) data.getSerializableExtra("BANK_CARD");
                    BankCardStorage.getInstance().addBankCards(bankCard);
                }
                break;
        }
    }

    @Override
    public void update() {
        // The list is reloaded from storage before the base class redraws the rows. The add row
        // is decided here too: the storage changes on the HTTP thread, and the row count must
        // change only with a redraw.
        bankCardList = BankCardStorage.getInstance().getNotDeleteBankCardList();
        canAddCard = BankCardStorage.getInstance().isCanAddCard();
        super.update();
    }
    // endregion

    // region - Private Methods
    // --------------- Private Methods  ----------------
    private void deleteBankCard(int position) {
        // The card is deleted through the storage, and the list is then reloaded so its row
        // disappears at once.
        BankCard bankCard = (BankCard)getListItem(position);
        BankCardStorage.getInstance().deleteBankCards(bankCard);
        update();
    }
    // endregion

    // region - Public Methods
    public static boolean show(Context context) {
        boolean result = false;
        try {
            context.startActivity(new Intent(context, BankCardListAct.class));
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }
    // endregion
}
