/*
 * Shows the driver's profile and balance and lets the driver top up the balance. On resume it
 * fills the profile text from the driver info, shows the balance, sets which buttons appear, and
 * requests bank cards when online top-up is enabled. A top-up goes from a payment-method choice,
 * to an amount dialog, to an optional confirmation, and then to putBalance. Payment methods are
 * card-reader enum values and bank cards mixed in one Object list, and each step tells them apart
 * with instanceof. While the screen is between onResume and onStop, Core holds a reference to it.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;

public class ProfileAct extends CommonAct {

    private DriverInfo drvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.profile);

        if (!Core.isTaximeterNotNull()) {
            finish();
            return;
        }
        // The driver info is read once here and reused by every later updateProfile call.
        drvInfo = Core.getTaximeterData().getDrvInfo();

        findViewById(R.id.btn_my_cards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BankCardListAct.show(ProfileAct.this);
            }
        });

        findViewById(R.id.btn_put_balance).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPaymentList();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reference is set here and cleared in onStop, so Core only holds this screen while it
        // is visible.
        Core.setProfileAct(this);
        updateProfile();
        updateBalance();
        // The card list is requested on every resume, so cards added on the card-list screen are
        // picked up when the driver returns.
        if (ServerSettings.isCanReplenishBalanceOnline()) BankCardStorage.getInstance().requestBankCards();
    }

    @Override
    protected void onStop() {

        super.onStop();
        Core.setProfileAct(null);
    }

    /**
     * Обновить информацию о профиле
     */
    public void updateProfile() {
        // Each part goes on its own line, and the priority line is added only when the server
        // enables priorities.
        StringBuilder profileTxt = new StringBuilder(drvInfo.getInfoDecorated() + "\n");
        profileTxt.append(drvInfo.getTermAccountsDecorated()).append("\n");

        if (ServerSettings.isUsePriority()) {
            profileTxt.append(drvInfo.getPriorityDecorated());
        }

        TextView profile = (TextView) findViewById(R.id.tv_profile_info);
        profile.setText(profileTxt.toString());
    }

    private void updateBalance() {
        updateBalanceSum(Core.getDriverBalanceSum());
		
        // The top-up button is hidden unless at least one method is usable, and the cards button
        // depends only on online top-up being available.
        findViewById(R.id.btn_put_balance).setVisibility(isCanPutBalance()? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_my_cards).setVisibility(isCanPutBalanceOnline()? View.VISIBLE : View.GONE);
        checkBalanceVersion();
        // Right after checkBalanceVersion, the new-sum flag is the negation of the old-version
        // check, so the hint shows for old versions until that flag changes.
        setVisibleOldBalanceHint(Core.isOldDriverBalanceVersion() && !Core.isNewBalanceSum());
    }
    
	/**
     * Доступно пополнение баланса: онлайн привязанной картой или через кард-ридер
	 */
    public static boolean isCanPutBalance() {
        // For example, with online top-up allowed, a crew id known and no authorised cards, the
        // result depends only on the card-reader setting; if that is off, it is false.
        return (isCanPutBalanceOnline() && BankCardStorage.getInstance().getAuthBankCardList().size() > 0)
                || (ServerSettings.isCanReplenishBalanceMPos() && Preferences.useMPosReader());
    }
	
	/**
     * Доступно пополнение онлайновым способом через смартфон
	 */
    public static boolean isCanPutBalanceOnline() {
        return ServerSettings.isCanReplenishBalanceOnline() && !Utils.isEmpty(Core.marketCrewId);
    }

    private void checkBalanceVersion() {
        // The flag is reset on each refresh, so an old-version balance counts as stale until the
        // answer to the request below changes it.
        Core.setNewBalanceSum(!Core.isOldDriverBalanceVersion());

        if (Core.isOldDriverBalanceVersion()) {
            //для старых версий отправляем запрос на получение баланса
            Network.getInstance().sendBalanceReq();
        }
    }

    public void updateBalanceSum(double balanceSum) {
        TextView balanceText = (TextView) findViewById(R.id.tv_balance_value);
        // This uses the default locale, so 1234.5 shows as 1234.50, or 1234,50 where a comma is
        // the decimal mark.
        balanceText.setText(String.format("%.2f", balanceSum));
    }


    /**
     * Показать сообщение о неактуальности старого баланса
     */
    public void setVisibleOldBalanceHint(boolean visible) {
        TextView oldBalanceHint = (TextView) findViewById(R.id.tv_hint);
        // INVISIBLE keeps the hint's space in the layout, so the screen does not shift when it
        // appears.
        oldBalanceHint.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
    }

    private void showPaymentList() {
        final ArrayList<Object> paymentMethods = getPaymentMethods();
        // With two or more methods the driver picks one, a single method goes straight to the
        // amount dialog, and an empty list shows a warning asking the driver to add a card.
        if (paymentMethods.size() > 1) {
            String[] items = Core.arrayListObjectToMassiv(paymentMethods);
            new DialogMsg(ProfileAct.this).showSpinner(getString(R.string.s_choose_paysystem),
                    items, new DialogMsg.IDialogSpinnerListener() {
                        @Override
                        public boolean onResult(boolean positive, int codeReturn) {
                            // codeReturn is used as an index into paymentMethods, so this relies
                            // on the spinner items being in the same order as the list.
                            if (positive) showPaySumEdit(paymentMethods.get(codeReturn));
                            return true;
                        }
                    });
        } else if (paymentMethods.size() > 0) {
            showPaySumEdit(paymentMethods.get(0));
        } else {
          Core.showMessage(R.string.warn_need_create_bank_card);
        }
    }

    /**
     * Возвращает массив методов пополнения баланса
     */
    private ArrayList<Object> getPaymentMethods() {
        // The order is LifePay reader, then 2Can reader, then authorised bank cards, and this
        // order is what the spinner shows.
        ArrayList<Object> paymentMethods = new ArrayList<Object>();
        if (ServerSettings.isCanReplenishBalanceMPos()) {
            if (Preferences.useLifePayReader()) paymentMethods.add(Enums.MPosReaderEnum.LifePay);
            if (Preferences.use2CanReader()) paymentMethods.add(Enums.MPosReaderEnum.TwoCan);
        }
        // если пополнение баланса через интернет включено и известен идентификатор экипажа в MarketCrew то
        if (ServerSettings.isCanReplenishBalanceOnline() && !Utils.isEmpty(Core.marketCrewId)) {
            ArrayList<BankCard> bankCards = BankCardStorage.getInstance().getAuthBankCardList();
            paymentMethods.addAll(bankCards);
        }

        return paymentMethods;
    }

    private void showPaySumEdit(final Object paymentMethod) {
        new DialogMsg(ProfileAct.this).showEditNumDec(getString(R.string.s_pay_sum), "",
                new DialogMsg.IDialogEditListener() {
                    @Override
                    public void onResult(boolean positive, String codeReturn) {
                        if (positive) {
                            // Text that cannot be parsed becomes 0, the fallback passed here, and
                            // still goes on to the next step.
                            float paySum = Utils.str2Float(codeReturn, 0f);
                            showConfirmPay(paySum, paymentMethod);
                        }
                    }
                });
    }

    private void showConfirmPay(final float paySum, final Object paymentMethod) {
        // Card-reader payments skip the confirmation and go straight to putBalance, while bank
        // cards first show the card number and amount; any other type does nothing.
        if (paymentMethod instanceof Enums.MPosReaderEnum) {
            putBalance(paySum, paymentMethod);
        } else if (paymentMethod instanceof BankCard) {
            String message = getString(R.string.s_confirm_pay_message, ((BankCard)paymentMethod).cardNumber, Utils.amnt2Str(paySum));
            new DialogMsg(ProfileAct.this).showMessageWithOkAndCancel(R.string.s_confirm_pay_title,
                    message, new DialogMsg.IDialogQuestionListener() {
                        @Override
                        public void onResult(boolean positive) {
                            if (positive) {
                                putBalance(paySum, paymentMethod);
                            }
                        }
                    });
        }
    }

    /**
     * Вызываем методы пополнения баланса
     * @param paySum сумма пополнения
     * @param paymentMethod объект метода пополнения (MPosReaderEnum или BankCard)
     */
    private void putBalance(float paySum, Object paymentMethod) {
        if (paymentMethod instanceof Enums.MPosReaderEnum) {
            Enums.MPosReaderEnum mPosReaderEnum = (Enums.MPosReaderEnum)paymentMethod;
            Core.putBalanceCardReader(paySum, mPosReaderEnum);
            // Only the card-reader path closes this screen; an online payment leaves it open.
            finish();
        } else if (paymentMethod instanceof BankCard) {
            BankCard bankCard = (BankCard)paymentMethod;
            Core.putBalanceOnline(paySum, bankCard);
        }
    }

    /**
     * Returns false instead of throwing when the activity cannot be resolved.
     */
    public static boolean show(Context context) {
        boolean ok = true;
        try {
            Intent myIntent = new Intent(context, ProfileAct.class);
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            ok = false;
        }
        return ok;
    }
}
