/*
 * Maps card brand text to a constant that holds the drawable for its logo. Matching is on the
 * constant name without regard to case, and anything else, null included, gives None.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ru.zenrenix.www.R;

/**
 * Бренд банковской карты ("card_brand"); неизвестный - None (общая картинка).
 */
public enum CardBrand {
    None(R.drawable.card), Visa(R.drawable.visa), MasterCard(R.drawable.master_card);

    private int drawableId;

    private CardBrand(int drawableId) {
        this.drawableId = drawableId;
    }

    public static CardBrand parseOf(String value) {
        for (CardBrand cb : CardBrand.values()) {
            if (cb.name().equalsIgnoreCase(value)) {
                return cb;
            }
        }
        return None;
    }

    public Drawable getDrawable(Context context) {
        // Loads the drawable stored for this constant from the context's resources.
        return context.getResources().getDrawable(drawableId);
    }
}
