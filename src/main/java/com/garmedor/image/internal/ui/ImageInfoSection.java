/*
 * Shows a one-line summary of one role's image: format, modification date, file size, resolution,
 * bit depth and transparency. composeImageSummary reads these from the view's document resource
 * and image provider into the fields map, then redraws. The paint listener draws a rounded frame
 * and then each field from left to right. A field is highlighted with the CHANGED delta colors
 * when its value differs from the same field in another role's section. Those sections are found
 * through the infos map shared by all sections, so it should hold a section for every other role
 * before painting.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.Relation;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ImageInfo;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaPart;
import com.deltopia.StringUtil;
import com.deltopia.eclipse.util.SizeFormatter;
import com.deltopia.eclipse.util.TimeFormatter;
import com.deltopia.util.Const;
import com.deltopia.util.OS;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ImageInfoSection extends Composite {

	/**
	 * Declaration order is not display order: only fields() gives the order the canvas paints in.
	 */
	enum Field {
		DATE, DEPTH, FORMAT, RESOLUTION, SIZE,
		TRANSPARENCY;

		private static final Set<Field> FIELDS;

		static {
			// LinkedHashSet keeps insertion order, so FIELDS iterates FORMAT, DATE, SIZE,
			// RESOLUTION, DEPTH, TRANSPARENCY, and the wrapper makes the shared set read-only.
			Set<Field> set = new LinkedHashSet<Field>(values().length);
			set.add(FORMAT);
			set.add(DATE);
			set.add(SIZE);
			set.add(RESOLUTION);
			set.add(DEPTH);
			set.add(TRANSPARENCY);
			FIELDS = Collections.unmodifiableSet(set);
		}

		public static Set<Field> fields() {
			return FIELDS;
		}
	}

	/**
	 * Display strings per field. This is empty until composeImageSummary runs with both a resource
	 * and a provider; paint and other sections read it through fieldValue.
	 */
	Map<Field, String> 	fields = new Hashtable<Field, String>();
	public Canvas			info;
	private Role					role;
	private ImageDiffView	view;
	/**
	 * Shared by the sections of all roles and keyed by role, so isFieldDifferent can reach its
	 * peers.
	 */
	private final Map<Role, ImageInfoSection> infos;

	public ImageInfoSection(Composite parent, Map<Role, ImageInfoSection> infos) {
		super(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.TRANSPARENT);
		this.infos = infos;
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		setLayout(gl);
		createInfoCanvas();

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Fixed height of 20 pixels on OS X and 24 elsewhere, so the text row fits inside the
		// rounded frame.
		gd.heightHint = OS.OSX ? 20 : 24;
		setLayoutData(gd);
	}

	public void composeImageSummary(ImageDiffView view, Role role) {
		this.view = view;
		this.role = role;

		IResource res = view.doc(role).resource();
		IImageProvider prov = view.imageProvider(role);

		// If the resource or the provider is missing, the old values stay in fields, but the
		// canvas is still redrawn.
		if (res != null && prov != null) {
			final ImageInfo imageInfo = prov.info();
			fields.put(Field.FORMAT, imageInfo.format.displayName().toUpperCase());
			fields.put(Field.DATE, TimeFormatter.formatShort(res.getLastModifiedTime()));
			fields.put(Field.SIZE, SizeFormatter.format(res.getSize(), 2));
			final Dimension imageSize = imageInfo.getSize();
			// Width and height joined with "x", so an image 640 wide and 480 high shows "640x480".
			fields.put(Field.RESOLUTION,
					new StringBuilder(String.valueOf(imageSize.width)).append("x").append(imageSize.height).toString());
			// Bits per pixel of the color model, for example "32 bits".
			fields.put(Field.DEPTH, Integer.toString(imageInfo.colorModel.getPixelSize()) + " bits");
			// An unknown transparency constant makes getTransparencyName throw, so the remaining
			// field puts never happen.
			fields.put(Field.TRANSPARENCY, getTransparencyName(imageInfo.colorModel.getTransparency()));
		}
		redraw();
	}

	private void createInfoCanvas() {
		info = new Canvas(this, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.TRANSPARENT);
		// Fills horizontally only.
		info.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Display display = getDisplay();
		info.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		info.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		info.addPaintListener(new PaintListener() {
			// Outlines the section's client area in dark gray, then fills one pixel inside it with
			// the GC background, which is the list background set above. Both GC colors are
			// restored afterwards.
			private void drawBackground(GC gc) {
				Color fg = gc.getForeground();
				Rectangle rc = ImageInfoSection.this.getClientArea();
				gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
				gc.drawRoundRectangle(rc.x, rc.y, rc.width - 1, rc.height - 1, Const.ARC.x, Const.ARC.y);
				gc.setForeground(fg);
				Color bg = gc.getBackground();
				gc.fillRoundRectangle(rc.x + 1, rc.y + 1, rc.width - 2, rc.height - 2, Const.ARC.x, Const.ARC.y);
				gc.setBackground(bg);
			}

			// Empty values are skipped and do not move the pen. Otherwise ptPos.x advances by the
			// text width, and paintControl adds the gap between fields.
			private void drawField(GC gc, Field field, Point ptPos) {
				String strValue = fields.get(field);
				if (!StringUtil.isEmpty(strValue)) {
					Point pt = gc.stringExtent(strValue);
					if (isFieldDifferent(field)) {
						drawFieldBackground(gc, ptPos.x, ptPos.y, pt.x, pt.y, field);
					}
					gc.drawString(strValue, ptPos.x + 1, ptPos.y, true);
					ptPos.x += pt.x;
				}
			}

			// Frames the text 2 pixels outside its extent with the CHANGED border color and fills
			// 1 pixel outside it with the CHANGED background, so the highlight sits under the text
			// drawn afterwards.
			private void drawFieldBackground(GC gc, int x, int y, int width, int height, Field field) {
				Color fg = gc.getForeground();
				gc.setForeground(view.deltaColor().colorFor(Delta.Kind.CHANGED, DeltaPart.BORDER));
				gc.drawRoundRectangle(x - 2, y - 2, width + 4 + 1, height + 4, Const.ARC.x, Const.ARC.y);
				gc.setForeground(fg);
				Color bg = gc.getBackground();
				gc.setBackground(view.deltaColor().colorFor(Delta.Kind.CHANGED, DeltaPart.BG));
				gc.fillRoundRectangle(x - 1, y - 1, width + 3 + 1, height + 2 + 1, Const.ARC.x, Const.ARC.y);
				gc.setBackground(bg);
			}

			@Override
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				// The canvas has no background of its own, so it is filled before the fields.
				drawBackground(gc);
				// Fields start at (5,4), and each drawn field adds its own width plus 20. A field
				// 30 pixels wide at x=5 puts the next one at x=55.
				Point ptPos = new Point(5, 4);
				for (Field field : Field.fields()) {
					drawField(gc, field, ptPos);
					ptPos.x += 20;
				}
			}
		});
	}

	public String fieldValue(Field field) {
		return fields.get(field);
	}

	/**
	 * Maps the three Transparency constants of the color model to labels and rejects any other
	 * value.
	 */
	private String getTransparencyName(int transparency) {
		switch (transparency) {
			case BufferedImage.BITMASK:
				return "Transparent";
			case BufferedImage.OPAQUE:
				return "Opaque";
			case BufferedImage.TRANSLUCENT:
				return "Translucent";
			default:
				throw new IllegalArgumentException("transparency");
		}
	}

	/**
	 * Only called for non-empty values, so value is never null here. It checks each other role
	 * from Relation.others, which includes a third role in three-way mode, and stops at the first
	 * mismatch. A peer with no value counts as different.
	 */
	boolean isFieldDifferent(Field field) {
		String value = fields.get(field);
		boolean different = false;
		for (Role otherRole : Relation.others(role, view.isThreeWay())) {
			if (!value.equals(infos.get(otherRole).fieldValue(field))) {
				different = true;
				break;
			}
		}
		return different;
	}
}
