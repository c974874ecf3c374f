package com.garmedor.image.internal;

import com.deltopia.MathUtil;
import com.deltopia.util.logging.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layer layout for an image: layer i is subsampled by 2^i, with at most MAX_LAYER_COUNT layers and
 * tiles no wider than 512 pixels on the base.
 */
final class PyramidDefinition
{
	//Static members

	private static final int DEFAULT_TILE_SIZE = 512;

	private static final int MAX_LAYER_COUNT = 5;

	private static final Logger LOG = LoggerFactory.getLogger(PyramidDefinition.class.getName());

// Static functions

	private static final int calcSideForSubsample(final int sideIn, final int subsample) throws IllegalArgumentException
    {
		if (sideIn <= 0)
		{
			throw new IllegalArgumentException("sideIn <= 0");
		}

		if (subsample <= 0)
		{
			throw new IllegalArgumentException("subsample " + subsample + " <= 0");
		}

        // Ceiling division, so each layer keeps partial pixels, e.g. 1001 by 4 gives 251, and a
        // subsample above the side gives 1.
        return (sideIn + subsample - 1) / subsample;
    }

	/**
	 * Returns the number of subsamples for a current layer, calculated as
	 * 2^x, <tt>x</tt> for first layer is 0.
	 */
    private static final  int calcSubsample(final int layer) throws IllegalArgumentException
    {
    	if (layer < 0)
    	{
    		throw new IllegalArgumentException("layer");
    	}

    	// Layer 0 gives 1, layer 4 gives 16; large layers overflow int, but create never makes
    	// more than 5.
    	return 1 << layer;
    }

    public static final PyramidDefinition create(final ImageInfo source)
    {
    	return create(source.width, source.height);
    }

    public static final PyramidDefinition create(final int width, final int height) throws IllegalArgumentException
    {
        if (width <= 0)
        {
        	throw new IllegalArgumentException("Non-positive width");
        }

        if (height <= 0)
        {
        	throw new IllegalArgumentException("Non-positive height");
        }

        final int baseTileWidth;
        final int baseTileHeight;

        int layerCount;
        int coeffSubsampleMax;

        {
            // Layer count is ceil(log2(maxSide/512)) clamped to 1..5, e.g. 3000 px gives
            // log2(5.86)=2.55, so 3 layers and max subsample 4.
            final double coeffPyramidFloat = Math.max(width, height) / (double)DEFAULT_TILE_SIZE;

            if (coeffPyramidFloat > 1.)
            {
                layerCount = (int)Math.ceil(MathUtil.log2(coeffPyramidFloat));

                if (layerCount > MAX_LAYER_COUNT) { layerCount = MAX_LAYER_COUNT; }
            }
            else
            {
                layerCount = 1;
            }

            coeffSubsampleMax = calcSubsample(layerCount - 1);

            // A side above 512 gets a base tile equal to that side divided by the largest
            // subsample, e.g. 3000/4 gives 750.
            baseTileWidth = width <= DEFAULT_TILE_SIZE ? width : calcSideForSubsample(width, coeffSubsampleMax);

            baseTileHeight = height <= DEFAULT_TILE_SIZE ? height : calcSideForSubsample(height, coeffSubsampleMax);
        }

        final PyramidDefinition result = new PyramidDefinition(width, height, layerCount, coeffSubsampleMax, baseTileWidth, baseTileHeight);

        if (LOG.isInfoEnabled())
        {
        	LOG.info("Create pyramid definition: " + result);
        }

        return result;
    }

  //Constructors

    private PyramidDefinition(final int baseWidth, final int baseHeight, final int layerCount, final int maxSubsample, final int baseTileWidth, final int baseTileHeight)
    {
        super();

        this.baseWidth = baseWidth;

        this.baseHeight = baseHeight;

        this.layerCount = layerCount;

        this.maxSubsample = maxSubsample;

        this.baseTileWidth = baseTileWidth;

        this.baseTileHeight = baseTileHeight;
    }

	//Instance members

	private final int baseTileHeight;

	private final int baseTileWidth;

	private final int baseWidth;

	private final int baseHeight;

	private final int layerCount;

	private final int maxSubsample;

	//Getters/setters

	/**
	 * Returns the original image height.
	 *
	 * @return height of base image in pixels
	 */
    public int baseHeight() { return this.baseHeight; }

	/**
	 * Returns a tile height in pixels.
	 * The tile size is from instance constructor.
	 *
	 * @return the base tile height in pixels
	 */
    public int baseTileHeight() { return this.baseTileHeight; }

	/**
	 * Returns a tile width in pixels.
	 * The tile size is from instance constructor.
	 *
	 * @return the base tile width in pixels
	 */
    public int baseTileWidth() { return this.baseTileWidth; }

	/**
	 * Returns the original image width.
	 *
	 * @return width of base image in pixels
	 */
    public int baseWidth() { return this.baseWidth; }

 	/** Returns the image height for layer. */
    public int height(final int layer) { return calcSideForSubsample(this.baseHeight, this.subsample(layer)); }

 	/** Returns the layer count. */
    public int layerCount() { return this.layerCount; }

    /**
     * Returns a maximal subsample value,
     * calculated as the power of two.
     *
     * @return a maximal subsample value,
	 *         calculated as the power of two
     */
    public int maxSubsample()
    {
        return this.maxSubsample;
    }

	/**
	 * Returns the number of subsamples for a current layer, calculated as
	 * 2^x, <tt>x</tt> for first layer is 0.
	 *
	 * @param layer the layer starting from 0
	 */
    public int subsample(final int layer)
    {
        // Only layers 0..layerCount-1 are valid.
        if (layer < 0 || layer >= this.layerCount) { throw new IllegalArgumentException("layer index: " + layer); }

        return calcSubsample(layer);
    }

    /**
     * Returns a tile height in pixels.
     *
     * @return the tile height in pixels
     */
    public int tileHeight(final int layer) throws IllegalArgumentException
    {
        // A tile is never larger than its layer, so small layers use one tile.
        return Math.min(this.baseTileHeight, this.height(layer));
    }

 	/**
 	 * Returns a tile width in pixels.
 	 *
 	 * @return the tile width in pixels
 	 */
    public int tileWidth(final int layer) throws IllegalArgumentException
    {
        return Math.min(this.baseTileWidth, this.width(layer));
    }

	/** Returns a string representation of the object. */
	@Override
	public String toString()
	{
		return new ToString().append("width", this.baseWidth).
						  append(", height",  this.baseHeight).
						  append(", layerCount",  this.layerCount).
						  append(", coeffSubsampleMax", this.maxSubsample).
						  append(", baseTileWidth",  this.baseTileWidth).
						  append(", baseTileHeight",  this.baseTileHeight).
						  toString();
	}

	/** Returns the image width for layer. */
    public int width(final int layer) throws IllegalArgumentException
    {
        return calcSideForSubsample(this.baseWidth, this.subsample(layer));
    }
}
