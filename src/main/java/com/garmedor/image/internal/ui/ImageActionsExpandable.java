/*
 * Builds the "Actions" panel of an image diff view. It has a Show section, where a combo picks
 * which delta kind of pixels to show and a 0–255 threshold scale with a text field applies to
 * changed pixels. It also has a Zoom section with a zoom scale, an editable zoom combo and fit,
 * actual-size and panner toggles, which are segmented controls on macOS and check tool items
 * elsewhere. User input goes through the shared ActionHandler, and on macOS through two
 * segmented-control listeners, to the image facade and to the input's preferences. Widget state
 * coming back from the view is written through updateZoomUI, updateThresholdUI and selectPannerUI.
 * connect must run before any handler that calls the facade, since it assigns the facade and fills
 * the Show combo.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.BoldFontCache;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.PrefKey;
import com.garmedor.image.internal.Msg;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.ui.BaseExpandable;
import com.garmedor.ui.UIUtil;
import com.deltopia.interfaces.IMvcController;
import com.deltopia.interfaces.IMvcModel;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.util.OS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.SegmentedControl;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageActionsExpandable
                                        extends
                                        BaseExpandable {
    /**
     * Only one set of view-mode widgets is created: scViewZoom and scViewPan when this is true,
     * tiViewFit, tiViewActual and tiViewPan otherwise, and the unused set stays null, so every
     * access to them branches on this flag.
     */
    private static final boolean USE_SEGMENTED_CTL = OS.OSX;
    /**
     * Width hint for both scales, and for the zoom combo on Linux only.
     */
    private static final int SCALE_WIDTH = 100;
    /**
     * Height hint applied to the scales only on macOS.
     */
    private static final int SCALE_HEIGHT = 30;
    private static final Logger LOG = LoggerFactory.getLogger(ImageActionsExpandable.class.getName());

    private final ImageDiffView view;         // the enclosing view
    private final ActionHandler onAction;     // action handler
    private Scale scaleThreshold;             // threshold controls
    private Text txtThreshold;
    private Scale scaleZoom;                  // zoom controls and scales
    private Combo cbZoom;
    private IImageFacade facade;              // image facade
    private ToolItem tiViewFit;               // image view controls
    private ToolItem tiViewActual;
    private ToolItem tiViewPan;
    /**
     * Zoom saved from scaleZoom's data when fit or actual size is switched on and restored when it
     * is switched off; zoomComboChanged also falls back to it when the typed text cannot be
     * parsed.
     */
    private Zoom oldZoom;
    private Combo cbShow;                     // delta section controls
    private SegmentedControl scViewZoom;
    private SegmentedControl scViewPan;

    /**
     * The two zoom modes share scViewZoom, so they need distinct indices, 0 and 1. SHOW_PANNER is
     * alone in the one-segment scViewPan and can reuse 0. On Windows and Linux the indices are not
     * used.
     */
    enum ViewMode {
        ACTUAL_SIZE(1),
        FIT_TO_VIEW(0),
        SHOW_PANNER(0);

        private final int segment;

        ViewMode(int seg) {
            segment = seg;
        }

        public int segment() {
            return segment;
        }
    }

    /**
     * ImageActionsExpandable constructor.
     */
    public ImageActionsExpandable(Composite parent, int style, ImageDiffView v) {
        super(parent, style, v);
        this.view = v;
        this.setMenu(parent.getMenu());

        this.setFont(BoldFontCache.get(getFont()));
        this.setText("Actions");

        // The cast requires the client composite supplied by BaseExpandable to use a GridLayout;
        // any other layout would throw ClassCastException here.
        GridLayout layout = (GridLayout) client().getLayout();
        layout.numColumns = 2;
        // Must exist before the sections are built, because their widgets register it as their
        // selection listener.
        onAction = new ActionHandler();
        createShowSection();
        createZoomSection();
    }

    @Override
    public void connect(IMvcModel model, IMvcController controller) {
        // The facade is taken here rather than in the constructor and must be set before
        // populateShowCombo, whose call to showComboChanged sends the selected kind to
        // facade.showPixelsOfKind.
        this.facade = view.imageFacade();
        super.connect(model, controller);
        populateShowCombo();
    }

    private void createShowCombo(Composite parent) {
        // Read-only, so the text is always one of the display names added by populateShowCombo,
        // and ImageDeltaKind.fromDisplayName can map it back.
        cbShow = new Combo(parent, SWT.FLAT | SWT.READ_ONLY);
        cbShow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        cbShow.addSelectionListener(onAction);
    }

    private void createShowSection() {
        Composite client = DialogUtil.createSectionComposite(this.client());
        DialogUtil.createSectionTitle(client, "Show", false);

        Composite inner = new Composite(client, SWT.NONE);
        int marginWidth = OS.OSX ? 3 : 0;
        // The third column is needed only to hold the separator.
        int numColumns = showSeparators() ? 3 : 2;
        inner.setLayout(DialogUtil.createGridLayout(numColumns, marginWidth, 0, 2));
        inner.setLayoutData(DialogUtil.createFillGridData());
        createShowCombo(inner);
        createThresholdComposite(inner);
        if (showSeparators())
            createCompositeSeparator(inner, SWT.NONE);
    }

    private Composite createThresholdComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        GridLayout layout = new GridLayout();
        layout.marginTop = 0;
        layout.marginHeight = 0;
        layout.numColumns = 5;
        composite.setLayout(layout);

        final Label label = new Label(composite, SWT.NONE);
        label.setText(Msg.ImageDashboard_threshold);
        GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        label.setLayoutData(gridData);

        scaleThreshold = new Scale(composite, SWT.HORIZONTAL);
        gridData = new GridData(SWT.RIGHT, SWT.FILL, false, true);
        if (OS.OSX)
            gridData.heightHint = SCALE_HEIGHT;
        gridData.widthHint = SCALE_WIDTH;
        scaleThreshold.setLayoutData(gridData);
        scaleThreshold.setPageIncrement(25);
        scaleThreshold.setMinimum(0);
        // The range 0–255 matches the three-character limit of txtThreshold and the range check in
        // its modify listener.
        scaleThreshold.setMaximum(255);
        scaleThreshold.addSelectionListener(onAction);
        txtThreshold = new Text(composite, SWT.BORDER);
        txtThreshold.setTextLimit(3);
        gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gridData.widthHint = 4 * UIUtil.getAverageCharWidth(txtThreshold);
        txtThreshold.setLayoutData(gridData);
        // A selection listener on a Text only receives default selection (Enter), which goes to
        // widgetDefaultSelected and applies the typed value to the scale and the facade; typing
        // alone never reaches the facade.
        txtThreshold.addSelectionListener(onAction);
        txtThreshold.addModifyListener(new ModifyListener() {
            // Last accepted value, starting at the view's threshold when the listener is created;
            // invalid edits are reverted to it.
            private Integer oldVal = view.getThreshold();

            // Text modifier: accept only int's in range [0, 255]
            @Override
            public void modifyText(ModifyEvent e) {
                String sval = txtThreshold.getText();
                // An empty field is left alone so the user can clear it while typing; it is
                // neither reverted nor applied.
                if (sval.isEmpty())
                    return;

                try {
                    // For example, with oldVal 128, typing "300" or "-5" parses but fails the
                    // range check and "abc" throws, so each resets the text to "128". That setText
                    // fires this listener again, which then accepts 128.
                    Integer val = Integer.parseInt(sval);
                    if (val >= 0 && val <= 255)
                        oldVal = val;
                    else
                        txtThreshold.setText(oldVal.toString());
                }
                catch (NumberFormatException e1) {
                    txtThreshold.setText(oldVal.toString());
                    if (LOG.isDebugEnabled())
                        LOG.debug("Couldn't convert string: " + sval + " to an int", e1);
                }
            }
        });

        // Sets the scale and text to the view's current threshold; the setText passes through the
        // modify listener above.
        updateThresholdUI();
        return composite;
    }

    private Composite createZoomComposite(Composite parent) {
        scaleZoom = new Scale(parent, SWT.HORIZONTAL);
        GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gridData.widthHint = SCALE_WIDTH;
        if (OS.OSX)
            gridData.heightHint = SCALE_HEIGHT;
        scaleZoom.setLayoutData(gridData);
        scaleZoom.setPageIncrement(100);
        // The scale covers Zoom.MIN to Zoom.MAX as integers, with a page step of 100.
        scaleZoom.setMinimum(Zoom.MIN.getScaleAsInt());
        scaleZoom.setMaximum(Zoom.MAX.getScaleAsInt());
        scaleZoom.addSelectionListener(onAction);
        scaleZoom.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Double-click jumps to actual size through the facade only; it neither saves
                // oldZoom nor changes the view-mode toggles here.
                facade.zoomTo(Zoom.fromPreset(Zoom.Preset.ACTUAL_SIZE));
            }
        });

        // DROP_DOWN without READ_ONLY lets the user type any zoom, parsed later by
        // zoomComboChanged; the list items are the predefined levels.
        cbZoom = new Combo(parent, SWT.DROP_DOWN);
        String[] levels = Zoom.getListPredefinedScaleAsStr();
        cbZoom.setItems(levels);
        // Stays empty until updateZoomUI writes the current zoom.
        cbZoom.setText("");
        gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        if (OS.LINUX)
            gridData.widthHint = SCALE_WIDTH;
        cbZoom.setLayoutData(gridData);
        cbZoom.addSelectionListener(onAction);

        if (USE_SEGMENTED_CTL) {
            scViewZoom = new SegmentedControl(parent);
            scViewZoom.setSegmentStyle(SWT.TOGGLE);
            scViewZoom.setSegmentCount(2);
            scViewZoom.setImage(ImageCache.getImage(ImageConst.IMAGE_FIT_TO_VIEW), ViewMode.FIT_TO_VIEW.segment());
            scViewZoom.setImage(ImageCache.getImage(ImageConst.IMAGE_ACTUAL_SIZE), ViewMode.ACTUAL_SIZE.segment());

            // define listener
            Listener listener = new Listener() {
                // segment and selected hold the control's state as it was before the click.
                // MouseDown refreshes them before the toggle takes effect, so the Selection case
                // can tell a re-click of the same segment from a switch to the other one.
                int segment = scViewZoom.selectedSegment();
                boolean selected = segment != -1 ? scViewZoom.isSegmentSelected(segment) : false;

                @Override
                public void handleEvent(Event event) {
                    int newSeg = scViewZoom.selectedSegment();
                    switch (event.type) {
                        case SWT.MouseDown:
                            segment = scViewZoom.selectedSegment();
                            selected = segment != -1 ? scViewZoom.isSegmentSelected(segment) : false;
                            break;
                        case SWT.Selection: {
                            boolean val;
                            switch (newSeg) {
                                case 0: { // fit to view
                                    // Re-clicking the selected segment turns the mode off: val
                                    // becomes !selected and the segment is set to match. For
                                    // example, with fit selected, a second click on fit gives val
                                    // false and restores oldZoom, while clicking fit while actual
                                    // size is selected gives segment 1 and newSeg 0, so val is
                                    // true.
                                    if (segment == newSeg) {
                                        val = !selected;
                                        selectViewModeUI(ViewMode.FIT_TO_VIEW, val);
                                    }
                                    else
                                        val = true;

                                    onViewMode(ViewMode.FIT_TO_VIEW, val);
                                    // Resyncs the stored state after onViewMode, which may have
                                    // changed the other segment, so the next event compares
                                    // against the current control.
                                    segment = scViewZoom.selectedSegment();
                                    selected = segment != -1 ? scViewZoom.isSegmentSelected(segment) : false;
                                }
                                    break;

                                case 1: { // actual size
                                    if (segment == newSeg) {
                                        val = !selected;
                                        selectViewModeUI(ViewMode.ACTUAL_SIZE, val);
                                    }
                                    else
                                        val = true;

                                    onViewMode(ViewMode.ACTUAL_SIZE, val);
                                    segment = scViewZoom.selectedSegment();
                                    selected = segment != -1 ? scViewZoom.isSegmentSelected(segment) : false;
                                }
                                    break;

                                default:
                                    // Any other index, such as -1 when nothing is selected, only
                                    // resyncs the stored state; with assertions enabled it fails
                                    // first.
                                    assert false;
                                    segment = scViewZoom.selectedSegment();
                                    selected = segment != -1 ? scViewZoom.isSegmentSelected(segment) : false;
                                    break;
                            }
                        }
                    }
                }
            };
            scViewZoom.addListener(SWT.Selection, listener);
            scViewZoom.addListener(SWT.MouseDown, listener);

            scViewPan = new SegmentedControl(parent);
            scViewPan.setSegmentStyle(SWT.TOGGLE);
            scViewPan.setSegmentCount(1);
            scViewPan.setImage(ImageCache.getImage(ImageConst.SHOW_PANNER), ViewMode.SHOW_PANNER.segment());

            // define listener
            Listener panListener = new Listener() {
                int segment = scViewPan.selectedSegment();
                boolean selected = (segment != -1) ? scViewPan.isSegmentSelected(segment) : false;

                @Override
                public void handleEvent(Event event) {
                    int newSeg = scViewPan.selectedSegment();
                    boolean val;
                    switch (event.type) {
                        case SWT.MouseDown:
                            segment = scViewPan.selectedSegment();
                            selected = segment != -1 ? scViewPan.isSegmentSelected(segment) : false;
                            break;
                        case SWT.Selection: {
                            switch (newSeg) {
                                case 0: { // show panner
                                    // Same re-click rule as the zoom control, applied to the
                                    // panner's single segment.
                                    if (segment == newSeg) {
                                        val = !selected;
                                        selectViewModeUI(ViewMode.SHOW_PANNER, val);
                                    }
                                    else
                                        val = true;

                                    // For SHOW_PANNER, onViewMode only stores the new state in the
                                    // input's preferences.
                                    onViewMode(ViewMode.SHOW_PANNER, val);
                                    segment = scViewPan.selectedSegment();
                                    selected = segment != -1 ? scViewPan.isSegmentSelected(segment) : false;
                                }
                                    break;

                                default:
                                    assert false;
                                    segment = scViewPan.selectedSegment();
                                    selected = segment != -1 ? scViewPan.isSegmentSelected(segment) : false;
                                    break;
                            }
                        }
                            break;
                    }
                }
            };
            scViewPan.addListener(SWT.Selection, panListener);
            scViewPan.addListener(SWT.MouseDown, panListener);
        }
        else {
            // on Win/Linux tool items are flat like tool buttons
            ToolBar bar = new ToolBar(parent, SWT.FLAT);

            tiViewFit = new ToolItem(bar, SWT.CHECK);
            tiViewFit.setImage(ImageCache.getImage(ImageConst.IMAGE_FIT_TO_VIEW));
            tiViewFit.setToolTipText(Msg.ImageDashboard_fitImage);
            tiViewFit.addSelectionListener(onAction);

            tiViewActual = new ToolItem(bar, SWT.CHECK);
            tiViewActual.setImage(ImageCache.getImage(ImageConst.IMAGE_ACTUAL_SIZE));
            tiViewActual.setToolTipText(Msg.ImageDashboard_actualSize);
            tiViewActual.addSelectionListener(onAction);

            tiViewPan = new ToolItem(bar, SWT.CHECK);
            tiViewPan.setImage(ImageCache.getImage(ImageConst.SHOW_PANNER));
            tiViewPan.setToolTipText(Msg.ImageDashboard_showPanner);
            tiViewPan.addSelectionListener(onAction);
            // The panner tool item starts selected.
            tiViewPan.setSelection(true);
        }

        // Returns the parent that received the widgets, not a new composite.
        return parent;
    }

    private void createZoomSection() {
        Composite client = DialogUtil.createSectionComposite(this.client());
        DialogUtil.createSectionTitle(client, "Zoom", false);

        Composite inner = new Composite(client, SWT.NONE);
        // Four columns fit the macOS row (scale, combo and two segmented controls); elsewhere the
        // row has three cells (scale, combo and the toolbar).
        GridLayout layout = DialogUtil.createGridLayout(4, 0, 0, 2);
        layout.horizontalSpacing = 5;
        inner.setLayout(layout);
        inner.setLayoutData(DialogUtil.createFillGridData());
        createZoomComposite(inner);
    }

    private void enableThresholdControls() {
        // Derives the enabled state from the Show combo's current text; only CHANGED enables the
        // threshold widgets.
        ImageDeltaKind ikind = ImageDeltaKind.fromDisplayName(cbShow.getText());
        enableThresholdControls(ikind == ImageDeltaKind.CHANGED);
    }

    private void enableThresholdControls(boolean en) {
        scaleThreshold.setEnabled(en);
        txtThreshold.setEnabled(en);
    }

    @Override
    protected String expandPrefKey() {
        return PrefKey.I_EXPAND_ACTIONS.toString();
    }

    // apply a toggled view mode
    private void onViewMode(ViewMode mode, boolean val) {
        // Fit and actual size are exclusive. Switching one on saves the zoom last stored in
        // scaleZoom's data as oldZoom, zooms and clears the other toggle. Switching actual size
        // off marks fit in the UI only, without zooming to fit, then restores oldZoom. Switching
        // fit off only restores oldZoom.
        switch (mode) {
            case ACTUAL_SIZE: {
                if (val) {
                    Object obj = scaleZoom.getData();
                    // The data is null until updateZoomUI has run; oldZoom then becomes null, and
                    // switching the mode off later changes no zoom.
                    oldZoom = obj instanceof Zoom ? (Zoom) obj : null;
                    facade.zoomTo(Zoom.ACTUAL_SIZE);
                    selectViewModeUI(ViewMode.FIT_TO_VIEW, false);
                }
                else {
                    selectViewModeUI(ViewMode.FIT_TO_VIEW, true);
                    if (oldZoom != null)
                        facade.zoomTo(oldZoom);
                }
            }
                break;

            case FIT_TO_VIEW: {
                if (val) {
                    Object obj = scaleZoom.getData();
                    oldZoom = obj instanceof Zoom ? (Zoom) obj : null;
                    facade.zoomTo(Zoom.FIT_IMAGE);
                    selectViewModeUI(ViewMode.ACTUAL_SIZE, false);
                }
                else if (oldZoom != null)
                    facade.zoomTo(oldZoom);
            }
                break;

            case SHOW_PANNER: {
                // The panner state is only persisted as a preference string "true" or "false"; no
                // facade call is made here.
                view.getInput().preferences().setValue(PrefKey.I_SHOW_PANNER.toString(), String.valueOf(val));
            }
                break;

            default:
                assert false;
                break;
        }
    }

    private void populateShowCombo() {
        // Clearing first keeps a repeated connect from duplicating entries.
        cbShow.removeAll();
        // The list of kinds depends on whether the view is three-way.
        for (ImageDeltaKind ikind : ImageDeltaKind.types(view.isThreeWay()))
            cbShow.add(ikind.toDisplayName());

        // select last used entry
        int sel = view.getInput().preferences().getInt(PrefKey.I_SHOW_COMBO_SEL.toString());
        // The saved index may come from the longer three-way list; out of range, the first entry
        // is selected.
        cbShow.select(sel < cbShow.getItemCount() ? sel : 0);
        // Pushes the restored selection to the facade and sets the threshold controls' enabled
        // state.
        showComboChanged();
        enableThresholdControls();
    }

    /**
     * Sets only the panner toggle's look; it writes no preference and calls no handler.
     */
    public void selectPannerUI(boolean en) {
        selectViewModeUI(ViewMode.SHOW_PANNER, en);
    }

    // mode.segment() is the segment index of the mode within its own control
    private void selectViewModeUI(ViewMode mode, boolean en) {
        // On macOS the zoom modes map to segments of scViewZoom and the panner to scViewPan;
        // elsewhere each mode has its own tool item.
        if (USE_SEGMENTED_CTL) {
            switch (mode) {
                case ACTUAL_SIZE:
                case FIT_TO_VIEW:
                    scViewZoom.setSelected(mode.segment(), en);
                    break;

                case SHOW_PANNER:
                    scViewPan.setSelected(mode.segment(), en);
                    break;

                default:
                    assert false;
                    break;
            }
        }
        else {
            switch (mode) {
                case ACTUAL_SIZE:
                    tiViewActual.setSelection(en);
                    break;

                case FIT_TO_VIEW:
                    tiViewFit.setSelection(en);
                    break;

                case SHOW_PANNER:
                    tiViewPan.setSelection(en);
                    break;

                default:
                    assert false;
                    break;
            }
        }
    }

    // show pixels of the kind selected in the combo
    private void showComboChanged() {
        // Maps the combo's display text back to its kind before handing it to the facade.
        ImageDeltaKind ikind = ImageDeltaKind.fromDisplayName(cbShow.getText());
        facade.showPixelsOfKind(ikind);
        // threshold controls are enabled only for changed pixels
        enableThresholdControls(ikind == ImageDeltaKind.CHANGED);
    }

    /**
     * Shared listener for the Show combo, threshold scale and text, zoom scale and combo, and the
     * tool items on Windows and Linux; it routes each event by comparing e.widget.
     */
    private class ActionHandler
                                extends
                                MouseAdapter
                                implements
                                SelectionListener {

        /**
         * One flag for the zoom scale and one for the threshold scale, each set while that
         * scale's timer is pending.
         */
        private final boolean[] skipEvent = new boolean[2];
        /**
         * Delay in milliseconds before a throttled scale event is applied.
         */
        private final int TIMEOUT = 300;

        private void thresholdScaleChanged() {
            // Boxed so the value can be turned into text for txtThreshold.
            Integer val = scaleThreshold.getSelection();
            // update the text control since it doesn't fire selection event
            txtThreshold.setText(val.toString());
            facade.setThreshold(val);
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            // Enter in the threshold field: the modify listener has already limited the text to
            // 0–255, so the value is copied to the scale and sent to the facade.
            if (e.widget == txtThreshold) {
                String sval = txtThreshold.getText();
                try {
                    int val = Integer.parseInt(sval);
                    assert (val >= 0 && val <= 255);
                    scaleThreshold.setSelection(val);
                    facade.setThreshold(val);
                }
                catch (NumberFormatException e1) {
                    assert false;
                }
            }

            // Enter in the zoom combo applies typed text the same way a list selection does.
            if (e.widget == cbZoom)
                zoomComboChanged();
        }

        @Override
        public void widgetSelected(final SelectionEvent e) {
            // Check tool items already report their new state, so no pre-click tracking is needed
            // as it is for segmented controls.
            if (e.widget == tiViewFit) {
                boolean sel = tiViewFit.getSelection();
                onViewMode(ViewMode.FIT_TO_VIEW, sel);
            }
            else if (e.widget == tiViewActual) {
                boolean sel = tiViewActual.getSelection();
                onViewMode(ViewMode.ACTUAL_SIZE, sel);
            }
            else if (e.widget == tiViewPan) {
                boolean sel = tiViewPan.getSelection();
                view.getInput().preferences().setValue(PrefKey.I_SHOW_PANNER.toString(), String.valueOf(sel));
            }
            else if (e.widget == scaleZoom || e.widget == scaleThreshold) {
                // Index 0 throttles the zoom scale and index 1 the threshold scale, so dragging
                // one does not block the other.
                final int skip = e.widget == scaleZoom ? 0 : 1;
                if (skipEvent[skip])
                    return;

                // Each scale has its own flag, set before the timer is queued, so further drags of
                // that scale within TIMEOUT are dropped; the deferred run reads the scale's
                // current selection, so the last position reached is still applied.
                skipEvent[skip] = true; // scale events are handled once per TIMEOUT
                // timerExec runs the Runnable on the UI thread after TIMEOUT milliseconds.
                getDisplay().timerExec(TIMEOUT, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (e.widget == scaleThreshold)
                                thresholdScaleChanged();
                            else
                                zoomScaleChanged();
                        }
                        finally {
                            // Cleared even when the handler throws, so the scale keeps working.
                            skipEvent[skip] = false;
                        }
                    }
                });
            }
            else if (e.widget == cbZoom)
                zoomComboChanged();
            else if (e.widget == cbShow) {
                // Boxed so the index can be stored as a string preference, later read back by
                // populateShowCombo.
                Integer sel = cbShow.getSelectionIndex();
                view.getInput().preferences().putValue(PrefKey.I_SHOW_COMBO_SEL.toString(), sel.toString());
                showComboChanged();
            }
        }

        /**
         * Parses the combo text into a Zoom, clamps it to the scale's range and zooms. Any
         * Throwable from parsing or zooming rewrites the text to oldZoom's name, or to MIN's when
         * oldZoom is null.
         */
        private void zoomComboChanged() {
            String sval = cbZoom.getText();
            try {
                Zoom zoom = Zoom.fromString(sval);
                int val = zoom.getScaleAsInt();
                // Values at MAX (1600%) or more are clamped to MAX and values of 0 or less to MIN,
                // and the combo text is rewritten to match, so "2000" becomes MAX.
                if (val >= Zoom.MAX.getScaleAsInt()) {
                    zoom = Zoom.MAX;
                    cbZoom.setText(Zoom.MAX.displayName());
                }
                else if (val <= 0) {
                    zoom = Zoom.MIN;
                    cbZoom.setText(Zoom.MIN.displayName());
                }
                facade.zoomTo(zoom);
            }
            catch (Throwable th) {
                if (oldZoom != null)
                    cbZoom.setText(oldZoom.displayName());
                else
                    cbZoom.setText(Zoom.MIN.displayName());
            }
        }

        /**
         * Converts the scale's integer position back to a Zoom before zooming.
         */
        private void zoomScaleChanged() {
            int val = scaleZoom.getSelection();
            Zoom zoom = Zoom.zoomFromInt(val);
            facade.zoomTo(zoom);
        }
    }

    /**
     * Copies the view's threshold into the scale and the text; the setText also updates the modify
     * listener's last accepted value.
     */
    public void updateThresholdUI() {
        Integer val = view.getThreshold();
        scaleThreshold.setSelection(val);
        txtThreshold.setText(val.toString());
    }

    /**
     * vzoom drives the view-mode toggles and szoom drives the combo, scale and scale data; either
     * may be null to leave its part unchanged. An szoom without a scale throws before any widget
     * changes. Fit and actual size are each selected only when vzoom equals their constant, so any
     * other vzoom clears both.
     */
    public void updateZoomUI(Zoom vzoom, Zoom szoom) {
        if (szoom != null) {
            if (!szoom.hasScale())
                throw new IllegalArgumentException("Invalid zoom factor " + szoom);
            cbZoom.setText(szoom.displayName());
            scaleZoom.setSelection(szoom.getScaleAsInt());
            scaleZoom.setData(szoom);
        }

        if (vzoom != null) {
            selectViewModeUI(ViewMode.FIT_TO_VIEW, vzoom.equals(Zoom.FIT_IMAGE));
            selectViewModeUI(ViewMode.ACTUAL_SIZE, vzoom.equals(Zoom.ACTUAL_SIZE));
        }
    }
}
