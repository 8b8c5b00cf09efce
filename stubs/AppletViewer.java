//==============================================================================
//  AppletViewer: a plain stand-in for a web browser's Java plug-in.
//
//  No registry serves an applet host that runs on this JDK, so this class does
//  the browser's part and no more: it reads a page, creates the class that the
//  first <applet> tag names, hands it its parameters and runs it in a window.
//  Links are printed ("showDocument: ..."), not opened; the status line is
//  printed as "status: ...".
//
//      java -cp target/classes AppletViewer PAGE
//
//  PAGE is a local HTML file or an http:// URL.
//==============================================================================

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
    
    //==========================================================================
    //  Instance variables
    //==========================================================================
    
    private static final Pattern ATTRIBUTE =
        Pattern.compile( "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))" );
    
    private URL     documentBase    = null ;
    private URL     codeBase        = null ;
    private Map<String, String> parameters = new HashMap<String, String>();
    private Applet  applet          = null ;
    private boolean active          = false ;
    
    
    
    //==========================================================================
    //  Starting a page
    //==========================================================================
    
    public static void main( String[] args ) throws Exception
    {
        if ( args.length != 1 )
        {
            System.err.println( "usage: java -cp target/classes AppletViewer PAGE" );
            System.exit( 2 );
        }
        open( args[0] );
    }
    
    
    // Opens the page, runs the applet of its first <applet> tag the way a
    // browser does (init() while hidden, then shown, then start()) and
    // returns the started applet.
    public static Applet open( String page ) throws Exception
    {
        AppletViewer viewer = new AppletViewer();
        viewer.documentBase = page.startsWith( "http://" ) ? new URL( page ) : new File( page ).getAbsoluteFile().toURI().toURL();
        
        String html;
        try ( InputStream input = viewer.documentBase.openStream() )
        {
            html = new String( input.readAllBytes() , StandardCharsets.ISO_8859_1 );
        }
        String lower = html.toLowerCase();
        int tagStart = lower.indexOf( "<applet" );
        if ( tagStart < 0 )
        {
            throw new IllegalArgumentException( "no <applet> tag in " + page );
        }
        int tagEnd = lower.indexOf( '>' , tagStart );
        int bodyEnd = lower.indexOf( "</applet" , tagEnd );
        if ( bodyEnd < 0 )
        {
            bodyEnd = html.length();
        }
        
        Map<String, String> tag = attributes( html.substring( tagStart , tagEnd ) );
        String codeBaseValue = tag.getOrDefault( "codebase" , "." );
        if ( !codeBaseValue.endsWith( "/" ) )
        {
            codeBaseValue += "/" ;
        }
        viewer.codeBase = new URL( viewer.documentBase , codeBaseValue );
        
        // The <param name=".." value=".."> pairs, names kept in lower case.
        int paramStart = lower.indexOf( "<param" , tagEnd );
        while ( paramStart >= 0 && paramStart < bodyEnd )
        {
            int paramEnd = lower.indexOf( '>' , paramStart );
            Map<String, String> param = attributes( html.substring( paramStart , paramEnd ) );
            if ( param.containsKey( "name" ) )
            {
                viewer.parameters.put( param.get( "name" ).toLowerCase() , param.getOrDefault( "value" , "" ) );
            }
            paramStart = lower.indexOf( "<param" , paramEnd );
        }
        
        String className = tag.get( "code" );
        if ( className.endsWith( ".class" ) )
        {
            className = className.substring( 0 , className.length() - 6 );
        }
        int width = Integer.parseInt( tag.get( "width" ) );
        int height = Integer.parseInt( tag.get( "height" ) );
        
        Applet applet = (Applet)Class.forName( className ).getDeclaredConstructor().newInstance();
        viewer.applet = applet ;
        applet.setStub( viewer );
        applet.setPreferredSize( new Dimension( width , height ) );
        
        Frame frame = new Frame( viewer.documentBase.toString() );
        frame.add( applet );
        frame.addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent event )
            {
                viewer.active = false;
                applet.stop();
                applet.destroy();
                System.exit( 0 );
            }
        } );
        
        // Displayable but hidden while init() runs, as in a browser: a hidden
        // applet's repaint() asks for no paint before init() ends.
        frame.pack();
        applet.setVisible( false );
        applet.init();
        applet.setVisible( true );
        frame.setVisible( true );
        viewer.active = true;
        applet.start();
        return applet;
    }
    
    
    private static Map<String, String> attributes( String tag )
    {
        Map<String, String> result = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher( tag );
        while ( matcher.find() )
        {
            String value = matcher.group( 2 ) != null ? matcher.group( 2 )
                         : matcher.group( 3 ) != null ? matcher.group( 3 ) : matcher.group( 4 );
            result.put( matcher.group( 1 ).toLowerCase() , value );
        }
        return result;
    }
    
    
    
    //==========================================================================
    //  AppletStub
    //==========================================================================
    
    public boolean isActive()
    {
        return this.active ;
    }
    
    
    public URL getDocumentBase()
    {
        return this.documentBase ;
    }
    
    
    public URL getCodeBase()
    {
        return this.codeBase ;
    }
    
    
    public String getParameter( String name )
    {
        return this.parameters.get( name.toLowerCase() );
    }
    
    
    public AppletContext getAppletContext()
    {
        return this ;
    }
    
    
    /**
     * Resize requests are ignored here, so the frame keeps its packed size, unlike a browser host,
     * which resizes the applet's area.
     */
    public void appletResize( int width , int height )
    {
    }
    
    
    
    //==========================================================================
    //  AppletContext
    //==========================================================================
    
    public Image getImage( URL url )
    {
        return Toolkit.getDefaultToolkit().getImage( url );
    }
    
    
    public void showStatus( String status )
    {
        System.out.println( "status: " + status );
    }
    
    
    public void showDocument( URL url )
    {
        System.out.println( "showDocument: " + url );
    }
    
    
    public void showDocument( URL url , String target )
    {
        System.out.println( "showDocument: " + url + " " + target );
    }
    
    
    public AudioClip getAudioClip( URL url )
    {
        // Always null in this stub, whereas a real AppletContext returns an audio clip for the
        // URL.
        return null;
    }
    
    
    public Applet getApplet( String name )
    {
        // Gives null for every name, unlike a real context, which returns the applet with that
        // name on the page.
        return null;
    }
    
    
    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration( Collections.singletonList( this.applet ) );
    }
    
    
    /**
     * Streams are dropped here and getStream always gives null, unlike AppletContext, which keeps
     * a stream under each key.
     */
    public void setStream( String key , InputStream stream )
    {
    }
    
    
    public InputStream getStream( String key )
    {
        return null;
    }
    
    
    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}
