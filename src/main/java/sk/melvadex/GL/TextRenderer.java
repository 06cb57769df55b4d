package sk.melvadex.GL;

/**
 * Text drawing in GL. The game draws no text in GL yet (the HUD texts are Android views), so
 * this renderer holds no glyph textures and clear() has nothing to free.
 */
public class TextRenderer {

    public void clear() {
    }
}
