package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageOpUtil;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;
import com.deltopia.util.logging.ToString;

import java.awt.RenderingHints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Differencer for images
 */
public final class ImageDifferencer {
    private static final Logger LOG = LoggerFactory.getLogger(ImageDifferencer.class);

    private final Map<CacheId, CachedEntry> cache;
    private final Map<Role, IImageSource> imgSources = new EnumMap<>(Role.class);
    private final Set<ImageProvider> providers;

    public ImageDifferencer() {
        cache = new HashMap<>(Role.count() * 2);
        providers = new HashSet<>();
    }

    /**
     * Returns the most appropriate matching image for the internal state.
     * @param role Role of the input
     * @param srcImgs The sources, the first one being the base input
     * @param kind DeltaKind
     * @param ctx Contains state for best resolution and threshold to apply
     * @return Returns the base image in ctx scope or the comparison image of the sources.
     */
    private PlanarImage bestImage(Role role, List<IImageSource> srcImgs, ImageDeltaKind kind,
        Context ctx) {

        PlanarImage base = srcImgs.get(0).bestImage(ctx);
        assert base != null;
        // ALL, or a lone source with nothing to compare against, returns the base image unchanged
        // and skips the cache.
        if (kind == ImageDeltaKind.ALL || srcImgs.size() < 2) {
            return base;
        }

        int width = 0;
        int height = 0;
        List<PlanarImage> images = new ArrayList<>(srcImgs.size());
        for (IImageSource img : srcImgs) {
            PlanarImage jai = img.bestImage(ctx);
            // The layout tile size is the largest tile width and height over all operands, e.g.
            // tiles of 256x128 and 512x64 give 512x128.
            width = Math.max(width, jai.getTileWidth());
            height = Math.max(height, jai.getTileHeight());
            images.add(jai);
        }
        assert images.size() > 1;
        
        // Check the cache:
        final CacheId cid = new CacheId(role, kind, ctx);
        // The lookup and the later store are separate critical sections, so two threads can both
        // miss and compute; the later put simply replaces the earlier entry.
        synchronized (cache) {
            final CachedEntry ce = cache.get(cid);
            // A hit needs the same source images as well as an equal key, so a reloaded input
            // forces a new comparison.
            if (ce != null && ce.isSame(images)) {
                // OK, cache is hit
                if (LOG.isInfoEnabled()) {
                    LOG.info("- Use " + cid + " cached diff image: " + ce);
                }

                return ce.imageDiff;
            }
        }

        final ImageLayout il = new ImageLayout(0, 0, width, height, null, null);
        final RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);

        PlanarImage right = srcImgs.get(1).bestImage(ctx);
        assert right != null;

        // Third operand which may be present or not
        PlanarImage mirror = null;
        if (srcImgs.size() == 3) {
            mirror = srcImgs.get(2).bestImage(ctx);
        }

        // The third operand is passed as null in a two-way comparison.
        PlanarImage compared = ImageOpUtil.compare(role, base, right, mirror, kind, 0D, ctx.getThreshold(), hints);

        // Propagate property CanCancel
        compared.setProperty("CanCancel", base.getProperty("CanCancel"));

        if (LOG.isInfoEnabled()) {
            LOG.info("+++ Create " + role + " image from " + kind + " comparison: @" + System.identityHashCode(compared) + " " + compared);
        }

        // Update the cache:
        synchronized (cache) {
            final CachedEntry ceNew = new CachedEntry(images, compared);
            final CachedEntry given = cache.put(cid, ceNew);
            if (LOG.isInfoEnabled()) {
                if (given != null) {
                    LOG.info("! Replace " + cid + " cached diff image: " + given + "-> " + ceNew);
                } else {
                    LOG.info("+ Cache " + cid + " image: " + ceNew);
                }
            }
        }

        return compared;
    }

    /**
     * dispose method for disposing a differencer instance.
     */
    public void dispose() {
        // Sources are copied under the lock and disposed outside it, so a slow dispose never
        // blocks other callers; the map itself is not cleared.
        Collection<IImageSource> sr;
        synchronized (this) {
            sr = new ArrayList<IImageSource>(imgSources.values());
        }
        for (IImageSource imageSource : sr) {
            if (imageSource != null) {
                imageSource.dispose();
            }
        }
        Collection<ImageProvider> pr;
        // Providers are removed before being disposed so no later lookup can return a disposed
        // one.
        synchronized (providers) {
            pr = new ArrayList<ImageProvider>(providers);
            providers.clear();
        }
        for (ImageProvider imageProvider : pr) {
            imageProvider.dispose();
        }
    }

    /**
     * Gets a descriptor of the input.
     */
    public ImageInfo getDescriptor(Role role) {
        IImageSource source = source(role, false);
        return source != null ? source.info() : null;
    }

    /**
     * Gets a composite image from the base image and a second or third image, resampled in ctx
     * scope with a threshold.
     * @param role The role of the base input.
     * @param kind Defines if the base image is a provided image or a composite image of the base image
     *   with a second image and probable also with a third image
     * @param ctx The resampling context of the result image.
     * @return Returns the input image or a composite image.
     * @throws NullPointerException If role is null.
     * @throws NullPointerException If kind is null.
     * @throws NullPointerException if ctx is null.
     */
    PlanarImage image(Role role, ImageDeltaKind kind, Context ctx) throws NullPointerException {
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (kind == null) {
            throw new NullPointerException("kind");
        }
        if (ctx == null) {
            throw new NullPointerException("context");
        }
        // ALL needs only this role's source and never goes through the comparison cache.
        if (kind == ImageDeltaKind.ALL) {
            IImageSource source = source(role, false);
            return source == null ? null : source.bestImage(ctx);
        }
        
        List<IImageSource> srcImgs = sourceImages(role);
        if (srcImgs == null) {
            return null;
        }
        PlanarImage compare = bestImage(role, srcImgs, kind, ctx);
        assert compare != null;

        return compare;
    }

    /** Indicates if the diff doc is a 3way diff doc. */
    private boolean isThreeWay() {
        synchronized (this) {
            // A source stored under role TWO is what marks the document as three-way.
            return imgSources.containsKey(Role.TWO);
        }
    }

    /**
     * Returns a provider which either composites a base image with one or two modified images or
     * calculates a difference image.
     */
    public IImageProvider provider(Role role, ImageDeltaKind kind) {
        // A provider exists only while its role has a source; once the source is gone a previously
        // created provider is dropped and null is returned.
        IImageSource source = source(role, false);
        ImageProvider result = null;
        synchronized (providers) {
            for (ImageProvider prov : providers) {
                if (prov.role == role && prov.kind == kind) {
                    result = prov;
                    break;
                }
            }
            if (source != null) {
                if (result == null) {
                    result = new ImageProvider(role, kind, source.info());
                    providers.add(result);
                }
            } else if (result != null) {
                providers.remove(result);
                result = null;
            }
            return result;
        }
    }

    private void setSource(Role role, IImageSource source) {
        IImageSource old;
        synchronized (this) {
            old = imgSources.put(role, source);
        }
        // Storing the same source again must not dispose it.
        if (old != null && old != source) {
            old.dispose();
        }
    }

    /**
     * Creates a source for a data provider.
     * <p>The source will be stored by the given role. If a source already exists under the role it
     * will be disposed and the new source will be replace it.</p>
     */
    public void setupSource(Role role, IDataProvider provider) throws IOException {
        assert role != null;
        IImageSource source = null;
        try {
            if (provider != null && provider.hasData()) {
                source = ImageSourceFactory.createSource(provider);
            }
        } finally {
            // Runs even when creating the source throws, so the role is cleared to null rather
            // than keeping a stale source.
            setSource(role, source);
        }
    }

    /**
     * Returns the source by role; if it is required but not set, an IllegalStateException is thrown.
     */
    private IImageSource source(Role role, boolean required) {
        assert role != null;
        IImageSource base;
        synchronized (this) {
            base = imgSources.get(role);
            // With required false this returns null for a missing role; only required true throws.
            if (required && base == null) {
                throw new IllegalStateException("Not set source for role: " + role);
            }
        }
        return base;
    }

    private List<IImageSource> sourceImages(Role role) {
        IImageSource base = source(role, false);
        if (base == null) {
            return null;
        }

        List<IImageSource> sources = new ArrayList<>(3);

        Role mirrorRole = null;
        Role endRole = null;
        // Operand order is base, then mirror, then end; missing sources are skipped, so the list
        // holds one to three entries.
        if (role == Role.TWO) {
            // Role TWO is compared with REF and ONE
            mirrorRole = Role.REF;
            endRole = Role.ONE;
        } else {
            if (isThreeWay()) {
                mirrorRole = Role.TWO;
                if (role == Role.REF) {
                    endRole = Role.ONE;
                } else {
                    endRole = Role.REF;
                }
            } else {
                if (role == Role.REF) {
                    mirrorRole = Role.ONE;
                } else {
                    mirrorRole = Role.REF;
                }
            }
        }

        IImageSource mirrorBase = source(mirrorRole, false);
        IImageSource endBase = (endRole != null) ? source(endRole, false) : null;
        sources.add(base);
        if (mirrorBase != null) {
            sources.add(mirrorBase);
        }
        if (endBase != null) {
            sources.add(endBase);
        }

        return sources;
    }

    private final class ImageProvider extends BaseImageProvider {
        private final ImageDeltaKind kind;
        private final Role role;

        private ImageProvider(Role role, ImageDeltaKind kind, ImageInfo info) {
            super(info);
            this.role = role;
            this.kind = kind;
        }

        @Override
        protected PlanarImage bestImage(Context ctx) {
            return ImageDifferencer.this.image(role, kind, ctx);
        }

        @Override
        public String toString() {
            return new StringBuilder("Composite '").append(role).append("', kind=").append(kind).toString();
        }
    }

    private static final class CacheId {
        private final Context context;
        private final ImageDeltaKind kind;
        private final Role role;

        private CacheId(Role role, ImageDeltaKind kind, Context ctx) {
            this.role = role;
            this.kind = kind;
            context = ctx;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final CacheId other = (CacheId) obj;
            if (this.role != other.role) {
                return false;
            }
            if (this.kind != other.kind) {
                return false;
            }
            // Scale and threshold are the only parts of the context that count for equality.
            if (!this.context.getScale().equals(other.context.getScale())) {
                return false;
            }
            if (this.context.getThreshold() != other.context.getThreshold()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 0;
            result = prime * result + this.role.hashCode();
            result = prime * result + this.kind.hashCode();
            // The threshold is left out of the hash; equal keys still share a hash because
            // equality adds to these fields.
            result = prime * result + this.context.getScale().hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "role=" + role + ", kind=" + kind + ", threshold=" + context.getThreshold() + ", scale=" + context.getScale();
        }
    }

    private static final class CachedEntry {
        private static volatile int uidGlobal = 0;

        private final PlanarImage imageDiff;
        private final List<PlanarImage> images;
        private final int uid;

        CachedEntry(final List<PlanarImage> imgs, final PlanarImage compare) {
            this.images = imgs;
            this.imageDiff = compare;
            // The id is used only in log output.
            this.uid = uidGlobal++;
        }

        private boolean isSame(List<PlanarImage> imgs) {
            return this.images.equals(imgs);
        }

        @Override
        public String toString() {
            final ToString sb = new ToString();
            sb.append(uid).append(", images: ");
            for (int i = 0; i < images.size(); i++) {
                PlanarImage img = images.get(i);
                sb.append("@").append(System.identityHashCode(img)).append(",");
            }
            return sb.toString();
        }
    }
}
