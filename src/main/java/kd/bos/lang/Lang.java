package kd.bos.lang;

import java.util.Locale;

/**
 * The current language: the system property lang (a locale id such as zh_CN), else the JVM's default.
 */
public class Lang {

    private final Locale locale;

    private Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        String lang = System.getProperty("lang");
        return new Lang(lang == null ? Locale.getDefault() : Locale.forLanguageTag(lang.replace('_', '-')));
    }

    public Locale getLocale() {
        return locale;
    }
}
