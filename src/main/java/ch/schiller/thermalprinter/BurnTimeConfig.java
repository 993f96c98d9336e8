/*
 * Immutable value holding five integer burn times, one for each paper speed from 5 to 50 mm/s. The
 * constructor sets them once and the getters read them back. Equality, hashing and the string form
 * all cover exactly these five fields, so two instances built from the same numbers are
 * interchangeable in comparisons and as map keys. The class does not fix the units; values are
 * stored and returned as given.
 */
package ch.schiller.thermalprinter;

public final class BurnTimeConfig {
    
    private final int burnTime5mm;
    private final int burnTime10mm;
    private final int burnTime12_5mm;
    private final int burnTime25mm;
    private final int burnTime50mm;

    public BurnTimeConfig(
            int burnTime5mm, int burnTime10mm, int burnTime12_5mm, 
            int burnTime25mm, int burnTime50mm) {
        this.burnTime5mm = burnTime5mm;
        this.burnTime10mm = burnTime10mm;
        this.burnTime12_5mm = burnTime12_5mm;
        this.burnTime25mm = burnTime25mm;
        this.burnTime50mm = burnTime50mm;
    }

    public int getBurnTime5mm() {
        return burnTime5mm;
    }

    public int getBurnTime10mm() {
        return burnTime10mm;
    }

    public int getBurnTime12_5mm() {
        return burnTime12_5mm;
    }

    public int getBurnTime25mm() {
        return burnTime25mm;
    }

    public int getBurnTime50mm() {
        return burnTime50mm;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order that equals compares them, with multiplier 59 from
        // seed 7. Integer overflow simply wraps, which does no harm to a hash. Equal field sets
        // always give equal hashes, as equals requires.
        int hash = 7;
        hash = 59 * hash + this.burnTime5mm;
        hash = 59 * hash + this.burnTime10mm;
        hash = 59 * hash + this.burnTime12_5mm;
        hash = 59 * hash + this.burnTime25mm;
        hash = 59 * hash + this.burnTime50mm;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof; the class is final, so the effect
        // is the same.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BurnTimeConfig other = (BurnTimeConfig) obj;
        if (this.burnTime5mm != other.burnTime5mm) {
            return false;
        }
        if (this.burnTime10mm != other.burnTime10mm) {
            return false;
        }
        if (this.burnTime12_5mm != other.burnTime12_5mm) {
            return false;
        }
        if (this.burnTime25mm != other.burnTime25mm) {
            return false;
        }
        if (this.burnTime50mm != other.burnTime50mm) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Labels each value with its speed in mm, writing 12.5 with a dot even though the field
        // name uses an underscore.
        return "BurnTimeConfig{5mm=" + burnTime5mm + 
                ",10mm=" + burnTime10mm +
                ",12.5mm=" + burnTime12_5mm +
                ",25mm=" + burnTime25mm +
                ",50mm=" + burnTime50mm +'}';
    }
    
}
