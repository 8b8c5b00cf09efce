/*
 * Loads one or more image frames named by applet parameters and downloads their raw bytes. When
 * the bytes start with the three header values, it strips the header, reads an expiry date and
 * XOR-decrypts the rest with either a generated table or a key carried in the file; it then
 * decides from the host, a domain list or key hashes, and the expiry, whether the image may be
 * shown. init reads parameters, detects the platform, loads an optional watermark and creates the
 * offscreen buffer that every draw method paints into; start then loads all frames on the calling
 * thread before launching the animation thread. paint chooses what to draw from the shared
 * loading, errorMessage, style, mouseInside and currentFrame fields, while the mouse handlers
 * change mouseInside, the status bar and the link. loadFrames must set copySafe and keySeed from
 * the first frame before decodeImage consults them, and decodeImage reports refusals back through
 * pendingError.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Vector;

public class ArtistScopeViewer extends Applet
    implements ImageObserver,
               Runnable,
               MouseListener, MouseMotionListener
{
    
    //==========================================================================
    //  Instance variables
    //==========================================================================
    
    private String codeHost         = null ;
    /**
     * Set by detectPlatform when the code base has no host; while true, every domain check is
     * skipped and decodeImage applies its offline refusal rules instead.
     */
    private boolean offline         = false ;
    private int     osType          = 0 ;       // 0: unknown   2: WinNT
    /**
     * False when the JVM vendor string matches either checked name; together with osType 3 it
     * selects unscaled drawing in drawFrame and an unwaited prepareImage in setFrame.
     */
    private boolean standardJvm     = false ;   //                1: Win95
                                                //                3: Macintosh
                                                //                4: Linux
    
    private String  style           = "ImageLink" ;
    private String  label           = "Gallery Viewer Pro - Click to view the image" ;
    private String  message         = "Press here" ;
    private String  loadingText     = "Please wait while the image downloads..." ;
    private String  aboutUrl        = "http://www.galleryviewer.example/aboutart.htm" ;
    private String  linkUrl         = "" ;
    private Color   borderColor     = Color.black ;
    private Color   textColor       = Color.white ;
    private int     borderWidth     = 0 ;
    private boolean hasWatermark    = false ;
    private Image   watermarkImage  = null ;
    private int     watermarkAlignment = 5 ;    // center
    private boolean linuxAllowed    = false ;
    private boolean macAllowed      = false ;
    private boolean windowsAllowed  = false ;
    private boolean copySafe        = false ;
    /**
     * Stays -1 until loadFrames inspects the first frame URL and sets 0x13 or 0x7F; computeHash
     * and computeKeyCheck mix it into every output character, so results depend on that choice.
     */
    private int     keySeed         = -1 ;
    private int     width           = 0 ;
    private int     height          = 0 ;
    private String  errorMessage    = "" ;
    /**
     * Written by decodeImage when it refuses a frame; loadFrames moves it into errorMessage,
     * clears it and stops reading further frames.
     */
    private String  pendingError    = "" ;
    /**
     * 0 means no header, 1 the generated code table, 2 a key string read from the file;
     * parseHeader sets it per frame and keeps the previous value when header byte 3 is neither 3
     * nor 1.
     */
    private int     encryptionMode  = 0 ;
    /**
     * Only ever set to true, so once one frame passes a domain check every later frame inherits
     * the result.
     */
    private boolean domainAllowed   = false ;
    /**
     * Likewise only ever set to true, by any frame whose expiry date has passed, and it then
     * affects the refusal rules for later frames.
     */
    private boolean expired         = false ;
    /**
     * Filled by extractKey in mode 2 and compared against hashes of the host by isDomainMatch.
     */
    private String  keyString       = "" ;
    private Calendar expiryDate     = null ;
    /**
     * Every draw method paints into this buffer through offscreenGraphics and paint copies it to
     * the screen in one drawImage, so its size is fixed at the applet size read in init.
     */
    private Image   offscreenImage      = null ;
    private Graphics offscreenGraphics  = null ;
    private Image   frames[]        = null ;
    private int     frameCount      = 0 ;
    private int     frameDelay      = 0 ;               // in milliseconds
    private int     currentFrame    = 0 ;               // currently displayed image
    private Thread  animationThread = null ;
    private boolean stopped         = false ;           // animation thread is stopped
    private boolean loading         = true ;            // still preloading the image frames
    /**
     * Set and cleared by mouseEntered and mouseExited; the TextFirst, ImageFirst and ImageImage
     * styles choose what to draw from it.
     */
    private boolean mouseInside     = false ;
    
    
    
    //==========================================================================
    //  Construction and initialization
    //==========================================================================
    
    public void init()
    {
        // detectPlatform must run before anything below because the offline flag, osType and
        // codeHost it sets are read by the watermark and frame loading that follow.
        logMessage( "ArtistScopeViewer v4.1" );
        
        // Establish the platform and store it in global variables.
        detectPlatform();
        
        // Retrieve parameters and set initial values.
        this.frameCount = this.getIntParam( "FrameCount" );
        // A missing FrameCount parameter yields -1, leaving frames null so loadFrames later
        // reports the error; a non-numeric value makes Integer.parseInt throw out of init.
        if ( this.frameCount > 0 )
        {
            this.frames = new Image[this.frameCount];
            if ( this.frameCount == 1 )
            {
                logMessage( "Loading 1 image..." );
            }
            else
            {
                logMessage( "Loading " + this.frameCount + " images..." );
            }
        }
        
        this.frameDelay = this.getIntParam( "FrameDelay" );
        // Only the missing marker -1 falls back to one second; any other value, including zero, is
        // passed to Thread.sleep by run as given.
        if ( this.frameDelay == -1 )
        {
            this.frameDelay = 1000 ;
        }
        
        String value = this.getParameter( "Style" );
        if ( value != null && value.length() > 0 )
        {
            this.style = value ;
        }
        
        value = this.getParameter( "Label" );
        if ( value != null && value.length() > 0 )
        {
            this.label = value ;
        }
        
        value = this.getParameter( "Message" );
        if ( value != null && value.length() > 0 )
        {
            this.message = value ;
        }
        
        value = this.getParameter( "Link" );
        if ( value != null && value.length() > 0 )
        {
            this.linkUrl = value ;
        }
        
        value = this.getParameter( "Loading" );
        if ( value != null && value.length() > 0 )
        {
            this.loadingText = value ;
        }
        
        // Parsed as hexadecimal, so "FF0000" becomes 16711680 and new Color builds opaque red from
        // its low 24 bits; negative results are treated like a missing parameter and keep the
        // default.
        int colorValue = this.getIntParamRadix( "BorderColor", 16 );
        if ( colorValue > -1 )
        {
            this.borderColor = new Color( colorValue );
        }
        
        colorValue = this.getIntParamRadix( "TextColor", 16 );
        if ( colorValue > -1 )
        {
            this.textColor = new Color( colorValue );
        }
        
        // The border is the inset in pixels used by drawFrame and drawWatermark on every side; a
        // missing parameter means no inset.
        this.borderWidth = this.getIntParam( "Border" );
        if ( this.borderWidth == -1 )
        {
            this.borderWidth = 0 ;
        }
        
        
        // Load the watermark if this image is using one.
        loadWatermark();
        
        // Size is sampled once here, so later resizing neither reallocates the buffer nor changes
        // the layout arithmetic in the draw methods.
        this.width = getSize().width ;
        this.height = getSize().height ;
        this.offscreenImage = createImage( this.width , this.height );
        this.offscreenGraphics = this.offscreenImage.getGraphics();
        
        // Fill the buffer with the border color.
        this.offscreenGraphics.setColor( this.borderColor );
        // Pre-filling the buffer means the border colour is what shows before the first frame or
        // text is drawn.
        this.offscreenGraphics.fillRect( 0 , 0 , this.width , this.height );
        
        addMouseListener( this );
        addMouseMotionListener( this );
    }
    
    
    public void start()
    {
        // Runs synchronously on the thread that called start, so every frame is downloaded,
        // decoded and waited on before the animation thread exists; each further start reloads all
        // frames and starts a fresh thread.
        loadFrames();
        
        // start the animation if necessary
        this.stopped = false;
        // Assigning the new thread to the field is what makes any earlier thread's loop condition
        // in run fail, so that thread ends after its current sleep.
        this.animationThread = new Thread( this );
        this.animationThread.start();
    }
    
    
    public void stop()
    {
        // run only checks this flag after each sleep, so the thread ends at most one frameDelay
        // later.
        this.stopped = true;
    }
    
    
    public void run()
    {
        // Only the two animated styles need a timer; for every other style the thread returns at
        // once.
        if ( this.style.equals("ImageImage") || this.style.equals("SlideShow") )
        {
            Thread curThread = Thread.currentThread();
            // Comparing with the field lets start retire an older thread simply by assigning a new
            // one, without interrupting it.
            while ( this.animationThread == curThread && !this.stopped )
            {
                try
                {
                    Thread.sleep( this.frameDelay );
                }
                catch ( InterruptedException e )
                {
                    return;
                }
                
                // Frames advance only after loading finished without error, so the index never
                // points at a slot setFrame has not filled.
                if ( this.errorMessage.length() == 0 && !this.loading )
                {
                    // The increment and wrap happen as one step under the applet's lock; with
                    // frameCount 3 the index runs 0, 1, 2, 0.
                    synchronized( this )
                    {
                        this.currentFrame++;
                        if ( this.currentFrame >= this.frameCount )
                        {
                            this.currentFrame = 0;
                        }
                    }
                    
                    // Only asks for a repaint; drawSlideFrame reads currentFrame when paint
                    // actually runs.
                    repaint();
                }
            }
        }
    }
    
    
    
    //==========================================================================
    //  Image observer
    //==========================================================================
    
    private void waitForImage( Image image )
    {
        // Blocks the caller until the tracker reports the image complete or failed; an
        // interruption or other exception is only logged and the method returns anyway, so callers
        // cannot rely on the image being usable afterwards.
        MediaTracker tracker = new MediaTracker( this );
        tracker.addImage( image , 0 );
        try
        {
            tracker.waitForAll();
        }
        catch ( Exception e )
        {
            logMessage( e.toString() );
        }
    }
    
    
    public boolean imageUpdate( Image img , int infoflags , int x , int y , int width , int height )
    {
        // Partial pixels and new animation frames each trigger a repaint, and returning true keeps
        // further updates coming.
        if ( ( infoflags & ImageObserver.SOMEBITS ) > 0 )
        {
            repaint();
        }
        else if ( ( infoflags & ImageObserver.FRAMEBITS ) > 0 )
        {
            repaint();
        }
        else if ( ( infoflags & ImageObserver.ALLBITS ) > 0 )
        {
            // Returning false once all bits are in tells AWT this observer needs no further
            // updates for that image.
            repaint();
            return false;
        }
        return true;
    }
    
    
    /**
     * AWT's default update clears the area before calling paint; going straight to paint skips
     * that because the offscreen buffer already covers the whole applet.
     */
    public void update( Graphics g )
    {
        paint( g );
    }
    
    
    public void paint( Graphics g )
    {
        if ( g == null )
        {
            logMessage( "Fatal error!" );
            return;
        }
        
        // An error message overrides every style; otherwise the loading text is shown until
        // setFrame clears loading.
        if ( this.errorMessage.length() == 0 )
        {
            if ( this.loading )
            {
                drawLoadingText();
            }
            else if ( this.style.equals("TextFirst") )
            {
                drawTextFirst( true );
            }
            else if ( this.style.equals("ImageFirst") )
            {
                drawTextFirst( false );
            }
            else if ( this.style.equals("ImageImage") )
            {
                drawAlternatingFrames();
            }
            else if ( this.style.equals("SlideShow") )
            {
                drawSlideFrame();
            }
            else
            {
                // ImageLink and any unrecognised style show only the first frame.
                drawFirstFrame();
            }
        }
        else
        {
            drawWrappedText( this.errorMessage );
        }
        
        // Every branch above only draws into the offscreen buffer; this single copy is what
        // reaches the screen.
        g.drawImage( this.offscreenImage , 0 , 0 , this );
    }
    
    
    
    //==========================================================================
    //  Image loading
    //==========================================================================
    
    private void loadWatermark()
    {
        // A missing Watermark parameter turns the watermark off and leaves alignment and the
        // per-platform flags at their defaults, which isPlatformAllowed then treats as refusal for
        // every platform.
        String paramValue = this.getParameter( "Watermark" );
        if ( paramValue == null )
        {
            this.hasWatermark = false;
            return;
        }
        
        this.hasWatermark = true;
        // Relative names resolve against the code base; the image is fetched and waited on here so
        // drawWatermark can read its width and height later.
        URL imageUrl = buildUrl( paramValue );
        logMessage( "Download watermark from " + imageUrl.toString() );
        this.watermarkImage = getImage( imageUrl );
        prepareImage( this.watermarkImage , this );
        waitForImage( this.watermarkImage );
        
        // Names are matched without case; an unknown name keeps the current value, initially 5,
        // the centre.
        String alignment = this.getParameter( "WatermarkAlignment" );
        if ( alignment == null )
        {
            alignment = "Center" ;
        }
        if ( alignment.compareToIgnoreCase("TopLeft") == 0 )
        {
            this.watermarkAlignment = 7 ;
        }
        else if ( alignment.compareToIgnoreCase("Top") == 0 )
        {
            this.watermarkAlignment = 8 ;
        }
        else if ( alignment.compareToIgnoreCase("TopRight") == 0 )
        {
            this.watermarkAlignment = 9 ;
        }
        // This second chain starts with a plain if, so the three top names set above find no match
        // here and keep the value just assigned.
        if ( alignment.compareToIgnoreCase("Left") == 0 )
        {
            this.watermarkAlignment = 4 ;
        }
        else if ( alignment.compareToIgnoreCase("Center") == 0 )
        {
            this.watermarkAlignment = 5 ;
        }
        else if ( alignment.compareToIgnoreCase("Right") == 0 )
        {
            this.watermarkAlignment = 6 ;
        }
        else if ( alignment.compareToIgnoreCase("BottomLeft") == 0 )
        {
            this.watermarkAlignment = 1 ;
        }
        else if ( alignment.compareToIgnoreCase("Bottom") == 0 )
        {
            this.watermarkAlignment = 2 ;
        }
        else if ( alignment.compareToIgnoreCase("BottomRight") == 0 )
        {
            this.watermarkAlignment = 3 ;
        }
        
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing parameter
        // means the platform is not allowed.
        this.linuxAllowed = Boolean.valueOf( this.getParameter("WatermarkLinux") );
        this.macAllowed = Boolean.valueOf( this.getParameter("WatermarkMacintosh") );
        this.windowsAllowed = Boolean.valueOf( this.getParameter("WatermarkWindows") );
    }
    
    
    private void loadFrames()
    {
        // A missing or non-positive FrameCount ends loading at once with an error instead of
        // running an empty loop.
        if ( this.frameCount < 1 )
        {
            this.loading = false;
            setErrorMessage( "setFrameCount not called" );
            return;
        }
        
        for ( int i = 0 ; i < this.frameCount ; i++ )
        {
            logMessage( "Loading image " + (i + 1) + " of " + this.frameCount );
            
            // Parameters are numbered from zero with three digits, so the first frame is read from
            // Frame000 and the twelfth from Frame011.
            String frameKey = padNumber( i , 3 );
            String url = this.getParameter( "Frame" + frameKey );
            if ( url == null || url.length() == 0 )
            {
                // Stops at the first gap; frames after a missing parameter are never read, and
                // slots past the gap stay null.
                break;
            }
            
            // Only the first frame's URL decides the key seed and whether the platform check
            // applies, and the choice then holds for every frame.
            if ( i == 0 )
            {
                // Looks at the single character seven places from the end of the URL, compared
                // without case.
                if ( url.substring( url.length() - 7 , url.length() - 6 ).equalsIgnoreCase( "S" ) )
                {
                    logMessage( "Hosting Secure Image Pro image" );
                    this.copySafe = false;
                    this.keySeed = 0x13;
                }
                else
                {
                    logMessage( "Hosting CopySafe image" );
                    this.copySafe = true;
                    // When the platform check fails, errorMessage is already set, so this repaint
                    // shows it and no frame is loaded.
                    if ( !isPlatformAllowed() )
                    {
                        repaint();
                        return;
                    }
                    this.keySeed = 0x7F;
                }
            }
            
            Image image = decodeImage( url );
            
            // In table mode an online page whose domain check failed gets its click target
            // replaced by aboutUrl.
            if ( this.encryptionMode == 1 && !this.offline && !this.domainAllowed )
            {
                this.linkUrl = this.aboutUrl ;
            }
            
            // A refusal from decodeImage becomes the shown error and ends the loop before the null
            // image can reach setFrame.
            if ( this.pendingError != "" )
            {
                setErrorMessage( this.pendingError );
                this.pendingError = "" ;
                break;
            }
            
            // A null image from a failed download still reaches setFrame, which turns it into the
            // "Could not find file" error.
            setFrame( i , image );
        }
    }
    
    
    private boolean isPlatformAllowed()
    {
        // Without a watermark every platform is refused; osType 0, 1 and 2 all get the Windows
        // message.
        if ( !this.hasWatermark )
        {
            if ( this.osType == 4 )
            {
                this.errorMessage = "Linux not supported" ;
            }
            else if ( this.osType == 3 )
            {
                this.errorMessage = "Mac not supported" ;
            }
            else
            {
                this.errorMessage = "Windows not supported" ;
            }
            return false;
        }
        
        // With a watermark each known platform needs its own parameter, and a refused one also
        // switches the watermark off so the return is false; osType 0 matches no branch and is
        // allowed.
        if ( this.osType == 4 ) // Linux
        {
            if ( !this.linuxAllowed )
            {
                this.errorMessage = "Linux not supported" ;
                this.hasWatermark = false;
            }
        }
        else if ( this.osType == 3 ) // Mac
        {
            if ( !this.macAllowed )
            {
                this.errorMessage = "Mac not supported" ;
                this.hasWatermark = false;
            }
        }
        else if ( this.osType == 1 || this.osType == 2 ) // Win 95 or Win NT
        {
            if ( !this.windowsAllowed )
            {
                this.errorMessage = "Windows not supported" ;
                this.hasWatermark = false;
            }
        }
        
        return this.hasWatermark ;
    }
    
    
    private String padNumber( int num , int length )
    {
        // Left-pads with zeros up to length: padNumber(7, 3) gives "007", and a number already
        // that long or longer comes back unchanged.
        String result = "" + num ;
        while ( result.length() < length )
        {
            result = "0" + result ;
        }
        return result ;
    }
    
    
    private Image decodeImage( String url )
    {
        // decode image functions populate a bitarray datatype (arrays of integers, one integer per byte) for each step of decryption
        
        int bitarray1[] = fetchBytes( url );
        // null here means the URL was unreachable, reported no length, or could not be read.
        if ( bitarray1 == null )
        {
            return null;
        }
        
        int encrypted = 1 ;
        
        
        // Has the image had relevant encryption techniques applied
        int artheader[] = { 65 , 82 , 84 };
        // Compares only the first three bytes; any mismatch means the bytes are used exactly as
        // downloaded.
        for ( int i = 0 ; i < artheader.length ; i++ )
        {
            if ( bitarray1[i] != artheader[i] )
            {
                encrypted = 0;
                break;
            }
        }
        
        if ( encrypted == 0 )
        {
            // Image is unencrypted, so no header removal necessary
            this.encryptionMode = 0 ;
        }
        else
        {
            // Image starts with the ART header, so it is encrypted
            // Removes the header and records the encryption mode
            bitarray1 = parseHeader( bitarray1 );
            
            // Reads the expiry date from the next four bytes
            bitarray1 = parseExpiry( bitarray1 );
            
            // Only encrypted images carry a date, so expiryDate is read here only after
            // parseExpiry has set it for this frame.
            Calendar currentDate = Calendar.getInstance();
            if ( currentDate.after( this.expiryDate ) )
            {
                this.expired = true ;
            }
            
            // Determines if decryption uses domain table or keystring
            if ( this.encryptionMode == 1 )
            {
                // Decrypts with the generated code table
                bitarray1 = decryptTable( bitarray1 );
            }
            else if ( this.encryptionMode == 2 )
            {
                // Searches for the keystring in the bitarray
                bitarray1 = extractKey( bitarray1 );
                
                // Decrypts image using keystring
                bitarray1 = decryptWithKey( bitarray1 );
            }
        }
        
        // Offline pages skip domain verification entirely, leaving domainAllowed as earlier frames
        // left it.
        if ( !this.offline )
        {
            // Modes 0 and 1 are checked against the domain list file; mode 2 compares hashes of
            // the host and code base paths against the key read from the image.
            if ( this.encryptionMode == 0 || this.encryptionMode == 1 )
            {
                // Domain verified if not encrypted or using domain table
                if ( checkDomainList() )
                {
                    this.domainAllowed = true;
                }
            }
            else if ( isDomainMatch(this.keyString) )
            {
                // Domain verified against the key string
                this.domainAllowed = true;
            }
            else
            {
                printLog( "Not registered" , 0 );
            }
        }
        
        
        // Refuse the image if it may not be shown here
        if ( this.encryptionMode == 0 )
        {
            // Unencrypted images are refused only when online and unverified; offline they are
            // always shown.
            logMessage( "No encryption" );
            if ( !this.domainAllowed )
            {
                if ( !this.offline )
                {
                    this.pendingError = "The image is not viewable from this domain" ;
                    return null;
                }
            }
        }
        else if ( this.encryptionMode == 1 )
        {
            // Table-mode images are refused only when expired and either offline or unverified; a
            // current image is shown even unverified, and an expired one still shows on a verified
            // online domain.
            if ( this.offline )
            {
                if ( this.expired )
                {
                    this.pendingError = "This image has expired" ;
                    return null;
                }
            }
            else if ( !this.domainAllowed )
            {
                if ( this.expired )
                {
                    this.pendingError = "This image has expired" ;
                    return null;
                }
            }
        }
        else if ( this.encryptionMode == 2 )
        {
            // Key-mode images are never shown offline or on an unverified domain, whatever their
            // date.
            if ( this.offline )
            {
                this.pendingError = "The image is not viewable offline" ;
                return null;
            }
            
            if ( !this.domainAllowed )
            {
                this.pendingError = "The image is not viewable from this domain" ;
                return null;
            }
        }
        
        // Creates the image from the bitarray
        byte byteArray[] = new byte[bitarray1.length];
        // Each int holds one byte value; the cast keeps its low eight bits, so XOR results outside
        // 0 to 255 still map to a byte.
        for ( int i = 0 ; i < bitarray1.length ; i++ )
        {
            byteArray[i] = (byte)bitarray1[i];
        }
        
        Image image = null;
        try
        {
            // Toolkit decodes the image format from the bytes; a failure leaves null, which
            // setFrame reports as a missing file.
            image = Toolkit.getDefaultToolkit().createImage(byteArray);
        }
        catch ( Exception e )
        {
            image = null ;
        }
        
        return image;
    }
    
    
    private int[] fetchBytes( String imageUrl )
    {
        try
        {
            // The URL is opened twice: once here to check for a positive content length and again
            // in readUrlBytes to read the body.
            if ( !isUrlReachable(imageUrl) )
            {
                return null ;
            }
            
            return readUrlBytes( imageUrl );
        }
        catch ( Exception e )
        {
            logMessage( e + "" );   
        }   
        
        return null;
    }
    
    
    private boolean isUrlReachable( String url )
    {
        try
        {
            URL getUrl = buildUrl( url );
            URLConnection connection = getUrl.openConnection();
            connection.connect();
            connection.getInputStream().close();
            // A server that reports no length gives -1, which counts as unreachable even if a body
            // would follow.
            if ( connection.getContentLength() > 0 )
            {
                return true;
            }
        }
        catch ( IOException e )
        {
            logMessage( e + "" );
        }
        
        return false;
    }
    
    
    private int[] readUrlBytes( String url )
    {
        try
        {
            URL getUrl = buildUrl( url );
            if ( getUrl == null )
                return null;
            
            InputStream input = getUrl.openStream();
            if ( input == null )
                return null;
            
            BufferedInputStream readin = new BufferedInputStream( input );
            if ( readin == null )
                return null;
            
            int nextByte = 0 , count = 0;
            int buffer[] = new int[1024];
            
            while ( (nextByte = readin.read()) != -1 )
            {
                // The buffer doubles when full, 1024 then 2048 then 4096, so copying stays linear
                // overall; the result is trimmed to exactly count entries below.
                if ( count >= buffer.length )
                {
                    int larger[] = new int[buffer.length * 2];
                    System.arraycopy( buffer , 0 , larger , 0 , buffer.length );
                    buffer = larger;
                }
                buffer[count++] = nextByte;
            }
            // The stream is closed only on the success path; on an exception the method logs and
            // returns null.
            readin.close();
            
            int returnarray[] = new int[count];
            System.arraycopy( buffer , 0 , returnarray , 0 , count );
            return returnarray;
        }
        catch ( Exception e )
        {
            logMessage( e + "" );
        }
        
        return null;
    }
    
    
    private int[] parseHeader( int[] bitarray )
    {
        // The header is four bytes, the three checked by decodeImage plus the mode byte at index
        // 3; the remaining bytes are copied down to start at zero.
        int newarray[] = new int[bitarray.length - 4];
        int encryptedTo = 4 ;
        
        // Byte 3 of the header selects the encryption mode.
        if ( bitarray[3] == 3 )
        {
            this.encryptionMode = 1 ;
        }
        else if ( bitarray[3] == 1 )
        {
            this.encryptionMode = 2 ;
        }

        for ( int i = encryptedTo ; i < bitarray.length ; i++ )
        {
            newarray[i - encryptedTo] = bitarray[i];
        }
        
        return newarray;
    }


    private int[] extractKey( int[] bitarray )
    {
        // The key is read as characters up to the first byte of value 0 or 1, which is consumed as
        // a terminator: bytes 65, 66, 0, 200 give key "AB" and leave just 200.
        String key = "";
        int endOfKey = bitarray.length ;
        
        for ( int m = 0 ; m < bitarray.length ; m++ )
        {
            if ( bitarray[m] <= 1 )
            {
                endOfKey = m ;
                break;
            }
            else
            {
                key += (char)bitarray[m];
            }
        }
        
        this.keyString = key ;
        
        // A terminator must be present; without one endOfKey stays at the length, the size
        // computed here is -1 and the allocation throws NegativeArraySizeException.
        int newarray[] = new int[bitarray.length - (endOfKey + 1)];
        
        for ( int m = (endOfKey + 1) ; m < bitarray.length ; m++ )
        {
            newarray[m - (endOfKey + 1)] = bitarray[m];
        }
        
        return newarray;
    }
    
    
    private int[] parseExpiry( int[] bitarray )
    {
        // Four bytes encode the date: month and day are stored as 99 minus their value, and the
        // year as two two-digit groups whose concatenation is subtracted from 9999. Bytes 98, 89,
        // 94, 84 give "9889", a year field of 110, month 5 and day 15; Calendar months count from
        // zero, so 5 is the sixth month.
        int month = 99 - bitarray[2];
        int day = 99 - bitarray[3];
        Integer y1 = new Integer( bitarray[0] );
        Integer y2 = new Integer( bitarray[1] );
        String f1 = y1.toString();
        // Single-digit bytes are padded so each contributes two digits, 9 becoming "09"; bytes
        // above 99 contribute three digits and shift the year.
        if ( f1.length() < 2 )
        {
            f1 = "0" + f1 ;
        }
        
        String f2 = y2.toString();
        if ( f2.length() < 2 )
        {
            f2 = "0" + f2 ;
        }
        
        f1 = f1 + f2;
        
        Integer y3 = new Integer( f1 );
        
        int year = 9999 - y3.intValue();
        
        this.expiryDate = Calendar.getInstance();
        // The year field counts from 1900, so 110 from the example is stored as 110 plus 1900.
        this.expiryDate.set( year + 1900 , month , day );

        int newarray[] = new int[bitarray.length - 4];
        for ( int m = 4 ; m < bitarray.length ; m++ )
        {
            newarray[m - 4] = bitarray[m];
        }
        
        return newarray;
    }


    private int[] decryptTable( int[] bitarray )
    {
        int translatedbits[] = new int[bitarray.length];
        
        int codetable[] = new int[256];
        // The table is seeded with the payload length, so different payload sizes produce
        // different tables.
        int code = bitarray.length;
        
        // Each entry feeds the next seed: code grows by the entry plus its index before mixValue
        // is applied again.
        for ( int i = 0 ; i < codetable.length ; i++ )
        {
            int t = mixValue( code );
            codetable[i] = t;
            code += t + i;
        }
        
        for ( int i = 0 ; i < bitarray.length ; i++ )
        {
            // Masking the index with 255 repeats the table every 256 bytes; entries may exceed a
            // byte, and the cast in decodeImage keeps only the low eight bits of each result.
            translatedbits[i] = bitarray[i] ^ codetable[i & 255];
        }
        
        return translatedbits;
    }
    
    
    private int[] decryptWithKey( int[] bitarray )
    {
        int translatedbits[] = new int[bitarray.length];
        
        // The key is filtered by normalizeKey first, so only the characters it keeps take part in
        // the XOR.
        String decryptKey = normalizeKey( this.keyString );
        
        int codetable[] = new int[decryptKey.length()];
        for ( int i = 0 ; i < codetable.length ; i++ )
        {
            codetable[i] = decryptKey.charAt( i );
        }
        
        for ( int i = 0 ; i < bitarray.length ; i++ )
        {
            // The key repeats cyclically: with a three-character key, byte 4 uses character 1; an
            // empty filtered key with a non-empty payload makes the remainder divide by zero and
            // throw ArithmeticException.
            translatedbits[i] = bitarray[i] ^ codetable[i % codetable.length];
        }
        
        return translatedbits;
    }
    
    
    // Generates one entry of the decryption code table.
    private int mixValue( int n )
    {
        // For 10 this gives 10 times 3, which is 30, shifted to 15, and 10 XOR 15 is 5; large
        // inputs overflow int multiplication silently, which only changes the values produced.
        return ( n ^ ((n * (n - 7)) >> 1) );
    }
    
    
    private String normalizeKey( String key )
    {
        key = key.toUpperCase();
        
        String newKey = "";
        for ( int i = 0 ; i < key.length() ; i++ )
        {
            char c = key.charAt( i );
            if ( c >= '0' && c <= 'Z' )
            {
                newKey += c ;
            }
        }
        
        return newKey ;
    }
    
    
    private boolean isDomainMatch( String encryptedHash  )
    {
        // Offline there is no host to hash, so no key can match.
        if ( this.offline )
        {
            return false;
        }
        
        String hash = computeHash( this.codeHost , this.keySeed );
        if ( hash.compareTo(encryptedHash) == 0 )
        {
            return true;
        }
        
        hash = computeHash( "www." + this.codeHost , this.keySeed );
        if ( hash.compareTo(encryptedHash) == 0 )
        {
            return true;
        }
        
        String dir[] = splitString( this.getCodeBase().toString() , '/' );
        String path = dir[2] + '/';
        
        for ( int i = 3 ; i < dir.length - 1 ; i++ )
        {
            path = path + dir[i] + '/';
            
            hash = computeHash( path , this.keySeed );
            if ( hash.compareTo(encryptedHash) == 0 )
            {
                return true;
            }
            
            hash = computeHash( "www." + path , this.keySeed );
            if ( hash.compareTo(encryptedHash) == 0 )
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    private boolean checkDomainList()
    {
        URL keyFileUrl = null ;
        
        String keyFileName = "" ;
        // copySafe chooses between the two domain list file names, each resolved relative to the
        // code base by buildUrl.
        if ( this.copySafe )
        {
            keyFileName = "domlock_C.txt";
        }
        else
        {
            keyFileName = "domlock_S.txt";
        }
        
        try
        {
            keyFileUrl = buildUrl( keyFileName );
        }
        catch ( Exception e )
        {}
        
        // buildUrl returns null rather than throwing, so this null check, not the empty catch,
        // handles a bad name.
        if ( keyFileUrl == null )
        {
            logMessage( "Error: " + keyFileName + " is missing or empty!" );
            return false;
        }
        
        Vector lines = readLines( keyFileUrl );
        // readLines returns null only when the file could not be opened or read.
        if ( lines == null )
        {
            logMessage( "Error: " + keyFileName + " is missing or empty!" );
            return false;
        }
        
        // Check each domain record until/if a match is found.
        boolean allowed = false;
        // The page URL, not the code base, is what gets matched against the list.
        URL w = getDocumentBase();
        for ( int i = 0 ; i < lines.size() ; i++ )
        {
            String line = (String)lines.get( i );
            // Each line holds a domain and its key separated by '|'.
            String[] fields = splitString( line , '|' );
            
            String s = w.getHost().toUpperCase() + w.getFile().toUpperCase();
            String t = "WWW." + s ;
            String u = fields[0].toUpperCase();
            
            if ( s.indexOf(u) >= 0 || t.indexOf(u) >= 0 )
            {
                allowed = verifyKey( fields[0] , fields[1] , this.keySeed );
                if ( !allowed )
                {
                    logMessage( "Error: Domain matched but the key is not valid for this domain!" );
                }
                // Only the first matching line is tried; if its key fails, the check fails even if
                // a later line would also match.
                break;
            }
        }
        
        return allowed ;
    }
    
    
    private String computeHash( String s , int seed )
    {
        // Each output character depends on a running sum of all previous characters plus index
        // times seed: "AB" with seed 0x13 gives sums 19 and 56, values 36 and 74, remainders 36
        // and 31, and the result "TO".
        String result = "" ;
        
        // Remove invalid characters from the string.
        s = normalizeKey( s );
        
        // Compute a hash result.
        int hash = s.length();
        int hashSum = hash ;
        
        int sLength = s.length();
        for ( int i = 0 ; i < sLength ; i++ )
        {
            int nextVal = s.charAt( i ) - 48 ;
            hashSum += (i * seed) + nextVal ;
            nextVal += hashSum ;
            // For non-negative values the remainder keeps each character between '0' and 'Z';
            // encodeChars then turns the seven marks between digits and letters into 'a' to 'g'.
            result += (char)((nextVal % 43) + 48);
        }
        
        // Convert invalid characters to valid domain characters.
        result = encodeChars( result );
        
        return result ;
    }
    
    
    private Vector readLines( URL url )
    {
        Vector lines = new Vector();
        
        try
        {
            InputStream input = url.openStream();
            if ( input == null )
            {
                return null;
            }
            
            BufferedInputStream readin = new BufferedInputStream( input , 1024 );
            if ( readin == null )
            {
                return null;
            }
            
            int newChar  = 0 ;
            int lineCount = 0 ;
            String line  = "" ;
            do
            {
                newChar = readin.read();
                // Byte 10 ends a line; a carriage return before it stays part of the line.
                if ( newChar == -1 || newChar == 10 )
                {
                    // Stop at the end of the line or at the end of the file.
                }
                else
                {
                    lineCount++;
                    // Bytes are cast straight to char, so only single-byte text reads as intended.
                    line += (char)newChar ;
                }
                
                // Empty lines are skipped because lineCount only counts added characters, and the
                // last line is kept even without a trailing newline: "a\n\nb" gives "a" and "b".
                if ( lineCount > 0 && (newChar == -1 || newChar == 10) )
                {
                    lines.add( line );
                    line = "" ;
                    lineCount = 0 ;
                }
            }
            while ( newChar != -1 );
            
            readin.close();
            
            return lines ;
        }
        catch ( Exception e )
        {
            logMessage( e + "" );
        }
        
        return null;
    }
    
    
    private String encodeChars( String s )
    {
        String s2 = "" ;
        char char1 ;
        
        for ( int i = 0 ; i < s.length() ; i++ )
        {
            char1 = s.charAt( i );
            
            // Maps the seven marks ':' to '@' onto 'a' to 'g' one for one, so hash strings contain
            // only digits and letters; decodeChars applies the inverse mapping.
            switch ( char1 )
            {
                case ':':
                    char1 = 'a' ;
                    break;
                case ';':
                    char1 = 'b' ;
                    break;
                case '<':
                    char1 = 'c' ;
                    break;
                case '=':
                    char1 = 'd' ;
                    break;
                case '>':
                    char1 = 'e' ;
                    break;
                case '?':
                    char1 = 'f' ;
                    break;
                case '@':
                    char1 = 'g' ;
                    break;
            }
            
            s2 += char1 ;
        }
        
        return s2 ;
    }
    
    
    private String decodeChars( String s )
    {
        String s2 = "" ;
        char char1 ;
        
        for ( int i = 0 ; i < s.length() ; i++ )
        {
            char1 = s.charAt( i );
            
            // Inverse of encodeChars, applied to the key column of the domain list so its
            // characters line up with the 48 to 90 range computeKeyCheck works in.
            switch ( char1 )
            {
                case 'a':
                    char1 = ':' ;
                    break;
                case 'b':
                    char1 = ';' ;
                    break;
                case 'c':
                    char1 = '<' ;
                    break;
                case 'd':
                    char1 = '=' ;
                    break;
                case 'e':
                    char1 = '>' ;
                    break;
                case 'f':
                    char1 = '?' ;
                    break;
                case 'g':
                    char1 = '@' ;
                    break;
            }
            
            s2 += char1 ;
        }
        
        return s2 ;
    }
    
    
    private boolean verifyKey( String encryptedDomain , String encodedDomain , int i )
    {
        // Both the domain and the key column must be present for a match to count.
        if ( encodedDomain == null || encryptedDomain == null )
        {
            return false;
        }
        
        String calculated = computeKeyCheck( encryptedDomain , encodedDomain , i );
        // Passes when the filtered domain appears anywhere in the computed string; a length
        // mismatch makes computeKeyCheck return an empty string.
        if ( calculated.indexOf(normalizeKey(encryptedDomain)) < 0 )
        {
            return false;
        }
        
        return true;
    }


    private String computeKeyCheck( String host , String fileName , int i )
    {
        int k = 0 , j = 0 , m = 0 , n = 0 ;
        
        // The domain is filtered and the key decoded before their lengths are compared, so both
        // must have the same count after that processing.
        host = normalizeKey( host );
        fileName = decodeChars( fileName );
        n = fileName.length();
        String s1 = "" ;
        if ( n != host.length() )
        {
            return s1;
        }
        
        k += n ;
        for ( int i1 = 0 ; i1 < n ; i1++ )
        {
            // m adds index times seed to the host character's offset from '0', k accumulates those
            // values on top of the length, and j is the key character's offset minus the running
            // total.
            m = i * i1 + (int)host.charAt( i1 ) - 48;
            k += m;
            j = ( ((int)fileName.charAt( i1 ) - 48) - k );
            if ( j >= 0 )
            {
                j %= 43;
            }
            else
            {
                // Java's remainder keeps the sign of the dividend, so negatives are folded by hand
                // into 0 to 42: j of -5 becomes 5 and then 38, and -43 becomes 0 and stays 0.
                j = -j % 43;
                j = (43 - j) % 43;
            }
            // Adding 48 moves the 0 to 42 range back onto '0' to 'Z', the same range normalizeKey
            // keeps, so the result can be compared with the filtered domain.
            s1 += (char)(j + 48);
        }
        
        return s1 ;
    }
    
    
    
    //==========================================================================
    //  Drawing
    //==========================================================================
    
    private void drawFirstFrame()
    {
        // Passing the applet as observer lets pixels that arrive later trigger imageUpdate and a
        // repaint.
        drawFrame( this.frames[0] , this );
        
        if ( this.hasWatermark )
        {
            drawWatermark( this );
        }
    }
    
    
    private void drawTextFirst( boolean textFirst )
    {
        // For TextFirst (true) the image shows while the mouse is inside and the message outside;
        // ImageFirst (false) reverses this.
        if ( this.mouseInside == textFirst )
        {
            // With a null observer this draw triggers no imageUpdate callbacks.
            drawFrame( this.frames[0] , null );
            
            if ( this.hasWatermark )
            {
                drawWatermark( this );
            }
        }
        else
        {
            drawWrappedText( this.message );
        }
    }
    
    
    private void drawAlternatingFrames()
    {
        // Reading frames[1] needs at least two frames to have been loaded.
        if ( this.mouseInside == false )
        {
            drawFrame( this.frames[0] , this );
        }
        else
        {
            drawFrame( this.frames[1] , this );
        }
        
        if ( this.hasWatermark )
        {
            drawWatermark( this );
        }
    }
    
    
    private void drawSlideFrame()
    {
        // currentFrame only changes in run, under the applet's lock.
        drawFrame( this.frames[this.currentFrame] , this );
        
        if ( this.hasWatermark )
        {
            drawWatermark( this );
        }
    }
    
    
    private void drawFrame( Image image , ImageObserver observer )
    {
        // Draws at the border inset either unscaled or stretched to the inner area: a 300-pixel
        // width with border 10 stretches the frame to 280.
        if ( this.osType == 3 && this.standardJvm )
        {
            // Draw the image unscaled.
            this.offscreenGraphics.drawImage( image ,
                                              this.borderWidth , this.borderWidth ,
                                              this.borderColor ,
                                              observer );
        }
        else
        {
            // Stretch the image to fill the area inside the border.
            this.offscreenGraphics.drawImage( image ,
                                              this.borderWidth , this.borderWidth ,
                                              (this.width - (this.borderWidth * 2)) , (this.height - (this.borderWidth * 2)) ,
                                              this.borderColor ,
                                              observer );
        }
    }
    
    
    private void drawWatermark( ImageObserver observer )
    {
        // getWidth and getHeight return -1 while the size is unknown; loadWatermark waited for the
        // image so they are normally set.
        int imageWidth = this.watermarkImage.getWidth( observer );
        int imageHeight = this.watermarkImage.getHeight( observer );
        
        int imageX = 0 ;
        int imageY = 0 ;
        
        switch ( this.watermarkAlignment )
        {
            case 7: // top left
                imageX = this.borderWidth ;
                imageY = this.borderWidth ;
                break;
            case 8: // top
                // Centred positions subtract both borders from the free space without adding one
                // back: width 300, border 10 and image width 100 give x = (300 - 120) / 2 = 90.
                imageX = (this.width - (imageWidth + (this.borderWidth * 2))) / 2 ;   // Center the picture horizontally.
                imageY = this.borderWidth ;
                break;
            case 9: // top right
                // The right edge leaves exactly one border: 300 - (100 + 10) = 190, so the image
                // ends 10 pixels from the edge.
                imageX = this.width - (imageWidth + this.borderWidth);
                imageY = this.borderWidth ;
                break;
            case 4: // left
                imageX = this.borderWidth ;
                imageY = (this.height - (imageHeight + (this.borderWidth * 2))) / 2 ;   // Center the picture vertically.
                break;
            case 6: // right
                imageX = this.width - (imageWidth + this.borderWidth);
                imageY = (this.height - (imageHeight + (this.borderWidth * 2))) / 2 ;   // Center the picture vertically.
                break;
            case 1: // bottom left
                imageX = this.borderWidth ;
                imageY = this.height - (imageHeight + this.borderWidth);
                break;
            case 2: // bottom
                imageX = (this.width - (imageWidth + (this.borderWidth * 2))) / 2 ;   // Center the picture horizontally.
                imageY = this.height - (imageHeight + this.borderWidth);
                break;
            case 3: // bottom right
                imageX = this.width - (imageWidth + this.borderWidth);
                imageY = this.height - (imageHeight + this.borderWidth);
                break;
            case 5: // center
                imageX = (this.width - (imageWidth + (this.borderWidth * 2))) / 2 ;   // Center the picture horizontally.
                imageY = (this.height - (imageHeight + (this.borderWidth * 2))) / 2 ;   // Center the picture vertically.
                break;
        }
        
        // Drawn over the frame already in the buffer; alignment values outside 1 to 9 match no
        // case and leave the position at 0, 0.
        this.offscreenGraphics.drawImage( this.watermarkImage , imageX , imageY , observer );
    }
    
    
    private void drawWrappedText( String text )
    {
        FontMetrics fontMetrics = this.offscreenGraphics.getFontMetrics();
        // Message paragraphs must be wrapped into individual lines so that they
        // can be centered.
        String[] lines = wrapText( text , fontMetrics );
        // wrapText returns null only for null text, in which case the buffer is left as it was.
        if ( lines == null )
        {
            return;
        }
        // Starts the block so it is vertically centred, each line taking its font height plus 5:
        // three lines of height 15 in 200 pixels start at (200 - 60) / 2 = 70, and since
        // drawString uses y as the baseline the first line's glyphs rise above that mark.
        int y = (this.height - (lines.length * (fontMetrics.getHeight() + 5))) / 2 ;
        
        // Draw the background.
        this.offscreenGraphics.setColor( this.borderColor );
        // The full clear removes any frame or earlier text before the message is drawn.
        this.offscreenGraphics.fillRect( 0 , 0 , this.width , this.height );
        this.offscreenGraphics.setColor( this.textColor );
        
        // Draw each line of text.
        int x;
        for ( int i = 0 ; i < lines.length ; i++ )
        {
            // Center each line of text.
            x = (this.width - fontMetrics.stringWidth(lines[i])) / 2 ;
            int lineY = ((fontMetrics.getHeight() + 5) * i) + y ;   // Adding 5 pixels of padding.
            this.offscreenGraphics.drawString( lines[i] , x , lineY );
        }
    }
    
    
    private void drawLoadingText()
    {
        FontMetrics fontMetrics = this.offscreenGraphics.getFontMetrics();
        this.offscreenGraphics.setColor( this.borderColor );
        this.offscreenGraphics.fillRect( 0 , 0 , this.width , this.height );
        this.offscreenGraphics.setColor( this.textColor );
        // A single line, horizontally centred with its baseline at the vertical middle; no
        // wrapping is applied, so a long text can run past the edges.
        this.offscreenGraphics.drawString( this.loadingText ,
                                           (this.width - fontMetrics.stringWidth(this.loadingText)) / 2 ,
                                           this.height / 2 );
    }
    
    
    
    //==========================================================================
    //  Support
    //==========================================================================
    
    private void detectPlatform()
    {
        // A code base with no host, such as one loaded from a local file, marks the applet
        // offline.
        this.codeHost = this.getCodeBase().getHost();
        if ( this.codeHost == null || this.codeHost.length() <= 0 )
        {
            logMessage( "Offline" );
            this.offline = true;
        }
        
        // Identify the JVM.
        logMessage( "java.vendor = " + System.getProperty("java.vendor") );
        // Either checked vendor name marks the JVM as non-standard; any other vendor counts as
        // standard.
        if (    System.getProperty("java.vendor").toLowerCase().indexOf("microsoft") >= 0
             || System.getProperty("java.vendor").toLowerCase().indexOf("apple") >= 0 )
        {
            this.standardJvm = false;
        }
        else
        {
            this.standardJvm = true;
        }
        
        // Identify the OS.
        String operatingSystem = System.getProperty( "os.name" );
        logMessage( "os.name = " + operatingSystem );
        // The four NT-family names map to 2, the three older names to 1, Linux to 4, and any
        // unlisted name falls through to 3.
        if ( operatingSystem.equalsIgnoreCase("Windows NT") )
        {
            this.osType = 2 ;
            System.out.println( "OS = Windows NT" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Windows 2000") )
        {
            this.osType = 2 ;
            System.out.println( "OS = Windows NT" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Windows XP") )
        {
            this.osType = 2 ;
            System.out.println( "OS = Windows NT" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Windows Vista") )
        {
            this.osType = 2 ;
            System.out.println( "OS = Windows NT" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Windows 95") )
        {
            this.osType = 1 ;
            System.out.println( "OS = Windows 95" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Windows 98") )
        {
            this.osType = 1 ;
            System.out.println( "OS = Windows 95" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Windows ME") )
        {
            this.osType = 1 ;
            System.out.println( "OS = Windows 95" );
        }
        else if ( operatingSystem.equalsIgnoreCase("Linux") )
        {
            this.osType = 4 ;
            System.out.println( "OS = linux" );
        }
        else
        {
            this.osType = 3 ;
            System.out.println( "OS = Macintosh" );
        }
        
        logMessage( "java.version = " + System.getProperty("java.version") );
    }
    
    
    private int getIntParam( String key )
    {
        String value = this.getParameter( key );
        if ( value != null )
        {
            // -1 doubles as the missing marker, so a parameter of "-1" reads as missing;
            // non-numeric text makes parseInt throw NumberFormatException to the caller.
            return Integer.parseInt( value );
        }
        return -1;
    }
    
    
    private int getIntParamRadix( String key , int radix )
    {
        String value = this.getParameter( key );
        if ( value != null )
        {
            // Same contract as getIntParam, with the digits read in the given radix.
            return Integer.parseInt( value , radix );
        }
        return -1;
    }
    
    
    private String[] wrapText( String value , FontMetrics fontMetrics )
    {
        if ( value == null )
        {
            return null;
        }
        
        // First separate the value into individual words.
        String[] words = splitString( value , ' ' );
        if ( words == null )
        {
            return null;
        }
        
        // Now wrap the words into lines.
        Vector lines = new Vector();
        String nextLine = "" ;
        for ( int i = 0 ; i < words.length ; i++ )
        {
            String prevLine = nextLine ;
            if ( nextLine == "" )
            {
                nextLine += words[i];
            }
            else
            {
                nextLine += " " + words[i];
            }
            
            // Start a new line with this word when it does not fit.
            if ( fontMetrics.stringWidth(nextLine) >= (this.width - 10) )
            {
                lines.add( prevLine );
                nextLine = words[i];
            }
        }
        
        // The last line is always added, so empty text yields one empty line.
        lines.add( nextLine );
        
        String[] result = new String[lines.size()];
        for ( int i = 0 ; i < result.length ; i++ )
        {
            result[i] = (String)lines.get( i );
        }
        return result;
    }
    
    
    private String[] splitString( String value , char delimiter )
    {
        Vector substrings = new Vector();
        
        int startPos = 0 ;
        int endPos = 0 ;
        
        // Consecutive delimiters give empty strings and a trailing delimiter adds an empty last
        // element: "a,,b," gives "a", "", "b", ""; the result always has at least one element.
        endPos = value.indexOf( delimiter );
        while ( endPos >= 0 )
        {
            substrings.add( value.substring(startPos, endPos) );
            startPos = endPos + 1 ;
            endPos = value.indexOf( delimiter , startPos );
        }
        
        substrings.add( value.substring(startPos, value.length()) );
        
        String[] result = new String[substrings.size()];
        for ( int i = 0 ; i < result.length ; i++ )
        {
            result[i] = (String)substrings.get( i );
        }
        return result;
    }
    
    
    private void openLink( String url )
    {
        // A non-empty targetFrame parameter opens the link in that named frame; otherwise it
        // replaces the current page.
        String targetFrame = getParameter( "targetFrame" );
        
        try
        {
            URL documentUrl = buildUrl( url );
            if ( targetFrame != null && targetFrame.length() > 0 )
            {
                getAppletContext().showDocument( documentUrl , targetFrame );
            }
            else
            {
                getAppletContext().showDocument( documentUrl );
            }
        }
        catch ( Exception e )
        {
            logMessage( e.toString() );
        }
    }
    
    
    private URL buildUrl( String absoluteUrl )
    {
        try
        {
            if ( absoluteUrl.startsWith("http://") )
            {
                return new URL( absoluteUrl );
            }
            else
            {
                return new URL( this.getCodeBase() , absoluteUrl );
            }
        }
        catch ( Exception e )
        {
            logMessage( "getURL: '" + e + "'" );
        }
        
        return null;
    }
    
    
    // Stores the loaded image in its frame slot and prepares it for drawing.
    private void setFrame( int index , Image image )
    {
        // A failed download is reported as a missing file before the array-state checks below are
        // reached.
        if ( image == null )
        {
            this.loading = false;
            this.errorMessage = "Could not find file" ;
            repaint();
            return;
        }
        
        if ( this.frameCount == 0 )
        {
            this.loading = false;
            this.errorMessage = "setFrameCount not called" ;
            repaint();
            return;
        }
        
        if ( this.frames == null )
        {
            this.loading = false;
            this.errorMessage = "Image array has not been allocated" ;
            repaint();
            return;
        }
        
        // Animated styles stay in the loading state until the last index is filled, so run never
        // advances onto an empty slot; other styles are ready after the first frame.
        if ( this.style.equals("ImageImage") || this.style.equals("SlideShow") )
        {
            this.loading = true;
        }
        else
        {
            this.loading = false;
        }
        
        this.frames[index] = image;
        
        // On osType 3 with a standard JVM the frame is prepared without an observer and not waited
        // on; otherwise it is scaled to the inner area and the caller blocks until it is ready.
        if ( this.osType == 3 && this.standardJvm )
        {
            prepareImage( this.frames[index] , (this.width - (this.borderWidth * 2)) , (this.height - (this.borderWidth * 2)) , null );
        }
        else
        {
            prepareImage( this.frames[index] , (this.width - (this.borderWidth * 2)) , (this.height - (this.borderWidth * 2)) , this );
            waitForImage( this.frames[index] );
        }
        
        // Reaching the last index ends loading: with frameCount 3 that is index 2.
        if ( index == (this.frameCount - 1) )
        {
            this.loading = false;
        }
        
        repaint();
    }
    
    
    private void setErrorMessage( String value )
    {
        this.errorMessage = value ;
        repaint();
    }
    
    
    
    //==========================================================================
    //  Events
    //==========================================================================
    
    public void mousePressed( MouseEvent event )
    {
        // Status text is suppressed while frames are still loading.
        if ( this.loading )
        {
            return;
        }
        showStatus( this.label );
    }
    
    
    public void mouseReleased( MouseEvent event )
    {
        if ( this.loading )
        {
            return;
        }
        showStatus( this.label );
    }
    
    
    public void mouseClicked( MouseEvent event )
    {
        // While an error is shown, a click opens aboutUrl in a new window instead of the link,
        // even during loading.
        if ( this.errorMessage != null && this.errorMessage.length() > 0 )
        {
            URL errorUrl = buildUrl( this.aboutUrl );
            getAppletContext().showDocument( errorUrl , "_blank" );
            return;
        }
        
        if ( this.loading )
        {
            return;
        }
        showStatus( this.label );
        // Only the ImageLink style follows the link, which loadFrames may have replaced with
        // aboutUrl.
        if ( this.style.equals("ImageLink") )
        {
            if ( this.linkUrl != null && this.linkUrl.length() > 0 )
            {
                openLink( this.linkUrl );
            }
        }
    }
    
    
    public void mouseEntered( MouseEvent event )
    {
        this.mouseInside = true;
        // ImageLink drawing does not depend on the mouse, so only the other styles repaint on
        // entry.
        if ( !this.style.equals("ImageLink") )
        {
            repaint();
        }
    }
    
    
    public void mouseExited( MouseEvent event )
    {
        this.mouseInside = false;
        // Clears the status text that the other mouse handlers set.
        showStatus( "" );
        if ( !this.style.equals("ImageLink") )
        {
            repaint();
        }
    }
    
    
    public void mouseDragged( MouseEvent event )
    {
        if ( this.loading )
        {
            return;
        }
        showStatus( this.label );
    }
    
    
    public void mouseMoved( MouseEvent event )
    {
        if ( this.loading )
        {
            return;
        }
        showStatus( this.label );
    }
    
    
    
    //==========================================================================
    //  Logging
    //==========================================================================
    
    private void logMessage( String s )
    {
        printLog( s , 0 );
    }
    
    private void printLog( String s , int level )
    {
        if ( s != null && s.length() != 0 )
        {
            // Only level 0 is printed; messages at any other level are dropped.
            if ( level == 0 )
            {
                System.out.println( s );
            }
        }
    }
}
