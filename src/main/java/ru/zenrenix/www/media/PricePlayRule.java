/*
 * Turns a money amount into an ordered list of SoundTask items that voice it. The list is an
 * opening phrase, the number split into groups of three digits with a multiplier or currency word
 * after each, the cents and a closing phrase. Currency.isEn chooses between an English path and a
 * Russian path. Both use the same digit-to-file layout, but the Russian one also picks feminine
 * forms of one and two. The word after each group comes from Section.getSectionFinish, which asks
 * Currency for the form that agrees with that group's number; the finished list is what Player
 * queues.
 */
package ru.zenrenix.www.media;

import java.util.ArrayList;

import ru.zenrenix.www.R;

public class PricePlayRule {

    /**
     * Stored as an absolute value, so a negative price is voiced like a positive one.
     */
    private double amount;
    private Currency currency;
    /**
     * Collects tasks in speaking order; only addToRes appends to it.
     */
    private ArrayList<SoundTask> soundTasks;

    public PricePlayRule(final double amount, final Currency currency) {
        this.amount = Math.abs(amount);
        this.currency = currency;
        soundTasks = new ArrayList<SoundTask>();
    }

    /**
     * Each call parses again and appends to the same list, so a second call returns the phrase
     * twice.
     */
    public ArrayList<SoundTask> getSoundTasks() {
        parcePrice();
        return soundTasks;
    }

    /**
     * Russian voicing covers rub, tenge, som and grivna; dollar, euro and pound take the English
     * path.
     */
    private void parcePrice() {
        if (currency.isEn()) {
            playPriceEn();
        } else {
            playPriceRus();
        }
    }

    /**
     * Only the part below one million is voiced on this path; no millions group is read. Example
     * for 2015.5 dollars: en_topay, en_n2, en_n1000, en_n15, cur_dollars, en_n50, cur_cents,
     * en_thank.
     */
    private void playPriceEn() {
        addToRes(R.raw.en_topay);

        // The cast applies to amount before the modulo, so the fraction is dropped first;
        // 1234567.8 gives 1234567, then 234567, then 234 thousands.
        final int num1000 = ((int) amount % 1000000) / 1000;
        if (num1000 != 0) {
            playSectionSoundFilesEn(num1000, Section.n1000);
        }

        final int num1 = (int) amount % 1000;
        // A whole number of thousands such as 3000 ends with just the currency word, in its plural
        // form because 3000 ends in 00, instead of saying zero. A remainder below one thousand
        // with no thousands before it is always read, so 0 gives the zero file plus the currency
        // word.
        if (num1 == 0 && num1000 != 0) {
            addToRes(currency.getWholeRaw((int) amount));
        } else {
            playSectionSoundFilesEn(num1, Section.whole);
        }

        // Rounding absorbs binary floating error: for 12.34 the fraction can come out just under
        // 0.34, and plain truncation after multiplying by 100 would give 33 instead of 34.
        final int kop = (int) Math.round((amount - Math.floor(amount)) * 100);
        if (kop != 0) {
            playSectionSoundFilesEn(kop, Section.fraction);
        }

        addToRes(R.raw.en_thank);
    }

    /**
     * Groups are read from high to low: millions (amount mod one billion, divided by one million),
     * thousands, the rest, then kopecks. Digits from one billion upward are not voiced.
     */
    private void playPriceRus() {
        addToRes(R.raw.topay);

        final int num1000000 = ((int) amount % 1000000000) / 1000000;
        if (num1000000 != 0) {
            // The millions group uses the masculine one and two. The thousands and kopeck groups
            // pass false, so they get n1_fem and n2_fem.
            playSectionSoundFilesRus(num1000000, true, Section.n1000000);
        }

        final int num1000 = ((int) amount % 1000000) / 1000;
        if (num1000 != 0) {
            playSectionSoundFilesRus(num1000, false, Section.n1000);
        }

        final int num1 = (int) amount % 1000;
        // Same rule as the English path, extended to millions: 5,000,000 gives n5 and
        // n1000000_multi_gen. It then adds the currency word from getWholeRaw(5000000), which is
        // the multi_gen form because the last two digits are 00.
        if (num1 == 0 && (num1000 != 0 || num1000000 != 0)) {
            addToRes(currency.getWholeRaw((int) amount));
        } else {
            // Grivna takes the feminine one and two and every other local currency the masculine
            // ones; e.g. 2 grivnas voice n2_fem and then cur_grivna_gen.
            playSectionSoundFilesRus(num1, !currency.equals(Currency.grivna), Section.whole);
        }

        final int kop = (int) Math.round((amount - Math.floor(amount)) * 100);
        if (kop != 0) {
            playSectionSoundFilesRus(kop, false, Section.fraction);
        }

        addToRes(R.raw.thank);
    }

    /**
     * Voices one group of up to three digits. It adds the hundreds file first. Then it adds either
     * one file for 1–9 or 10–19, or a tens file followed by a ones file. Last comes the section
     * word, chosen by the whole group number. Example: 347 gives en_n300, en_n40, en_n7 and the
     * section word.
     */
    private void playSectionSoundFilesEn(final int number, Section section) {
        // Callers pass zero only for a remainder below one thousand that has no higher group
        // before it. Thousands and cents are never passed as zero.
        if (number == 0) {
            addToRes(R.raw.en_n0);
            addToRes(section.getSectionFinish(currency, number));
        } else {
            final int num100 = (number % 1000) / 100;
            final int num10 = (number % 100) / 10;
            final int num1 = number % 10;

            if (num100 != 0) {

                switch (num100 * 100) {
                    case 100: {
                        addToRes(R.raw.en_n100);
                        break;
                    }
                    case 200: {
                        addToRes(R.raw.en_n200);
                        break;
                    }
                    case 300: {
                        addToRes(R.raw.en_n300);
                        break;
                    }
                    case 400: {
                        addToRes(R.raw.en_n400);
                        break;
                    }
                    case 500: {
                        addToRes(R.raw.en_n500);
                        break;
                    }
                    case 600: {
                        addToRes(R.raw.en_n600);
                        break;
                    }
                    case 700: {
                        addToRes(R.raw.en_n700);
                        break;
                    }
                    case 800: {
                        addToRes(R.raw.en_n800);
                        break;
                    }
                    case 900: {
                        addToRes(R.raw.en_n900);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Teens need a file of their own, so a tens digit of 1 is handled together with the
            // ones digit. With a tens digit of 0, a zero ones digit adds nothing, so 300 voices
            // only en_n300.
            if (num10 == 0 || num10 == 1) {
                if (num10 == 0 && num1 != 0) {
                    switch (num1) {
                        case 1: {
                            addToRes(R.raw.en_n1);
                            break;
                        }
                        case 2: {
                            addToRes(R.raw.en_n2);
                            break;
                        }
                        case 3: {
                            addToRes(R.raw.en_n3);
                            break;
                        }
                        case 4: {
                            addToRes(R.raw.en_n4);
                            break;
                        }
                        case 5: {
                            addToRes(R.raw.en_n5);
                            break;
                        }
                        case 6: {
                            addToRes(R.raw.en_n6);
                            break;
                        }
                        case 7: {
                            addToRes(R.raw.en_n7);
                            break;
                        }
                        case 8: {
                            addToRes(R.raw.en_n8);
                            break;
                        }
                        case 9: {
                            addToRes(R.raw.en_n9);
                            break;
                        }
                    }
                } else if (num10 == 1) {
                    // The numbers 11 to 19 each map straight to one file.
                    switch (num10 * 10 + num1) {
                        case 11: {
                            addToRes(R.raw.en_n11);
                            break;
                        }
                        case 12: {
                            addToRes(R.raw.en_n12);
                            break;
                        }
                        case 13: {
                            addToRes(R.raw.en_n13);
                            break;
                        }
                        case 14: {
                            addToRes(R.raw.en_n14);
                            break;
                        }
                        case 15: {
                            addToRes(R.raw.en_n15);
                            break;
                        }
                        case 16: {
                            addToRes(R.raw.en_n16);
                            break;
                        }
                        case 17: {
                            addToRes(R.raw.en_n17);
                            break;
                        }
                        case 18: {
                            addToRes(R.raw.en_n18);
                            break;
                        }
                        case 19: {
                            addToRes(R.raw.en_n19);
                            break;
                        }
                        // Reached when the last two digits are exactly 10.
                        default: {
                            addToRes(R.raw.en_n10);
                        }
                    }
                }
            } else {
                // Here the tens digit is 2 to 9: its tens file is added first, then the ones file
                // if the ones digit is not zero, e.g. 47 gives en_n40 and en_n7.
                switch (num10 * 10) {
                    case 10: {
                        addToRes(R.raw.en_n10);
                        break;
                    }
                    case 20: {
                        addToRes(R.raw.en_n20);
                        break;
                    }
                    case 30: {
                        addToRes(R.raw.en_n30);
                        break;
                    }
                    case 40: {
                        addToRes(R.raw.en_n40);
                        break;
                    }
                    case 50: {
                        addToRes(R.raw.en_n50);
                        break;
                    }
                    case 60: {
                        addToRes(R.raw.en_n60);
                        break;
                    }
                    case 70: {
                        addToRes(R.raw.en_n70);
                        break;
                    }
                    case 80: {
                        addToRes(R.raw.en_n80);
                        break;
                    }
                    case 90: {
                        addToRes(R.raw.en_n90);
                        break;
                    }
                }

                if (num1 != 0) {
                    switch (num1) {
                        case 1: {
                            addToRes(R.raw.en_n1);
                            break;
                        }
                        case 2: {
                            addToRes(R.raw.en_n2);
                            break;
                        }
                        case 3: {
                            addToRes(R.raw.en_n3);
                            break;
                        }
                        case 4: {
                            addToRes(R.raw.en_n4);
                            break;
                        }
                        case 5: {
                            addToRes(R.raw.en_n5);
                            break;
                        }
                        case 6: {
                            addToRes(R.raw.en_n6);
                            break;
                        }
                        case 7: {
                            addToRes(R.raw.en_n7);
                            break;
                        }
                        case 8: {
                            addToRes(R.raw.en_n8);
                            break;
                        }
                        case 9: {
                            addToRes(R.raw.en_n9);
                            break;
                        }
                    }
                }
            }

            // The word is chosen from the whole group number, e.g. 21 picks the singular form
            // because Ending looks only at the last two digits.
            addToRes(section.getSectionFinish(currency, number));
        }
    }

    /**
     * Same digit layout as the English version. When male is false, a ones digit of 1 or 2 becomes
     * n1_fem or n2_fem, both alone and after a tens file; 3–9 and the teens use the shared files.
     * Example: 22 thousand voices n20, n2_fem, n1000_gen.
     */
    private void playSectionSoundFilesRus(final int number, final boolean male, Section section) {
        if (number == 0) {
            addToRes(R.raw.n0);
            addToRes(section.getSectionFinish(currency, number));
        } else {
            final int num100 = (number % 1000) / 100;
            final int num10 = (number % 100) / 10;
            final int num1 = number % 10;

            if (num100 != 0) {

                switch (num100 * 100) {
                    case 100: {
                        addToRes(R.raw.n100);
                        break;
                    }
                    case 200: {
                        addToRes(R.raw.n200);
                        break;
                    }
                    case 300: {
                        addToRes(R.raw.n300);
                        break;
                    }
                    case 400: {
                        addToRes(R.raw.n400);
                        break;
                    }
                    case 500: {
                        addToRes(R.raw.n500);
                        break;
                    }
                    case 600: {
                        addToRes(R.raw.n600);
                        break;
                    }
                    case 700: {
                        addToRes(R.raw.n700);
                        break;
                    }
                    case 800: {
                        addToRes(R.raw.n800);
                        break;
                    }
                    case 900: {
                        addToRes(R.raw.n900);
                        break;
                    }
                    default:
                        break;
                }
            }

            if (num10 == 0 || num10 == 1) {
                if (num10 == 0 && num1 != 0) {
                    // Amounts to: male, or a ones digit other than 1 and 2.
                    if (male || (!male && !(num1 == 1 || num1 == 2))) {
                        switch (num1) {
                            case 1: {
                                addToRes(R.raw.n1);
                                break;
                            }
                            case 2: {
                                addToRes(R.raw.n2);
                                break;
                            }
                            case 3: {
                                addToRes(R.raw.n3);
                                break;
                            }
                            case 4: {
                                addToRes(R.raw.n4);
                                break;
                            }
                            case 5: {
                                addToRes(R.raw.n5);
                                break;
                            }
                            case 6: {
                                addToRes(R.raw.n6);
                                break;
                            }
                            case 7: {
                                addToRes(R.raw.n7);
                                break;
                            }
                            case 8: {
                                addToRes(R.raw.n8);
                                break;
                            }
                            case 9: {
                                addToRes(R.raw.n9);
                                break;
                            }
                        }
                    } else {
                        // Only the digits 1 and 2 reach this branch, because the condition above
                        // sends every other digit to the shared files.
                        switch (num1) {
                            case 1: {
                                addToRes(R.raw.n1_fem);
                                break;
                            }
                            case 2: {
                                addToRes(R.raw.n2_fem);
                                break;
                            }
                        }
                    }
                } else if (num10 == 1) {
                    switch (num10 * 10 + num1) {
                        case 11: {
                            addToRes(R.raw.n11);
                            break;
                        }
                        case 12: {
                            addToRes(R.raw.n12);
                            break;
                        }
                        case 13: {
                            addToRes(R.raw.n13);
                            break;
                        }
                        case 14: {
                            addToRes(R.raw.n14);
                            break;
                        }
                        case 15: {
                            addToRes(R.raw.n15);
                            break;
                        }
                        case 16: {
                            addToRes(R.raw.n16);
                            break;
                        }
                        case 17: {
                            addToRes(R.raw.n17);
                            break;
                        }
                        case 18: {
                            addToRes(R.raw.n18);
                            break;
                        }
                        case 19: {
                            addToRes(R.raw.n19);
                            break;
                        }
                        default: {
                            addToRes(R.raw.n10);
                        }
                    }
                }
            } else {
                switch (num10 * 10) {
                    case 10: {
                        addToRes(R.raw.n10);
                        break;
                    }
                    case 20: {
                        addToRes(R.raw.n20);
                        break;
                    }
                    case 30: {
                        addToRes(R.raw.n30);
                        break;
                    }
                    case 40: {
                        addToRes(R.raw.n40);
                        break;
                    }
                    case 50: {
                        addToRes(R.raw.n50);
                        break;
                    }
                    case 60: {
                        addToRes(R.raw.n60);
                        break;
                    }
                    case 70: {
                        addToRes(R.raw.n70);
                        break;
                    }
                    case 80: {
                        addToRes(R.raw.n80);
                        break;
                    }
                    case 90: {
                        addToRes(R.raw.n90);
                        break;
                    }
                }

                if (num1 != 0) {
                    if (male || (!male && !(num1 == 1 || num1 == 2))) {
                        switch (num1) {
                            case 1: {
                                addToRes(R.raw.n1);
                                break;
                            }
                            case 2: {
                                addToRes(R.raw.n2);
                                break;
                            }
                            case 3: {
                                addToRes(R.raw.n3);
                                break;
                            }
                            case 4: {
                                addToRes(R.raw.n4);
                                break;
                            }
                            case 5: {
                                addToRes(R.raw.n5);
                                break;
                            }
                            case 6: {
                                addToRes(R.raw.n6);
                                break;
                            }
                            case 7: {
                                addToRes(R.raw.n7);
                                break;
                            }
                            case 8: {
                                addToRes(R.raw.n8);
                                break;
                            }
                            case 9: {
                                addToRes(R.raw.n9);
                                break;
                            }
                        }
                    } else {
                        switch (num1) {
                            case 1: {
                                addToRes(R.raw.n1_fem);
                                break;
                            }
                            case 2: {
                                addToRes(R.raw.n2_fem);
                                break;
                            }
                        }
                    }
                }
            }

            // The section word follows every group that is not zero. For 31 kopecks this gives
            // n30, n1_fem and cur_kop, since 31 counts as singular.
            addToRes(section.getSectionFinish(currency, number));
        }
    }

    /**
     * Ids that aren't positive, such as the -1 that Currency returns for a missing form, are
     * skipped, so a missing form leaves a gap instead of an empty task.
     */
    private void addToRes(final int fileRes) {
        if (fileRes > 0) {
            soundTasks.add(new SoundTask(fileRes, ""));
        }
    }

    /**
     * Tells which group a number belongs to, so that the right trailing word is fetched.
     */
    enum Section {
        n1000000,
        n1000,
        whole,
        fraction;

        /**
         * fraction falls into the default branch, which returns the kopeck, cent or penny form for
         * the given count.
         */
        private int getSectionFinish(Currency currency, int number) {
            switch (this) {
                case n1000000:
                    return currency.getN1000000Raw(number);
                case n1000:
                    return currency.getN1000Raw(number);
                case whole:
                    return currency.getWholeRaw(number);
                default:
                    return currency.getFractionRaw(number);
            }
        }

    }
}
