// Stand-in for the host application's cache of bold fonts.
package com.garmedor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Bold variants of fonts, shared. Callers must not dispose them; they are disposed with the
 * display. UI thread only.
 */
public final class BoldFontCache {
    private static final Map<Font, Font> FONTS = new HashMap<>();

    private BoldFontCache() {
    }

    /**
     * Returns the bold variant of a font, made on first use.
     */
    public static Font get(Font base) {
        Font bold = FONTS.get(base);
        if (bold == null) {
            FontData[] data = base.getFontData();
            for (FontData fd : data) {
                fd.setStyle(fd.getStyle() | SWT.BOLD);
            }
            final Font made = new Font(base.getDevice(), data);
            ((Display) base.getDevice()).disposeExec(() -> {
                made.dispose();
                FONTS.remove(base);
            });
            FONTS.put(base, made);
            bold = made;
        }
        return bold;
    }
}
