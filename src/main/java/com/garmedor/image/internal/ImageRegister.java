/*
 * Registers image I/O stream providers, image reader providers and JAI operation providers once,
 * in the class's static initializer, and then sizes the default JAI tile cache. Each provider is
 * named by a class string, loaded by reflection and instantiated; a failure for one name is logged
 * and the remaining names are still registered. Reader registration also swaps out the JDK GIF
 * reader and orders the two JPEG readers. When info logging is on, the resulting readable formats
 * and their reader classes are logged.
 */
package com.garmedor.image.internal;

import com.sun.imageio.plugins.gif.GIFImageReaderSpi;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.IIOServiceProvider;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.OperationRegistrySpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс включает в себя статическую инициализацию механизмов чтения/записи изображений.
 */
final class ImageRegister {
    /**
     * Static initializers run in textual order, so this field must stay above the static block
     * that logs through it, or it would still be null there.
     */
    private static final Logger LOG = LoggerFactory.getLogger("com.garmedor.image.internal.ImageRegister");
    
    static {
        // загружаем IIORegistry чтобы была инициализация
        final IIORegistry reg = IIORegistry.getDefaultInstance();
        registerStreams(reg); // вызывается раньше JAI.getDefaultInstance()
        registerReaders(reg);
        registerOperations();
        // Runs after registerReaders because it queries ImageIO, so the list includes the readers
        // just added.
        if( LOG.isInfoEnabled() ) dumpSupportedFormats();
        
        // 64 * 1024 * 1024 = 67,108,864 bytes, the memory limit of the tile cache of the default
        // JAI instance, which the tiled ImageRead results also use.
        JAI.getDefaultInstance().getTileCache().setMemoryCapacity(64 * 1024 * 1024); // 64M
    }
    
    /**
     * Builds one log message listing each recognised format once, each followed by the class name
     * of every reader ImageIO returns for the format name that first produced it.
     */
    private static void dumpSupportedFormats() {
        if( !LOG.isInfoEnabled() ) return;
        final String[] formats = ImageIO.getReaderFormatNames();
        final StringBuilder sb = new StringBuilder();
        sb.append("Supported read formats:\n");
        final Set<ImageStoreFormat> countedFormats = new LinkedHashSet<ImageStoreFormat>(); // порядок важен
        for(final String format : formats) {
            // The names raw and wbmp are skipped, in any letter case, before mapping, so they are
            // never listed even if fromString recognises them.
            if( format.equalsIgnoreCase("raw") ) continue;
            if( format.equalsIgnoreCase("wbmp") ) continue;
            final ImageStoreFormat f = ImageStoreFormat.fromString(format);
            if( f == ImageStoreFormat.UNKNOWN ) continue;
            // Several reader format names can map to the same ImageStoreFormat; only the first
            // such name is listed with its readers, so readers found only under a later alias are
            // not printed.
            if( countedFormats.contains(f) ) continue;
            
            countedFormats.add(f);
            sb.append('\t').append(f).append('\n');
            // смотрим ридеры, все они попадают в список
            for(final Iterator<ImageReader> rit = ImageIO.getImageReadersByFormatName(format); rit.hasNext();) {
                final ImageReader r = rit.next();
                sb.append("\t\t").append(r.getClass().getName()).append('\n');
                // Each reader is created only to print its class name and is disposed at once.
                r.dispose();
            }
        }
        LOG.info(sb.toString());
    }
    
    /**
     * Статическая инициализация
     */
    public static final void initialize() {
    }
    
    /**
     * Loads each JAI operation provider class by name and lets it add its operations to the
     * registry of the default JAI instance; a failure is logged and the loop continues.
     */
    private static final void registerOperations() {
        final String[] spis = {
                "com.sun.media.jai.imageioimpl.ImageReadWriteSpi",
            };
        final OperationRegistry reg = JAI.getDefaultInstance().getOperationRegistry();
        for(int i = 0; i < spis.length; i++) {
            final String spiClassName = spis[i];
            try {
                final Class<?> spiClass = Class.forName(spiClassName);
                // регистрируем спи
                final OperationRegistrySpi spi = (OperationRegistrySpi)spiClass.newInstance();
                spi.updateRegistry(reg);
                if( LOG.isInfoEnabled() ) LOG.info("Registered operation spi: " + spiClassName);
            }
            catch( Exception e ) {
                // Any Exception lands here, including a missing class, a failed instantiation, or
                // a ClassCastException when the class is not an OperationRegistrySpi.
                LOG.error("Cannot operation spi:" + spiClassName, e);
            }
        }
    }
    
    /**
     * Регистрация служб для чтения.
     *
     * @param reg
     *            реестр служб
     */
    private static final void registerReaders(final IIORegistry reg) {
        // Order in this array matters for two entries: the GIF and JPEG providers each adjust the
        // registry right after their own registration succeeds.
        final String[] readers = {
                // свой gif
                "com.garmedor.image.internal.loaders.gif.GIFImageReaderSpi",
                
                "com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi",
                "com.github.jaiimageio.impl.plugins.wbmp.WBMPImageReaderSpi",
                "com.github.jaiimageio.impl.plugins.bmp.BMPImageReaderSpi",
                "com.github.jaiimageio.impl.plugins.pnm.PNMImageReaderSpi",
                "com.github.jaiimageio.impl.plugins.raw.RawImageReaderSpi",
                "com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi",

                "com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi",

                "com.twelvemonkeys.imageio.plugins.pict.PICTImageReaderSpi",
                "com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi",

                // cmyk jpeg
                "com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi"
            };
        for(int i = 0; i < readers.length; i++) {
            final String readerClassName = readers[i];
            try {
                final Class<?> readerClass = Class.forName(readerClassName);
                // newInstance needs an accessible no-argument constructor, and the cast fails for
                // a class that is not an ImageReaderSpi; either failure jumps to the catch without
                // registering.
                final ImageReaderSpi readerSpi = (ImageReaderSpi)readerClass.newInstance();
                reg.registerServiceProvider(readerSpi);
                if( LOG.isInfoEnabled() ) {
                    LOG.info("Registered reader: " + readerClassName);
                }

                // The JDK GIF provider is removed only after this provider registered without an
                // exception, so if the custom class cannot be loaded the JDK reader stays
                // available.
                if( readerClassName.equals("com.garmedor.image.internal.loaders.gif.GIFImageReaderSpi") ) {
                    // у нас свой ридер, поэтому выкидываем стандартный
                    final Object s = reg.getServiceProviderByClass(GIFImageReaderSpi.class);
                    // getServiceProviderByClass returns null when the JDK GIF provider is not in
                    // the registry, in which case nothing is removed.
                    if( s != null ) {
                        reg.deregisterServiceProvider(s);
                    }
                }
                else if( readerClassName.equals("com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi") ) {
                    // задаём порядок относительно стандартного jpeg спи
                    ImageReaderSpi jpegSpi = null;
                    // Scans the registered reader providers for the JDK JPEG provider by class
                    // name; if more than one matched, the last would be kept.
                    for(final Iterator<ImageReaderSpi> it = reg.getServiceProviders(ImageReaderSpi.class, true); it.hasNext();) {
                        final ImageReaderSpi spi = it.next();
                        // setOrdering(category, first, second) makes the JDK JPEG provider come
                        // before the one just registered whenever providers are iterated in order,
                        // as ImageIO does when choosing readers; without a JDK provider no
                        // ordering is set.
                        if( spi.getClass().getName().equals("com.sun.imageio.plugins.jpeg.JPEGImageReaderSpi") ) {
                            jpegSpi = spi;
                        }
                    }
                    // (firstClass, secondClass)
                    if( jpegSpi != null )
                        reg.setOrdering(ImageReaderSpi.class, jpegSpi, readerSpi);
                }
            }
            catch( Exception e ) {
                // Only this name is skipped; registration of the remaining reader names continues.
                LOG.error("Cannot register reader:" + readerClassName, e);
            }
        }
    }
    
    /**
     * Регистрация служб для обеспечения ввода-вывода
     * 
     * @param reg
     *            реестр служб
     */
    private static final void registerStreams(final IIORegistry reg) {
        // Stream providers are loaded, instantiated and registered by reflection in the same way
        // as the readers; one that fails is logged and skipped.
        final String[] spis = {
            "com.github.jaiimageio.impl.stream.ChannelImageOutputStreamSpi",
            "com.github.jaiimageio.impl.stream.ChannelImageInputStreamSpi"
        };
        for(int i = 0; i < spis.length; i++) {
            final String spiClassName = spis[i];
            try {
                final Class<?> spiClass = Class.forName(spiClassName);
                // регистрируем спи
                final IIOServiceProvider spi = (IIOServiceProvider)spiClass.newInstance();
                // registerServiceProvider places the provider in every registry category whose
                // interface it implements, here input or output stream creation.
                reg.registerServiceProvider(spi);
                if( LOG.isInfoEnabled() ) LOG.info("Registered IO stream spi: " + spiClassName);
            }
            catch( Exception e ) {
                LOG.error("Cannot IO stream spi:" + spiClassName, e);
            }
        }
    }

    /**
     * Регистрация служб для записи.
     *
     * @param reg
     *            реестр служб
     */
    private static final void registerWriters(final IIORegistry reg) {
        // Writer providers follow the same load, instantiate, register and log pattern as the
        // readers, with no ordering or deregistration step.
        final String[] writers = {
                "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterSpi",
                "com.sun.media.imageioimpl.plugins.wbmp.WBMPImageWriterSpi",
                "com.sun.media.imageioimpl.plugins.bmp.BMPImageWriterSpi",
                "com.sun.media.imageioimpl.plugins.gif.GIFImageWriterSpi",
                "com.sun.media.imageioimpl.plugins.pnm.PNMImageWriterSpi",
                "com.sun.media.imageioimpl.plugins.raw.RawImageWriterSpi",
                "com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi"
            };
        for(int i = 0; i < writers.length; i++) {
            final String writerClassName = writers[i];
            try {
                final Class<?> writerClass = Class.forName(writerClassName);
                final ImageWriterSpi writerSpi = (ImageWriterSpi)writerClass.newInstance();
                reg.registerServiceProvider(writerSpi);
                if( LOG.isInfoEnabled() ) LOG.info("Registered writer: " + writerClassName);
            }
            catch( Exception e ) {
                LOG.error("Cannot register writer:" + writerClassName, e);
            }
        }
    }
}
