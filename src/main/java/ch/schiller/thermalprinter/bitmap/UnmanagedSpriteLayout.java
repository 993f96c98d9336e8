package ch.schiller.thermalprinter.bitmap;

import ch.schiller.thermalprinter.PrintGeometry;

import java.util.List;

/**
 * Normales Sprite Layout mit dem Unterschied, das hier der Elemente manuell hinzugefuegt und entfernt werden.
 * 
 */
public final class UnmanagedSpriteLayout extends SpriteLayout {

    public UnmanagedSpriteLayout(PrintGeometry printGeometry, int paperSpeed) {
        super(printGeometry, paperSpeed);
    }

    public void add(SpriteBase sprite) {
        super.addSprite(sprite);
    }

    /**
     * Sprites that are not registered are skipped, because List.remove only returns false for
     * them.
     */
    public void removeAll(List<? extends SpriteBase> sprites) {
        sprites.forEach(this::removeSprite);
    }

    public void clear() {
        super.clearSprites();
    }

    /**
     * Positions are set by the caller, so a width or speed change recomputes nothing here.
     */
    @Override
    public void relayout() {
    }
}
