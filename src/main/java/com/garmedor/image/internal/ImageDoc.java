package com.garmedor.image.internal;

import com.garmedor.Doc;
import com.garmedor.image.internal.common.IOUtil;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.deltopia.io.CachedInputStreamSynchronizer;
import com.deltopia.io.ContentType;
import com.deltopia.io.TempFileBoss;
import com.deltopia.io.VfsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation of an image resource for a DiffDoc
 * 
 */
public final class ImageDoc extends Doc implements IDataProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ImageDoc.class);

    /**
     * The synchronizer is on unless the system property is set to something other than "true",
     * case ignored.
     */
    private static final boolean USE_CIS_SYNCER = "true".equalsIgnoreCase(System.getProperty("com.garmedor.image.synchronizer", "true"));

    /**
     * Encapsulation to allow several streams from maybe not seekable resources.
     */
    private CachedInputStreamSynchronizer cisSyncer = null;

    public ImageDoc(IDiffDoc diffDoc, Role role, IResource resource, ContentType type) {
        super(diffDoc, role, resource, type);
        if (LOG.isInfoEnabled()) {
            LOG.info("Create input '" + role + "' with resource: '" + resource + '\'');
        }
    }

    @Override
    public void dispose() {
        // Only the synchronizer is closed here; streams already handed out belong to the callers.
        if (USE_CIS_SYNCER) {
            synchronized (this) {
                if (cisSyncer != null) {
                    IOUtil.closeSilent(cisSyncer);
                }
            }
        }
        super.dispose();
    }

    /**
     * Indicates if the image input is set up by a resource.
     * @return Returns true is the input has a resource otherwise false.
     */
    @Override
    public boolean hasData() {
        return hasResource();
    }

    /**
     * Gets a source for the input as an object which is an {@code InputStream} or a {@code File}.
     * @return Returns an {@code InputStream} or a {@code File}.
     * @throws IOException Thrown if no resource is set up or an error occurs on acquiring a stream
     *   to the resource.
     */
    @Override
    public Object obtainDataSource() throws IOException {
        if (!hasData()) {
            throw new IOException("No resource set");
        }
        IResource res = resource();
        Object source;
        final String uri = res.getUri();
        // A URI without a VFS scheme is treated as a local path and returned as a File.
        if (!VfsUtil.hasVfsScheme(uri)) {
            source = new File(uri);
        } else {
            if (!(res instanceof IPersistableResource)) {
                // This indicates that we have to use a persistable source
                throw new IOException("Cannot acquire file content");
            }
            InputStream closeMe = null;
            InputStream stream = null;
            if (USE_CIS_SYNCER) {
                boolean lostRace = false;
                CachedInputStreamSynchronizer cisSyncerL;
                synchronized (this) {
                    cisSyncerL = cisSyncer;
                }

                // The stream is opened outside the lock and checked again inside it, so only one
                // synchronizer is kept if two threads race.
                if (cisSyncerL == null) {
                    closeMe = res.file().createInputStream(true);
                    try {
                        synchronized (this) {
                            if (cisSyncer == null) {
                                cisSyncer = new CachedInputStreamSynchronizer(closeMe, TempFileBoss.getInstance(), -1);

                                cisSyncerL = cisSyncer;

                                if (LOG.isInfoEnabled()) {
                                    LOG.info("Create Cached input stream synchronizer");
                                }
                            } else {
                                // Another thread has created the synchronizer meanwhile
                                lostRace = true;
                                cisSyncerL = cisSyncer;
                            }
                        }
                    } catch (IOException e) {
                        LOG.error("Failed to create cached stream from " + res, e);
                    }
                    // The losing thread closes its own stream and falls through to the
                    // synchronizer the winner created.
                    if (lostRace) {
                        LOG.warn("2 threads created input stream");
                        IOUtil.closeSilent(closeMe);
                        // The closed stream must not be handed out
                        closeMe = null;
                    }
                }

                // Each caller gets its own stream from the shared synchronizer, which lets a
                // resource that cannot seek be read several times.
                if (cisSyncerL != null) {
                    closeMe = cisSyncerL.createStream();
                    stream = closeMe;
                    closeMe = null;
                }
            }

            // Now get a InputStream to the data:
            if (stream == null) {
                // Reached when the synchronizer is off or could not be created; a plain stream is
                // opened on the resource.
                if (closeMe == null) {
                    stream = res.file().createInputStream(true);
                } else {
                    stream = closeMe;
                }
            }

            source = stream;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("+ Create source from resource '" + res + "': " + source);
        }
        return source;
    }
}
