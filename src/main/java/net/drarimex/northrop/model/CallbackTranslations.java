/*
 * Holds two independent Texts values, EN and requestedLang, each null until its own setter runs;
 * setting one never touches the other.
 */
package net.drarimex.northrop.model;

public class CallbackTranslations {
    private Texts EN;
    private Texts requestedLang;

    public Texts getRequestedLang() {
        return requestedLang;
    }

    public void setRequestedLang(Texts requestedLang) {
        this.requestedLang = requestedLang;
    }

    public Texts getEN() {
        return EN;
    }

    public void setEN(Texts EN) {
        this.EN = EN;
    }
}
