// Stand-in for Java Advanced Imaging (javax.media.jai): a byte lookup table with one row per band.
package javax.media.jai;

/**
 * A byte lookup table, offset 0: row b maps the samples of band b.
 */
public class LookupTableJAI {
    private final byte[][] data;

    /**
     * JAI also takes offset tables and short, int, float and double data.
     */
    public LookupTableJAI(byte[][] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("empty table");
        }
        this.data = data;
    }

    /** The rows of the table. */
    final byte[][] data() {
        return data;
    }
}
