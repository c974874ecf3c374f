package com.garmedor.image.internal.ui;

import com.garmedor.DiffDoc;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.image.internal.Context;
import com.garmedor.image.internal.EmptyTileList;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.ImageDiffDoc;
import com.garmedor.image.internal.ImageInfo;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.GeomUtil;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.DiffView;
import com.deltopia.ui.Direction;
import com.deltopia.ui.swt.IVerticalScrollBarOwner;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Image comparison view: the dashboard on top, and below it one content area per role side by side,
 * separated by sashes. The TWO pane is hidden in a two-way comparison. All panes share one scale and
 * one origin, so they zoom and pan together; the view is the image facade through which the
 * canvases, the panners and the dashboard drive it.
 */
public class ImageDiffView extends DiffView implements IVerticalScrollBarOwner, IImageFacade {

	/**
	 * Filled in Role order by the constructor, so every role has an area, even when its pane is
	 * hidden.
	 */
	private final Map<Role, ImageContentArea> areas = new EnumMap<Role, ImageContentArea>(Role.class);

	private final Composite panes;

	/**
	 * The sash in front of the TWO pane, hidden with it.
	 */
	private final ImageSash sashTwo;

	private final ImageDashboardCenter dashboard;

	/**
	 * The dashboard can be disposed only after a connect.
	 */
	private boolean connected = false;

	private ImageDeltaKind kind = ImageDeltaKind.ALL;

	private int threshold = 0;

	/**
	 * The requested zoom, which may be a preset such as Fit.
	 */
	private Zoom zoom = Zoom.FIT_IMAGE;

	/**
	 * Scale from the full image to the main canvases and to the panners, the same for every role.
	 * Null until the first zoom could be applied.
	 */
	private Scale mainScale;

	private Scale pannerScale;

	/**
	 * Set while applyZoom updates the panes, so a call back into applyZoom from them returns at
	 * once.
	 */
	private boolean zooming = false;

	private boolean dockPanner = true;

	private boolean showPanner = true;

	private boolean singlePanner = false;

	private IPreferenceStore prefs;

	private final IPropertyChangeListener prefListener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			final String key = event.getProperty();
			if (PrefKey.I_EXPAND_ACTIONS.toString().equals(key)
					|| PrefKey.I_EXPAND_INFO.toString().equals(key)) {
				// The dashboard has folded or unfolded a section; its height changed.
				layout(true, true);
			} else if (PrefKey.I_SHOW_PANNER.toString().equals(key)
					|| PrefKey.I_SHOW_SINGLE_PANNER.toString().equals(key)) {
				// Reads both values before applying them, so the single-panner choice uses the new
				// show flag.
				readPannerPrefs();
				applyPanners();
				// The actions section can be null here, so it is tested.
				final ImageActionsExpandable actions = dashboard.actionsExpandable();
				if (actions != null)
					actions.selectPannerUI(showPanner);
			}
		}
	};

	public ImageDiffView(final Composite parent, final int style) {
		super(parent, style);
		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);

		// The dashboard sets its own grid data, so it sits in a holder with a GridLayout that gives
		// it just its preferred height.
		final Composite holder = new Composite(this, SWT.NONE);
		holder.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final GridLayout holderLayout = new GridLayout();
		holderLayout.marginWidth = 0;
		holderLayout.marginHeight = 0;
		holder.setLayout(holderLayout);
		dashboard = new ImageDashboardCenter(holder, SWT.NONE, this);

		panes = new Composite(this, SWT.NONE);
		panes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final GridLayout panesLayout = new GridLayout();
		panesLayout.marginWidth = 0;
		panesLayout.marginHeight = 0;
		panesLayout.horizontalSpacing = 0;
		panes.setLayout(panesLayout);
		ImageSash sash = null;
		for (final Role role : Role.values()) {
			// A sash goes in front of every pane but the first, so n panes and n-1 sashes
			// alternate in 2n-1 grid columns.
			if (!areas.isEmpty()) {
				sash = new ImageSash(panes, this, EnumSet.of(Direction.LEFT, Direction.RIGHT), true, null);
				final GridData sashData = new GridData(SWT.FILL, SWT.FILL, false, true);
				sashData.widthHint = ImageSash.WIDTH;
				sash.setLayoutData(sashData);
			}
			final ImageContentArea area = new ImageContentArea(panes, SWT.NONE, this, role);
			// Canvas and panner use the facade from their first resize on.
			area.setImageFacade(this);
			final GridData areaData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// A zero width hint makes the grid share the width equally among the panes.
			areaData.widthHint = 0;
			area.setLayoutData(areaData);
			areas.put(role, area);
		}
		// The last sash created stands in front of the last role's pane, the one updatePaneLayout
		// hides with TWO.
		sashTwo = sash;
		updatePaneLayout();

		// A dispose listener runs also when only the parent is disposed, and before the children
		// are released.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				// Removes tile and preference listeners even when only the parent is disposed.
				clearInput();
				// The dashboard is disposed only if connect ran.
				if (connected)
					dashboard.dispose();
			}
		});
	}

	/**
	 * Shows the panner in every visible pane, or in the first one only when a single panner is
	 * wanted.
	 */
	private void applyPanners() {
		final Set<Role> roles = visibleRoles();
		// The first visible role in iteration order gets the single panner; visibleRoles must not
		// be empty.
		final Role single = roles.iterator().next();
		// Loops over all roles, not only visible ones, so a hidden pane also hides its panner.
		for (final Role role : Role.values()) {
			areas.get(role).showPanner(showPanner && roles.contains(role)
					&& (!singlePanner || role == single));
		}
	}

	/**
	 * Computes the scales for the current zoom and applies them to every pane. A preset waits until
	 * the panes have a size. The image point at the centre of the panes stays in place.
	 */
	private void applyZoom() {
		final Dimension largest = largestImageSize();
		// Without any image there is nothing to scale; the zoom stays requested for later.
		if (zooming || largest == null)
			return;
		final Scale scale;
		if (zoom.hasScale())
			scale = zoom.getScale();
		else {
			final Dimension client = presetClientSize();
			// A preset needs a pane size; an empty one defers it to the first canvasSizeChanged.
			if (GeomUtil.isEmpty(client))
				return;
			scale = zoom.getScaleFor(largest.width, largest.height, client.width, client.height);
		}

		zooming = true;
		try {
			final ImageContentArea first = areas.get(visibleRoles().iterator().next());
			final Dimension client = first.getMainSize();
			final Point origin = first.scrollable().getOrigin();
			if (mainScale != null) {
				final double ratio = scale.getValueAsDouble() / mainScale.getValueAsDouble();
				// Keeps the image point at the pane centre fixed. Example: width 800, origin.x
				// -100, scale 1 to 2: 400 - (400 + 100) * 2 = -600.
				origin.x = (int) Math.round(client.width / 2.0 - (client.width / 2.0 - origin.x) * ratio);
				origin.y = (int) Math.round(client.height / 2.0 - (client.height / 2.0 - origin.y) * ratio);
			}
			// Set before sizeChanged, since the render providers read mainScale through scale().
			mainScale = scale;
			final Dimension pannerSize = first.pannerSize();
			// Without a panner size, pannerScale keeps its previous value, which may be null.
			if (!GeomUtil.isEmpty(pannerSize))
				pannerScale = Scale.create(largest.width, largest.height, pannerSize.width, pannerSize.height);

			for (final Role role : visibleRoles()) {
				final ImageContentArea area = areas.get(role);
				if (!zoom.hasScale()) {
					// The preset image fits without bars. Hiding them first keeps their own space
					// from making it look too large to the canvas.
					area.scrollable().getHorizontalBar().setVisible(false);
					area.scrollable().getVerticalBar().setVisible(false);
				}
				area.sizeChanged();
				if (pannerScale != null)
					area.centerPanner(new Rectangle(pannerScale.multiply(largest)));
				area.updatePannerVisibility();
			}
			// Applied after the panes took their new sizes, so each canvas clamps the origin
			// against the new scale.
			moveImage(origin.x, origin.y);
		} finally {
			// Reset even when a pane throws, or every later zoom would be ignored.
			zooming = false;
		}
		updateZoomUI();
	}

	@Override
	public void canvasSizeChanged() {
		// A preset depends on the pane size, so it is recomputed; a fixed scale only needs the
		// panners updated.
		if (!zoom.hasScale())
			applyZoom();
		else if (getInput() != null) {
			for (final Role role : visibleRoles())
				areas.get(role).updatePannerVisibility();
		}
	}

	/**
	 * Detaches the panes from the input, so that no tile listener stays registered, and stops
	 * listening to the preferences.
	 */
	private void clearInput() {
		// All areas, including the hidden TWO pane, so none keeps a listener on the old document.
		for (final ImageContentArea area : areas.values())
			area.setInput(null, null);
		if (prefs != null) {
			prefs.removePropertyChangeListener(prefListener);
			prefs = null;
		}
	}

	@Override
	public ImageContentArea contentArea(final Role role) {
		return areas.get(role);
	}

	@Override
	protected DiffController createController() {
		return new ImageDiffController();
	}

	private ImageDiffDoc diffDoc() {
		// Assumes the input is an ImageDiffDoc; null without input.
		return (ImageDiffDoc) getInput();
	}

	public int getThreshold() {
		return threshold;
	}

	public IImageFacade imageFacade() {
		return this;
	}

	/**
	 * The provider of a role's pixels for the kind shown; null without input or image.
	 */
	public IImageProvider imageProvider(final Role role) {
		final ImageDiffDoc doc = diffDoc();
		return doc == null ? null : doc.getProvider(role, kind);
	}

	@Override
	public boolean isCommonScrollBarVisible() {
		return false;
	}

	/**
	 * Largest full image width and height over the visible roles; null when none has an image.
	 */
	private Dimension largestImageSize() {
		final ImageDiffDoc doc = diffDoc();
		if (doc == null)
			return null;
		// Stays null, not 0x0, when no visible role has an image, so applyZoom can tell there is
		// no image. Example: 640x480 and 800x300 give 800x480.
		Dimension largest = null;
		for (final Role role : visibleRoles()) {
			final ImageInfo info = doc.getImageDescriptor(role);
			if (info != null) {
				if (largest == null)
					largest = new Dimension(0, 0);
				largest.width = Math.max(largest.width, info.width);
				largest.height = Math.max(largest.height, info.height);
			}
		}
		return largest;
	}

	@Override
	public void moveImage(final int x, final int y) {
		// Every canvas clamps the origin itself; its scroll bars are set to follow it, since
		// nothing else updates their selection.
		for (final Role role : visibleRoles()) {
			final ImageContentArea area = areas.get(role);
			area.setOrigin(x, y);
			final ImageCanvas canvas = area.scrollable();
			final Point origin = canvas.getOrigin();
			// The origin is zero or negative when scrolled, so the selection is its negation:
			// origin -120 gives selection 120.
			canvas.getHorizontalBar().setSelection(-origin.x);
			canvas.getVerticalBar().setSelection(-origin.y);
		}
	}

	@Override
	public void movePanner(final int dx, final int dy) {
		for (final Role role : visibleRoles())
			areas.get(role).movePanner(dx, dy);
	}

	/**
	 * The smallest pane size without scroll bars, which a preset such as Fit does not need. The
	 * canvas fills its content area, so the area's client size is the canvas size without bars.
	 */
	private Dimension presetClientSize() {
		// The smallest size over the visible panes, so a preset fits every pane.
		Dimension size = null;
		for (final Role role : visibleRoles()) {
			final org.eclipse.swt.graphics.Rectangle client = areas.get(role).getClientArea();
			if (size == null)
				size = new Dimension(client.width, client.height);
			else {
				size.width = Math.min(size.width, client.width);
				size.height = Math.min(size.height, client.height);
			}
		}
		return size;
	}

	private void readPannerPrefs() {
		// Needs prefs set; it is called only after setInput assigned them.
		showPanner = prefs.getBoolean(PrefKey.I_SHOW_PANNER.toString());
		singlePanner = prefs.getBoolean(PrefKey.I_SHOW_SINGLE_PANNER.toString());
	}

	private void refreshAreas() {
		for (final Role role : visibleRoles())
			areas.get(role).refresh();
	}

	private Dimension scaledSize(final ImageDiffDoc doc, final Role role, final Scale scale) {
		final ImageInfo info = doc.getImageDescriptor(role);
		// 0x0 for a role without image or before the first zoom set the scale.
		if (info == null || scale == null)
			return new Dimension(0, 0);
		return scale.multiply(new Dimension(info.width, info.height));
	}

	@Override
	public void setDockPanner(final boolean dock) {
		dockPanner = dock;
	}

	/**
	 * Wires every pane to the input and connects the dashboard. The zoom is applied at once if the
	 * panes have a size, else on their first resize.
	 */
	@Override
	public void setInput(final DiffDoc input) {
		// Runs before super.setInput, so the listeners come off the previous document.
		clearInput();
		super.setInput(input);
		if (input == null)
			return;

		// Visible roles depend on the new input, so the layout is updated before the panes are
		// wired.
		updatePaneLayout();
		prefs = input.preferences();
		readPannerPrefs();
		wireProviders();
		applyZoom();
		applyPanners();

		dashboard.connect(input, controller());
		// Set after connect, so dispose disposes only a connected dashboard.
		connected = true;
		// Listens after the dashboard, so that a section is already folded when the view lays out.
		prefs.addPropertyChangeListener(prefListener);
		final ImageActionsExpandable actions = dashboard.actionsExpandable();
		actions.updateThresholdUI();
		actions.selectPannerUI(showPanner);
		updateZoomUI();
		layout(true, true);
	}

	@Override
	public void setThreshold(final int threshold) {
		// An equal value causes no repaint.
		if (threshold == this.threshold)
			return;
		// The threshold travels with each tile request, so a repaint asks for the new difference.
		this.threshold = threshold;
		refreshAreas();
	}

	public boolean shouldDockPanner() {
		return dockPanner;
	}

	@Override
	public void showPanner(final boolean show, final boolean persist) {
		showPanner = show;
		applyPanners();
		if (persist) {
			// Without input there is no store; only the panners and the button change. JFace fires
			// prefListener when the value changes, which reads it back and applies it again.
			if (prefs != null)
				prefs.setValue(PrefKey.I_SHOW_PANNER.toString(), show);
			final ImageActionsExpandable actions = dashboard.actionsExpandable();
			if (actions != null)
				actions.selectPannerUI(show);
		}
	}

	@Override
	public void showPixelsOfKind(final ImageDeltaKind kind) {
		if (kind == this.kind)
			return;
		this.kind = kind;
		// Without input only the kind is kept; setInput wires it later.
		if (getInput() != null) {
			// New providers are needed, since each render provider is bound to one kind.
			wireProviders();
			refreshAreas();
		}
	}

	/**
	 * Includes the TWO pane and its sash in the layout only in a three-way comparison.
	 */
	private void updatePaneLayout() {
		final boolean threeWay = isThreeWay();
		// exclude takes the control out of the grid; setVisible hides it. Both are needed.
		for (final Control control : new Control[] {sashTwo, areas.get(Role.TWO)}) {
			((GridData) control.getLayoutData()).exclude = !threeWay;
			control.setVisible(threeWay);
		}
		((GridLayout) panes.getLayout()).numColumns = 2 * visibleRoles().size() - 1;
	}

	private void updateZoomUI() {
		final ImageActionsExpandable actions = dashboard.actionsExpandable();
		// Nothing is shown until the first zoom set mainScale.
		if (actions != null && mainScale != null)
			actions.updateZoomUI(zoom, zoom.hasScale() ? zoom : Zoom.fromScale(mainScale));
	}

	@Override
	public ScrollBar verticalScrollBar() {
		// The REF pane's vertical bar serves as the view's bar.
		return areas.get(Role.REF).scrollable().getVerticalBar();
	}

	private Set<Role> visibleRoles() {
		return Relation.roles(isThreeWay());
	}

	/**
	 * Gives every visible pane new render providers for the current kind; a pane whose role has no
	 * image gets none.
	 */
	private void wireProviders() {
		final ImageDiffDoc doc = diffDoc();
		// Fresh providers each time, so panes that still hold old ones remove listeners from the
		// image providers they were added to.
		final RenderProvider main = new RenderProvider(doc, kind);
		final PannerRenderProvider panner = new PannerRenderProvider(doc, kind);
		for (final Role role : visibleRoles()) {
			// Assumes input; doc is not tested for null.
			if (doc.getProvider(role, kind) == null)
				areas.get(role).setInput(null, null);
			else
				areas.get(role).setInput(main, panner);
		}
	}

	@Override
	public void zoomIn(final boolean in) {
		// No step is possible before the first zoom was applied.
		if (mainScale == null)
			return;
		// A preset is turned into the scale now shown, so stepping starts from what the user sees.
		final Zoom current = zoom.hasScale() ? zoom : Zoom.fromScale(mainScale);
		final Zoom next = in ? current.zoomIn() : current.zoomOut();
		// Null past the first or last predefined zoom; nothing changes then.
		if (next != null)
			zoomTo(next);
	}

	@Override
	public void zoomTo(final Zoom zoom) {
		// Kept even when applyZoom cannot apply it yet, so a later resize or input uses it.
		this.zoom = zoom;
		applyZoom();
	}

	/**
	 * Render provider of the main canvases. It is bound to one document and one kind, so a tile
	 * listener is removed from the same image provider it was added to after the kind changed.
	 */
	private class RenderProvider implements IImageRenderProvider {

		protected final ImageDiffDoc doc;

		private final ImageDeltaKind kind;

		RenderProvider(final ImageDiffDoc doc, final ImageDeltaKind kind) {
			this.doc = doc;
			this.kind = kind;
		}

		@Override
		public void addTileListener(final Role role, final ITileListener listener) {
			final IImageProvider provider = doc.getProvider(role, kind);
			if (provider != null)
				provider.addTileListener(listener);
		}

		/**
		 * Requests may cancel pending requests of the same provider for other images.
		 */
		protected boolean canCancelRequests() {
			return true;
		}

		@Override
		public Dimension displaySize(final Role role) {
			return scaledSize(doc, role, scale());
		}

		@Override
		public Dimension largestSize(final Role role) {
			final Dimension largest = new Dimension(0, 0);
			// Uses the document's roles, not the view's, so all panes of this document scroll
			// alike.
			for (final Role other : Relation.roles(doc.isThreeWay())) {
				final Dimension size = displaySize(other);
				largest.width = Math.max(largest.width, size.width);
				largest.height = Math.max(largest.height, size.height);
			}
			return largest;
		}

		@Override
		public void removeTileListener(final Role role, final ITileListener listener) {
			final IImageProvider provider = doc.getProvider(role, kind);
			if (provider != null)
				provider.removeTileListener(listener);
		}

		@Override
		public ITileList requestTiles(final ITileListener listener, final Role role,
				final Rectangle clip, final Point origin) {
			// Context rejects a null scale, so this needs a zoom already applied.
			final Context context = new Context(scale(), clip, origin, threshold, canCancelRequests());
			final IImageProvider provider = doc.getProvider(role, kind);
			// A role without provider gets no tiles and keeps its painted pixels.
			return provider == null ? new EmptyTileList(context) : provider.requestTiles(listener, context);
		}

		protected Scale scale() {
			return mainScale;
		}
	}

	/**
	 * Render provider of the panners: thumbnail scale, and requests that never cancel those of the
	 * main canvas, which shares the image provider.
	 */
	private final class PannerRenderProvider extends RenderProvider implements IImageRenderProviderPanner {

		PannerRenderProvider(final ImageDiffDoc doc, final ImageDeltaKind kind) {
			super(doc, kind);
		}

		@Override
		protected boolean canCancelRequests() {
			return false;
		}

		@Override
		public Scale getRelativeScale(final Role role) {
			// Null until both scales exist. Example: main 1/2 and panner 1/10 give 1/5, so 100
			// canvas pixels are 20 panner pixels.
			return (pannerScale == null || mainScale == null) ? null : pannerScale.divide(mainScale);
		}

		@Override
		public Rectangle getVisibleRect(final Role role) {
			// Clipped to the scaled image, so canvas space beyond the image is not marked in the
			// panner.
			final Rectangle visible = areas.get(role).getMainRect()
					.intersection(new Rectangle(scaledSize(doc, role, mainScale)));
			final Scale relative = getRelativeScale(role);
			// Scale refuses an empty rectangle.
			if (visible.isEmpty() || relative == null)
				return new Rectangle();
			return relative.multiply(visible);
		}

		@Override
		protected Scale scale() {
			return pannerScale;
		}
	}
}
