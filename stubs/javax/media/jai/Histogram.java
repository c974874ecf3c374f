// Stand-in for Java Advanced Imaging (javax.media.jai): per-band histogram of sample values.
package javax.media.jai;

/**
 * Counts samples per band into equal bins over [low, high).
 */
public class Histogram {
    private final double[] low;
    private final double[] high;
    private final int[][] bins;

    Histogram(int bands, int[] numBins, double[] lowValue, double[] highValue) {
        low = new double[bands];
        high = new double[bands];
        bins = new int[bands][];
        for (int b = 0; b < bands; b++) {
            // Unlike JAI, shorter arrays reuse their last entry instead of throwing.
            bins[b] = new int[numBins[Math.min(b, numBins.length - 1)]];
            low[b] = lowValue[Math.min(b, lowValue.length - 1)];
            high[b] = highValue[Math.min(b, highValue.length - 1)];
        }
    }

    /** Counts one sample of a band; values outside [low, high) are ignored. */
    final void count(int band, double value) {
        if (value >= low[band] && value < high[band]) {
            final int n = bins[band].length;
            bins[band][Math.min(n - 1, (int) ((value - low[band]) * n / (high[band] - low[band])))]++;
        }
    }

    public int getNumBins(int band) {
        return bins[band].length;
    }

    public int getBinSize(int band, int bin) {
        return bins[band][bin];
    }
}
