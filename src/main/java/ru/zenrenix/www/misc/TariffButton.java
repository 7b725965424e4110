/*
 * State of a button created by a tariff script: a code fixed in the constructor, plus text,
 * visibility, enabled and long-click values the script can change. By default a button is visible
 * and enabled, has no text and no long click.
 */
package ru.zenrenix.www.misc;

/**
 * Кнопка, созданная скриптом тарифа.
 */
public class TariffButton {
    /**
     * Has no setter; only the constructor sets it, so it stays fixed for the button's life.
     */
    private String code;
    private String text = "";
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Off by default; setLongClick turns it on.
     */
    private boolean longClick = false;

    public TariffButton(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLongClick() {
        return longClick;
    }

    public void setLongClick(boolean longClick) {
        this.longClick = longClick;
    }
}
