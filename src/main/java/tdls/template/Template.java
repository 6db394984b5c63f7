/*
 * Template keeps a table of template properties, loads more of them from a properties.conf read at
 * TEMPLATE_LOCATION, and fetches template files over a URL. It caches a file's text when the
 * file's XML declaration allows it. The constructor builds one shared tag instance for each
 * persistent tag class, and loadPid2ZipMappings numbers the presentations found in zip files and
 * the folders found under PATH_TO_XML_FILES. TEMPLATE_LOCATION must be added through
 * addToProperties before loadProperties or getFileStream are called, because both build their URLs
 * from it.
 */
package tdls.template;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;

import tdls.cache.ServletCache;
import tdls.db.dbCachedCore;
import tdls.db.dbPropertyReader;
import tdls.prefetch.Prefetcher;
import tdls.tags.TDLTag;
import tdls.utils.AcceptedTagList;
import tdls.utils.ExceptionHandler;
import tdls.utils.Functions;
import tdls.utils.MethodInvocation;
import tdls.utils.PropertyLoadException;

import wisdom.xml.db.DB;
import wisdom.xml.file.Condition;
import wisdom.xml.file.XMLFile;
import wisdom.xml.file.ZIPFile;

/**
 * class Template provides methods to manage templates of view components.
 *
 */
public class Template {

  /**
   * Set only after the opening marker was found and every property line parsed; while true,
   * loadProperties returns at once.
   */
  private boolean isPropLoadedFlag = false;

  /**
   * Guards loadPid2ZipMappings so the zip and folder mappings are built only once; it is cleared
   * only after both maps are filled.
   */
  private boolean mappingsNotLoaded = true;

  /**
   * Keys and values from properties.conf plus any added by callers; setQueryParameters also reads
   * it so that request parameters never shadow these keys.
   */
  private Hashtable templateProperties = new Hashtable();

  /**
   * One TDLTag per class name, created in the constructor and returned by getPersistentObject.
   */
  private Hashtable persistentObjectCollection = new Hashtable();

  /**
   * Template text keyed by the file name as requested, relative to TEMPLATE_LOCATION.
   */
  private ServletCache loadedFiles = new ServletCache();

  /**
   * One cache passed to both database helpers below, so both work on the same stored query
   * results.
   */
  private ServletCache dbQueryCache = new ServletCache(50, 300000L);

  public dbPropertyReader dbPRInstance = new dbPropertyReader(dbQueryCache);

  public dbCachedCore dbCCInstance = new dbCachedCore(dbQueryCache);

  /**
   * Stays null until setPrefetcher is called.
   */
  private Prefetcher prefetcher = null;

  /**
   * Keyed by the XPID as a string ("1", "2", ...), not by the presentation's own ID.
   */
  private Hashtable pid2ZipMappings = new Hashtable();

  /**
   * Folder numbers as strings starting at "1", mapped to folder paths in the order
   * generateFoldersTree lists them.
   */
  private Hashtable fid2PathMappings = new Hashtable();

  public Template(AcceptedTagList tags) {
    createPersistentObjects(tags);
  }

  public void addToProperties(Object key, Object property) {
    templateProperties.put(key, property);
  }

  /**
   * Shallow copy: the new table holds the same key and value objects, so changing a value object
   * shows in both tables.
   */
  public java.util.Hashtable cloneTemplateProperties() {

    Hashtable cloneHT = new Hashtable();

    Enumeration keys = templateProperties.keys();
    Object key;

    while (keys.hasMoreElements()) {
      key = keys.nextElement();
      cloneHT.put(key, templateProperties.get(key));
    }

    return cloneHT;
  }

  /**
   * Each persistent entry is created through its no-argument constructor. A failure is reported
   * and the loop goes on, and a repeated class name replaces the earlier instance.
   */
  private void createPersistentObjects(AcceptedTagList tags) {
    Enumeration elements = tags.elements();
    while (elements.hasMoreElements()) {
      MethodInvocation element = (MethodInvocation)elements.nextElement();
      if (element.isPersistent) {
        try {
          TDLTag tdlTag = (TDLTag)Class.forName(element.className).newInstance();
          tdlTag.setTagCollection(tags);
          tdlTag.setTDLTemplate(this);
          persistentObjectCollection.put(element.className, tdlTag);
        }
        catch (Exception e) {
          ExceptionHandler.handleException(e, "create pers objects");
        }
      }
    }
  }

  public void expireFileFromCache(String filename) {
    loadedFiles.remove(filename);
  }

  public void expireTemplateCache() {
    loadedFiles.expireCache();
  }

  /**
   * Depth-first and pre-order: root is added before its subfolders. Root must be a readable
   * directory, since its listing is used without a check.
   */
  public void generateFoldersTree(String root, Vector foldersTree) {
    File folder = new File(root);
    String[] fileNames = folder.list();
    foldersTree.addElement(root);
    for (int i = 0; i < fileNames.length; i++) {
      String fileName = root + File.separator + fileNames[i];
      File file = new File(fileName);
      if (file.isDirectory()) {
        generateFoldersTree(fileName, foldersTree);
      }
    }
  }

  /**
   * Unlike generateFoldersTree, no folders are added, only the zip files found at any depth.
   */
  public void generateZipFoldersTree(String root, Vector foldersTree) {
    File folder = new File(root);
    String[] fileNames = folder.list();
    for (int i = 0; i < fileNames.length; i++) {
      String fileName = root + File.separator + fileNames[i];
      File file = new File(fileName);
      if (file.isDirectory()) {
        generateZipFoldersTree(fileName, foldersTree);
      }
      else {
        // For "a.zip" the match is at index 1, which equals 5 - 4, so the file is taken.
        if (fileNames[i].indexOf(".zip") == fileNames[i].length() - 4) {
          foldersTree.addElement(fileName);
        }
      }
    }
  }

  /**
   * On a cache hit the stored text is returned without the path check. On a miss the name is
   * checked, fetched, and stored only when its declaration permits caching and the cache is
   * active.
   */
  public InputStream getFileStream(String templateFileName) throws ServerUnaccessibleException {

    String fileContent = "";

    if (loadedFiles.containsKey(templateFileName)) {
      fileContent = (String)loadedFiles.get(templateFileName);
    }
    else {
      if (!isWithinTemplateLocation(templateFileName))
        throw new ServerUnaccessibleException("Cannot read template file");
      fileContent = getStringFromUrl(getProperty("TEMPLATE_LOCATION") + templateFileName);
      if (isFileCacheable(fileContent) && isTemplateCacheActive())
        loadedFiles.subPut(templateFileName, fileContent);
    }

    // StringBufferInputStream keeps only the low eight bits of each character.
    return new StringBufferInputStream(fileContent);
  }

  /**
   * Decodes URL escapes once so that "%2E%2E" counts as "..", and falls back to the raw name if
   * decoding fails. Both slash kinds split segments, so "a\..\b" yields the tokens a, .. and b and
   * returns false.
   */
  private boolean isWithinTemplateLocation(String templateFileName) {
    String name = templateFileName;
    try {
      name = URLDecoder.decode(templateFileName);
    }
    catch (IllegalArgumentException e) {
      name = templateFileName;
    }
    StringTokenizer st = new StringTokenizer(name, "/\\");
    while (st.hasMoreTokens()) {
      if (st.nextToken().trim().equals(".."))
        return false;
    }
    return true;
  }

  /**
   * Linear reverse lookup. It returns 0 when no folder has this path, which is safe as a marker
   * because folder numbers start at 1.
   */
  public int getFolderID(String id) {
    Enumeration keys = fid2PathMappings.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (((String)fid2PathMappings.get(key)).equals(id))
        return Functions.string2Int(key);
    }
    return 0;
  }

  public int getNoOfKeys() {
    return loadedFiles.size();
  }

  public String getPathToFolder(String id) {
    return (String)fid2PathMappings.get(id);
  }

  public TDLTag getPersistentObject(String className) {
    return (TDLTag)persistentObjectCollection.get(className);
  }

  /**
   * Returns -1 when no presentation has this XPID.
   */
  public int getPid4XPid(int xpid) {
    ZipPresentationContainer tmp = (ZipPresentationContainer)pid2ZipMappings.get(Functions.int2String(xpid));
    if (tmp == null)
      return -1;
    else
      return Functions.string2Int(tmp.pid);
  }

  /**
   * Returns the stored containers themselves, not copies.
   */
  public Vector getPidsForZip(String zipFileName) {
    Vector vec = new Vector();
    Enumeration keys = pid2ZipMappings.keys();
    ZipPresentationContainer tmp;
    while (keys.hasMoreElements()) {
      tmp = (ZipPresentationContainer)pid2ZipMappings.get(keys.nextElement());
      if (tmp.fileName.equals(zipFileName))
        vec.addElement(tmp);
    }
    return vec;
  }

  public Prefetcher getPrefetcher() {
    return prefetcher;
  }

  public Object getProperty(Object key) {
    return templateProperties.get(key);
  }

  public Enumeration getPropertyKeys() {
    return templateProperties.keys();
  }

  /**
   * Reads the whole response into memory and turns the bytes into text with the platform default
   * charset.
   */
  private java.lang.String getStringFromUrl(String urlStr) throws ServerUnaccessibleException {

    String urlContentStr = "";
    InputStream is = null;

    try {

      URL url = new URL(urlStr);

      URLConnection urlConnection = url.openConnection();

      urlConnection.getContentType();

      is = urlConnection.getInputStream();

      ByteArrayOutputStream output = new ByteArrayOutputStream();

      byte[] buf = new byte[1024];

      int bytesRead = 0;

      while ((bytesRead = is.read(buf)) >= 0)
        output.write(buf, 0, bytesRead);

      byte[] byteArray = output.toByteArray();

      urlContentStr = new String(byteArray);

      // strip HTTP headers if the response contains them
      if (urlContentStr.startsWith("HTTP")) {

        // A missing separator is replaced by Integer.MAX_VALUE so that Math.min picks the earliest
        // separator found. For "HTTP/1.0 200\r\n\r\nbody" only "\r\n\r\n" occurs, at 12, so the
        // text from 16 ("body") is kept.
        int firstOccurenceIndex = Integer.MAX_VALUE;

        int indexOfNN = urlContentStr.indexOf("\n\n");
        int indexOfRNRN = urlContentStr.indexOf("\r\n\r\n");
        int indexOfNRNR = urlContentStr.indexOf("\n\r\n\r");
        int indexOfRR = urlContentStr.indexOf("\r\r");

        // Without any blank-line separator the text, header included, is returned unchanged.
        if ((indexOfNN == -1) && (indexOfRNRN == -1) && (indexOfNRNR == -1) && (indexOfRR == -1)) {
          return urlContentStr;
        }
        else {
          if (indexOfNN == -1)
            indexOfNN = Integer.MAX_VALUE;
          if (indexOfRNRN == -1)
            indexOfRNRN = Integer.MAX_VALUE;
          if (indexOfNRNR == -1)
            indexOfNRNR = Integer.MAX_VALUE;
          if (indexOfRR == -1)
            indexOfRR = Integer.MAX_VALUE;
          firstOccurenceIndex = Math.min(Math.min(indexOfNN, indexOfRNRN), Math.min(indexOfNRNR, indexOfRR));
          // The two-character separators skip 2 characters; the four-character ones skip 4.
          if ((firstOccurenceIndex == indexOfNN) || (firstOccurenceIndex == indexOfRR))
            urlContentStr = urlContentStr.substring(firstOccurenceIndex + 2);
          else
            urlContentStr = urlContentStr.substring(firstOccurenceIndex + 4);
        }
      }
    }
    catch (Exception e) {
      // Any failure, malformed URL or read error, becomes this exception, and the original cause
      // is not kept.
      throw new ServerUnaccessibleException("Cannot connect to template server");
    }
    finally {
      // Errors while closing are ignored so they cannot hide the result or the earlier exception.
      try {
        if (is != null)
          is.close();
      }
      catch (Exception e) {
      }
    }
    return urlContentStr;
  }

  /**
   * Only the direct subfolders are added, and root itself is not.
   */
  public void getSubFolders(String root, Vector v) {
    File folder = new File(root);
    String[] fileNames = folder.list();
    for (int i = 0; i < fileNames.length; i++) {
      String fileName = root + File.separator + fileNames[i];
      File file = new File(fileName);
      if (file.isDirectory())
        v.addElement(fileName);
    }
  }

  /**
   * Sums the cached text lengths in characters, not bytes; entries that come back null are
   * skipped.
   */
  public int getTemplateCacheSize() {
    int cacheSize = 0;
    Enumeration keys = loadedFiles.keys();
    String content;
    while (keys.hasMoreElements()) {
      content = (String)loadedFiles.get(keys.nextElement());
      if (content != null)
        cacheSize += content.length();
    }
    return cacheSize;
  }

  public java.io.InputStream getTemplateFileStream(String templateFileName) throws ServerUnaccessibleException {
    return getFileStream(templateFileName);
  }

  public int getTMaxHits() {
    return loadedFiles.getMaxHits();
  }

  public long getTMaxTime() {
    return loadedFiles.getMaxTime();
  }

  public String getZipFileName() {
    return (String)getProperty("ZIP_FILE_NAME");
  }

  public String getZipFileName(String pid) {
    return ((ZipPresentationContainer)pid2ZipMappings.get(pid)).fileName;
  }

  /**
   * Same property as getZipFileName, but URL-encoded for use in a link.
   */
  public String getZipFileNameMain() {
    return URLEncoder.encode((String)getProperty("ZIP_FILE_NAME"));
  }

  /**
   * Not recursive: only names directly inside root are tested.
   */
  public void getZipFilesInFolder(String root, Vector zipVector) {
    File folder = new File(root);
    String[] fileNames = folder.list();
    for (int i = 0; i < fileNames.length; i++) {
      String fileName = root + File.separator + fileNames[i];
      if (fileNames[i].indexOf(".zip") == fileNames[i].length() - 4) {
        zipVector.addElement(fileName);
      }
    }
  }

  public ZipPresentationContainer getZPCforPid(int pid) {
    return (ZipPresentationContainer)pid2ZipMappings.get(Functions.int2String(pid));
  }

  /**
   * The search is case-sensitive for "<?XML" and "CACHE" and uses the first quoted value after
   * CACHE. For <?XML CACHE="NO"?> the value is "NO" and the result is false, while "YES" or any
   * other value gives true. A missing declaration or attribute means the file is not cached.
   */
  private boolean isFileCacheable(String content) {
    int firstIndex = content.indexOf("<?XML");
    int lastIndex = content.indexOf("?>", firstIndex);
    if ((firstIndex == -1) || (lastIndex == -1))
      return false;
    String xmlTag = content.substring(firstIndex, lastIndex + 1);
    int startQuotesIndex;
    int endQuotesIndex;
    startQuotesIndex = xmlTag.indexOf("CACHE");
    if (startQuotesIndex == -1)
      return false;
    startQuotesIndex = xmlTag.indexOf("\"", startQuotesIndex);
    endQuotesIndex = xmlTag.indexOf("\"", startQuotesIndex + 1);
    if ((startQuotesIndex == -1) || (endQuotesIndex == -1))
      return false;
    String cacheStr = xmlTag.substring(startQuotesIndex + 1, endQuotesIndex);
    return !cacheStr.equals("NO");
  }

  public boolean isPropLoaded() {
    return isPropLoadedFlag;
  }

  public boolean isTemplateCacheActive() {
    return loadedFiles.isCacheActive();
  }

  /**
   * XPIDs count up from 1 across all zip files, so a presentation's XPID depends on the order in
   * which the files are listed. The title comes from the ELEMENT row with the presentation's ID,
   * and ffid comes from its component with FOIL_NUMBER 1, or "-1" when there is none.
   */
  public void loadPid2ZipMappings() {

    int xpid = 1;

    if (mappingsNotLoaded) {
      String pathToXMLFiles = (String)getProperty("PATH_TO_XML_FILES");
      Vector foldersVector = new Vector();
      generateZipFoldersTree(pathToXMLFiles, foldersVector);
      ZipPresentationContainer tmp;
      String fileName, pid;
      Document templateDoc;
      Condition cond;
      Vector presentationVector, componentVector;
      for (int i = 0; i < foldersVector.size(); i++) {
        fileName = (String)foldersVector.elementAt(i);
        templateDoc = XMLFile.loadXMLFileFromZipFile(ZIPFile.openZipFile2Read(fileName));
        presentationVector = XMLFile.getTableFromXMLFile(templateDoc, "PRESENTATION", "");
        for (int j = 0; j < presentationVector.size(); j++) {
          pid = DB.getString("ID", (Hashtable)presentationVector.elementAt(j));
          tmp = new ZipPresentationContainer();
          tmp.pid = pid;
          tmp.fileName = fileName;
          // An ELEMENT row with this ID must exist, because the first row is read without a size
          // check.
          tmp.title = DB.getString("TITLE", (Hashtable)XMLFile.getTableFromXMLFile(templateDoc, "ELEMENT", "ID=" + pid).elementAt(0));
          cond = new Condition();
          cond.addAndCondition("FOIL_NUMBER", '=', "1");
          cond.addAndCondition("PRESENTATION_ID", '=', pid);
          componentVector = XMLFile.getTableFromXMLFileComposite(templateDoc, "COMPONENT", cond);
          if (componentVector.size() > 0)
            tmp.ffid = DB.getString("ID", (Hashtable)componentVector.elementAt(0));
          else
            tmp.ffid = "-1";
          tmp.xpid = Functions.int2String(xpid);
          pid2ZipMappings.put(Functions.int2String(xpid++), tmp);
        }
      }
      // Numbering starts at 1 with PATH_TO_XML_FILES itself, which generateFoldersTree adds first.
      Vector tmpFldVect = new Vector();
      generateFoldersTree(pathToXMLFiles, tmpFldVect);
      for (int i = 0; i < tmpFldVect.size(); i++) {
        fid2PathMappings.put(Functions.int2String(i + 1), tmpFldVect.elementAt(i));
      }
      mappingsNotLoaded = false;
    }
  }

  /**
   * Lines are skipped until one equals "<PROPERTIES>" exactly. If that marker is never found, the
   * method returns without setting the flag, so the next call reads the file again.
   */
  public void loadProperties() throws PropertyLoadException {
    if (isPropLoaded())
      return;
    BufferedReader bufferedReader = null;
    try {
      URL url = new URL(getProperty("TEMPLATE_LOCATION") + "properties.conf");
      bufferedReader = new BufferedReader(new InputStreamReader(new DataInputStream(url.openConnection().getInputStream())));
      String next = "";
      for (;;) {
        next = bufferedReader.readLine();
        if (next == null) {
          ExceptionHandler.debugInfo("Template properties file not found.");
          return;
        }
        if (next.equals("<PROPERTIES>"))
          break;
      }
      while ((next = bufferedReader.readLine()) != null) {
        String trimmedNext = next.trim();
        if (trimmedNext.equals("</PROPERTIES>"))
          break;
        // Splits at the first '=', so "A = b=c" stores key "A" with value "b=c". A line without
        // '=' throws, which becomes a PropertyLoadException; the flag stays false, and properties
        // already added remain.
        addToProperties(trimmedNext.substring(0, trimmedNext.indexOf("=")).trim(), trimmedNext.substring(trimmedNext.indexOf("=") + 1, trimmedNext.length()).trim());
      }
      // Also reached when the file ends without "</PROPERTIES>".
      isPropLoadedFlag = true;
    }
    catch (Exception e) {
      throw new PropertyLoadException("Cannot load template properties." + e.getMessage());
    }
    finally {
      try {
        if (bufferedReader != null)
          bufferedReader.close();
      }
      catch (Exception e) {
      }
    }
  }

  public void setPrefetcher(Prefetcher pref) {
    prefetcher = pref;
  }

  /**
   * Segments are split on '&', then on '=', and empty tokens are skipped. "a=b=c" gives value "b",
   * "a" gives "", and "=x" gives name "x" with value "". Values are stored as given, without
   * URL-decoding.
   */
  public void setQueryParameters(String queryString, Hashtable properties) {

    StringTokenizer st = new StringTokenizer(queryString, "&");

    StringTokenizer parStrTokenizer;
    String paramName, paramValue;

    while (st.hasMoreElements()) {
      parStrTokenizer = new StringTokenizer(st.nextToken(), "=");
      paramValue = "";
      paramName = parStrTokenizer.nextToken();
      try {
        paramValue = parStrTokenizer.nextToken();
      }
      catch (NoSuchElementException nsee) {
        ; //empty param value.
      }
      // a parameter never replaces the template's own settings
      if (!templateProperties.containsKey(paramName))
        properties.put(paramName, paramValue);
    }
    // Put after the loop, so it always overwrites a parameter that is itself named QUERY_STRING.
    properties.put("QUERY_STRING", queryString);
  }

  public void setTCacheActive() {
    loadedFiles.setCacheActive();
  }

  public void setTCacheInactive() {
    loadedFiles.setCacheInactive();
  }

  public void setTMaxHits(int maxHits) {
    loadedFiles.setMaxHits(maxHits);
  }

  public void setTMaxTime(long maxTime) {
    loadedFiles.setMaxTime(maxTime);
  }

  /**
   * USE_XML_FILE must be set. Only "0" turns the XML file off; any other value turns it on.
   */
  public boolean useXMLt() {
    String useXml = (String)getProperty("USE_XML_FILE");
    if (useXml.equals("0"))
      return false;
    else
      return true;
  }
}
