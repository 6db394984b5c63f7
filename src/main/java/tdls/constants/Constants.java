/*
 * Gathers the constants the program shares: file and servlet locations, numeric codes for file
 * kinds and for educational object types with their type names, text-formatting property keys,
 * names of configuration, template, query and cookie properties, query-string separators, database
 * type names and the driver class, and template parameter names for foils and presentations. Every
 * member is public static final and the class has no instance behaviour, so other code reads the
 * values directly. Many strings are matched literally as keys or markers, so changing a value
 * changes what is looked up or parsed.
 */
package tdls.constants;

public class Constants
{
    ////////  starting application properties ///////////


    // directory/file paths

    public static final String pathToLogFile = "d:\\Appl\\apache\\conf\\";
    public static final String servletNameForTemplate = "TDLServlet";
    public static final String servletDirForTemplate = "servlet";


    // file type constants

    public static final int numberOfTags = 100;
    /**
     * Codes 1 to 6 for the kind of file or element, the kind FoilInfoContainer.elementType
     * records.
     */
    public static final int MASTER = 1;
    public static final int SCRIPT = 2;
    public static final int FOIL = 3;
    public static final int SHADOW = 4;
    public static final int ANNOTATION = 5;
    public static final int PRES_SHADOW = 6;


    // other constants

    public static final String ImageEduType = "IMAGE";
    /**
     * The type names here and the codes below run in the same order, from Image (1) to Web (9),
     * with None as 0.
     */
    public static final String HtmlEduType = "TEXT";
    public static final String NoteEduType = "NOTE";
    public static final String SoundEduType = "SOUND";
    public static final String AddOnEduType = "ADDON";
    public static final String CommentEduType = "COMMENT";
    public static final String ExternalEduType = "EXTERNAL LINK";
    public static final String ThumbnailEduType = "THUMBNAIL";
    public static final String WebEduType = "HTML PAGE";
    public static final String NoneEduType = "NONE";
    /**
     * Lower case, unlike NoneEduType.
     */
    public static final String NoneResolution = "none";

    public static final int ImageEtid = 1;
    public static final int HtmlEtid = 2;
    public static final int NoteEtid = 3;
    public static final int SoundEtid = 4;
    public static final int AddEtid = 5;
    public static final int CommentEtid = 6;
    public static final int ExternalEtid = 7;
    public static final int ThumbnailEtid = 8;
    public static final int WebEtid = 9;
    public static final int NoneEtid = 0; // for template processing

    // text properties
    public static final String TextEnforce     = "_text_enforce";
    /**
     * The only text property key without a leading underscore.
     */
    public static final String TextPropertyLevel = "level";                // 1,2,3,..
    public static final String TextPropertyFace  = "_text_family";         // Arial,...
    public static final String TextPropertySize  = "_text_size";           // 1,2,3,...
    public static final String TextPropertyColor = "_text_color";          // green,... or #45FE23
    public static final String TextPropertyAlign = "_align";               // left,right,center
    public static final String TextPropertyBullet = "_bullet";             // PPLITBULLETFOLDER, PPLITBULLETLITERA, PPLITBULLETROMAN
    public static final String TextPropertyBold  = "_text_style_bold";     // yes
    public static final String TextPropertyItalic = "_text_style_italic";  // yes
    public static final String TextPropertyUnderline = "_text_style_underline";       // yes
    public static final String TextPropertySuperscript = "_text_style_superscript";   // yes
    public static final String TextPropertySubscript = "_text_style_subscript";       // yes

    // own names
    public static final String XMLPresentationContext = "XML_PRESENTATION_CONTEXT";
    public static final String ZipFileProperty = "ZIP_FILE_NAME";
    public static final String DefaultPropertyXMLFileProperty = "DEFAULT_PROPS_FILE"; // fixed file name
    public static final String XMLGetDataProperty = "XML_GETDATA";
    public static final String pathToXMLFilesProperty = "PATH_TO_XML_FILES";
    public static final String useXMLFileProperty = "USE_XML_FILE";
    /**
     * Opening and closing tags of one PROPERTIES element, meant to be used as a pair.
     */
    public static final String PropertyFileDelimiterBeg = "<PROPERTIES>";
    public static final String PropertyFileDelimiterEnd = "</PROPERTIES>";

    public static final String TemplateLocationProperty = "TEMPLATE_LOCATION";       // bulldog, xml_file, path_to ...
    public static final String TemplatePropertyFileName = "properties.conf";          // fixed!
    public static final String FullQueryStringProperty = "QUERY_STRING";
    /**
     * Same character as QueryParamValuesSeparator, and the two list delimiters below are both
     * commas.
     */
    public static final String PropertyValueSeparator = "="; // used within the configuration file

    public static final String TagConfigurationFileName = "wisdom_tdl.conf"; // fixed!
    public static final String TemplateConfigurationFileName = "wisdom_templ.conf";
    public static final String LogFileName = "TDLdebug.log";

    public static final String DefaultTemplateStartingPageFileName = "index.tdl";
    public static final String DefaultTemplateLoginPageFileName = "login.tdl";
    /**
     * Opening text of a processing-instruction style tag.
     */
    public static final String TemplateFileDelimiter = "<?WWTEMPLATE";

    public static final String TDLPackageName = "tdl";  // name of the package for import purposes
    /**
     * Starts with '@', unlike the other names here.
     */
    public static final String InlineTagName = "@INLINE";

    public static final String ConnectionStringProperty = "CONNECTION_STRING";
    public static final String IterationListDelimiter = ",";
    public static final String NamesListDelimiter =   ",";
    /**
     * A foil number kept as a String rather than an int.
     */
    public static final String AbstractFoilNumber = "2";

    public static final String IFLevelProperty = "IFLEVEL";
    public static final String IFLevelConditionProperty = "IFLEVELCONDITION";
    public static final String ResolutionProperty = "foil_resolution";  // cookie name (without underscore)
    public static final String BaseFontProperty = "body_text_basefont_size";
    public static final String ServletPortNumberProperty = "SERVER_PORT"; // fixed
    public static final String ServletHostNameProperty = "HOST_NAME";     // fixed
    /**
     * A host name value itself, unlike the neighbouring names ending in Property, which name keys.
     */
    public static final String ServletHostName = "tdl-server.example";
    public static final String ServletNameProperty = "SERVLET_NAME";  // fixed
    public static final String ServletDirProperty = "SERVLET_DIR";
    public static final String TemplateIDProperty = "TEMPLATE_ID";
    public static final String CurrentUserProperty = "USID";


    ////////  application properties //////////


    public static final String QueryParametersSeparator = "&"; // fixed
    public static final String QueryParamValuesSeparator = "="; // fixed
    
    
    // database settings
    
    public static final String DatabaseImageEduType = "IMAGE";          // values_db
    /**
     * These database names hold exactly the same strings as the matching EduType names above, so
     * they compare equal with them.
     */
    public static final String DatabaseTextEduType = "TEXT";
    public static final String DatabaseAddOnEduType = "ADDON";
    public static final String DatabaseSoundEduType = "SOUND";
    public static final String DatabaseNoteEduType = "NOTE";
    public static final String DatabaseCommentEduType = "COMMENT";
    public static final String DatabaseExternalEduType = "EXTERNAL LINK";

    /**
     * SOURCE types with no counterpart among the EduType names.
     */
    public static final String DatabaseSPresEduType = "SOURCE PRESENTATION";
    public static final String DatabaseSFoilEduType = "SOURCE FOIL";
    public static final String DatabaseSMasterEduType = "SOURCE MASTER";
    
    /**
     * Fully qualified class name of the Oracle JDBC driver.
     */
    public static final String DatabaseDriver = "oracle.jdbc.driver.OracleDriver"; // fixed


    // other database-associated constants
    
    public static final String GeneralPropUserName = "public_access";

    public static final String NoAccessGeneralProperty = "no_access";
    public static final String AccessModeReadRight = "r";       // r/rw
    public static final String ThumbnailColumns = "thumb_cols";  
    public static final String ThumbnailSeparationHor = "thumb_sep_hor";  
    public static final String ThumbnailSeparationVer = "thumb_sep_ver";  
    public static final String TimeOutProperty = "time_out";
    public static final String CurrentFileProperty = "";


    public static final String AutomaticMode = "AUTO";
    public static final String ManualMode = "MANUAL";
    /**
     * Ends in %3d, the percent-encoded '=', so the decoded path reads iid= here and eid= below.
     */
    public static final String ImageTableAccess = "image/data/iid%3d";
    public static final String EduobjectTableAccess = "eduobject/data/eid%3d";
    /**
     * MIME types; this one is in upper case while the GIF one is lower case.
     */
    public static final String SoundRa = "AUDIO/X-PN-REALAUDIO";
    public static final String ImageGif = "image/gif";

    public static final String GetRawSocPath = "http_daemon_name";
    public static final String GetRawHost = "http_host_name";
    public static final String GetRawConnectionID = "http_connection_id";
    /**
     * Horizontal and vertical style and size keys come in matching pairs.
     */
    public static final String HorImageStyle = "hor_image_style";
    public static final String VerImageStyle = "ver_image_style";
    public static final String HorImageSize = "hor_image_size";
    public static final String VerImageSize = "ver_image_size";

    
    ///////////////////////////////////////////////
    ///////// template parameter names /////////////
    ///////////////////////////////////////////////
    
    
    // foil properties

    public static final String FolderTitleProperty = "FOLDER_TITLE";
    public static final String FolderPathProperty = "FOLDER_PATH";              // full path
    public static final String PresentationTitleProperty = "PRES_TITLE";
    public static final String PresentationAuthorsProperty = "PRES_AUTHOR";      // comma delimited list of names
    public static final String PresentationEventsProperty = "PRES_EVENT";
}
