// Stand-in for the host application: its singleton (preferences, state) and a start that opens one
// comparison of 2 or 3 images in a window.
package com.garmedor;

import com.deltopia.io.VfsUtil;
import com.garmedor.image.internal.ImageDocFactory;
import com.garmedor.image.internal.ui.ImageViewFactory;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.UrlResource;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.SimpleActionBars;
import com.garmedor.ui.UIUtil;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application: its preferences and state.
 */
public final class App {
    private static final Logger LOG = LoggerFactory.getLogger(App.class);
    private static final App INSTANCE = new App();

    private final IPreferenceStore preferences = new PreferenceStore();
    private final StateBoss stateBoss = new StateBoss();

    private App() {
        PrefKey.initDefaults(preferences);
    }

    public static App instance() {
        return INSTANCE;
    }

    /**
     * Returns the application's preference store, with the defaults of {@link PrefKey}.
     */
    public IPreferenceStore preferences() {
        return preferences;
    }

    public StateBoss stateBoss() {
        return stateBoss;
    }

    /**
     * Keeper of the application state.
     */
    public static final class StateBoss {
        private StateBoss() {
        }

        /**
         * Saves the state. The stand-in keeps its preferences in memory only, so there is nothing to
         * write; the call is logged.
         */
        public void saveState() {
            LOG.info("State saved (in memory only)");
        }
    }

    /**
     * Opens a window comparing 2 or 3 images, each a local path or a URI with a scheme, in the pane
     * order REF, ONE, TWO. Exits with status 2 on a wrong number of arguments.
     */
    public static void main(String[] args) {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: App <reference> <other> [<third>]   (local paths or URIs such as file:/...)");
            System.exit(2);
        }
        final DiffView view = open(args);
        final DiffDoc doc = view.getInput();
        final Shell shell = view.getShell();
        final Display display = shell.getDisplay();
        final String errors = loadErrors(doc, args);
        if (!errors.isEmpty()) {
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setText("Cannot load an input");
            box.setMessage(errors);
            box.open();
        }
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        doc.dispose();
        display.dispose();
    }

    /**
     * Builds the comparison of 2 or 3 images and opens it in a new shell; returns its view, whose
     * input is the comparison. The caller runs the event loop and disposes the comparison.
     */
    public static DiffView open(String[] args) {
        // Also registers the theme colours, which the image canvases read when they load.
        final Display display = UIUtil.display();

        final Role[] roles = Role.values();
        final DiffDoc.Builder builder = new DiffDoc.Builder(new ImageDocFactory()).threeWay(args.length == 3);
        for (int i = 0; i < args.length; i++) {
            builder.resource(roles[i], resource(args[i]));
        }
        final DiffDoc doc = builder.build();

        final Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(1000, 700);
        final DiffView view = new ImageViewFactory().createDiffView(shell, SWT.NONE);
        view.setInput(doc);
        final DiffController controller = view.controller();
        if (controller != null) {
            controller.init(view, () -> shell, new SimpleActionBars());
        }
        // The view's own dispose must run while its children still exist.
        shell.addListener(SWT.Dispose, e -> view.dispose());

        final StringBuilder title = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            title.append(i == 0 ? "" : " | ").append(new File(args[i]).getName());
        }
        if (!loadErrors(doc, args).isEmpty()) {
            title.append(" (load error)");
        }
        shell.setText(title.toString());
        shell.open();
        return view;
    }

    private static String loadErrors(DiffDoc doc, String[] args) {
        final Role[] roles = Role.values();
        final StringBuilder errors = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            Object error = doc.uriInfo(roles[i]).get(UriInfo.Field.ERROR);
            if (error != null) {
                errors.append(roles[i]).append(": ").append(args[i]).append("\n  ").append(error).append('\n');
            }
        }
        return errors.toString();
    }

    private static IResource resource(String arg) {
        return VfsUtil.hasVfsScheme(arg) ? new UrlResource(arg) : new FileResource(new File(arg));
    }
}
