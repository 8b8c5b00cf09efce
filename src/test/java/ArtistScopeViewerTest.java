/*
 * Each test builds its files in a temporary folder, hands the page to AppletViewer.open (read from
 * disk or served by a loopback HttpServer), and then checks three things: what paint() draws into
 * an off-screen image, what the host prints for status and link lines, and the private
 * errorMessage field. Helpers build single-colour PNGs and ART containers, and reach the viewer's
 * private decoding methods by reflection. Between @Before and @After, System.out is redirected
 * into a buffer. Every applet and server opened by a test is recorded so that @After can stop and
 * close them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test writes a page and its pictures, opens it through the host stand-in
// as the README's command does, and reads what a user would see.
public class ArtistScopeViewerTest
{
    
    //==========================================================================
    //  Helpers
    //==========================================================================
    
    private static final int RED    = 0xFF0000 ;
    /**
     * Colours are 24-bit RGB with no alpha, because pixel() and contains() mask each read pixel
     * with 0xFFFFFF before comparing.
     */
    private static final int GREEN  = 0x00FF00 ;
    private static final int BLUE   = 0x0000FF ;
    private static final int YELLOW = 0xFFFF00 ;
    private static final int BLACK  = 0x000000 ;
    private static final int WHITE  = 0xFFFFFF ;
    /**
     * The page that showDocument is expected to print after an error, or when a domain-locked
     * picture is clicked.
     */
    private static final String ABOUT = "http://www.galleryviewer.example/aboutart.htm" ;
    
    /**
     * JUnit makes a new empty folder before each test and deletes it afterwards, so files written
     * by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * Keeps the real System.out so that closeAll can put it back; otherwise printing after the
     * test would still go into this test's buffer.
     */
    private PrintStream console = System.out ;
    /**
     * Collects every status and showDocument line the host prints; the tests search it with
     * contains().
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Every applet returned by open(); a test may open several, such as three in the watermark
     * test, and all of them are closed in closeAll.
     */
    private List<Applet> opened = new ArrayList<Applet>();
    /**
     * Set only by open(true, ...); each such call replaces it, so closeAll stops the latest
     * server.
     */
    private HttpServer server = null ;
    
    @Before
    public void captureOutput()
    {
        // Autoflush makes each println land in the buffer at once, so assertions that follow a
        // mouse event already see it.
        System.setOut( new PrintStream( output , true ) );
    }
    
    @After
    public void closeAll()
    {
        System.setOut( console );
        // getParent() is a Frame because AppletViewer.open adds the applet straight into one;
        // stop() runs before the window is disposed.
        for ( Applet applet : opened )
        {
            applet.stop();
            ((Frame)applet.getParent()).dispose();
        }
        if ( server != null )
        {
            server.stop( 0 );
        }
    }
    
    // A PNG of one colour.
    private byte[] png( int rgb ) throws Exception
    {
        // A 20 x 20 image with every pixel set to rgb; TYPE_INT_RGB has no alpha channel, so the
        // PNG is fully opaque.
        BufferedImage image = new BufferedImage( 20 , 20 , BufferedImage.TYPE_INT_RGB );
        for ( int x = 0 ; x < 20 ; x++ )
        {
            for ( int y = 0 ; y < 20 ; y++ )
            {
                image.setRGB( x , y , rgb );
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes into memory rather than a file, so callers can either write the bytes out or
        // encrypt them first.
        ImageIO.write( image , "png" , bytes );
        return bytes.toByteArray();
    }
    
    private void write( String name , byte[] bytes ) throws Exception
    {
        // The folder root is both the directory of index.html and the HTTP server's root, so the
        // relative names in parameters resolve in either mode.
        Files.write( new File( folder.getRoot() , name ).toPath() , bytes );
    }
    
    // An ART container: header, kind, expiry year, then the key (kind 1) and the XORed picture.
    private byte[] art( int kind , int year , String key , byte[] encrypted )
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes( "ART".getBytes() );
        bytes.write( kind );
        // Example: year 2099 gives 9999 - 199 = 9800, written as the bytes 98 and 0; year 2000
        // gives 9899, written as 98 and 99. The month and day are written the same way, subtracted
        // from 99.
        int code = 9999 - (year - 1900);
        bytes.write( code / 100 );
        bytes.write( code % 100 );
        bytes.write( 99 - 11 );     // December
        bytes.write( 99 - 31 );
        // A null key writes nothing, as codeTableArt does for kind 3; otherwise the key is
        // followed by a 0 byte that ends it.
        if ( key != null )
        {
            bytes.writeBytes( key.getBytes() );
            bytes.write( 0 );
        }
        bytes.writeBytes( encrypted );
        return bytes.toByteArray();
    }
    
    // A code-table ART picture: the code table is its own inverse.
    private byte[] codeTableArt( int rgb , int year ) throws Exception
    {
        byte[] plain = png( rgb );
        // Encrypts with the viewer's own decryptTable, called by reflection with an int[]; the
        // (byte) cast below keeps the low 8 bits of each table value.
        int[] table = (int[])call( new ArtistScopeViewer() , "decryptTable" , bits( plain ) );
        byte[] encrypted = new byte[plain.length];
        for ( int i = 0 ; i < plain.length ; i++ )
        {
            encrypted[i] = (byte)table[i];
        }
        return art( 3 , year , null , encrypted );
    }
    
    private int[] bits( byte[] bytes )
    {
        int[] result = new int[bytes.length];
        for ( int i = 0 ; i < bytes.length ; i++ )
        {
            // Masking turns signed bytes into 0..255 (for example, (byte)0x89 becomes 137),
            // matching the unsigned ints the viewer's methods take.
            result[i] = bytes[i] & 0xFF;
        }
        return result;
    }
    
    // Writes index.html (100 x 80) with the given name/value pairs and opens it,
    // from the folder or over HTTP on loopback.
    private Applet open( boolean overHttp , String... params ) throws Exception
    {
        // The 100 x 80 size matches the image that painted() draws into, so pixel coordinates in
        // the tests refer to the applet's whole area.
        StringBuilder page = new StringBuilder( "<html><body>\n<applet code=\"ArtistScopeViewer.class\" width=\"100\" height=\"80\">\n" );
        for ( int i = 0 ; i < params.length ; i += 2 )
        {
            // params must come in name, value pairs; an odd count throws at params[i + 1]. Values
            // are inserted unescaped, so a quote in a value would break the tag.
            page.append( "<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n" );
        }
        page.append( "</applet>\n</body></html>\n" );
        write( "index.html" , page.toString().getBytes() );
        
        // When the page is read from disk, AppletViewer turns this path into a file: URL.
        String location = new File( folder.getRoot() , "index.html" ).getPath();
        if ( overHttp )
        {
            // Port 0 lets the system pick a free port, which is read back from getAddress() to
            // build the page URL.
            server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
            server.createContext( "/" , exchange ->
            {
                // The request path is looked up under the folder root, so /index.html maps to the
                // page written above; anything missing answers 404 with no body (length -1).
                File file = new File( folder.getRoot() , exchange.getRequestURI().getPath() );
                if ( file.isFile() )
                {
                    byte[] body = Files.readAllBytes( file.toPath() );
                    exchange.sendResponseHeaders( 200 , body.length );
                    try ( OutputStream out = exchange.getResponseBody() )
                    {
                        out.write( body );
                    }
                }
                else
                {
                    exchange.sendResponseHeaders( 404 , -1 );
                }
                exchange.close();
            } );
            server.start();
            location = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html" ;
        }
        
        // Returns only after init() and start() have run, but work started by the applet may still
        // be going on; the slide-show and repaint tests poll for it.
        Applet applet = AppletViewer.open( location );
        opened.add( applet );
        return applet;
    }
    
    // What the applet's paint() draws.
    private BufferedImage painted( Applet applet ) throws Exception
    {
        // Paints into a fresh off-screen image, so the result doesn't depend on the window being
        // on screen; invokeAndWait runs paint() on the event thread and waits for it.
        BufferedImage image = new BufferedImage( 100 , 80 , BufferedImage.TYPE_INT_RGB );
        EventQueue.invokeAndWait( () -> applet.paint( image.getGraphics() ) );
        return image;
    }
    
    private int pixel( Applet applet , int x , int y ) throws Exception
    {
        // Drops the alpha byte so that the result can be compared with the colour constants.
        return painted( applet ).getRGB( x , y ) & 0xFFFFFF;
    }
    
    /**
     * Returns true as soon as any pixel matches; used to tell whether text in a given colour was
     * drawn anywhere.
     */
    private boolean contains( BufferedImage image , int rgb )
    {
        for ( int x = 0 ; x < image.getWidth() ; x++ )
        {
            for ( int y = 0 ; y < image.getHeight() ; y++ )
            {
                if ( (image.getRGB( x , y ) & 0xFFFFFF) == rgb )
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void mouse( Applet applet , int id ) throws Exception
    {
        // Every event is placed at (50, 40), the centre of the 100 x 80 area. Only MOUSE_CLICKED
        // gets a click count of 1. dispatchEvent routes the event to the applet's listeners on the
        // event thread.
        EventQueue.invokeAndWait( () -> applet.dispatchEvent(
            new MouseEvent( applet , id , System.currentTimeMillis() , 0 , 50 , 40 , id == MouseEvent.MOUSE_CLICKED ? 1 : 0 , false ) ) );
    }
    
    private String error( Applet applet ) throws Exception
    {
        // Reads the private errorMessage field directly; the tests expect "" when the picture was
        // accepted.
        Field field = ArtistScopeViewer.class.getDeclaredField( "errorMessage" );
        field.setAccessible( true );
        return (String)field.get( applet );
    }
    
    private Object call( Object target , String name , Object argument ) throws Exception
    {
        // The method is looked up by the argument's runtime class, so the target must declare a
        // parameter of exactly that type (int[] in every use here).
        Method method = ArtistScopeViewer.class.getDeclaredMethod( name , argument.getClass() );
        method.setAccessible( true );
        return method.invoke( target , argument );
    }
    
    
    
    //==========================================================================
    //  What each kind of page shows
    //==========================================================================
    
    @Test
    public void imageLinkShowsPictureInBorderAndOpensLink() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        Applet applet = open( false , "FrameCount" , "1" , "Frame000" , "redS01.png" ,
                              "Border" , "5" , "BorderColor" , "0000FF" , "Label" , "Look here" ,
                              "Link" , "http://www.example.com/big.html" , "targetFrame" , "_top" );
        // Pixel (2, 2) lies inside the 5-pixel border, so it shows BorderColor; the centre shows
        // the picture.
        assertEquals( BLUE , pixel( applet , 2 , 2 ) );
        assertEquals( RED , pixel( applet , 50 , 40 ) );
        
        // Moving shows the Label on the status line, clicking prints the Link with targetFrame,
        // and leaving clears the status to an empty string.
        mouse( applet , MouseEvent.MOUSE_MOVED );
        assertTrue( output.toString().contains( "status: Look here\n" ) );
        mouse( applet , MouseEvent.MOUSE_CLICKED );
        assertTrue( output.toString().contains( "showDocument: http://www.example.com/big.html _top\n" ) );
        mouse( applet , MouseEvent.MOUSE_EXITED );
        assertTrue( output.toString().contains( "status: \n" ) );
    }
    
    
    @Test
    public void textFirstAndImageFirstSwapOnRollover() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        // Both styles run in one test, each with its own applet. TextFirst starts with the white
        // message on a black border colour and shows the picture once the mouse enters; ImageFirst
        // starts and ends the other way round.
        for ( String style : new String[] { "TextFirst" , "ImageFirst" } )
        {
            Applet applet = open( false , "FrameCount" , "1" , "Frame000" , "redS01.png" , "Style" , style ,
                                  "Message" , "Roll over me" , "TextColor" , "FFFFFF" , "BorderColor" , "000000" );
            boolean textFirst = style.equals( "TextFirst" );
            assertEquals( style , textFirst ? BLACK : RED , pixel( applet , 1 , 1 ) );
            assertEquals( style , textFirst , contains( painted( applet ) , WHITE ) );
            
            mouse( applet , MouseEvent.MOUSE_ENTERED );
            assertEquals( style , textFirst ? RED : BLACK , pixel( applet , 1 , 1 ) );
            assertEquals( style , !textFirst , contains( painted( applet ) , WHITE ) );
        }
    }
    
    
    @Test
    public void imageImageShowsSecondFrameWhileMouseInside() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        write( "greenS02.png" , png( GREEN ) );
        Applet applet = open( false , "FrameCount" , "2" , "Frame000" , "redS01.png" , "Frame001" , "greenS02.png" ,
                              "Style" , "ImageImage" );
        // The second frame is shown only while the mouse is inside; leaving returns to the first.
        assertEquals( RED , pixel( applet , 50 , 40 ) );
        mouse( applet , MouseEvent.MOUSE_ENTERED );
        assertEquals( GREEN , pixel( applet , 50 , 40 ) );
        mouse( applet , MouseEvent.MOUSE_EXITED );
        assertEquals( RED , pixel( applet , 50 , 40 ) );
    }
    
    
    @Test
    public void slideShowAdvancesByItselfUntilStopped() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        write( "greenS02.png" , png( GREEN ) );
        Applet applet = open( false , "FrameCount" , "2" , "Frame000" , "redS01.png" , "Frame001" , "greenS02.png" ,
                              "Style" , "SlideShow" , "FrameDelay" , "100" );
        assertEquals( RED , pixel( applet , 50 , 40 ) );
        // The slide show advances on its own, so the test polls for up to 5 seconds for the 100 ms
        // FrameDelay to take effect, rather than checking once.
        long end = System.currentTimeMillis() + 5000;
        while ( pixel( applet , 50 , 40 ) != GREEN && System.currentTimeMillis() < end )
        {
            Thread.sleep( 20 );
        }
        assertEquals( GREEN , pixel( applet , 50 , 40 ) );
        
        // After stop(), a 200 ms wait lets any change already under way finish. The picture must
        // then stay the same for 500 ms, which is five frame delays.
        applet.stop();
        Thread.sleep( 200 );
        int shown = pixel( applet , 50 , 40 );
        Thread.sleep( 500 );
        assertEquals( shown , pixel( applet , 50 , 40 ) );
    }
    
    
    @Test
    public void watermarkIsDrawnWhereAlignmentSays() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        write( "mark.png" , png( YELLOW ) );
        Applet topLeft = open( false , "FrameCount" , "1" , "Frame000" , "redS01.png" , "Border" , "2" ,
                               "Watermark" , "mark.png" , "WatermarkAlignment" , "TopLeft" );
        // With a 2-pixel border, (5, 5) falls inside the 20 x 20 watermark at top left, while (94,
        // 74), near the far corner, still shows the picture.
        assertEquals( YELLOW , pixel( topLeft , 5 , 5 ) );
        assertEquals( RED , pixel( topLeft , 94 , 74 ) );
        
        Applet bottomRight = open( false , "FrameCount" , "1" , "Frame000" , "redS01.png" , "Border" , "2" ,
                                   "Watermark" , "mark.png" , "WatermarkAlignment" , "BottomRight" );
        assertEquals( RED , pixel( bottomRight , 5 , 5 ) );
        assertEquals( YELLOW , pixel( bottomRight , 94 , 74 ) );
        
        // Without an alignment the watermark is centred.
        Applet centre = open( false , "FrameCount" , "1" , "Frame000" , "redS01.png" , "Border" , "2" ,
                              "Watermark" , "mark.png" );
        assertEquals( RED , pixel( centre , 5 , 5 ) );
        assertEquals( YELLOW , pixel( centre , 50 , 40 ) );
    }
    
    
    @Test
    public void codeTablePictureIsShownFromLocalPage() throws Exception
    {
        // A 2099 expiry is still in force, so no error is set and the decoded colour is drawn.
        write( "greenS01.art" , codeTableArt( GREEN , 2099 ) );
        Applet applet = open( false , "FrameCount" , "1" , "Frame000" , "greenS01.art" );
        assertEquals( "" , error( applet ) );
        assertEquals( GREEN , pixel( applet , 50 , 40 ) );
    }
    
    
    @Test
    public void domainLockOverHttp() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        Applet plain = open( true , "FrameCount" , "1" , "Frame000" , "redS01.png" );
        // A plain PNG is refused when the page is served over HTTP. The first server is stopped
        // here because the next open(true, ...) replaces the field.
        assertEquals( "The image is not viewable from this domain" , error( plain ) );
        server.stop( 0 );
        
        write( "greenS01.art" , codeTableArt( GREEN , 2099 ) );
        Applet encrypted = open( true , "FrameCount" , "1" , "Frame000" , "greenS01.art" ,
                                 "Link" , "http://www.example.com/big.html" );
        // An encrypted picture is shown over HTTP, but a click opens ABOUT instead of the page's
        // Link, which is never printed.
        assertEquals( GREEN , pixel( encrypted , 50 , 40 ) );
        mouse( encrypted , MouseEvent.MOUSE_CLICKED );
        assertTrue( output.toString().contains( "showDocument: " + ABOUT + "\n" ) );
        assertFalse( output.toString().contains( "big.html" ) );
    }
    
    
    @Test
    public void missingFrameIsAnErrorThatOpensAboutPage() throws Exception
    {
        Applet applet = open( false , "FrameCount" , "1" , "Frame000" , "goneS01.png" ,
                              "TextColor" , "FFFFFF" , "BorderColor" , "000000" );
        // The missing file sets the error, white (the TextColor) appears somewhere in the drawing,
        // and a click opens ABOUT in _blank.
        assertEquals( "Could not find file" , error( applet ) );
        assertTrue( contains( painted( applet ) , WHITE ) );
        mouse( applet , MouseEvent.MOUSE_CLICKED );
        assertTrue( output.toString().contains( "showDocument: " + ABOUT + " _blank\n" ) );
    }
    
    
    
    //==========================================================================
    //  Copy protection, expiry, domain lock and key decoding
    //==========================================================================
    
    @Test
    public void copyProtectedPictureNeedsWatermarkAllowedOnLinux() throws Exception
    {
        write( "photo01.png" , png( RED ) );
        write( "mark.png" , png( YELLOW ) );
        
        // The refusal asks for a repaint, as every other error does, so that it is drawn.
        List<AWTEvent> repaints = new CopyOnWriteArrayList<AWTEvent>();
        AWTEventListener listener = event ->
        {
            if ( event.getID() == PaintEvent.UPDATE && event.getSource() instanceof ArtistScopeViewer )
            {
                repaints.add( event );
            }
        };
        // The listener is added before open() so that UPDATE events raised during init() and
        // start() are caught; polling then waits up to 5 seconds for the first one.
        Toolkit.getDefaultToolkit().addAWTEventListener( listener , AWTEvent.PAINT_EVENT_MASK );
        Applet bare = open( false , "FrameCount" , "1" , "Frame000" , "photo01.png" );
        long end = System.currentTimeMillis() + 5000;
        while ( repaints.isEmpty() && System.currentTimeMillis() < end )
        {
            Thread.sleep( 20 );
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener( listener );
        // photo01.png is refused when no watermark is given, with the message "Linux not
        // supported".
        assertEquals( "Linux not supported" , error( bare ) );
        assertFalse( repaints.isEmpty() );
        
        // A watermark allowed only by WatermarkWindows still gives the same refusal; with
        // WatermarkLinux the picture is shown and the watermark covers (1, 1).
        Applet windowsOnly = open( false , "FrameCount" , "1" , "Frame000" , "photo01.png" ,
                                   "Watermark" , "mark.png" , "WatermarkAlignment" , "TopLeft" , "WatermarkWindows" , "true" );
        assertEquals( "Linux not supported" , error( windowsOnly ) );
        
        Applet linux = open( false , "FrameCount" , "1" , "Frame000" , "photo01.png" ,
                             "Watermark" , "mark.png" , "WatermarkAlignment" , "TopLeft" , "WatermarkLinux" , "true" );
        assertEquals( "" , error( linux ) );
        assertEquals( RED , pixel( linux , 50 , 40 ) );
        assertEquals( YELLOW , pixel( linux , 1 , 1 ) );
    }
    
    
    @Test
    public void expiredCodeTablePictureIsRefused() throws Exception
    {
        // Year 2000 is written as the bytes 98 and 99 (code 9899), an expiry already past, so the
        // picture is refused.
        write( "greenS01.art" , codeTableArt( GREEN , 2000 ) );
        Applet applet = open( false , "FrameCount" , "1" , "Frame000" , "greenS01.art" );
        assertEquals( "This image has expired" , error( applet ) );
    }
    
    
    @Test
    public void keyStringPictureIsRefusedOfflineAndOnOtherHosts() throws Exception
    {
        // A kind-1 container with key "ab12cd" (the body is left unencrypted) is refused both from
        // disk and from the loopback host.
        write( "greenS01.art" , art( 1 , 2099 , "ab12cd" , png( GREEN ) ) );
        Applet offline = open( false , "FrameCount" , "1" , "Frame000" , "greenS01.art" );
        assertEquals( "The image is not viewable offline" , error( offline ) );
        
        Applet served = open( true , "FrameCount" , "1" , "Frame000" , "greenS01.art" );
        assertEquals( "The image is not viewable from this domain" , error( served ) );
    }
    
    
    @Test
    public void domlockLineWithInvalidKeyIsRefused() throws Exception
    {
        write( "redS01.png" , png( RED ) );
        write( "domlock_S.txt" , "www.example.com|ABCDEFGHIJKLM\n127.0.0.1|ABCDEF\n".getBytes() );
        Applet applet = open( true , "FrameCount" , "1" , "Frame000" , "redS01.png" );
        assertEquals( "The image is not viewable from this domain" , error( applet ) );
        assertTrue( output.toString().contains( "Domain matched but the key is not valid" ) );
    }
    
    
    @Test
    public void keyStringDecodingRestoresPicture() throws Exception
    {
        // The key as stored ends at a byte 0 or 1; the picture is XORed with it normalized.
        byte[] plain = png( GREEN );
        // The stored form "ab1-2cd" and the key "AB12CD" used for XOR differ in letter case and
        // the dash, as extractKey and decryptWithKey are expected to reconcile.
        String stored = "ab1-2cd" ;
        String key = "AB12CD" ;
        int[] file = new int[stored.length() + 1 + plain.length];
        for ( int i = 0 ; i < stored.length() ; i++ )
        {
            file[i] = stored.charAt( i );
        }
        // A terminator byte of 1 is used here instead of the 0 that art() writes.
        file[stored.length()] = 1;
        for ( int i = 0 ; i < plain.length ; i++ )
        {
            // The key repeats over the body: byte i uses key character i % 6, so byte 7 is XORed
            // with 'B'.
            file[stored.length() + 1 + i] = (plain[i] & 0xFF) ^ key.charAt( i % key.length() );
        }
        
        ArtistScopeViewer viewer = new ArtistScopeViewer();
        // extractKey should return only the bytes after the terminator, which decryptWithKey then
        // turns back into the plain PNG bytes.
        int[] body = (int[])call( viewer , "extractKey" , file );
        assertArrayEquals( bits( plain ) , (int[])call( viewer , "decryptWithKey" , body ) );
    }
}
