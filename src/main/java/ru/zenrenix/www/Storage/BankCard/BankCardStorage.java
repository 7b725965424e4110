/*
 * Keeps the process-wide list of the current user's bank cards for the market crew in Core, filled
 * from the server through ApiWrapper and shown by an attached BankCardListAct. Server lists are
 * merged into the existing card objects by id, so references held elsewhere are updated in place.
 * A repeating timer re-requests the list only while a screen is attached and a card still awaits
 * authorization. Deletion marks a card first and removes it once the server confirms, and a change
 * of login clears the list and fetches it again.
 */
package ru.zenrenix.www.Storage.BankCard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BankCardListAct;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Utils;

public class BankCardStorage {

    private static final int UPDATE_TIME_IN_SEC = 15000;

    private static volatile BankCardStorage instance = null;

    private BankCardListAct bankCardListAct = null;
    /**
     * Login the list was last requested for, compared with the stored login on each read to detect
     * an account switch.
     */
    private String login = "";
    private PaymentSystem paymentSystem = PaymentSystem.None;
    private boolean useAgreement = false;
    private String agreementName = "";
    private String agreementText = "";

    private final ArrayList<BankCard> bankCardList = new ArrayList<>();
    /**
     * Each tick polls the server and refreshes the screen while polling is still needed, and stops
     * itself once no screen is attached or every remaining card is authorized.
     */
    private final EverySecTimer updateTimer = new EverySecTimer(UPDATE_TIME_IN_SEC) {
        @Override
        public void onTick() {
            if (isNeedUpdateTimer()) {
                requestBankCards();
                updateBankCardListAct();
            } else {
                stop();
            }
        }
    };

    public static BankCardStorage getInstance() {
        if (instance == null) {
            synchronized (BankCardStorage.class) {
                if (instance == null) {
                    instance = new BankCardStorage();
                }
            }
        }
        return instance;
    }

    /**
     * Both getters first reset the list on a changed login, then return new lists that callers may
     * modify without touching storage; after a reset these lists stay empty until the fetch
     * answers.
     */
    public ArrayList<BankCard> getNotDeleteBankCardList() {
        checkAndClearBankCard();

        final ArrayList<BankCard> result = new ArrayList<>();
        for (BankCard bankCard : bankCardList) {
            if (!bankCard.isDelete) {
                result.add(bankCard);
            }
        }

        return result;
    }

    public ArrayList<BankCard> getAuthBankCardList() {
        checkAndClearBankCard();

        final ArrayList<BankCard> result = new ArrayList<>();
        for (BankCard bankCard : bankCardList) {
            if (!bankCard.isDelete && bankCard.authorized) {
                result.add(bankCard);
            }
        }

        return result;
    }

    /**
     * A null list leaves the cards untouched but still re-evaluates the timer and refreshes the
     * screen.
     */
    private void setBankCardList(final ArrayList<BankCard> newBankCardList) {
        if (newBankCardList != null) {
            int i = 0;
            // Drops local cards missing from the server list; the index advances only when a card
            // is kept, because remove shifts the later cards down.
            while (i < bankCardList.size()) {
                BankCard bankCard = bankCardList.get(i);
                if (!newBankCardList.contains(bankCard)) {
                    bankCardList.remove(bankCard);
                } else {
                    i++;
                }
            }
            // Cards of another market crew are skipped, and the rest either update a matching
            // local card or are appended.
            for (BankCard bankCard : newBankCardList) {
                if (bankCard.marketCrewId.equals(Core.marketCrewId)) {
                    addOrUpdateBankCard(bankCard);
                }
            }
        }
        startOrStopUpdateTimer();
        updateBankCardListAct();
    }

    /**
     * Attaching a screen, or detaching it with null, decides whether polling should run.
     */
    public void setBankCardListAct(BankCardListAct bankCardListAct) {
        this.bankCardListAct = bankCardListAct;
        startOrStopUpdateTimer();
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setUseAgreement(boolean useAgreement) {
        this.useAgreement = useAgreement;
    }

    public void setAgreementName(String agreementName) {
        this.agreementName = agreementName;
    }

    public boolean isUseAgreement() {
        return useAgreement;
    }

    public String getAgreementName() {
        return agreementName;
    }

    /**
     * The text is fetched once and cached, and the handler receives it in a message with what 0
     * and the string under key val1; a second call made while the fetch is pending starts another
     * request.
     */
    public void getAgreementText(final Handler handler) {
        if (Utils.isEmpty(agreementText)) {
            ApiWrapper.getAgreementText(Core.getMainActivity(), Core.marketCrewId, new ApiWrapper.IOfferListener() {
                @Override
                public void onResult(String agreementText) {
                    sendMessage(handler, agreementText);
                    BankCardStorage.this.agreementText = agreementText;
                }
            });
        } else {
            sendMessage(handler, agreementText);
        }
    }

    private void sendMessage(Handler handler, String messageText) {
        if (handler != null) {
            Message message = Message.obtain(handler, 0);
            Bundle b = new Bundle();
            b.putString("val1", messageText);
            message.setData(b);

            handler.sendMessage(message);
        }
    }

    /**
     * A timer that is already running is left alone, so repeated calls do not restart it.
     */
    public void startOrStopUpdateTimer() {
        if (isNeedUpdateTimer()) {
            if (!updateTimer.isLaunched()) {
                updateTimer.startNow();
            }
        } else {
            updateTimer.stop();
        }
    }

    /**
     * indexOf relies on the id-based equals, so a known card keeps its object and takes the new
     * state through copyData.
     */
    private void addOrUpdateBankCard(BankCard bankCard) {
        int index = bankCardList.indexOf(bankCard);
        if (index >= 0) {
            bankCardList.get(index).copyData(bankCard);
        } else {
            bankCardList.add(bankCard);
        }
    }

    /**
     * The null check is repeated inside the posted task because the screen may be detached before
     * it runs on the UI thread.
     */
    private void updateBankCardListAct() {
        if (bankCardListAct != null) {
            bankCardListAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bankCardListAct != null) {
                        bankCardListAct.update();
                    }
                }
            });
        }
    }

    /**
     * When adding is refused, checkCanAddCard has already shown the reason; otherwise the card is
     * listed locally before the create request is sent.
     */
    public void addBankCards(final BankCard bankCard) {
        if (checkCanAddCard()) {
            bankCardList.add(bankCard);
            createBankCards(bankCard);
        }
    }

    /**
     * The card is marked deleted at once so the lists hide it; success removes it, while failure
     * shows a message with its number and clears the mark.
     */
    public void deleteBankCards(final BankCard bankCard) {
        if (bankCardList.contains(bankCard)&& !Utils.isEmpty(Core.marketCrewId)) {
            bankCardList.get(bankCardList.indexOf(bankCard)).isDelete = true;

            ApiWrapper.deleteBankCard(Core.getMainActivity(), Core.marketCrewId, bankCard.id, new ApiWrapper.IBankCardListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        Core.showToast(R.string.s_bank_card_success_delete);
                        bankCardList.remove(bankCard);
                    } else {
                        Core.showMessage(String.format(Core.getString(R.string.warn_failed_delete_bank_card),
                                bankCard.cardNumber));
                        int index = bankCardList.indexOf(bankCard);
                        if (index >= 0) {
                            bankCardList.get(index).isDelete = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * A card without an auth URL is sent to the server again; otherwise its auth page is opened
     * directly.
     */
    public void authBankCard(final BankCard bankCard) {
        if (Utils.isEmpty(bankCard.authUrl)) {
            createBankCards(bankCard);
        } else {
            openAuthBankCardUri(bankCard);
        }
    }

    /**
     * The card is tagged with the current market crew before the request, and on success its auth
     * page is opened.
     */
    private void createBankCards(final BankCard bankCard) {
        if (Utils.isEmpty(Core.marketCrewId)) {
            Core.showToast(R.string.s_bank_card_error_create);
        } else {
            bankCard.marketCrewId = Core.marketCrewId;
            ApiWrapper.createBankCard(Core.getMainActivity(), bankCard, new ApiWrapper.IBankCardListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        openAuthBankCardUri(bankCard);
                        Core.showToast(R.string.s_bank_card_success_create);
                    } else {
                        Core.showToast(R.string.s_bank_card_error_create);
                    }
                }
            });
        }
    }

    /**
     * The relative auth path is appended to the payment host, and the timer is started so the
     * card's status is polled while the user authorizes.
     */
    private void openAuthBankCardUri(final BankCard bankCard) {
        String url = "https://pay.platform.example" + bankCard.authUrl;
        Core.openUri(Core.getMainActivity(), url);
        if (!updateTimer.isLaunched()) {
            updateTimer.start();
        }
    }

    /**
     * A different login means another account, so the old cards are dropped and a new fetch
     * begins; the list is refilled only when the response arrives.
     */
    private void checkAndClearBankCard() {
        if (!login.equals(Preferences.getLogin()) && bankCardList != null) {
            bankCardList.clear();
            requestBankCards();
        }
    }

    /**
     * Without a market crew nothing is requested and the login is not recorded, so the next read
     * tries again.
     */
    public void requestBankCards() {
        if (!Utils.isEmpty(Core.marketCrewId)) {
            login = Preferences.getLogin();
            ApiWrapper.getBankCards(Core.getMainActivity(), Core.marketCrewId, new ApiWrapper.IBankCardsListener() {
                @Override
                public void onResult(ArrayList<BankCard> bankCards) {
                    setBankCardList(bankCards);
                }
            });
        }
    }

    private boolean isNeedUpdateTimer() {
        return bankCardListAct != null && isExistUnauthorizedCard();
    }

    /**
     * Applies the same test as isCanAddCard but shows a toast with the reason, checking for a
     * BiSys card before an unauthorized one.
     */
    public boolean checkCanAddCard() {
        boolean result = false;
        if (isExistBiSysCard()) {
            Core.showToast(R.string.warn_cant_add_because_exist_bisys_card);
        } else if (isExistUnauthorizedCard()) {
            Core.showToast(R.string.warn_cant_add_because_exist_unauth_card);
        } else {
            result = true;
        }

        return result;
    }

    public boolean isCanAddCard() {
        return !isExistBiSysCard() && !isExistUnauthorizedCard();
    }

    /**
     * Cards marked deleted are ignored by both checks, so a pending delete already frees the slot
     * for a new card.
     */
    private boolean isExistUnauthorizedCard() {
        for (BankCard bankCard : bankCardList) {
            if (!bankCard.authorized && !bankCard.isDelete) {
                return true;
            }
        }
        return false;
    }

    private boolean isExistBiSysCard() {
        for (BankCard bankCard : bankCardList) {
            if (bankCard.isBiSys() && !bankCard.isDelete) {
                return true;
            }
        }
        return false;
    }

}
