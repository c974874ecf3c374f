package com.garmedor.image.internal;

import com.garmedor.image.internal.common.IOUtil;
import com.garmedor.image.internal.common.ImageOpUtil;
import com.deltopia.StringUtil;
import com.deltopia.util.logging.ToString;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Снабжает изображением.
 */
public class ImageLoader {
    private static final boolean ATTACH_DEV_LISTENER = false;
    
    /** Журнал */
    private static final Logger LOG = LoggerFactory.getLogger(ImageLoader.class);
    
    // старается определить количество кадров в изображении
    private static final boolean REAL_FRAMES_COUNT = false;
    
    private static final boolean READ_JAI = true;
    
    static {
        ImageRegister.initialize();
    }
    
    /**
     * Streams that are ImageInputStream are closed through their own overload; any other Closeable
     * is closed quietly; File, byte[] and other sources are left untouched.
     */
    private static final void closeSource(final Object source) {
        if( source instanceof ImageInputStream )
            IOUtil.closeSilent((ImageInputStream)source);
        else if( source instanceof Closeable )
            IOUtil.closeSilent((Closeable)source);
    }
    
    /**
     * Составляет сообщение об ошибке для пользователя
     *
     * @param cause
     *            причина ошибки
     * @return сообщение об ошибке
     */
    public static String composeErrorMessage(final String cause) {
        final String c = StringUtil.isEmpty(cause) ? Msg.ImageLoader_errCannotRead : cause;
        return NLS.bind(Msg.ImageLoader_errCauseAction, c, Msg.ImageLoader_errEmailSupport);
    }
    
    /**
     * Определяет фактор subsample
     *
     * @param originalDimension
     *            оригинальный размер
     * @param outputDimension
     *            требуемый размер
     * @return фактор, например 3
     */
    private static final int computeSubsampleFactor(final int originalDimension, final int outputDimension) {
        // Worked numbers: original 1000, output 250 gives (999)/(249) = 4, so every 4th pixel is
        // kept and the result is about 250 wide. Subtracting one from both sides keeps the last
        // sample inside the original.
        int factor;
        if( outputDimension > originalDimension )
            factor = 1;
        else if( outputDimension == 1 ) factor = originalDimension;
        else factor = (originalDimension - 1) / (outputDimension - 1);
        
        // An output of 0 or below makes the divisor zero or negative, which would throw or give a
        // factor below 1; those cases must not reach the division with output 1, and any factor
        // under 1 is clamped up here.
        if( factor < 1 ) factor = 1;
        
        return factor;
    }
    
    private static final Iterator<ImageReader> getImageReaders(final ImageInputStream stream) throws IOException {
        assert stream != null;
        
        // ImageIO.getImageReaders returns an empty iterator rather than null when no reader
        // matches, so the empty case is turned into a user-facing IIOException here.
        final Iterator<ImageReader> it = ImageIO.getImageReaders(stream);
        if( !it.hasNext() )
            throw new IIOException(composeErrorMessage(Msg.ImageLoader_errNoReader));
        return it;
    }
    
    /**
     * Определяет фактор subsampling для сжимаемого изображения
     * 
     * @param sourceWidth
     *            ширина исходного изображения
     * @param sourceHeight
     *            высота исходного изображения
     * @param destWidth
     *            требуемая ширина
     * @param destHeight
     *            требуемая высота
     * @return фактор subsampling
     */
    private static final int subsampling(final int sourceWidth, final int sourceHeight, final int destWidth,
            final int destHeight) {
        // The smaller of the two factors is used so neither side drops below its requested size;
        // e.g. 1000x400 to 250x200 gives min(4, 2) = 2.
        final int wf = computeSubsampleFactor(sourceWidth, destWidth);
        final int hf = computeSubsampleFactor(sourceHeight, destHeight);
        return Math.min(wf, hf);
    }
    
    private static final String toString(final Object source) {
        if( source instanceof File )
            return "file: " + ((File)source).getPath();
        if( source instanceof byte[] )
            return "byte[]: " + ((byte[])source).length;
        if( source instanceof InputStream )
            return "stream: " + source;
        return String.valueOf(source);
    }
    
    // прослушиватели чтения по их типу
    private final Map<Class<? extends EventListener>, EventListener> listeners = new HashMap<>(3);
    
    /** Высота тайла */
    private int tileHeight = 512;
    
    /** Ширина тайла */
    private int tileWidth = 512;

    /**
     * Инициализация
     *
     */
    public ImageLoader() {
    }
    
    /**
     * Инициализация
     *
     * @param width
     *            ширина тайла
     * @param height
     *            высота тайла
     */
    public ImageLoader(final int width, final int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }

    public final int getTileHeight() {
        return tileHeight;
    }

    public final int getTileWidth() {
        return tileWidth;
    }

    private ImageInputStream obtainImageInputStream(final Object source) throws IOException {
        if( source instanceof ImageInputStream )
            return (ImageInputStream)source;
        final ImageInputStream stream = ImageIO.createImageInputStream(source);
        if( stream == null ) throw new IIOException(composeErrorMessage("Cannot read image from " + toString(source)));
        return stream;
    }
    
    /**
     * Читает изображение в полном размере tiled.
     * 
     * @param file
     *            файл с изображением
     * @return изображение
     * @throws IOException
     *             ошибка чтения
     * @throws NullPointerException
     *             аргумент неинициализирован
     */
    public final PlanarImage readFile(final File file) throws NullPointerException, IOException {
        if( file == null ) throw new NullPointerException("file");
        return readTiled(file);
    }
    
    /**
     * Читает дескриптор изображения
     * 
     * @param file
     *            файл с изображением
     * @return дескриптор
     * @throws IOException
     *             ошибка чтения
     */
    public ImageInfo readImageDescriptor(final File file) throws IOException {
        return readImageDescriptorImpl(file, true);
    }
    
    /**
     * Читает дескриптор изображения
     *
     * @param source
     *            источник изображения
     * @return дескриптор
     * @throws IOException
     *             ошибка чтения
     */
    public ImageInfo readImageDescriptor(final Object source) throws IOException {
        return readImageDescriptorImpl(source, false);
    }
    
    private ImageInfo readImageDescriptorImpl(final Object source, final boolean closeStream) throws IOException {
        assert source != null;
        final ImageInputStream stream = obtainImageInputStream(source);
        final long start = stream.getStreamPosition();
        try {
            final Iterator<ImageReader> it = getImageReaders(stream);
            while( it.hasNext() ) {
                final ImageReader r = it.next();
                try {
                    return readImageDescriptorWithReader(stream, r);
                }
                catch( IOException e ) {
                    // On failure the next reader is tried, and only the last reader's exception
                    // reaches the caller; earlier failures are only logged.
                    if( it.hasNext() ) { // пробуем следующий reader
                        LOG.warn("Read failed with reader " + r + ": " + e);
                        stream.seek(start);
                    }
                    else throw e;
                }
            }
            // Reached only if the iterator yields nothing, which getImageReaders already rules out
            // by throwing.
            throw new IllegalStateException();
        }
        finally {
            // A File-based source gets a stream created here, so it is closed here;
            // caller-supplied sources are left open for the caller.
            if( closeStream ) IOUtil.closeSilent(stream);
        }
    }
    
    /**
     * Читает дескриптор изображения с указанным image reader
     * 
     * @param stream
     *            поток
     * @param reader
     *            читатель изображений
     * @return информация
     * @throws IOException
     *             ошибка чтения
     */
    private ImageInfo readImageDescriptorWithReader(final ImageInputStream stream, final ImageReader reader)
            throws IOException {
        assert stream != null;
        assert reader != null;
        
        try {
            final String srcFormat = reader.getFormatName();
            final ImageStoreFormat format = ImageStoreFormat.fromString(srcFormat);
            if( format == ImageStoreFormat.UNKNOWN )
                throw new IIOException("Unsupported format " + srcFormat);
            // seekForwardOnly and ignoreMetadata are both true, so only image 0 is inspected; with
            // REAL_FRAMES_COUNT false getNumImages(false) may return -1 when the count needs a
            // full scan.
            reader.setInput(stream, true, true);
            final int frames = REAL_FRAMES_COUNT? reader.getNumImages(true) : reader.getNumImages(false);
            final int width = reader.getWidth(0);
            final int height = reader.getHeight(0);
            // Zero or negative sizes are reported as invalid dimensions rather than passed into
            // ImageInfo.
            if( width <= 0 || height <= 0 )
                throw new IIOException(composeErrorMessage(NLS.bind(Msg.ImageLoader_errInvalidDimensions,
                        Integer.valueOf(width), Integer.valueOf(height))));

            final Iterator<ImageTypeSpecifier> it = reader.getImageTypes(0);
            // The first listed image type supplies the colour and sample model stored in
            // ImageInfo.
            if( !it.hasNext() ) throw new IIOException(composeErrorMessage(""));
            final ImageTypeSpecifier spec = it.next();
            
            if( LOG.isDebugEnabled() ) {
                try {
                    LOG.debug(new ToString().append("Stream Metadata", reader.getStreamMetadata()).toString());
                    LOG.debug(new ToString().append("Image 0 Metadata", reader.getImageMetadata(0)).toString());
                }
                catch( Exception e ) {
                    LOG.warn("Cannot read meta data because of " + e);
                }
            }
            
            return new ImageInfo(format, frames, width, height, spec.getColorModel(), spec.getSampleModel());
        }
        catch( RuntimeException e ) {
            throw new IIOException(NLS.bind(Msg.ImageLoader_errCauseAction, e.getLocalizedMessage(),
                    Msg.ImageLoader_errEmailSupport), e);
        }
        finally {
            // The reader is disposed on every path, so it must not be used after this method
            // returns.
            reader.dispose();
        }
    }
    
    /**
     * Читает изображение на заданном source в режиме tiled. Изображение может иметь разную палитру, но в результате
     * получим цветное изображение.
     * 
     * @param source
     *            источник изображения
     * @param subsample
     *            коэффициент субсэмплинга
     * @param closeSource
     *            <code>true</code> если надо закрыть source после использования
     * @return изображение
     * @throws IllegalArgumentException
     *             недопустимые аргументы
     * @throws IIOException
     *             ошибка чтения
     * @throws IOException
     *             ошибка ввода-вывода
     */
    private PlanarImage readImpl(final Object source, final int subsample, boolean closeSource)
            throws IllegalArgumentException, IOException {
        // Only File and InputStream are accepted here even though obtainImageInputStream can wrap
        // other types.
        if( !(source instanceof File) && !(source instanceof InputStream) )
            throw new IllegalArgumentException("Invalid source: " + source);
        if( subsample < 1 ) throw new IllegalArgumentException("Invalid subsample coefficient: " + subsample);
        
        final ImageInputStream stream = obtainImageInputStream(source);
        final long start = stream.getStreamPosition();
        // перебираем все возможные reader и пытаемся прочитать изображение, если не получается
        // вывести исключение (причем последнее)
        final Iterator<ImageReader> it;
        try {
            it = getImageReaders(stream);
        }
        catch( IOException e ) {
            // The stream was opened here for the source, so it is closed when no reader takes it.
            IOUtil.closeSilent(stream);
            throw e;
        }
        while( it.hasNext() ) {
            final ImageReader reader = it.next();
            try {
                // конвертируем изображения в RGB
                final PlanarImage res = ImageOpUtil.convertToRGB(readImplWithReader(stream, reader, subsample));
                // Touching the width forces the image to be materialised inside the try, so a
                // decode failure surfaces here as an exception that moves on to the next reader.
                res.getWidth();
                if( LOG.isInfoEnabled() ) {
                    LOG.info(new ToString().append("Create", res).toString());
                }
                return res;
            }
            catch( IOException e ) {
                if( it.hasNext() ) { // пробуем следующий reader
                    LOG.warn("Read failed with reader " + reader + ": " + e);
                    stream.seek(start);
                }
                else {
                    // On the last reader's failure the stream opened here and the source are
                    // closed regardless of the caller's flag before the exception propagates.
                    IOUtil.closeSilent(stream);
                    closeSource = true;
                    throw e;
                }
            }
            finally {
                // This runs after every reader attempt, so with closeSource true the source is
                // closed after the first attempt even when a later reader will be tried.
                if( closeSource ) closeSource(source);
            }
        }
        throw new IllegalStateException();
    }
    
    /**
     * Читает изображение полностью вплоть до этапа получения промежуточных данных.
     * 
     * @param stream
     *            поток изображения
     * @param reader
     *            декодер потока
     * @param subsample
     *            коэффициент subsample
     * @return оригинальное изображение
     * @throws IIOException
     *             ошибка при чтении
     */
    private PlanarImage readImplWithReader(final ImageInputStream stream, final ImageReader reader, final int subsample)
            throws IOException {
        try {
            final PlanarImage planarImage;
            ImageReadParam param = null;
            if( subsample > 1 ) {
                param = new ImageReadParam();
                // Subsampling starts at offset 0,0 and keeps every subsample-th pixel on both
                // axes; a value of 1 needs no ReadParam.
                param.setSourceSubsampling(subsample, subsample, 0, 0);
            }
            ParameterBlockJAI pb = null;
            if( READ_JAI ) {
                pb = new ParameterBlockJAI("ImageRead"); //$NON-NLS-1$
                pb.setParameter("Input", stream); //$NON-NLS-1$
                pb.setParameter("ReadThumbnails", Boolean.FALSE); //$NON-NLS-1$
                pb.setParameter("VerifyInput", Boolean.TRUE); //$NON-NLS-1$
                if( param != null )
                    pb.setParameter("ReadParam", param); //$NON-NLS-1$
                pb.setParameter("Reader", reader); //$NON-NLS-1$
                addListeners(reader);
                // Создаем tiled изображение
                final ImageLayout iml = new ImageLayout();
                iml.setTileWidth(this.tileWidth);
                iml.setTileHeight(this.tileHeight);
                // Tile grid offsets of 0 align tiles with the image origin, giving tiles of
                // tileWidth x tileHeight from the top-left corner.
                iml.setTileGridXOffset(0);
                iml.setTileGridYOffset(0);
                // вот тут все чтение происходит
                planarImage = JAI.create("ImageRead", pb, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, iml)); //$NON-NLS-1$
                // Touching the width makes the deferred JAI operation run now, so read errors are
                // raised inside this try and wrapped.
                planarImage.getWidth();
                if( planarImage.getSampleModel() == null )
                    throw new IIOException(composeErrorMessage(Msg.ImageReader_errNoSampleModel));
            }
            else {
                throw new UnsupportedOperationException("TODO");
            }
            
            return planarImage;
        }
        catch( RuntimeException e ) {
            // Runtime errors from JAI become IIOException so readImpl treats them like any other
            // reader failure.
            throw new IIOException("Failed to load", e);
        }
    }
    
    /**
     * Читает уменьшенное изображение из файла
     * 
     * @param file
     *            файл
     * @param width
     *            ожидаемая ширина
     * @param height
     *            ожидаемая высота
     * @return изображение, прочитанное одним из reader'ов
     * @throws IOException
     *             ошибка чтения из потока
     */
    public final PlanarImage readThumbnail(final File file, final int width, final int height) throws IOException {
        if( file == null ) throw new NullPointerException("file");
        final ImageInputStream stream = ImageIO.createImageInputStream(file);
        if( stream == null ) throw new IIOException(composeErrorMessage(""));
        return readThumbnail(stream, width, height);
    }
    
    /**
     * Читает уменьшенное изображение из потока и закрывает поток. Изображение полностью выгружается в
     * память.
     * 
     * @param stream
     *            поток данных
     * @param width
     *            ожидаемая ширина
     * @param height
     *            ожидаемая высота
     * @return изображение, прочитанное одним из reader'ов
     * @throws IOException
     *             ошибка чтения из потока
     */
    private final PlanarImage readThumbnail(final ImageInputStream stream, final int width, final int height)
            throws IOException {
        assert stream != null;
        // The start time is only taken when info logging is on, since it is only used in the info
        // message.
        final long time = LOG.isInfoEnabled()? System.currentTimeMillis() : 0;
        try {
            final Iterator<ImageReader> it = getImageReaders(stream);
            while( it.hasNext() ) {
                final ImageReader reader = it.next();
                try {
                    // seek=false and ignoreMetadata=false are used here, unlike the descriptor
                    // read.
                    reader.setInput(stream, false, false); // seek=false
                    addListeners(reader);
                    final ImageReadParam param = reader.getDefaultReadParam();
                    
                    final int inputWidth = reader.getWidth(0);
                    final int inputHeight = reader.getHeight(0);
                    
                    final Scale sc = Scale.create(inputWidth, inputHeight, width, height);
                    // Subsampling is applied only when a scale is needed; the factor is computed
                    // against the scaled size, so the result may be larger than width x height.
                    if( !sc.isIdentity() ) {
                        final Dimension out = sc.multiply(new Dimension(inputWidth, inputHeight));
                        final int factor = subsampling(inputWidth, inputHeight, out.width, out.height);
                        if( LOG.isInfoEnabled() ) {
                            LOG.info("Set sub-sampling: " + factor + ", input=" + inputWidth + 'x' + inputHeight
                                    + ", output=" + width + 'x' + height);
                        }
                        param.setSourceSubsampling(factor, factor, 0, 0);
                    }
                    final BufferedImage res = reader.read(0, param);
                    if( LOG.isInfoEnabled() ) {
                        LOG.info("Load thumbnail: " + res.getWidth() + 'x' + res.getHeight() + ", output=" + width
                                + 'x' + height + " for " + (System.currentTimeMillis() - time) + " ms");
                    }
                    return PlanarImage.wrapRenderedImage(res);
                }
                catch( IOException e ) {
                    if( it.hasNext() ) // пробуем следующий reader
                        LOG.warn("Read failed with reader " + reader + ": " + e);
                    else {
                        throw e;
                    }
                }
                finally {
                    // Each reader is disposed after its attempt whether it succeeded or not.
                    reader.dispose();
                }
            }
        }
        finally {
            // The stream is always closed here, so callers must not reuse it after this method.
            stream.close();
        }
        // Reached only if no reader was returned, which getImageReaders prevents by throwing.
        throw new IllegalStateException();
    }

    /**
     * Читает изображение в полном размере tiled.
     * 
     * @param file
     *            файл с изображением
     * @return Изображение
     * @throws IOException
     *             ошибка чтения
     */
    private PlanarImage readTiled(final File file) throws IOException {
        return readImpl(file, 1, false);
    }

    /**
     * Читает изображение в полном размере tiled.
     * 
     * @param file
     *            файл с изображением
     * @param subsample
     *            коэффициент subsample
     * @return изображение
     * @throws IOException
     *             ошибка чтения
     * @throws IllegalArgumentException
     *             ошибка аргумента
     * @throws NullPointerException
     *             аргумент неинициализирован
     */
    public PlanarImage readTiled(final File file, final int subsample) throws NullPointerException,
            IllegalArgumentException, IOException {
        return readImpl(file, subsample, false);
    }
    
    /**
     * Читает изображение в полном размере tiled.
     * 
     * @param source
     *            источник изображения
     * @param subsample
     *            коэффициент subsample
     * @return изображение
     * @throws IOException
     *             ошибка чтения
     */
    public PlanarImage readTiled(final Object source, final int subsample) throws IllegalArgumentException,
            IOException {
        return readImpl(source, subsample, false);
    }
    
    /** Adds the registered read listeners to the reader; a type with none adds null, which is ignored. */
    private void addListeners(final ImageReader reader) {
        reader.addIIOReadProgressListener((IIOReadProgressListener)listeners.get(IIOReadProgressListener.class));
        reader.addIIOReadUpdateListener((IIOReadUpdateListener)listeners.get(IIOReadUpdateListener.class));
        reader.addIIOReadWarningListener((IIOReadWarningListener)listeners.get(IIOReadWarningListener.class));
    }

    /**
     * Аналогично {@link #setUpdateListener(IIOReadUpdateListener)}
     * 
     * @param progressListener
     *            прослушиватель или <code>null</code>
     */
    public final void setProgressListener(final IIOReadProgressListener progressListener) {
        // Listeners are kept one per type; passing null removes the registered one.
        if( progressListener == null )
            listeners.remove(IIOReadProgressListener.class);
        else
            listeners.put(IIOReadProgressListener.class, progressListener);
    }

    /**
     * Устанавливает высоту тайла
     * 
     * @param tileHeight
     *            новая высота тайла
     */
    public final void setTileHeight(final int tileHeight) throws IllegalArgumentException {
        if( tileHeight <= 0 ) throw new IllegalArgumentException("Non-positive height");
        this.tileHeight = tileHeight;
    }
    
    /**
     * Устанавливает ширину тайла
     * 
     * @param tileWidth
     *            новая ширина тайла
     */
    public final void setTileWidth(final int tileWidth) throws IllegalArgumentException {
        if( tileWidth <= 0 ) throw new IllegalArgumentException("Non-positive width");
        this.tileWidth = tileWidth;
    }
    
    /**
     * Аналогично {@link #setWarningListener(IIOReadWarningListener)}
     * 
     * @param updateListener
     *            прослушиватель или <code>null</code>
     */
    public final void setUpdateListener(final IIOReadUpdateListener updateListener) {
        if( updateListener == null )
            listeners.remove(IIOReadUpdateListener.class);
        else
            listeners.put(IIOReadUpdateListener.class, updateListener);
    }
    
    /**
     * Устанавливает прослушиватель событий, которые вызывают предупреждение при чтении изображения.
     * 
     * @param warningListener
     *            прослушиватель или <code>null</code>
     */
    public final void setWarningListener(final IIOReadWarningListener warningListener) {
        if( warningListener == null )
            listeners.remove(IIOReadWarningListener.class);
        else
            listeners.put(IIOReadWarningListener.class, warningListener);
    }
}
