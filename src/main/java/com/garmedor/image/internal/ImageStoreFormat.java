/*
 * Lists image formats, each with its accepted names; the first name serves as display name and
 * preferred extension. fromString trims its input and returns the first constant, in declaration
 * order, with a name that matches ignoring case. If nothing matches, it logs an error and returns
 * UNKNOWN. A static block copies every constant except UNKNOWN into the array that getKnownList
 * hands out as a copy.
 */
package com.garmedor.image.internal;

public enum ImageStoreFormat
{
	BMP("bmp"),
	GIF("gif"),
	ICO("ico"),
	JPEG("jpeg", "jpg"),
	JPEG2000("jp2", "j2k", "jpeg 2000", "jpeg2000"),
	PICT("pct", "pict", "pic"),
	PNG("png"),
	PSD("psd"),
	TIFF("tiff", "tif"),
	PNM("ppm", "pgm", "pbm", "pnm"),
	UNKNOWN("unknown"); //Always last!!!

	//Static

	public static final ImageStoreFormat fromString(final String format) throws NullPointerException
	{
    	if (format == null) { throw new NullPointerException("format"); }

    	// Trimming lets input such as " JPG " match JPEG.
    	final String strFmt = format.trim();

    	for (final ImageStoreFormat item: ImageStoreFormat.values())
		{
			if (item.matches(strFmt)) { return item; }
		}

    	ImageLog.error("Unknown string for format: '" + strFmt + '\'');

		return UNKNOWN;
	}

	public static final ImageStoreFormat[] getKnownList()
	{
		return IMAGE_FORMATS.clone();
	}

	private static final ImageStoreFormat[] IMAGE_FORMATS;
	static
	{
		final ImageStoreFormat all[] = ImageStoreFormat.values();

		// One slot fewer than values() because UNKNOWN is skipped, which leaves the loop exactly
		// enough room.
		IMAGE_FORMATS = new ImageStoreFormat[all.length - 1];

		int pos = 0;

		for (final ImageStoreFormat item: all)
		{
			if (item != UNKNOWN) { IMAGE_FORMATS[pos++] = item; }
		}
	}

	//Instance

	private final String names[];

	private ImageStoreFormat(final String ...names)
	{
		this.names = names;
	}

	public String displayName()
	{
		// UNKNOWN yields null here, whereas fileExtension still returns its single name.
		return this != UNKNOWN ? this.names[0] : null;
	}

	public String fileExtension()
	{
		return this.names[0];
	}

	public String[] fileExtensions()
	{
		return this.names.clone();
	}

	public boolean matches(final String strFormat) throws NullPointerException
	{
		if (strFormat == null) { throw new NullPointerException("strFormat"); }

		for (final String extension: this.names)
		{
			if (extension.equalsIgnoreCase(strFormat)) { return true; }
		}

		return false;
	}

	public String toStringPreferred()
	{
		return this != UNKNOWN ? this.names[0] : null;
	}
}
