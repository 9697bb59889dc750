package net.drarimex.northrop.ui;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * The app's FontAwesome icon font for Iconify: the font file in assets and the FontAwesome icon
 * set.
 */
public class PmiFontAwesomeModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/pmi-fontawesome.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwesomeIcons.values();
    }
}
