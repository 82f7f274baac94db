/*
 * Builds three proportional system fonts and their line heights once, when the class loads. Every
 * string is then drawn in white through draw, and drawId looks its string up in Game.texts first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * White text in fonts 2 (small), 3 (small bold) and 4 (large bold).
 */
public class Text {
    public static int[] lineHeights = new int[5];
    private static Font[] fonts = new Font[5];

    static {
        // Indexed by font - 2, so slots 0 and 1 of fonts stay null and callers must pass 2..4.
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_LARGE};

        for (int i = 2; i < 5; i++) {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i == 2 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, sizes[i - 2]);
            lineHeights[i] = fonts[i].getHeight();
        }
    }

    /**
     * anchor takes lcdui's anchors. drawString refuses VCENTER, so it is turned into TOP here,
     * half a line higher.
     */
    public static void draw(int font, Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.setColor(16777215);
        if ((anchor & Graphics.VCENTER) != 0) {
            // Example: a 16-pixel line anchored VCENTER at y 100 is drawn TOP at 92.
            y -= lineHeights[font] >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }

        graphics.drawString(text, x, y, anchor);
    }

    public static void drawId(int font, Graphics graphics, int id, int x, int y, int anchor) {
        draw(font, graphics, Game.texts[id], x, y, anchor);
    }
}
