package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ImageInfo;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.IFunctionInt;
import com.garmedor.image.internal.common.PiecewiseLinearFunctionInt;
import com.deltopia.StringUtil;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/** Zoom given either by a preset or by a fixed scale. The method
 * {@link #hasScale()} tells whether this zoom is an actual scale, or a relative preset.
 */
final class Zoom implements Comparable<Zoom> {
	
	/**
	 * Shared by every Zoom; the scale constructor sets its fraction digits to 2 before formatting,
	 * and fromString parses with it, so parsing and display share one locale format.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat();
	
	/** Actual size. */
	public static final Zoom ACTUAL_SIZE = new Zoom(Scale.NO);
	
	/** Factors of the coarse zoom steps; those also in {@link #FACTORS} form {@link #LIST_REAL_ROUGH}. */
	private static final double[] COARSE_FACTORS;
	
	/** Large number for int conversion. */
	private static final double COEFF_INT;
	
	/**
	 * Assigned inside the static block while LIST_REAL is built, so it must be created before any
	 * TreeSet of zooms or any compareTo call.
	 */
	private static final ZoomComparator COMPARATOR;
	
	/** Predefined zoom factors. */
	private static final double[] FACTORS;
	
	/** Piecewise linear mapping between the integer zoom value (x) and the scale times {@link #COEFF_INT} (y). */
	private static final IFunctionInt FUNCTION_INT;
	
	/** All presets and predefined scales. */
	private static final Set<Zoom> LIST_ALL;
	
	/** Predefined scales from FACTORS. */
	private static final TreeSet<Zoom> LIST_REAL;
	
	/** Predefined scales that are also in COARSE_FACTORS. */
	private static final Set<Zoom> LIST_REAL_ROUGH;
	
	/** Zoom of the FIT preset. */
	public static final Zoom FIT_IMAGE = fromPreset(Preset.FIT);
	
	/**
	 * Largest predefined scale, the last entry of LIST_REAL (16 with the current FACTORS).
	 */
	public static final Zoom MAX;
	
	/**
	 * Smallest predefined scale, the first entry of LIST_REAL (0.1 with the current FACTORS).
	 */
	public static final Zoom MIN;
	
	public static Zoom fromPreset(Preset preset) throws NullPointerException {
		if (preset == null)
			throw new NullPointerException("preset");
		return new Zoom(preset);
	}
	
	public static Zoom fromScale(Scale scale) throws NullPointerException {
		if (scale == null)
			throw new NullPointerException("scale");
		return new Zoom(scale);
	}
	
	/**
	 * A preset description such as "Fit" wins; otherwise the text is read as a percentage, so
	 * "150" gives scale 1.5.
	 */
	public static Zoom fromString(String str) throws IllegalArgumentException {
		Preset preset = Preset.fromString(str);
		if (preset != null)
			return new Zoom(preset);

		try {
			// DecimalFormat.parse stops at the first character it cannot read, so "150%" still
			// parses as 150.
			Number num = DECIMAL_FORMAT.parse(str);
			return new Zoom(num.doubleValue() / 100);

		}catch (ParseException e) {
			throw new IllegalArgumentException("Cannot parse zoom from:  " + str, e);
		}
	}
	
	/** @return all presets and predefined scales. */
	public static final Zoom[] getListPredefinedAll() {
		return LIST_ALL.toArray(new Zoom[LIST_ALL.size()]);
	}
	
	public static final String[] getListPredefinedAllAsStr() {
		String[] strings = new String[LIST_ALL.size()];
		int index = 0;
		for (Zoom zoom : LIST_ALL)
			strings[index++] = zoom.displayName();
		return strings;
	}
	
	public static final Collection<Zoom> getListPredefinedScale() {
		return Collections.unmodifiableSet(LIST_REAL);
	}
	
	public static final String[] getListPredefinedScaleAsStr() {
		String[] strings = new String[LIST_REAL.size()];
		int index = 0;
		for (Zoom zoom : LIST_REAL)
			strings[index++] = zoom.displayName();
		return strings;
	}
	
	public static final Collection<Zoom> getListPredefinedScaleRough() {
		return LIST_REAL_ROUGH;
	}
	
	/** @param direction positive finds the next larger zoom, negative the next smaller zoom, and 0 returns the
	 * equal predefined zoom if found; otherwise null
	 */
	private static final Zoom getPredefined(Zoom zoom, int direction) {
		assert zoom != null;
		assert zoom.hasScale();
		Zoom last = null;
		Iterator<Zoom> it = LIST_REAL.iterator();
		while (it.hasNext()) {
			Zoom current = it.next();
			int compare = current.compareTo(zoom);
			if (0 == direction) {
				if (0 == compare)
					return current;
				else if (compare > 0) // exclude larger if missing
					return null;
			} else {
				if (direction < 0) {
					if (compare >= 0)
						// previous in the iterator
						return last;
					if (!it.hasNext())
						// all predefined are smaller: the largest
						return current;
				} else if (compare > 0)
					return current;
			}
			last = current;
		}
		return null;
	}
	
	/** Convert from scale to the integer zoom value. */
	private static int scaleToInt(Scale scale) {
		assert scale != null;
		// With COEFF_INT 1000, scale 1.25 becomes 1250 before the mapping back to the integer zoom
		// axis.
		final int intScale = (int) (scale.getValueAsDouble() * COEFF_INT);
		return FUNCTION_INT.getX(intScale);
	}
	
	/** Convert from scale int back to scale; inverse computation to {@link #scaleToInt(Scale)}.
	 * @param intScale value at least 1 */
	public static Zoom zoomFromInt(int intScale) throws IllegalArgumentException {
		// Zero and negatives fall outside the mapping, whose integer axis starts at 1.
		if (intScale <= 0)
			throw new IllegalArgumentException("Non-positive zoom");
		intScale = FUNCTION_INT.getY(intScale);
		// The integer result is divided by 1000, so scales are resolved only to steps of 0.001.
		double factor = intScale / COEFF_INT;
		return fromScale(Scale.create(factor));
	}
	
	private final String name;
	private final Preset preset;
	private final Scale scale;
	
	/** Actual scale. */
	private Zoom(double value) {
		this(Scale.create(value));
	}
	
	/** Zoom of a preset. */
	private Zoom(Preset preset) {
		if (preset == null)
			throw new NullPointerException("preset");
		this.preset = preset;
		// Only ACTUAL_SIZE carries a scale, so hasScale is true for it and its compare and
		// equality go by scale, equal to fromScale(Scale.NO).
		this.scale = (Preset.ACTUAL_SIZE == preset ? Scale.NO : null);
		this.name = preset.description;
	}
	
	/** This is actual scale. */
	private Zoom(Scale scale) {
		if (scale == null)
			throw new NullPointerException("scale");
		this.preset = null;
		this.scale = scale;
		// Set on the shared formatter on every call, so names always show at most two decimals,
		// e.g. 0.3333 becomes "33.33%".
		DECIMAL_FORMAT.setMaximumFractionDigits(2);
		this.name = DECIMAL_FORMAT.format(100 * scale.getValueAsDouble()) + "%";
	}
	
	public int compareTo(Zoom other) {
		if (other == null)
			throw new NullPointerException("zoom");
		return COMPARATOR.compare(this, other);
	}
	
	public String displayName() {
		return name;
	}
	
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs)
			return true;
		if ((rhs == null) || (getClass() != rhs.getClass()))
			return false;
		
		Zoom zoom = (Zoom) rhs;
		if (hasScale()) {
			if (!scale.equals(zoom.scale))
				return false;
		} else
			if (preset != zoom.preset)
				return false;
		return true;
	}
	
	public Scale getScale() throws IllegalStateException {
		if (!hasScale())
			throw new IllegalStateException("Cannot use zoom " + this);
		return scale;
	}
	
	/** @throws IllegalStateException cannot use zoom */
	public int getScaleAsInt() throws IllegalStateException {
		return scaleToInt(getScale());
	}
	
	public Scale getScaleFor(ImageInfo iinfo, Dimension compSize)
			throws NullPointerException {
		return getScaleFor(iinfo.width, iinfo.height, compSize.width, compSize.height);
	}
	
	/**
	 * Throws before checking hasScale, so even a fixed-scale zoom rejects an empty component.
	 */
	public Scale getScaleFor(int imgWidth, int imgHeight, int compWidth, int compHeight) {
		if ((compWidth <= 0) || (compHeight <= 0))
			throw new IllegalArgumentException("Empty component "
					+ compWidth + 'x' + compHeight);
		if (hasScale())
			return getScale();
		Scale scale = null;
		switch (preset) {
		case FIT_WIDTH:
			scale = Scale.create(imgWidth, compWidth);
			break;
		case FIT_HEIGHT:
			scale = Scale.create(imgHeight, compHeight);
			break;
		case FIT:
			scale = Scale.create(imgWidth, imgHeight, compWidth, compHeight);
			break;
		default:
			throw new IllegalStateException("Invalid preset " + this);
		}
		return scale;
	}

	public Zoom getZoomReal(int imgWidth, int imgHeight, int compWidth, int compHeight) {
		if (hasScale())
			return this;
		// Turns the preset into a concrete scale for this image and component size; a zoom that
		// already has a scale is returned unchanged.
		return new Zoom(getScaleFor(imgWidth, imgHeight, compWidth, compHeight)) ;
	}
	
	public int hashCode() {
		return hasScale() ? scale.hashCode() : preset.hashCode();
	}
	
	public boolean hasScale() {
		return (null != scale);
	}
	
	public String toString() {
		// Drops a trailing percent sign, so "150%" prints as "150" and preset names print
		// unchanged.
		return name.endsWith("%") ? name.substring(0, name.length() - 1) : name;
	}
	
	public Zoom zoomIn() {
		// Null when this zoom is already at or above MAX.
		return getPredefined(this, +1);
	}
	
	public Zoom zoomOut() {
		// Null when this zoom is at or below MIN.
		return getPredefined(this, -1);
	}
	
	static {
		// finer steps around 1
		FACTORS  = new double[] {0.1, 0.25, 0.5, 0.75, 1,   1.25, 1.5, 1.75, 2,   4, 8, 16};
		COARSE_FACTORS = new double[] {0.25, 0.5, 1, 2, 4, 8, 16};
		// binarySearch below requires this array to be sorted.
		Arrays.sort(COARSE_FACTORS);
		// COMPARATOR is assigned here; ACTUAL_SIZE was built earlier, but the Zoom constructors do
		// not use it.
		TreeSet<Zoom> listReal = new TreeSet<Zoom>(COMPARATOR = new ZoomComparator());
		LIST_ALL = new TreeSet<Zoom>(COMPARATOR);
		TreeSet<Zoom> listRealRough = new TreeSet<Zoom>(COMPARATOR);
		
		for (Preset preset : Preset.values())
			LIST_ALL.add(new Zoom(preset));
		for (int i = 0; i < FACTORS.length; i++) {
			final double factor = FACTORS[i];
			final Zoom zoom = new Zoom(factor);
			listReal.add(zoom);
			LIST_ALL.add(zoom);
			if (0 <= Arrays.binarySearch(COARSE_FACTORS, factor)) {
				listRealRough.add(zoom);
			}
		}
		LIST_REAL = listReal;
		LIST_REAL_ROUGH = Collections.unmodifiableSet(listRealRough);
		MIN = listReal.first();
		MAX = listReal.last();
		// Must be set before FUNCTION_INT is built from these scaled ends.
		COEFF_INT = 1000.0;
		
		final int lastInt = (int) (MAX.getScale().getValueAsDouble() * COEFF_INT);
		final int firstInt = (int) (MIN.getScale().getValueAsDouble() * COEFF_INT);
		final int actualInt = (int) (ACTUAL_SIZE.getScale().getValueAsDouble() * COEFF_INT);
		// Maps integer zoom 1, 500 and 1000 to MIN, 1:1 and MAX, so with 0.1 to 16 the lower half
		// spans 100 to 1000 and the upper half 1000 to 16000.
		FUNCTION_INT = new PiecewiseLinearFunctionInt(1, firstInt, 500, actualInt, 1000, lastInt);
	}
	
	/** Named zoom presets. */
	enum Preset {
		ACTUAL_SIZE("1:1"), FIT("Fit"), FIT_HEIGHT("Fit Height"), FIT_WIDTH("Fit Width");
		private final String description;
		
		/** Finds the preset whose description equals str; null if none. */
		public static Preset fromString(String str) {
			// Only an assertion; with assertions off, an empty string just returns null.
			assert !StringUtil.isEmpty(str);
			for (Preset preset : values())
				if (preset.description.equals(str))
					return preset;
			return null;
		}
		
		private Preset(String aDescription) {
			this.description = aDescription;
		}
		
		public String toString() {
			return description;
		}
	}
	private static class ZoomComparator implements Comparator<Zoom> {
		/**
		 * Scaled zooms sort after every preset; presets order by description text.
		 */
		public int compare(Zoom lhs, Zoom rhs) {
			int result;
			if (null != lhs.scale) {
				if (null != rhs.scale) {
					result = lhs.scale.compareTo(rhs.scale);
				} else {
					result = +1;
				}
				
			} else if (null == rhs.scale) {
				result = lhs.preset.description.compareTo(rhs.preset.description);
				
			} else {
				result = -1;
			}
			return result;
		}
	}
}
