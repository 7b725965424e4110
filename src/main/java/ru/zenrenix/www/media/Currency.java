/*
 * Maps a currency to the raw sound resources used to voice an amount, and turns a free-form
 * currency name into a constant. Each get*Raw method first sorts the count with
 * Ending.parseEnding. It then picks the singular form, the form for 2–4, or the form for other
 * counts; the English-voiced constants have only singular and plural. PricePlayRule calls these
 * methods with the number it has just voiced for a section, so the currency or multiplier word
 * that follows agrees with that number.
 */
package ru.zenrenix.www.media;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public enum Currency {

    rub,
    tenge,
    som,
    grivna,
    dollar,
    euro,
    pound;

    /**
     * Aliases are compared by exact equality with a name that has already been lowercased and
     * stripped of dots, commas and hyphens, so an entry can match only if it is lowercase and free
     * of those characters.
     */
    private static final String[] CURRENCY_NAME_TENGE = { "тг", "тенге", "теңге", "тнг", "тңг", "т", "₸" };
    private static final String[] CURRENCY_NAME_SOM = { "сом", "сум", "so’m", "сўм" };
    private static final String[] CURRENCY_NAME_GRIVNA = { "г", "гривна", "грн", "гр", "₴" };
    private static final String[] CURRENCY_NAME_DOLLARS = { "dollar", "d", "$" };
    private static final String[] CURRENCY_NAME_EURO = { "euro", "e", "eu", "€" };
    private static final String[] CURRENCY_NAME_POUND = { "pd", "pound", "p", "£" };

    /**
     * The four local currencies share one set of kopeck sound forms, and dollar and euro share the
     * cent forms, so for these groups only the count changes the file.
     */
    public int getFractionRaw(final int number) {
        final Ending ending = Ending.parseEnding(number);

        switch (this) {
            case rub:
            case tenge:
            case som:
            case grivna:
                return ending.isSingular() ? R.raw.cur_kop : ending.isGen() ? R.raw.cur_kop_gen : R.raw.cur_kop_multi_gen;
            case dollar:
            case euro:
                return ending.isSingular() ? R.raw.cur_cent : R.raw.cur_cents;
            case pound:
                return ending.isSingular() ? R.raw.cur_penny : R.raw.cur_pence;
        }

        return -1;
    }

    /**
     * Som maps to one file whatever the count. The other local currencies have three forms, e.g. 1
     * gives cur_rub, 3 gives cur_rub_gen and 11 gives cur_rub_multi_gen.
     */
    public int getWholeRaw(final int number) {
        final Ending ending = Ending.parseEnding(number);

        switch (this) {
            case rub:
                return ending.isSingular() ? R.raw.cur_rub : ending.isGen() ? R.raw.cur_rub_gen : R.raw.cur_rub_multi_gen;
            case tenge:
                return ending.isSingular() ? R.raw.cur_tenge : ending.isGen() ? R.raw.cur_tenge_gen : R.raw.cur_tenge_multi_gen;
            case som:
                return R.raw.cur_som;
            case grivna:
                return ending.isSingular() ? R.raw.cur_grivna : ending.isGen() ? R.raw.cur_grivna_gen : R.raw.cur_grivna_multi_gen;
            case dollar:
                return ending.isSingular() ? R.raw.cur_dollar : R.raw.cur_dollars;
            case euro:
                return ending.isSingular() ? R.raw.cur_euro : R.raw.cur_euros;
            case pound:
                return ending.isSingular() ? R.raw.cur_pound : R.raw.cur_pounds;
        }

        return -1;
    }

    /**
     * The English-voiced currencies use the single en_n1000 file for any count, so the thousand
     * word has no plural form for them.
     */
    public int getN1000Raw(final int number) {
        switch (this) {
            case rub:
            case tenge:
            case som:
            case grivna:
                final Ending ending = Ending.parseEnding(number);
                return ending.isSingular() ? R.raw.n1000 : ending.isGen() ? R.raw.n1000_gen : R.raw.n1000_multi_gen;
            case dollar:
            case euro:
            case pound:
                return R.raw.en_n1000;
        }

        return -1;
    }

    /**
     * Only the local currencies have a million word; the others fall through to -1, which
     * PricePlayRule.addToRes skips.
     */
    public int getN1000000Raw(final int number) {
        switch (this) {
            case rub:
            case tenge:
            case som:
            case grivna:
                final Ending ending = Ending.parseEnding(number);
                return ending.isSingular() ? R.raw.n1000000 : ending.isGen() ? R.raw.n1000000_gen : R.raw.n1000000_multi_gen;
        }

        return -1;
    }

    /**
     * Chooses between the English and the Russian voicing paths in PricePlayRule.
     */
    public boolean isEn() {
        return this.equals(Currency.dollar) || this.equals(Currency.euro) || this.equals(Currency.pound);
    }

    /**
     * A value that Utils.isEmpty reports as empty, or a name that matches no alias list, falls
     * back to rub. Example: " Тг. " becomes "тг" after stripping, lowercasing and trimming, and
     * matches the tenge list.
     */
    public static Currency parse(String value) {
        if (Utils.isEmpty(value)) {
            return rub;
        }

        final String currencyName = value.replaceAll("\\.", "").replaceAll(",", "").replaceAll("-", "").toLowerCase().trim();
        return findValueInArray(currencyName, CURRENCY_NAME_DOLLARS) ? dollar :
                findValueInArray(currencyName, CURRENCY_NAME_EURO) ? euro :
                        findValueInArray(currencyName, CURRENCY_NAME_POUND) ? pound :
                                findValueInArray(currencyName, CURRENCY_NAME_TENGE) ? tenge :
                                        findValueInArray(currencyName, CURRENCY_NAME_GRIVNA) ? grivna :
                                                findValueInArray(currencyName, CURRENCY_NAME_SOM) ? som :
                                                        rub;
    }

    private static boolean findValueInArray(String value, String[] array) {
        boolean found = false;
        for (String s : array) {
            if (s.equals(value)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Grammatical count classes that pick the noun form spoken after a number.
     */
    private enum Ending {
        singular,
        gen,
        multy_gen;

        private boolean isSingular() {
            return this.equals(singular);
        }

        private boolean isGen() {
            return this.equals(gen);
        }

        /**
         * Only the last two digits count. A ones digit of 1 outside the teens is singular (1, 21,
         * 101). A ones digit of 2–4 outside the teens is gen (2, 34). Everything else is
         * multy_gen, including 0 and 11–14 (5, 12, 100).
         */
        public static Ending parseEnding(final int number) {
            if (number == 0) {
                return multy_gen;
            }

            final int num10 = (number % 100) / 10;
            final int num1 = number % 10;
            Ending ending;
            if (num1 == 1 && num10 != 1) {
                ending = singular;
            } else if (num1 == 2 || num1 == 3 || num1 == 4) {
                if (num10 == 1) {
                    ending = multy_gen;
                } else {
                    ending = gen;
                }
            } else {
                ending = multy_gen;
            }

            return ending;
        }

    }

}
