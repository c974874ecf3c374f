package com.garmedor.image.internal.ui;

import com.garmedor.BoldFontCache;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.image.internal.Msg;
import com.garmedor.script.Role;
import com.garmedor.ui.BaseExpandable;
import com.deltopia.interfaces.IMvcController;
import com.deltopia.interfaces.IMvcModel;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Expandable panel that describes the images being compared: one ImageInfoSection per role of the
 * comparison, in pane order, with the fields that differ between the images highlighted.
 */
public class ImageInfoExpandable extends BaseExpandable {

	private final ImageDiffView view;

	/**
	 * Shared with every section, which compares its values with those of the other roles.
	 */
	private final Map<Role, ImageInfoSection> infos = new EnumMap<Role, ImageInfoSection>(Role.class);

	public ImageInfoExpandable(final Composite parent, final int style, final ImageDiffView view) {
		super(parent, style, view);
		this.view = view;
		// Shares the parent's context menu.
		setMenu(parent.getMenu());
		setFont(BoldFontCache.get(getFont()));
		setText(Msg.ImageDashboard_info);
		((GridLayout) client().getLayout()).numColumns = 1;
	}

	@Override
	public void connect(final IMvcModel model, final IMvcController controller) {
		super.connect(model, controller);

		// The rows are made again only when the set of roles changed. Every section is in the map
		// before any is filled, since a section reads its siblings when it paints.
		final Set<Role> roles = Relation.roles(view.isThreeWay());
		// Sections are made again only when the set of roles changed; an equal set keeps them.
		if (!infos.keySet().equals(roles)) {
			disposeSections();
			for (final Role role : roles) {
				// Every section gets the same map, which it reads to compare with the other roles.
				infos.put(role, new ImageInfoSection(client(), infos));
			}
		}
		// Filled on every connect, even when the sections were kept, so they show the new
		// document.
		for (final Map.Entry<Role, ImageInfoSection> entry : infos.entrySet()) {
			entry.getValue().composeImageSummary(view, entry.getKey());
		}
		layout(true, true);
	}

	@Override
	public void dispose() {
		// Sections are disposed before the panel itself.
		disposeSections();
		super.dispose();
	}

	private void disposeSections() {
		for (final ImageInfoSection section : infos.values()) {
			section.dispose();
		}
		// Cleared, so the next connect finds no roles and builds the rows again.
		infos.clear();
	}

	@Override
	protected String expandPrefKey() {
		return PrefKey.I_EXPAND_INFO.toString();
	}
}
