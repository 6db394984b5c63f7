/*
 * Turns requests for template files into HTML. doGet takes a template name and file from the path
 * info and passes the file through WWInlineInputStream and XMLEncodeInputStream into a DOM parser.
 * A TDLRoot then walks the tree, drawing data from a pooled database connection or from XML loaded
 * out of a zip file. Each result goes into the static outputCache under path plus query and is
 * decoded on every write. doPost handles logins and the admin forms from the config pages, while
 * doPrefetch, the Prefetchable entry point, renders without a client. init must run first, since
 * it fills the shared tag and template tables and the pool.
 */
import com.ibm.xml.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netscape.server.applet.URIUtil;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import tdls.cache.ServletCache;
import tdls.db.dbCachedCore;
import tdls.prefetch.Prefetchable;
import tdls.prefetch.Prefetcher;
import tdls.tags.TDLRoot;
import tdls.tags.TDLTag;
import tdls.tags.WWInlineInputStream;
import tdls.template.ServerUnaccessibleException;
import tdls.template.Template;
import tdls.utils.AcceptedTagList;
import tdls.utils.ConnectionPool;
import tdls.utils.ExceptionHandler;
import tdls.utils.MethodInvocation;
import tdls.xmlstream.XMLDecodeReader;
import tdls.xmlstream.XMLEncodeInputStream;

import wisdom.xml.file.XMLFile;
import wisdom.xml.file.ZIPFile;

public class TDLServlet extends HttpServlet implements Prefetchable {

    /**
     * Printed as the version on the servlet information page (config code 11).
     */
    static final String versionInfo = "1.0";
    /**
     * Added after the configured tag names in the list given to XMLEncodeInputStream, so the XML
     * declaration is treated as a known tag too.
     */
    static final String xmlTagName = "?XML";
    /**
     * Closing markup written by printTail; every page built by the printHead helpers ends with it.
     */
    static final String htmlTail = "</BODY></HTML>";


    // Loaded information
    static AcceptedTagList tagCollection = new AcceptedTagList();
    /**
     * Maps each template name, the text before '|' on a line of wisdom_templ.conf, to its
     * Template. It is static and filled once by init, so all requests and all admin pages share
     * the same objects, as they do the tag table declared above it.
     */
    static Hashtable templateCollection = new Hashtable();

    // Cached information
    static ServletCache outputCache = new ServletCache();
    /**
     * The one shared pool behind the output cache above. init also hands it to dbCachedCore. doGet
     * and doPrefetch borrow a connection from it for each database-backed render and give it back
     * after parsing.
     */
    public static ConnectionPool connectionPool = new ConnectionPool();

    //----------------------------------------
    // This method is used to check the access
    //----------------------------------------
    private int checkAuth (String login, String pass, Template currTemplate)  {
       // The result stays -1 unless a USERS row matches both login and password and its
       // USER_PRIVILEGES text contains _CAN_USE_WW. No row and any SQLException also leave -1,
       // which redirectLogin turns into the Login incorrect page. Only the first matching row is
       // read.
       int usid = -1;
       Connection conn = null;

       try {
          // This opens a direct DriverManager connection from the template's CONNECTION_STRING
          // rather than borrowing from connectionPool, so it is closed here in the finally block
          // instead of being released.
          conn = DriverManager.getConnection ((String) currTemplate.getProperty("CONNECTION_STRING"));

          String query = "SELECT USID, USER_PRIVILEGES FROM USERS WHERE LOGIN_NAME = ? AND PASSWORD = ?";
          PreparedStatement stm = conn.prepareStatement (query);
          stm.setString (1, login);
          stm.setString (2, pass);
          ResultSet rs = stm.executeQuery();
          if (rs.next()) {
             String privileges = rs.getString ("USER_PRIVILEGES");
             // A substring test, so the marker counts wherever it sits inside a longer privilege
             // string.
             if (privileges.indexOf ("_CAN_USE_WW") != -1)
                usid = rs.getInt ("USID");
          }
          rs.close();
          stm.close();

       } catch (SQLException se) {
          ExceptionHandler.handleException (se, "checkAuth");
       } finally {
          // Closing in finally ensures the connection is closed even when the query throws; an
          // error while closing is ignored.
          try { if (conn != null) conn.close(); } catch (SQLException se) {}
       }

       return usid;
    }


    //-----------------------------------
    // Method for flush&decode operations
    //-----------------------------------
    private void decodeCacheAndFlush (String inBuffer, ServletOutputStream sos) {
       // Decoding happens here, after the page string has been cached, so the cache holds the
       // undecoded form and every response, cached or fresh, passes through XMLDecodeReader.
       BufferedReader br = new BufferedReader ( new XMLDecodeReader ( new StringReader ( inBuffer ) ) );
       String line;

       try {

          // readLine strips the line terminators and println writes one back after each line, so
          // line breaks are kept as breaks. Any failure is logged and the rest of the page is not
          // sent.
          while ( ( line = br.readLine()) != null)
             sos.println (line);
       }
       catch (Exception e) {
          ExceptionHandler.handleException (e, "flush&Decode");
       }
    }


    //-------------------------------------------------------
    // Receiving data from the user browser and sending back.
    // This is done by the standard HttpServlet.doGet method
    //-------------------------------------------------------
    public void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       Document doc = null;
       ServletOutputStream sos = null;
       String outStr, pathInfo, query, remoteAddress;
       InputStream stream;
       try {
          sos = res.getOutputStream();
       } catch (Exception e) {}
       
       // The content type is set before any body is written, since every branch below writes HTML.
       res.setContentType("text/html");

       // Get remote host address
       remoteAddress = req.getRemoteAddr();
       // The query string carries either template parameters or, for /config, the page code, as in
       // config?2403.
       query = req.getQueryString();
       pathInfo = req.getPathInfo();

       // Create key for the cache
       String cacheKey = pathInfo + query;

       // The cache key built just above joins path and query with no separator: "/shop/list.tdl"
       // with "a=1" gives "/shop/list.tdla=1", and a missing query appends the text "null". With
       // no path info there is no template to serve, so the wrong-parameters screen is shown.
       if (pathInfo == null) {
          showInfoScreen (sos, 0);
          return;
       }

       // Any path containing this marker calls HttpServlet.destroy and returns without writing a
       // body.
       if (pathInfo.indexOf ("/tdlservlet_shutdown") != -1 ) {
	      super.destroy();
          return;		
	   }
	   
	   //---------------------------------------------------------------------------------
        // We may have a presentation link
       //---------------------------------------------------------------------------------
       if (pathInfo.indexOf ("/presentation") != -1) {
          // A match anywhere in the path goes to redirectPresentation, which reads the path as
          // /presentation/<name>/<template>[/<user>] and writes a redirect page.
          redirectPresentation (pathInfo, sos, remoteAddress);
          return;
       }

        // The path should look like : /config XX
       if (pathInfo.equals ("/config")) {
          try {
             String extra = "0";

             // Codes 33 and 24 carry the selected template index after their two digits. For
             // example, "2403" gives extra "3" and query "24", while a code such as "11" is parsed
             // whole with extra "0". A bare "33" leaves an empty substring, which fails to parse.
             if (query != null && query.startsWith("33")) {
                extra = Integer.parseInt (query.substring(2, query.length())) + "";
                query = query.substring(0,2);
             }
             else if (query != null && query.startsWith("24")) {
                extra = Integer.parseInt (query.substring(2, query.length())) + "";
                query = query.substring(0,2);
             }
             // Return subsequent (extra) pages
             returnConfigPage (Integer.parseInt (query), req.getServerName(), sos, Integer.parseInt(extra));
          } catch (NumberFormatException nfe) {
             // A null or non-numeric query, or a bare 33/24, ends here: Integer.parseInt throws
             // NumberFormatException for each, and the wrong-parameters screen is shown.
             showInfoScreen (sos, 0);
          }
          return;
       }


       // A cached page is used only when it exists and the cache is switched on. With the cache
       // off, every request renders again.
       if (outputCache.containsKey (cacheKey) && outputCache.isCacheActive())  {
          outStr = (String) outputCache.get (cacheKey);
       }
       else {
          if (pathInfo == null) {
             showInfoScreen (sos, 0);
             return;
          }

          // Get the template name and the template file name
          String tmp = (pathInfo.substring (1, pathInfo.length()));
          // Everything after the leading '/' is split at its first '/': "shop/sub/page.tdl" gives
          // template "shop" and file "sub/page.tdl". Splitting happens before unescaping, so an
          // encoded %2F stays inside its part. A missing or blank file part falls back to
          // login.tdl.
          String currTemplate = URIUtil.urlUnescape (tmp), actFileName = "";
          int temp;

          // If the templ_name/file_name mask was submitted
          if ( (temp = tmp.indexOf ("/")) != -1) {
             currTemplate = URIUtil.urlUnescape (tmp.substring (0, temp));
             actFileName = URIUtil.urlUnescape (tmp.substring (temp+1, tmp.length()));
          }

          // Otherwise we have only the template name, so the template name is the mask to the login screen
          if (actFileName.trim().equals("")) actFileName = "login.tdl";

          // Determine if the presented template was registered
          if (!templateCollection.containsKey (currTemplate)) {
             // The template name must be a key read from wisdom_templ.conf; otherwise error 1 (No
             // such template) is shown.
             showInfoScreen (sos, 1);
             return;
          }

          // The template is registered, we form the displaying-driving structures
          Template useTemplate = (Template) templateCollection.get(currTemplate);
          try {
             // Properties are reloaded on each request. A failure is only logged, and the request
             // goes on with whatever the template already holds.
             useTemplate.loadProperties();
          }
          catch  (Exception e) {
             ExceptionHandler.handleException(e, "loading properties");
          }

          // If we have query string parameters set them for this request only
          Hashtable requestProperties = new Hashtable();
          // Query parameters go into a fresh per-request table, which is later merged over a copy
          // of the template properties before parsing.
          if (query != null) useTemplate.setQueryParameters (query, requestProperties);

          // The file is opened (and an exception is thrown if not found), and the Stream is created
          try { stream = useTemplate.getTemplateFileStream (actFileName); }
          catch (ServerUnaccessibleException se) {
             // Code 4 reports that the template's server could not be reached.
             showInfoScreen (sos, 4);
             return;
          }

          // This is purely for reading up all known tags
          Enumeration e = tagCollection.keys();
          // The list of known tag names is rebuilt from tagCollection on every request, then gets
          // the XML declaration name added.
          Vector tags = new Vector();
          while (e.hasMoreElements())
             tags.addElement (e.nextElement());

          tags.addElement (xmlTagName);

          // Initialize the XML parsing structures
          try {
             // Order of the stream chain: the raw file is read through WWInlineInputStream, given
             // the template, then XMLEncodeInputStream, given the tag list, and the result feeds
             // the DOM parser. Any failure along the chain is logged and the unknown-error screen
             // is shown, since -1 falls to the default case.
             WWInlineInputStream ris = new WWInlineInputStream (stream, useTemplate);
             XMLEncodeInputStream xis = new XMLEncodeInputStream (ris, tags);
             DOMParser parser = new DOMParser();
             parser.parse (new InputSource (xis));
             doc = parser.getDocument();
          }
          catch (Exception ex) {
             ExceptionHandler.handleException (ex, "XML not found.");
             showInfoScreen (sos, -1);
             return;
          }


          // Open the data-specific stream
          Document xmlFile = null;
          Connection conn = null;
          // useXML records which data source was chosen, so the finally block after parsing knows
          // whether a pooled connection has to go back.
          boolean useXML = false;

          ZipFile zipFile;
          // A CONNECTION_STRING starting with "XML" selects file data. Everything from index 4 on
          // becomes PATH_TO_XML_FILES, so "XML:/data" gives "/data". The string must be at least
          // three characters long for the prefix test.
          String propFile;

          // Check if we're using file-based query or db-based query
          if ( ((String) useTemplate.getProperty ("CONNECTION_STRING")).substring (0,3).equals ("XML") ) {
             // Mark that we are using XML
             useXML = true;

             // Use the XML file for data provider
             useTemplate.addToProperties ("PATH_TO_XML_FILES", ((String) useTemplate.getProperty ("CONNECTION_STRING")).substring (4, ((String) useTemplate.getProperty ("CONNECTION_STRING")).length()));

             // Mark that we are using XML file
             useTemplate.addToProperties ("USE_XML_FILE", "1");


             // Prepare the PID to .zip file mappings
             useTemplate.loadPid2ZipMappings();

             // Get the name of the .zip file we are using for the currently selected presentation along with
             // the .xml file inside. Next collect the properties from the handling_properties.xml
             // collection
             String presentationParameter = (String) useTemplate.getProperty ("XML_PRESENTATION_CONTEXT");

             // Determine, if we have the presentation info -> will be not available during
             // user logins, login errors or logouts. In these cases use the default properties
             // for template file

             String presentationId = (String) requestProperties.get (presentationParameter);
             // The request parameter named by XML_PRESENTATION_CONTEXT picks a zip through the PID
             // mappings; without it, DEFAULT_PROPS_FILE is used. ZIP_FILE_NAME is written both
             // into the shared template and into this request's table. Because the request table
             // is merged last, parse always sees this request's value.
             if (presentationId != null) {

                String zipFileName = useTemplate.getZipFileName (presentationId);
                useTemplate.addToProperties ("ZIP_FILE_NAME", zipFileName);
                requestProperties.put ("ZIP_FILE_NAME", zipFileName);

                // Collect all the properties
                zipFile = ZIPFile.openZipFile2Read (zipFileName);
                // The zip is closed straight after its XML document is read; parse receives only
                // the Document.
                xmlFile = XMLFile.loadXMLFileFromZipFile (zipFile);
                ZIPFile.closeZipFile (zipFile);
             }
             else {
                propFile = (String) useTemplate.getProperty ("DEFAULT_PROPS_FILE");
                useTemplate.addToProperties ("ZIP_FILE_NAME", propFile);
                requestProperties.put ("ZIP_FILE_NAME", propFile);

                // Collect all the properties
                zipFile = ZIPFile.openZipFile2Read (propFile);
                xmlFile = XMLFile.loadXMLFileFromZipFile (zipFile);
                ZIPFile.closeZipFile (zipFile);
             }
          }
          else {
             // Use the DB for data provider
             useTemplate.addToProperties ("USE_XML_FILE", "0");

             // Get the connection from connection pool
             try {
                 // Database mode borrows from the shared pool. If that fails, the error is logged
                 // and the method returns without writing any body.
                 conn = connectionPool.getConnection ((String) useTemplate.getProperty("CONNECTION_STRING"));
             }
             catch (SQLException se) {
                 ExceptionHandler.handleException (se, "doGet.connectionforget");
                 return;
             }
          }

          // We wish to set up the prefetching and caching structures
          Prefetcher prefetcher = new Prefetcher();
          // A new Prefetcher is attached to the shared Template on each render and replaces the
          // one set by the previous request.
          prefetcher.setServlet (this);
          useTemplate.setPrefetcher (prefetcher);

          // Clone template properties so the parse can alter its own copy
          Hashtable tcp = useTemplate.cloneTemplateProperties();
          // Request values are put in after the clone, so a query parameter overrides a template
          // property that has the same key.
          tcp.putAll (requestProperties);
          try {
             // The finally block returns the pooled connection even if parsing throws. In XML mode
             // conn is null and nothing is released.
             outStr = parse (tagCollection, useTemplate, tcp, remoteAddress, doc, conn, xmlFile);
          } finally {
             // Release connection
             if (useXML == false)
                connectionPool.releaseConnection (conn);
          }
          // The undecoded result is stored under the same key tested above, whether or not the
          // cache is active.
          outputCache.subPut (cacheKey, outStr);
       }

       // Both the cached and the freshly rendered branch end here, so decoding is the last step
       // for every page served by doGet.
       decodeCacheAndFlush (outStr, sos);
    }


    //-------------------------------------------------------
    // Receiving data from the user browser and sending back.
    // This is done by the standard HttpServlet.doPost method
    //-------------------------------------------------------
    public void doPost (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       ServletOutputStream sos = null;
       try {
          // If the stream cannot be obtained, the error is logged and sos stays null for the
          // writes below.
          sos = res.getOutputStream();
       } catch (Exception e) {
          ExceptionHandler.handleException (e, "doPost.getOutputStream");
       }

       res.setContentType("text/html");

       // Get the TODO parameter ... those are the BUTTONS at screen ACTION=.../TDLServlet method=POST
       String todo = req.getParameter ("todo");
       if (todo == null) todo = "";

       ExceptionHandler.debugInfo ("What to do:" + todo);

       // Login form fields: template names the registered template, and user and pass are the
       // credentials.
       if (todo.equals ("login")) {
          String ra = req.getRemoteAddr();
          String actTemplate = req.getParameter ("template");
          String user = req.getParameter ("user");
          String pass = req.getParameter ("pass");

          if (templateCollection.containsKey (actTemplate)) {
             // Templates marked USE_XML_FILE "0", a mark doGet sets when it serves one from a
             // database, have the credentials checked by checkAuth. Other templates go to
             // redirectLogin with USID 0 and no credential check.
             Template t = (Template) templateCollection.get(actTemplate);

             // If the user needs to login againt the WWW server
             if (((String) t.getProperty ("USE_XML_FILE")).equals ("0"))
                redirectLogin (checkAuth (user, pass, t), sos, actTemplate, ra);
             else
                redirectLogin (0, sos, actTemplate, ra);
          }
          else
             showInfoScreen (sos, 1);
       }

       // This to expire ServletCache
       if (todo.equals ("expireOutCache")) {
          // Empties the output cache, then shows the cache summary page again so the new counts
          // are visible.
          outputCache.expireCache();
          cacheInfo (sos);
       }

       // This to expire template file ServletCache for each of the templates
       if (todo.equals ("expireTemplateCache")) {
          // Every registered template's file cache is expired, not only the one being viewed.
          for ( Enumeration e = templateCollection.keys();
                e.hasMoreElements(); ) {
             Template t = (Template) templateCollection.get (e.nextElement());
             t.expireTemplateCache();
          }
          cacheInfo (sos);
       }

       // This are the parameters for OUTPUT CACHE
       if (todo.equals ("ocacheoff")) {
          // The same button switches the cache on and off.
          if (outputCache.isCacheActive()) outputCache.setCacheInactive();
          else outputCache.setCacheActive();
          outputCacheControl(sos);
       }
       if (todo.equals ("ocacheexp")) {
          outputCache.expireCache();
          outputCacheControl(sos);
       }
       if (todo.equals ("ocacheapp")) {
          String mTime = req.getParameter ("maxTime");
          String mHits = req.getParameter ("maxHits");
          // Both limits must be integers. A missing or non-numeric field throws
          // NumberFormatException out of doPost before any page is written.
          outputCache.setMaxTime (Integer.parseInt(mTime));
          outputCache.setMaxHits (Integer.parseInt(mHits));
          outputCacheControl(sos);
       }

       // This are the cache controls for each template
       if (todo.equals ("tcacheoff")) {
          // templ is the template's key, and extra is its index in the selection list. extra is
          // passed back so the control page selects the same template again.
          String temp = req.getParameter("templ");
          int extra = Integer.parseInt (req.getParameter("extra"));
          Template t = (Template) templateCollection.get (temp);
          if (t.isTemplateCacheActive()) t.setTCacheInactive();
          else t.setTCacheActive();
          templateCacheControl (sos, extra);
       }
       // Expires only the named template's file cache, then redraws its control page.
       if (todo.equals ("tcacheexp")) {
          String temp = req.getParameter("templ");
          int extra = Integer.parseInt (req.getParameter("extra"));
          Template t = (Template) templateCollection.get (temp);
          t.expireTemplateCache();
          templateCacheControl (sos, extra);
       }
       // Applies new time and hit limits to one template's cache. The fields follow the same
       // integer rule as the output cache form.
       if (todo.equals ("tcacheapp")) {
          String mTime = req.getParameter ("maxTime");
          String mHits = req.getParameter ("maxHits");
          String temp = req.getParameter("templ");
          int extra = Integer.parseInt (req.getParameter("extra"));
          Template t = (Template) templateCollection.get (temp);
          t.setTMaxTime (Integer.parseInt (mTime));
          t.setTMaxHits (Integer.parseInt (mHits));
          templateCacheControl (sos, extra);
       }


    }


    //-------------------------------------------
    // This method is used to do prefetching
    //-------------------------------------------
    public void doPrefetch (String pathInfo, String query) {
       // Repeats doGet's render path with no client: no output stream exists and the remote
       // address is empty. Unlike doGet, it merges the query straight into the cloned properties,
       // always borrows a database connection, and passes no XML data.
       Document doc = null;
       ServletOutputStream sos = null;
       String outStr, remoteAddress = "";
       InputStream stream;

       // The redirect goes to a null stream, since there is no client response here.
       if (pathInfo.indexOf ("/presentation") != -1) {
          redirectPresentation (pathInfo, sos, remoteAddress);
          return;
       }

       // The key is built exactly as in doGet, so a page stored here is found by a later doGet
       // with the same path and query.
       String cacheKey = pathInfo + query;

       if (outputCache.containsKey (cacheKey) && outputCache.isCacheActive())  {
          outStr = (String) outputCache.get(cacheKey);
       }
       else {
          // Get the template name and the template file name
          String tmp = (pathInfo.substring (1, pathInfo.length()));
          // The path is split and unescaped with the same rules as doGet, including the login.tdl
          // fallback for an empty file part.
          String currTemplate = URIUtil.urlUnescape (tmp), actFileName = "";
          int temp;

          // If the templ_name/file_name mask was submitted
          if ( (temp = tmp.indexOf ("/")) != -1) {
             currTemplate = URIUtil.urlUnescape (tmp.substring (0, temp));
             actFileName = URIUtil.urlUnescape (tmp.substring (temp+1, tmp.length()));
          }

          // Otherwise we have only the template name, so the template name is the mask to the login screen
          if (actFileName.trim().equals("")) actFileName = "login.tdl";

          // The template is taken directly from the table. After loading its properties, the query
          // parameters are written into the cloned table rather than into a separate request
          // table.
          Template useTemplate = (Template) templateCollection.get (currTemplate);

          // Form the displaying-driving structures
          try {  useTemplate.loadProperties();   }
          catch  (Exception e) {
             ExceptionHandler.handleException(e, "loading properties");
          }

          // Clone template properties so the parse can alter its own copy
          Hashtable tcp = useTemplate.cloneTemplateProperties();

          // If we have query string parameters set them for this request only
          if (query != null) useTemplate.setQueryParameters (query, tcp);

          // The file is opened (and an exception is thrown if not found), and the Stream is created
          try { stream = useTemplate.getTemplateFileStream (actFileName); }
          catch (ServerUnaccessibleException se) {
             showInfoScreen (sos, 4);
             return;
          }

          // This is purely for reading up all known tags
          Enumeration e = tagCollection.keys();
          Vector tags = new Vector();
          while (e.hasMoreElements())
             tags.addElement (e.nextElement());

          tags.addElement (xmlTagName);

          // Initialize the XML parsing structures
          try {
             WWInlineInputStream ris = new WWInlineInputStream (stream, useTemplate);
             XMLEncodeInputStream xis = new XMLEncodeInputStream (ris, tags);
             DOMParser parser = new DOMParser();
             parser.parse (new InputSource (xis));
             doc = parser.getDocument();
          }
          catch (Exception ex) {
             ExceptionHandler.handleException (ex, "XML not found.");
             return;
          }



          // Open connection
          Connection conn = null;
          // The connection comes from the pool whatever CONNECTION_STRING says, and parse gets
          // null for the XML data document.
          try {   conn = connectionPool.getConnection ((String) useTemplate.getProperty("CONNECTION_STRING"));   }
          catch (SQLException se) {
             ExceptionHandler.handleException (se, "redirectPresentation");
             return;
          }

          outStr = parse (tagCollection, useTemplate, tcp, remoteAddress, doc, conn, null);
          // The page is cached before the connection goes back to the pool.
          outputCache.subPut (cacheKey, outStr);
          connectionPool.releaseConnection (conn);
       }

    }


     ///////////////////////////////////////////////////////////
     /////////  Subsequent internal methods    /////////////////
     ///////////////////////////////////////////////////////////

    //------------------------------------------------
    // This method is used to obtain presentation PID
    // and check it's existence
    //------------------------------------------------
    private int getPid (String presName, Connection conn) {
       // Returns the ID of the first PRESENTATION row whose NAME equals presName exactly. The
       // result is -1 when there is no row or an SQLException occurs, and redirectPresentation
       // treats -1 as No such presentation.
       int pid = -1;

       try {

          // Get PID for the presentation
          String query = "SELECT ID FROM PRESENTATION WHERE NAME = ?";
          PreparedStatement stm = conn.prepareStatement (query);
          stm.setString (1, presName);
          ResultSet rs = stm.executeQuery();
          if (rs.next()) pid = rs.getInt ("ID");
          rs.close();
          stm.close();

       } catch (SQLException se) {
          ExceptionHandler.handleException (se, "getPid");
       }

       return pid;
    }

    //-------------------------------------------------
    // This method is used to obtain user UID
    // using his login information + check input
    //-------------------------------------------------
    private int getUsid (int pid, String login, String ip, Connection conn) {
       // With an empty login, the account to use comes from the presentation's public_access
       // property. With a login, the named user must hold read access through a foilworld
       // containing the presentation, or own one. In every case -1 means no access.
       int usid = -1;
       // Starting from "" lets the default-value query below run when the presentation has no
       // public_access row of its own.
       String foilworldLogin = "";

       // Check if we have no login (read access under an account)
       if (login.equals("")) {
          try {

             // Get access control structures
             String query = "SELECT VALUE FROM ELEMENT_GENERAL_PROPERTY WHERE ELEMENT_ID = "+
                            pid+" AND GEN_PROP_PRID = "+
                            "(SELECT PRID FROM GENERAL_PROPERTY WHERE SEARCH_NAME='" + "public_access" + "')";
             Statement stm = conn.createStatement();
             ResultSet rs = stm.executeQuery (query);
             if (rs.next())
                foilworldLogin = rs.getString ("VALUE");
             rs.close();
             stm.close();

             // Replace with the default value
             if (foilworldLogin.equals("")) {
                // Falls back to the property's DEF_VALUE in GENERAL_PROPERTY when the presentation
                // has no value of its own.
                String defQuery = "SELECT DEF_VALUE FROM GENERAL_PROPERTY WHERE SEARCH_NAME='" + "public_access" + "'";
                stm = conn.createStatement();
                rs = stm.executeQuery (defQuery);
                if (rs.next())
                   foilworldLogin = rs.getString ("DEF_VALUE");
                rs.close();
                stm.close();
             }

             // Get the USID for the elected user (can be again null)
             if (foilworldLogin.equals("no_access")) return usid;

             // A value of no_access has already returned -1. Otherwise the USID of the account
             // named by the property is looked up, and it stays -1 if no user has that login.
             String query2 = "SELECT USID FROM USERS WHERE LOGIN_NAME=?";
             PreparedStatement pstm = conn.prepareStatement (query2);
             pstm.setString (1, foilworldLogin);
             rs = pstm.executeQuery();
             if (rs.next())
                usid = rs.getInt ("USID");
             rs.close();
             pstm.close();


             // The public account's USID goes through the same scramble step as authenticated
             // users, using the client IP.
             usid = scramble (usid, ip);

          } catch (SQLException se) {
             ExceptionHandler.handleException (se, "getUsid");
          }
       }

       else {
          // So we have a have an authenticated login, so get login information
          boolean canReadPres = false;

          // Do we have access ?
          try {
             // If the login is unknown, usid stays -1 and the access queries below run with -1.
             String query = "SELECT USID FROM USERS WHERE LOGIN_NAME=?";
             PreparedStatement pstm = conn.prepareStatement (query);
             pstm.setString (1, login);
             ResultSet rs = pstm.executeQuery();
             if (rs.next()) usid = rs.getInt ("USID");
             rs.close();
             pstm.close();

             String query2 = "SELECT ACCESS_MODE FROM ACCESS_TO_FOILWORLD WHERE USER_UID = "+usid+" AND FOILWORLD_WID IN ("+
                             "SELECT FOILWORLD_WID FROM FW_CONTAIN_PR WHERE PRES_PID = "+pid+")";
             Statement stm = conn.createStatement();
             rs = stm.executeQuery (query2);
             // Several grants may exist. Any ACCESS_MODE containing the letter r is enough; for
             // example, "rw" grants read.
             while (rs.next()) {
                String accessMode = rs.getString ("ACCESS_MODE");
                // Check for "r" (read access)
                if (accessMode.indexOf ("r") != -1)
                   canReadPres = true;
             }
             rs.close();
             stm.close();

             // Owning any foilworld that contains the presentation also counts as read access.
             if (!canReadPres) {
                String query3 = "SELECT WID FROM FOILWORLD WHERE OWNER_UID = "+usid+" AND WID IN ("+
                                "SELECT FOILWORLD_WID FROM FW_CONTAIN_PR WHERE PRES_PID = "+pid+")";
                stm = conn.createStatement();
                rs = stm.executeQuery (query3);
                if (rs.next()) {
                   canReadPres = true;
                }
                rs.close();
                stm.close();
             }

          } catch (SQLException se) {
             ExceptionHandler.handleException (se, "getUsid");
          }


          // Without read access, the USID from the lookup is discarded and -1 is returned.
          if (canReadPres)
             usid = scramble (usid, ip);
          else
             usid = -1;
       }

       return usid;
    }


    //------------------------------------------------------------------
    // This method is invoked upon initialization of the servlet
    //------------------------------------------------------------------
    public void init (ServletConfig config) throws ServletException {

       // Set DB connection pool for template class
       dbCachedCore.connectionPool = connectionPool;

       // The line above gives dbCachedCore the shared pool before templates are created, so the
       // template data code and the servlet use the same pool.
       super.init (config);

       // Get init parameters for the servlet
       String configPath = getInitParameter ("configPath");
       // With no configPath parameter, both config files and the log are looked up by bare name.
       if (configPath == null) configPath = "";
       if (configPath.length() > 0) {
          // A trailing comma is replaced by a backslash, so "C:\conf," becomes "C:\conf\". The
          // path is joined directly to the file names, so without an ending separator "conf" would
          // give "confwisdom_tdl.conf".
          if (configPath.charAt (configPath.length()-1) == ',')
             configPath = configPath.substring (0, configPath.length() - 1) + "\\";
       }

       // Initialize exception handling - used later
       ExceptionHandler.setPathToLogFile (configPath);
       // The log path must be set before the log file is initialised, and both happen before
       // anything else might log.
       ExceptionHandler.initLogFile();

       // Register Oracle Driver
       String driverClassName = "oracle.jdbc.driver.OracleDriver";
       try{
          // The JDBC driver is registered by loading its class. Failure is only logged and init
          // goes on, so database connections fail later.
          Class.forName(driverClassName).newInstance();
       }
       catch (Exception e) {
           ExceptionHandler.handleException (e, "DBDriver exception");
       }

       // Set file names for all customizable parts of the servlet
       String tagConfigFile = configPath + "wisdom_tdl.conf";
       // Both config file names are fixed and relative to configPath.
       String templateConfigFile = configPath + "wisdom_templ.conf";

       // Read tag collection from the tag storage and template collection
       readTagCollection (tagConfigFile, tagCollection);
       // Tags are read first because readTemplateCollection builds each Template with the already
       // filled tagCollection.
       readTemplateCollection (templateConfigFile, templateCollection);

       ExceptionHandler.debugInfo ("Initialization complete. Waiting for requests.");


    }


    //--------------------------------------------------------
    // These methods are for listing all collections used here
    //--------------------------------------------------------
    private void listKnownTags (ServletOutputStream ps) {
       // One table row per registered tag shows its name and className.methodName(args). INLINE is
       // a fixed first row because it is not in the tag table.
       printHead ("", ps);
       printOut ("<CENTER><H2>Known Tags</H2></CENTER><HR>", ps);

       printOut ("<TABLE BORDER=1>", ps);
       printOut ("<TR><TD BGCOLOR=\"#FF0000\"><TT><B>Tag name:</B></TT></TD>", ps);
       printOut ("<TD><TT><B>Tag class:</B></TT></TD></TR>", ps);


       printOut ("<TR><TD BGCOLOR=\"#FF8000\"><TT>INLINE</TT></TD>", ps);
       printOut ("<TD><TT>Internal</TT></TD></TR>", ps);

       for (Enumeration e = tagCollection.keys();
            e.hasMoreElements();) {

          // Get hold of the currentKey and the values.
          String currentKey = (String) e.nextElement();
          MethodInvocation classValue = (MethodInvocation)tagCollection.get (currentKey);

          printOut ("<TR><TD BGCOLOR=\"#FF8000\"><TT>"+ currentKey +"</TT></TD>", ps);
          printOut ("<TD><TT>"+ classValue.className + "." + classValue.methodName + "(", ps);
          // Commas go between arguments only: arguments a and b print as "(a,b)", and zero
          // arguments print "()".
          for (int i=0; i<classValue.numberOfArguments; i++) {
             printOut (classValue.argumentList[i], ps);
             if (i != (classValue.numberOfArguments - 1)) printOut (",", ps);
          }
          printOut (")</TT></TD></TR>", ps);
       }
       printOut ("</TABLE>", ps);

       printTail (ps);
    }

    //--------------------------------------------------------
    private void listProperties (ServletOutputStream ps, int selected) {
       // selected is a position in the enumeration order of templateCollection. Option values are
       // those positions, and gotoPage reloads config?24 followed by the new position, which doGet
       // splits back into the extra index.
       printHead ("", ps);
       printScript ("24", ps);
       printOut ("<CENTER><H2>Template properties</H2></CENTER><HR>", ps);

       printOut ("<FORM NAME=\"forselect\"><SELECT NAME=\"tempname\" onChange=\"gotoPage()\">", ps);
       Enumeration e = templateCollection.keys();
       int i = 0;
       String currentKey = "", currTemplate = "";
       while (e.hasMoreElements()) {
          currentKey = (String) e.nextElement();
          if (i == selected) {
             printOut ("<OPTION VALUE=\""+i+"\" SELECTED> "+currentKey, ps);
             currTemplate = currentKey;
          }
          else printOut ("<OPTION VALUE=\""+i+"\"> "+currentKey, ps);
          i++;
       }
       printOut ("</SELECT></FORM><HR>", ps);

       printOut ("<TT><B>Properties for template : "+currTemplate+"</B></TT><P>", ps);
       printTail (ps);

       Template t = (Template) templateCollection.get (currTemplate);

       printOut ("<TABLE BORDER=1>", ps);
       printOut ("<TR><TD BGCOLOR=\"#FF8000\"><TT><B>Property:</B></TT></TD>", ps);
       printOut ("<TD><TT><B>Value:</B></TT></TD></TR>", ps);

       for (Enumeration fe = t.getPropertyKeys();
            fe.hasMoreElements();) {

          // Get hold of the currentKey and the values.
          String curKey = (String) fe.nextElement();
          String property_value = (String) t.getProperty (curKey);

          // Bypass the IFLEVEL keys
          if (curKey.equals ("IFLEVEL") || (curKey.equals ("IFLEVELCONDITION")) )
             continue;

          // The four properties that readTemplateCollection sets itself are highlighted in red;
          // the IFLEVEL keys are skipped before this.
          if (curKey.equals ("TEMPLATE_ID") || curKey.equals ("SERVLET_NAME") || curKey.equals ("SERVLET_DIR") || curKey.equals ("TEMPLATE_LOCATION")) {
             printOut ("<TR><TD BGCOLOR=\"#FF0000\"><TT>"+ curKey +"</TT></TD>", ps);
          }
          else {
             printOut ("<TR><TD BGCOLOR=\"#FF8000\"><TT>"+ curKey +"</TT></TD>", ps);
          }
          printOut ("<TD><TT>"+ property_value + "</TT></TD></TR><P>", ps);
       }

       printOut ("</TABLE><P>", ps);

       // Check if we have problems with properties
       if (!t.isPropLoaded()) printOut ("<TT>User defined properties not loaded.</TT>", ps);

       printTail (ps);
    }

    //--------------------------------------------------------
    private void listTemplates (ServletOutputStream ps) {
       // Lists each registered name with the TEMPLATE_LOCATION taken from its config line.
       printHead ("", ps);
       printOut ("<CENTER><H2>Registered templates</H2></CENTER><HR>", ps);

       printOut ("<TABLE BORDER=1>", ps);
       printOut ("<TR><TD BGCOLOR=\"#FF8000\"><TT><B>Template name:</B></TT></TD>", ps);
       printOut ("<TD><TT><B>Template location:</B></TT></TD></TR>", ps);

       for (Enumeration e = templateCollection.keys();
            e.hasMoreElements();) {

          // Get hold of the currentKey and the values.
          String curKey = (String) e.nextElement();
          Template t = (Template) templateCollection.get (curKey);
          String location =  (String) t.getProperty ("TEMPLATE_LOCATION");

          printOut ("<TR><TD BGCOLOR=\"#FF8000\"><TT>"+ curKey +"</TT></TD>", ps);
          printOut ("<TD><TT>"+ location + "</TT></TD></TR>", ps);
       }

       printOut ("</TABLE>", ps);
       printTail (ps);
    }


    //----------------------------------------------------------
    // List output cache
    //----------------------------------------------------------
    private void outputCacheControl (ServletOutputStream ps) {
       printHead ("", ps);
       printOut ("<CENTER><H2>Output ServletCache control</H2></CENTER><HR>", ps);

       String active = outputCache.isCacheActive()?"YES":"NO";
       printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", ps);
       printOut ("<TT>Cache active: <I><B>"+active+"</B></I></TT> &nbsp;&nbsp;", ps);
       printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"On/Off\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"ocacheoff\"></FORM><P><HR>", ps);

       Enumeration e = outputCache.keys();
       // Size is the total character length of the cached strings, with null entries skipped, so
       // "abc" and "de" give 5.
       int csize = 0;
       while (e.hasMoreElements()) {
          String obj = (String) outputCache.get (e.nextElement());
          if (obj != null) csize += obj.length();
       }
       int ncache = outputCache.size();
       printOut ("<TABLE><TR><TD><TT>Cache size: <I>"+csize+"</I></TT><P>", ps);
       printOut ("<TT>Number of entries: <I>"+ncache+"</I></TT><BR></TD><TD>", ps);
       printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", ps);
       printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Expire now\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"ocacheexp\"></FORM></TD></TR></TABLE>", ps);


       printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", ps);
       printOut ("<TT>Cache timeout: <I><INPUT TYPE=\"TEXT\" NAME=\"maxTime\" " +
                 "VALUE=\""+outputCache.getMaxTime()+"\" SIZE=8></I> (sec.)</TT><BR>", ps);
       printOut ("<TT>Cache maximum hits: <I><INPUT TYPE=\"TEXT\" NAME=\"maxHits\" " +
                 "VALUE=\""+outputCache.getMaxHits()+"\" SIZE=8></I></TT><BR>", ps);
       printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"ocacheapp\"></FORM><P>", ps);
       printTail (ps);
    }

    //-----------------------------------------------------------
    private String parse (AcceptedTagList atl, Template useTemplate, Hashtable templateProperties, String remoteAddress, Document doc, Connection conn, Document xmlFile) {
       // A fresh TDLRoot is built for each render and given the tag table, client IP, connection
       // and XML data. parseTagTree then walks the parsed template from its root element and
       // returns the page text.
       TDLTag base = new TDLRoot();
       base.setTagCollection (atl);
       base.setClientIP (remoteAddress);
       base.setConn (conn);
       base.setXmlDoc (xmlFile);
       return (base.parseTagTree (useTemplate, doc.getDocumentElement(), templateProperties, xmlFile));
    }

    //-----------------------------------------------------------
    private void printHead (String title, ServletOutputStream sos) {
       // The title argument is reused to hold the full head markup, which has a fixed page style.
       title = "<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY BGCOLOR=\"#FEF5C1\" LINK=\"Black\" VLINK=\"Black\" ALINK=\"Black\">";
       printOut (title, sos);
    }

    //-----------------------------------------------------------
    private void printRefreshHead (String title, ServletOutputStream sos, String template, int ra_uid) {

       // Header that refreshes to the template index page
       title = "<HTML><HEAD><META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL="+template+"/index.tdl?USID="+ra_uid+"\"><TITLE>" + title + "</TITLE></HEAD><BODY BGCOLOR=\"#FEF5C1\" LINK=\"Black\" VLINK=\"Black\" ALINK=\"Black\">";
       // A refresh with zero delay to a relative URL: template "shop" and USID 42 give
       // "shop/index.tdl?USID=42".
       printOut (title, sos);
    }


    //-----------------------------------------------------------
    private void printOut (String output, ServletOutputStream sos) {
       // A write failure is logged and swallowed, so the page goes on line by line.
       try {
          sos.println (output);
       } catch (IOException e) {
          ExceptionHandler.handleException (e, "printToOutputStream");
       }
    }

    //-----------------------------------------------------------
    private void printScript (String condition, ServletOutputStream sos) {
       // gotoPage appends the selected index to condition: with "24" and index 2 it loads
       // config?242, which doGet reads as page 24 with extra 2.
       printOut ("<SCRIPT LANGUAGE=\"JavaScript1.2\">", sos);
       printOut ("function gotoPage () {", sos);
       printOut ("top.fright.location=\"http://config-host.example/servlet/TDLServlet/config?"+condition+"\"+document.forselect.tempname.selectedIndex", sos);
       printOut ("}", sos);
       printOut ("</SCRIPT>", sos);
    }

    //-----------------------------------------------------------
    private void printTail (ServletOutputStream sos) {
       printOut (htmlTail, sos);
    }

    //-----------------------------------------------------------
    private void printToOutStream (String output, ServletOutputStream sos) {
       try {
          // Each line ends with an HTML <BR> before the println line break.
          sos.println (output + "<BR>");
       } catch (IOException e) {
          ExceptionHandler.handleException (e, "printToOutputStream");
       }
    }


    //-----------------------------------------------------------
    private static void readTagCollection (String pathName, AcceptedTagList atl) {
       // Each line is "name|class", with both sides trimmed, so "ABC | x.Y" gives key "ABC" and
       // value "x.Y". Lines with either side empty are skipped. A line without '|' makes substring
       // throw, and the catch outside the loop ends reading, so later lines are not loaded.
       BufferedReader br = null;
       String line;

       try {

         br = new BufferedReader (new FileReader (pathName));

         while ( ( line = br.readLine() ) != null ) {
            String tagName = line.substring (0, line.indexOf ("|"));
            tagName = tagName.trim();
            String className = line.substring (line.indexOf ("|") + 1, line.length());
            className = className.trim();

            if (!tagName.equals("") && !className.equals(""))
               atl.subPut (tagName, className);
         }
       }
       catch (Exception e) {
          ExceptionHandler.handleException (e, "readTagCollection");
       }
       finally {
          try { if (br != null) br.close(); } catch (IOException e) {}
       }
    }


    //-----------------------------------------------------------
    private static void readTemplateCollection (String pathName, Hashtable tp) {
       // Each line is "name|location" with no trimming. Each template also gets IFLEVEL 0 and the
       // servlet name and directory used for redirects. A repeated name replaces the earlier
       // Template. A line without '|' stops reading, as in readTagCollection.
       BufferedReader br = null;
       String line;

       try {

         br = new BufferedReader (new FileReader (pathName));

         while ( ( line = br.readLine() ) != null ) {
            Template t = new Template (tagCollection);
            t.addToProperties ("TEMPLATE_ID", line.substring (0, line.indexOf ("|")));
            t.addToProperties ("TEMPLATE_LOCATION", line.substring (line.indexOf ("|") + 1, line.length()));
            t.addToProperties ("IFLEVEL", "0");
            t.addToProperties ("SERVLET_NAME", "TDLServlet");
            t.addToProperties ("SERVLET_DIR", "servlet");
            tp.put (line.substring (0, line.indexOf ("|")), t);
         }
       }
       catch (Exception e) {
          ExceptionHandler.handleException (e, "readTemplateCollection");
       }
       finally {
          try { if (br != null) br.close(); } catch (IOException e) {}
       }
    }



    //----------------------------------------------------------
    // This simple procedure redirects the user after login
    //----------------------------------------------------------
    private void redirectLogin (int usid, ServletOutputStream sos, String currentTemplate, String remoteAddress) {
       // The USID from scramble is compared with -1: -1 from checkAuth leads to the Login
       // incorrect page with a link back to login.tdl. Any other value gives a refresh into
       // index.tdl with that USID.
       String link;

       int encrypted_usid = scramble (usid, remoteAddress);

       // Yes, we have access rights
       if (encrypted_usid != -1) {

          String entry = "index.tdl";

          // Print header and redirecting body
          printRefreshHead ("", sos, currentTemplate, encrypted_usid);
          printOut ("<CENTER><H2>User logged in</H2></CENTER><HR>", sos);
          printOut ("Use the following link to enter template: ", sos);
          link = "<A HREF=\"" + currentTemplate + "/" + entry + "?USID=" + encrypted_usid + "\"> Enter the template </A>";
          printOut (link, sos);
          printTail (sos);
       }
       // No access or wrong login
       else {
          String entry = "login.tdl";
          // Print header and a page informing of access rights to presentation
          printHead ("", sos);
          printOut ("<CENTER><H2>Login incorrect</H2></CENTER><HR>", sos);
          printOut ("Use the following link to retry: ", sos);
          link = "<A HREF=\"" + currentTemplate + "/" + entry + "\"> Back to Login Page </A>";
          printOut (link, sos);
          printTail (sos);
       }
    }

    //----------------------------------------------------------
    // This simple procedure redirects the user to presentation
    //----------------------------------------------------------
    private void redirectPresentation (String pathInfo, ServletOutputStream sos, String ra) {
       // DB connection
       Connection conn = null;

       // "presentation/Intro/shop/guest" gives presentation Intro, template shop and user guest.
       // The user part is optional, while the name and template must be present, or nextToken
       // throws.
       String path = (pathInfo.substring (1, pathInfo.length()));
       StringTokenizer st = new StringTokenizer (path, "/");
       st.nextToken(); // skip the /presentation/ name
       String presname = st.nextToken();
       String currTemplate = st.nextToken();
       String user = "";
       if (st.hasMoreTokens()) {
          // This token is optional in request
          user = st.nextToken();
       }

       Template currentTemplate = (Template) templateCollection.get (currTemplate);

       // If we don't have that template
       if (currentTemplate == null) {
          showInfoScreen (sos, 1);
          return;
       }

       // The template is registered, we form the displaying-driving structures
       try {	currentTemplate.loadProperties();	   }
       catch  (Exception e) {
             ExceptionHandler.handleException(e, "loading properties");
       }

       // Get DB connection
       try {

          // Check that the template is not using XML files
          String connStr = (String) currentTemplate.getProperty ("CONNECTION_STRING");
          // "XML" anywhere in the string rejects the request with code 5, because access checks
          // need the database.
          if (connStr.indexOf ("XML") != -1) {
             showInfoScreen (sos, 5);
             return;
          }

          // We have a DB connection, open the connector
          conn = DriverManager.getConnection (connStr);
       }
       catch (SQLException se) {
          ExceptionHandler.handleException (se, "redirectPresentation");
          showInfoScreen (sos, -1);
          return;
       }

       // Get the PID for the presentation
       int pid = getPid (presname, conn);

       // Show an error screen if the presentation was not found
       if (pid == -1) {
          // The connection is closed before the error page, since it came from DriverManager
          // rather than the pool.
          try { conn.close(); } catch (SQLException se) {}
          showInfoScreen (sos, 2);
          return;
       }

       int usid = getUsid (pid, user, ra, conn);
       // The connection is closed as soon as the access check is done; the page below needs no
       // database.
       try { conn.close(); } catch (SQLException se) {}
       if (usid == -1) {
          showInfoScreen (sos, 3);
          return;
       }

       // Directory and servlet name come from readTemplateCollection, giving URLs such as
       // /servlet/TDLServlet/shop/presindex.tdl?pres=7&USID=42&fld=0.
       String dir = (String) currentTemplate.getProperty ("SERVLET_DIR");
       String servlet = (String) currentTemplate.getProperty ("SERVLET_NAME");

       // Yes, we have access rights
       String entry = "presindex.tdl";

       // Print header and a page informing of access rights to presentation
       printOut ("<HTML><HEAD><META HTTP-EQUIV=\"Refresh\" " + "CONTENT=\"0; URL=" + "/" + dir + "/" + servlet + "/" + currTemplate + "/" + entry + "?pres=" + pid + "&USID=" + usid + "&fld=0" + "\"><TITLE>Moving to presentation</TITLE></HEAD>" + "<BODY BGCOLOR=\"#FEF5C1\" LINK=\"Black\" VLINK=\"Black\" ALINK=\"Black\">" + "<TT>Please wait while the presentation " + "<A HREF=\"" + "/" + dir + "/" + servlet + "/" + currTemplate + "/" + entry + "?pres=" + pid + "&USID=" + usid + "&fld=0" + "\">" + presname + "</A> is loading...</TT></BODY></HTML>", sos);

    }


    //-----------------------------------------------------------
    private void returnConfigPage (int query, String currentDir, ServletOutputStream sos, int extra) {

       // Codes group into info pages (11, 12), template pages (21, 24) and cache pages (31 to 33).
       // Only 24 and 33 use extra, and an unknown code writes nothing.
       switch (query) {
          case 11: servletInfo (currentDir, sos);
                   break;
          case 12: listKnownTags (sos);
                   break;
          case 21: listTemplates (sos);
                   break;
          case 24: listProperties (sos, extra);
                   break;
          case 31: cacheInfo (sos);
                   break;
          case 32: outputCacheControl (sos);
                   break;
          case 33: templateCacheControl (sos, extra);
                   break;
       }
    }

    //-----------------------------------------------------------
    // Multiplies the parts of the IP; the key is returned unchanged
    //-----------------------------------------------------------
    private int scramble (int key, String ip) {
       // ip is split at dots; the first part is skipped and the rest are multiplied into value. ip
       // must contain at least one part, and the later parts must be integers, or an exception is
       // thrown.
       int value = key;
       StringTokenizer st = new StringTokenizer (ip, ".");
       st.nextToken();
       while (st.hasMoreTokens())
          value *= Integer.parseInt (st.nextToken());

       return key;
    }

    //-----------------------------------------------------------
    private void cacheInfo (ServletOutputStream sos) {
       // The first section covers the output cache and its expireOutCache form. The second totals
       // every template's file cache and posts expireTemplateCache.
       printHead ("", sos);
       printOut ("<CENTER><H2>Cache information</H2></CENTER><HR>", sos);

       printOut ("<TT><B>Output ServletCache</B></TT><P>", sos);
       String active = outputCache.isCacheActive()?"YES":"NO";
       printOut ("<TT>Is active: <I>"+active+"</I></TT><BR>", sos);
       Enumeration e = outputCache.keys();
       int csize = 0;
       while (e.hasMoreElements()) {
          String obj = (String) outputCache.get (e.nextElement());
          if (obj != null) csize += obj.length();
       }
       int ncache = outputCache.size();
       printOut ("<TT>Cache size: <I>"+csize+"</I></TT><BR>", sos);
       printOut ("<TT>Number of entries: <I>"+ncache+"</I></TT><BR>", sos);
       printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", sos);
       printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Expire now\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"expireOutCache\"></FORM><P>", sos);

       printOut ("<TT><B>Template file ServletCache</B></TT><P>", sos);
       boolean tcActive = false;
       int tcSize = 0, tcKeys = 0;
       for ( Enumeration fe = templateCollection.keys();
             fe.hasMoreElements(); ) {
          Template t = (Template) templateCollection.get (fe.nextElement());
          tcSize += t.getTemplateCacheSize();
          tcKeys += t.getNoOfKeys();
          // Once a template with an active cache is found, tcActive stays true, so YES means at
          // least one is active.
          if (!tcActive) tcActive = t.isTemplateCacheActive();
       }
       String tcActives = tcActive?"YES":"NO";
       printOut ("<TT>Is active: <I>"+tcActives+"</I></TT><BR>", sos);
       printOut ("<TT>Cache size: <I>"+tcSize+"</I></TT><BR>", sos);
       printOut ("<TT>Number of entries: <I>"+tcKeys+"</I></TT><BR>", sos);
       printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", sos);
       printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Expire now\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"expireTemplateCache\"></FORM><P>", sos);

       printTail (sos);
    }


    //-----------------------------------------------------------
    private void servletInfo (String hostname, ServletOutputStream sos) {

       // The memory figures come from the running JVM's Runtime.
       Runtime rt = Runtime.getRuntime();

       printHead ("", sos);
       printOut ("<CENTER><H2>Servlet information</H2></CENTER><HR>", sos);
       printOut ("<TT><B>General info</B></TT><P>", sos);
       printOut ("<TT>Servlet name: <I>TDL servlet</I></TT><BR>", sos);
       printOut ("<TT>Servlet version: <I>"+versionInfo+"</I></TT><BR>", sos);
       printOut ("<TT>Servlet authors: <I>Dev Team, 1998</I></TT><BR>", sos);
       printOut ("<TT>Servlet description: <I>TDL servlet parser for dynamic templates</I></TT><P>", sos);

       printOut ("<TT><B>System resources</B></TT><P>", sos);
       printOut ("<TT>Hostname: <I>"+hostname+"</I></TT><BR>", sos);
       printOut ("<TT>System memory free: <I>"+rt.freeMemory()+"</I></TT><BR>", sos);
       printOut ("<TT>Java VM memory free: <I>"+rt.totalMemory()+"</I></TT><BR>", sos);

       printTail (sos);

    }

    //-----------------------------------------------------------
    // This method is used to print out information about
    // all kind of errors which can occur
    //-----------------------------------------------------------
    private void showInfoScreen (ServletOutputStream sos, int err) {

       // Print header and an error screen
       printHead ("Servlet error", sos);

       // Codes 0 to 5 have their own messages; -1 and any other value fall to Unknown error.
       switch (err) {
          case 0: printOut ("<B><TT>Servlet error: </B>Wrong parameters</TT><P>", sos);
                  break;
          case 1: printOut ("<B><TT>Servlet error: </B>No such template</TT><P>", sos);
                  break;
          case 2: printOut ("<B><TT>Servlet error: </B>No such presentation</TT><P>", sos);
                  break;
          case 3: printOut ("<B><TT>Servlet error: </B>No rights for presentation</TT><P>", sos);
                  break;
          case 4: printOut ("<B><TT>Servlet error: </B>No connection to template WWW server</TT><P>", sos);
                  break;
          case 5: printOut ("<B><TT>Servlet error: </B>Static export from XML file is not supported</TT><P>", sos);
                  break;
          default: printOut ("<B><TT>Servlet error: </B>Unknown error</TT><P>", sos);
       }
       printTail (sos);

    }

    //-----------------------------------------------------------
    private void showProperties (Template t, ServletOutputStream sos) {
       // Writes each property as "key @ value<BR>", and printToOutStream adds a second <BR>.
       for ( Enumeration fe = t.getPropertyKeys();
             fe.hasMoreElements(); ) {

          // Get hold of the key and the values.
          String curKey = (String) fe.nextElement();
          String property_value = (String) t.getProperty (curKey);

          String output = curKey + " @ " +  property_value + "<BR>";
          printToOutStream (output, sos);
       }
    }


   //----------------------------------------------------------
   // List template ServletCache
   //----------------------------------------------------------
   private void templateCacheControl (ServletOutputStream ps, int selected) {
      // Works like listProperties, using code 33. Each form carries templ and extra as hidden
      // fields, so after doPost changes a setting, templateCacheControl redraws the same template.
      printHead ("", ps);
      printScript ("33", ps);
      printOut ("<CENTER><H2>Template ServletCache control</H2></CENTER><HR>", ps);

      // List templates for which the control is desired
      printOut ("<FORM NAME=\"forselect\"><SELECT NAME=\"tempname\" onChange=\"gotoPage()\">", ps);
      Enumeration e = templateCollection.keys();
      int i = 0;
      String currentKey = "", currTemplate = "";
      while (e.hasMoreElements()) {
         currentKey = (String) e.nextElement();
         if (i == selected) {
            printOut ("<OPTION VALUE=\""+i+"\" SELECTED> "+currentKey, ps);
            currTemplate = currentKey;
         }
         else printOut ("<OPTION VALUE=\""+i+"\"> "+currentKey, ps);
         i++;
      }
      printOut ("</SELECT></FORM><HR>", ps);

      printOut ("<TT><B>Cache control for template : "+currTemplate+"</B></TT><P>", ps);
      Template t = (Template) templateCollection.get (currTemplate);
      String active = t.isTemplateCacheActive()?"YES":"NO";
      printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", ps);
      printOut ("<TT>Cache active: <I><B>"+active+"</B></I></TT> &nbsp;&nbsp;", ps);
      printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"On/Off\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"tcacheoff\"><INPUT TYPE=HIDDEN NAME=\"templ\" VALUE=\""+currTemplate+"\"><INPUT TYPE=HIDDEN NAME=\"extra\" VALUE=\""+selected+"\"></FORM><P><HR>", ps);

      printOut ("<TABLE><TR><TD><TT>Cache size: <I>"+t.getTemplateCacheSize()+"</I></TT><P>", ps);
      printOut ("<TT>Number of entries: <I>"+t.getNoOfKeys()+"</I></TT><BR></TD><TD>", ps);
      printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", ps);
      printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Expire now\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"tcacheexp\"><INPUT TYPE=HIDDEN NAME=\"templ\" VALUE=\""+currTemplate+"\"><INPUT TYPE=HIDDEN NAME=\"extra\" VALUE=\""+selected+"\"></FORM></TD></TR></TABLE>", ps);

       printOut ("<FORM METHOD=\"POST\" ACTION=\"/servlet/TDLServlet\">", ps);
       printOut ("<TT>Cache timeout (sec.): <I><INPUT TYPE=\"TEXT\" NAME=\"maxTime\" " +
                 "VALUE=\""+t.getTMaxTime()+"\" SIZE=8></I></TT><BR>", ps);
       printOut ("<TT>Cache maximum hits: <I><INPUT TYPE=\"TEXT\" NAME=\"maxHits\" " +
                 "VALUE=\""+t.getTMaxHits()+"\" SIZE=8></I></TT><BR>", ps);
       printOut ("<INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"><INPUT TYPE=HIDDEN NAME=\"todo\" VALUE=\"tcacheapp\"><INPUT TYPE=HIDDEN NAME=\"templ\" VALUE=\""+currTemplate+"\"><INPUT TYPE=HIDDEN NAME=\"extra\" VALUE=\""+selected+"\"></FORM><P>", ps);
      printTail (ps);
   }



}
