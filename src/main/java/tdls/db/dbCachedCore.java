/*
 * Reads presentation structure and single-value query results from the database, and memoizes the
 * generic query helpers in a ServletCache keyed by the exact SQL text. Each instance getter checks
 * the cache first. On a miss it runs the SQL on a caller-supplied connection, or on one borrowed
 * from the static pool in getBlob_, then stores whatever result it ended with, including null,
 * zero or an empty Vector after a failure. The static methods form an uncached chain: the getFoils
 * variants list a presentation's visible components in foil order, the
 * getPresentationComponentsFlat variants recurse through container components to build a flat foil
 * list, and getNavFoilIDs derives first, previous, next and last neighbours from that list.
 * getDiffEid feeds the edu-type containers attached to each foil, with 0 meaning no such object,
 * and failures are reported and swallowed rather than thrown.
 */
package tdls.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

import tdls.cache.ServletCache;
import tdls.constants.Constants;
import tdls.utils.ConnectionPool;
import tdls.utils.ExceptionHandler;

public class dbCachedCore
{
    /**
     * Per-instance memo of query results keyed by the full SQL string. There is one entry per SQL
     * text whichever getter stored it, so each getter's cast assumes the entry came from a getter
     * returning the same type.
     */
    ServletCache queryCache;
    /**
     * Shared by all instances and read only by getBlob_, so it must be assigned before getBlob_ or
     * getText is called.
     */
    public static ConnectionPool connectionPool;

    public dbCachedCore(ServletCache sc)
    {
        queryCache = sc;
    }

    /**
     * Makes six getDiffEid lookups for one component id, one per edu type, and sets each has flag
     * and id only when the lookup returned non-zero. Only the image lookup asks for the 160x120
     * variant; the rest ask for none. Fields that are not set keep the defaults EduTypeContainer
     * was constructed with.
     */
    public static EduTypeContainer fillEduTypesForFoil(int presentationID, Connection sqlConn)
    {
	EduTypeContainer etc = new EduTypeContainer();

	// diff variant types: 1 image, 2 text, 5 add-on, 7 external, 8 thumbnail, 9 web page
	int temp_diff_variant_id = getDiffEid(presentationID, Constants.ImageEtid, "160x120",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasImage = true;
	    etc.imageEid = temp_diff_variant_id;
	}

	temp_diff_variant_id = getDiffEid(presentationID, Constants.HtmlEtid, "none",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasText = true;
	    etc.textEid = temp_diff_variant_id;
	}

	temp_diff_variant_id = getDiffEid(presentationID, Constants.AddEtid, "none",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasAddOn = true;
	    etc.addonEid = temp_diff_variant_id;
	}

	temp_diff_variant_id = getDiffEid(presentationID, Constants.ExternalEtid, "none",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasExternal = true;
	    etc.externalEid = temp_diff_variant_id;
	}

	temp_diff_variant_id = getDiffEid(presentationID, Constants.ThumbnailEtid, "none",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasThumbnail = true;
	    etc.thumbnailEid = temp_diff_variant_id;
	}

	temp_diff_variant_id = getDiffEid(presentationID, Constants.WebEtid, "none",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasWebPage = true;
	    etc.webPageEid = temp_diff_variant_id;
	}

	return etc;
    }

    /**
     * Thumbnail-only counterpart of fillEduTypesForFoil: it makes one lookup instead of six and
     * leaves every other flag at its default.
     */
    public static EduTypeContainer fillEduTypesForThumbs(int presentationID, Connection sqlConn)
    {
	EduTypeContainer etc = new EduTypeContainer();

	int temp_diff_variant_id = getDiffEid(presentationID, Constants.ThumbnailEtid, "none",sqlConn);
	if(temp_diff_variant_id!=0)
	{
	    etc.hasThumbnail = true;
	    etc.thumbnailEid = temp_diff_variant_id;
	}

	return etc;
    }


    /**
     * Returns the bytes of column 2 of the first row; column 1 is fetched and discarded. It
     * returns null when there is no row, when the value is SQL NULL or when the query fails, and
     * that null is cached as well.
     */
    public byte[]  getBlob_(String pool_name, String SQL)
    {
        byte [] returner = null;
        // A cached null counts as a hit here, so a blob that was missing once is not queried again
        // for the same SQL.
        if(queryCache.containsKey(SQL))
            {
                return ((byte [])queryCache.get(SQL));
            }

        Connection sqlConn = null;
        Statement stmt = null;


	System.out.println(SQL);


        try {
            // The connection is taken from the named pool rather than from the caller, so it must
            // be handed back on every path; on success the result set and statement are closed
            // first and the connection is released after them.
            sqlConn = connectionPool.getConnection(pool_name);
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    rs.getObject(1);
                    returner = rs.getBytes(2);
                    if(rs.wasNull())
                        {
                            returner = null;
                        }
                }
            rs.close();
            stmt.close();
            connectionPool.releaseConnection(sqlConn);
        }
        catch (Exception e)
            {
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getBlob_");
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                // Only a connection whose error text contains "Protocol violation" is disposed
                // from the pool; any other is given back to it.
                if(e.toString().indexOf("Protocol violation")!=-1)
                    {
                        connectionPool.disposeConnection(sqlConn);
                    }
                else if (sqlConn != null)
                    connectionPool.releaseConnection(sqlConn);
            }

        // Stored after both success and failure, so a failed read is also answered from the cache
        // later.
        queryCache.subPut(SQL, returner);
        return returner;
    }

      /**
       * Calls the stored function get_eid with the component id, the edu type, a fixed 1 and the
       * variant name, and returns its numeric result. It returns 0 when the call fails, and also
       * when the function returns NULL, because getInt maps SQL NULL to 0. Callers treat 0 as no
       * object of that type.
       */
      public static int getDiffEid(int presentationId, int eid_type, String variant,
				 Connection conn)
    {
        int returner=0;
        CallableStatement cs = null;

        try {
            cs = conn.prepareCall("BEGIN ?:= wisdom_eduobject.get_eid(?,?,1,?); END;");
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.setInt(2, presentationId);
            cs.setInt(3, eid_type);
            cs.setString(4, variant);
            cs.execute();
            returner=cs.getInt(1);
            cs.close();
        }catch (Exception e) {
            try { if (cs != null) cs.close(); } catch (Exception ce) {}
            ExceptionHandler.handleException(e,
                                             "tdls.Utils.getEid");
        }

        return(returner);
    }


   /**
    * Lists the components whose PRESENTATION_ID is comID in FOIL_NUMBER order and skips any row
    * whose HIDDEN column is non-zero, so isHidden is always false in the result. Each kept row
    * gets a full edu-type container, which costs six stored-function calls on the same connection
    * while the outer result set is still open. On an exception the stack trace is printed and the
    * rows collected so far are returned.
    */
   public static Vector getFoils(int comID, Connection connection)
   {
       String sf="SELECT C.ID, E.TITLE, E.ELEMENT_TYPE, C.HIDDEN FROM COMPONENT C, ELEMENT E WHERE C.ID = E.ID AND C.PRESENTATION_ID=";
       sf=sf+comID+" ORDER BY C.FOIL_NUMBER";
       Vector hv = new Vector();
       Statement stmt = null;
       try{
	   stmt = connection.createStatement();
	   ResultSet rs = stmt.executeQuery(sf);
	   while(rs.next())
	   {
	       if(rs.getInt(4)==0)
	       {
		   FoilInfoContainer fic=new FoilInfoContainer();
		   fic.id=rs.getInt(1);
		   EduTypeContainer etc = fillEduTypesForFoil(fic.id,connection);
		   fic.title = rs.getString(2);
		   fic.isHidden=false;
		   fic.elementType = rs.getInt(3);
		   fic.etc=etc;
		   hv.addElement(fic);
	       }
	   }
	   rs.close();
	   stmt.close();
       }
       catch(Exception e)
       {
	   try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
	   e.printStackTrace();
       }
       return hv;
   }

   /**
    * Same query and filtering as getFoils, but etc is left null, so no stored-function calls are
    * made and callers get no edu types from these entries.
    */
   public static Vector getFoilsForFirstFoil(int comID, Connection connection)
   {
       String sf="SELECT C.ID, E.TITLE, E.ELEMENT_TYPE, C.HIDDEN FROM COMPONENT C, ELEMENT E WHERE C.ID = E.ID AND C.PRESENTATION_ID=";
       sf=sf+comID+" ORDER BY C.FOIL_NUMBER";
       Vector hv = new Vector();
       Statement stmt = null;
       try{
	   stmt = connection.createStatement();
	   ResultSet rs = stmt.executeQuery(sf);
	   while(rs.next())
	   {
	       if(rs.getInt(4)==0)
	       {
		   FoilInfoContainer fic=new FoilInfoContainer();
		   fic.id=rs.getInt(1);
		   EduTypeContainer etc=null;
		   fic.title = rs.getString(2);
		   fic.isHidden=false;
		   fic.elementType = rs.getInt(3);
		   fic.etc=etc;
		   hv.addElement(fic);
	       }
	   }
	   rs.close();
	   stmt.close();
       }
       catch(Exception e)
       {
	   try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
	   e.printStackTrace();
       }
       return hv;
   }

  /**
   * Same as getFoils, except that each entry carries only the thumbnail lookup.
   */
  public static Vector getFoilsForThumbs(int comID, Connection connection)
   {
       String sf="SELECT C.ID, E.TITLE, E.ELEMENT_TYPE, C.HIDDEN FROM COMPONENT C, ELEMENT E WHERE C.ID = E.ID AND C.PRESENTATION_ID=";
       sf=sf+comID+" ORDER BY C.FOIL_NUMBER";
       Vector hv = new Vector();
       Statement stmt = null;
       try{
	   stmt = connection.createStatement();
	   ResultSet rs = stmt.executeQuery(sf);
	   while(rs.next())
	   {
	       if(rs.getInt(4)==0)
	       {
		   FoilInfoContainer fic=new FoilInfoContainer();
		   fic.id=rs.getInt(1);
		   EduTypeContainer etc = fillEduTypesForThumbs(fic.id,connection);
		   fic.title = rs.getString(2);
		   fic.isHidden=false;
		   fic.elementType = rs.getInt(3);
		   fic.etc=etc;
		   hv.addElement(fic);
	       }
	   }
	   rs.close();
	   stmt.close();
       }
       catch(Exception e)
       {
	   try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
	   e.printStackTrace();
       }
       return hv;
   }



    /**
     * Returns column 1 of the first row as an Integer, or null when there is no row, the value is
     * SQL NULL or the query fails. Unlike getNumber_, the null keeps those cases apart from a real
     * 0.
     */
    public Integer getInteger_(Connection sqlConn, String SQL)
    {
        Integer returner = null;
        // A stored null is also a hit, so a query that once returned nothing or failed is not run
        // again for the same SQL.
        if(queryCache.containsKey(SQL))
            {
                return ((Integer)queryCache.get(SQL));
            }

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    returner = new Integer(rs.getInt(1));
                    if(rs.wasNull())
                        {
                            returner = null;
                        }
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getInteger_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }


    /**
     * Collects every row as a DateStringContainer, reading columns 1 and 2 as dates and column 3
     * as a string. No rows gives an empty Vector, a failure midway keeps the rows read so far, and
     * either result is cached.
     */
    public Vector getMultiDateString_(Connection sqlConn, String SQL)
    {
        Vector returner = new Vector();

        if(queryCache.containsKey(SQL))
            {
                return ((Vector)queryCache.get(SQL));
            }

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            while(rs.next())
                {
                        DateStringContainer dsc = new DateStringContainer();
                        dsc.dt1 = rs.getDate(1);
                        dsc.dt2 = rs.getDate(2);
                        dsc.string = rs.getString(3);

                        returner.addElement(dsc);
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getDateString_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }


    /**
     * Collects every row as a number from column 1 and a string from column 2. getInt turns SQL
     * NULL into 0, so a null number cannot be told apart from 0.
     */
    public Vector getMultiNumberString_(Connection sqlConn, String SQL)
    {
        Vector returner = new Vector();

        if(queryCache.containsKey(SQL))
            {
                return ((Vector)queryCache.get(SQL));
            }

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            while(rs.next())
                {
                        NumberStringContainer nsc = new NumberStringContainer();
                        nsc.number = rs.getInt(1);
                        nsc.string = rs.getString(2);

                        returner.addElement(nsc);
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getMultiNumberString_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }

    /**
     * Returns column 1 of every row and keeps SQL NULL as a null entry, so positions in the Vector
     * match the rows.
     */
    public Vector getMultiString_(Connection sqlConn, String SQL)
    {
        Vector returner = new Vector();

        if(queryCache.containsKey(SQL))
            {
                return ((Vector)queryCache.get(SQL));
            }

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            while(rs.next())
                {
                    String	temp = rs.getString(1);
                    if(rs.wasNull()) temp = null;
                    returner.addElement(temp);
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getString_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }

    /**
     * Collects columns 1 to 3 of every row as strings in a ThreeStringContainer; a SQL NULL
     * arrives as null from getString.
     */
    public Vector getMultiThreeString_(Connection sqlConn, String SQL)
    {
        Vector returner = new Vector();

        if(queryCache.containsKey(SQL))
            {
                return ((Vector)queryCache.get(SQL));
            }


        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            while(rs.next())
                {
                        ThreeStringContainer tsc = new ThreeStringContainer();
                        tsc.st1 = rs.getString(1);
                        tsc.st2 = rs.getString(2);
                        tsc.st3 = rs.getString(3);

                        returner.addElement(tsc);
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getMultiThreeString_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }

    /**
     * Finds the navigation neighbours of elementID in the flat foil list of presentationID. n1 is
     * the first foil and n4 the last, n2 the one before elementID and n3 the one after; n2 falls
     * back to n1 at the start and n3 to n4 at the end. Expects at least one foil, since the first
     * and last entries are read before the loop.
     */
    public static FourNumbersContainer getNavFoilIDs(int presentationID, int elementID,
						     Connection connection)
    {
	FourNumbersContainer returner = new FourNumbersContainer();

	Vector flatFoils = getPresentationComponentsFlatWithoutEduTypes(presentationID, connection);
	int i;
	returner.n1 = ((FoilInfoContainer)flatFoils.elementAt(0)).id;
	returner.n4 = ((FoilInfoContainer)flatFoils.elementAt(flatFoils.size()-1)).id;
	// Example: flat ids 10, 20, 30 with elementID 10 give n1=10, n2=10, n3=20, n4=30, and
	// elementID 20 gives n2=10, n3=30. If elementID is absent, n2 and n3 stay as constructed. The
	// loop does not break, so a repeated id takes the neighbours of its last occurrence.
	for(i=0;i<flatFoils.size();i++)
	{
	    if(((FoilInfoContainer)flatFoils.elementAt(i)).id==elementID)
	    {
		if(i!=0)
		    returner.n2 = ((FoilInfoContainer)flatFoils.elementAt(i-1)).id;
		else returner.n2 = returner.n1;
		if(i<flatFoils.size()-1)
		    returner.n3 = ((FoilInfoContainer)flatFoils.elementAt(i+1)).id;
		else returner.n3 = returner.n4;
	    }
	}
	return returner;
    }

    /**
     * Returns column 1 of the first row as an int, with 0 for no row, SQL NULL or failure, and
     * caches it boxed as an Integer. The cached read unboxes, so the entry for this SQL must be an
     * Integer.
     */
    public int getNumber_(Connection sqlConn, String SQL)
    {
        int returner = 0;
        if(queryCache.containsKey(SQL))
            {
                return ((Integer)queryCache.get(SQL)).intValue();
            }

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    returner = rs.getInt(1);
                    if(rs.wasNull())
                        {
                            returner = 0;
                        }
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getNumber_");
            }

        queryCache.subPut(SQL, (new Integer(returner)));
        return returner;
    }


    /**
     * Reads number and string from the first row only. With no row, or on failure, the container
     * keeps its defaults, and it is cached either way.
     */
    public NumberStringContainer getNumberString_(Connection sqlConn, String SQL)
    {
        NumberStringContainer returner=new NumberStringContainer();

        if(queryCache.containsKey(SQL))
            {
                return ((NumberStringContainer)queryCache.get(SQL));
            }


        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                        returner.number = rs.getInt(1);
                        returner.string = rs.getString(2);
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getNumberString_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }

    /**
     * Flattens depth first. Leaf elements are kept in order, and the id of any other element is
     * used as a presentation id for a recursive call whose foils are spliced in at that point.
     * Example: children A (foil), B (container of C and D) and E (foil) give A, C, D, E. Every
     * foil carries the full edu types that getFoils attaches.
     */
    public static Vector getPresentationComponentsFlat(int presentationID, Connection connection)
    {
	Vector foils = getFoils(presentationID,connection);
	Vector returner = new Vector();
	Enumeration rss = foils.elements();
	while(rss.hasMoreElements())
	{
	    FoilInfoContainer fic = (FoilInfoContainer)rss.nextElement();
	    // element types 3..6 are leaf foils, anything else is a container to descend into
	    if((fic.elementType==Constants.FOIL)||
	       (fic.elementType==Constants.SHADOW)||
	       (fic.elementType==Constants.ANNOTATION)||
	       (fic.elementType==Constants.PRES_SHADOW))
		returner.addElement(fic);
	    else
	    {
		Enumeration rsf = getPresentationComponentsFlat(fic.id,connection).elements();
		while(rsf.hasMoreElements())
		    returner.addElement(rsf.nextElement());
	    }
	}
	return returner;
    }

     /**
      * Returns at most one foil, the first leaf met in depth-first order. A container is searched
      * recursively, and if it yields nothing the loop moves on to the next sibling; the first hit
      * ends the loop. Entries come from getFoilsForFirstFoil, so their etc is null.
      */
     public static Vector getPresentationComponentsFlatForFirstFoil(int presentationID, Connection connection)
    {
	Vector foils = getFoilsForFirstFoil(presentationID,connection);
	Vector returner = new Vector();
	Enumeration rss = foils.elements();
	while(rss.hasMoreElements())
	{
	    FoilInfoContainer fic = (FoilInfoContainer)rss.nextElement();
	    if((fic.elementType==Constants.FOIL)||
	       (fic.elementType==Constants.SHADOW)||
	       (fic.elementType==Constants.ANNOTATION)||
	       (fic.elementType==Constants.PRES_SHADOW))
	    {
		returner.addElement(fic);
		break;
	    }
	    else
	    {
		Enumeration rsf = getPresentationComponentsFlatForFirstFoil(fic.id,connection).elements();
		if(rsf.hasMoreElements())
		{
		    returner.addElement(rsf.nextElement());
		    break;
		}
	    }
	}

	return returner;
    }

    /**
     * Top-level leaves come from getFoilsForThumbs and carry only thumbnail data, but containers
     * are expanded through getPresentationComponentsFlat, so nested foils carry full edu types.
     * ANNOTATION is not a leaf here, so an annotation at this level is descended into as a
     * container.
     */
    public static Vector getPresentationComponentsFlatForThumbnails(int presentationID, Connection connection)
    {
	Vector foils = getFoilsForThumbs(presentationID,connection);
	Vector returner = new Vector();
	Enumeration rss = foils.elements();
	while(rss.hasMoreElements())
	{
	    FoilInfoContainer fic = (FoilInfoContainer)rss.nextElement();

	    if((fic.elementType==Constants.FOIL)||
	       (fic.elementType==Constants.SHADOW)||
	       (fic.elementType==Constants.PRES_SHADOW))
		returner.addElement(fic);
	    else
	    {
		Enumeration rsf = getPresentationComponentsFlat(fic.id,connection).elements();
		while(rsf.hasMoreElements())
		    returner.addElement(rsf.nextElement());
	    }
	}
	return returner;
    }


    /**
     * Top-level leaves come from getFoilsForFirstFoil with a null etc, while containers are
     * expanded through getPresentationComponentsFlat, so nested foils do carry edu types. As in
     * the thumbnail variant, ANNOTATION is treated as a container at this level. getNavFoilIDs
     * reads only ids from this list.
     */
    public static Vector getPresentationComponentsFlatWithoutEduTypes(int presentationID, Connection connection)
    {
	Vector foils = getFoilsForFirstFoil(presentationID,connection);
	Vector returner = new Vector();
	Enumeration rss = foils.elements();
	while(rss.hasMoreElements())
	{
	    FoilInfoContainer fic = (FoilInfoContainer)rss.nextElement();
	    if((fic.elementType==Constants.FOIL)||
	       (fic.elementType==Constants.SHADOW)||
	       (fic.elementType==Constants.PRES_SHADOW))
		returner.addElement(fic);
	    else
	    {
		Enumeration rsf = getPresentationComponentsFlat(fic.id,connection).elements();
		while(rsf.hasMoreElements())
		    returner.addElement(rsf.nextElement());
	    }
	}
	return returner;
    }

    /**
     * Returns column 1 of the first row, or null for no row, SQL NULL or failure; that null is
     * cached like any other value.
     */
    public String getString_(Connection sqlConn, String SQL)
    {
        String returner=null;
        if(queryCache.containsKey(SQL))
            {
                return ((String)queryCache.get(SQL));
            }


        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    returner = rs.getString(1);
                    if(rs.wasNull())
                        {
                            returner = null;
                        }
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                ExceptionHandler.handleException(e,
                                                 "dbCachedCore::getString_");
            }

        queryCache.subPut(SQL, returner);
        return returner;
    }

    /**
     * Loads the DATA column of the EDUOBJECT row with this EID through getBlob_, so it uses the
     * pooled connection and the query cache, then decodes the bytes with the platform default
     * charset.
     */
    public String getText(int eduTypeUID, String pool_name)
    {
	String SQL = "SELECT DATA_SIZE, DATA FROM EDUOBJECT WHERE EID="+eduTypeUID;
	byte[] blob = getBlob_(pool_name, SQL);

	return new String(blob);
    }
}
