/*
 * Prepares, from one connection, every statement the property lookups need: four queries reading a
 * color value by CID and a PRID by search name from the COLOR_PROPERTY, GENERAL_PROPERTY and
 * IMAGE_PROPERTY tables, and twelve calls into functions of the wisdom_prop_func package. The
 * calls form color, general and image families with variants 0 to 3. All statements are prepared
 * in the constructor, so the object is usable only once it returns, and an SQLException from any
 * prepare aborts construction. The statements belong to the given connection and are usable only
 * while it stays open.
 */
package tdls.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PropStat
{
  protected PreparedStatement stmtGetColor;
  protected PreparedStatement stmtGetColorPrid;   // statements for quick name-based queries to the db
  /**
   * Private, unlike every other statement here, so subclasses cannot use it.
   */
  private  PreparedStatement stmtGetGenerPrid;
  protected PreparedStatement stmtGetImagePrid;
  protected CallableStatement cstmtGetColorProperty0;
  protected CallableStatement cstmtGetColorProperty1;
  protected CallableStatement cstmtGetColorProperty2;
  protected CallableStatement cstmtGetColorProperty3;
  protected CallableStatement cstmtGetGenerProperty0;
  protected CallableStatement cstmtGetGenerProperty1;
  protected CallableStatement cstmtGetGenerProperty2;
  protected CallableStatement cstmtGetGenerProperty3;
  protected CallableStatement cstmtGetImageProperty0;
  protected CallableStatement cstmtGetImageProperty1;
  protected CallableStatement cstmtGetImageProperty2;
  protected CallableStatement cstmtGetImageProperty3;


  public PropStat(Connection conn) throws SQLException
  {
      // Each of these four queries has one input placeholder, the CID or the search name.
      stmtGetColor =
          conn.prepareStatement("SELECT VALUE FROM COLOR WHERE CID = ?");
      stmtGetColorPrid =
          conn.prepareStatement("SELECT PRID FROM COLOR_PROPERTY WHERE SEARCH_NAME = ?");
      stmtGetGenerPrid =
          conn.prepareStatement("SELECT PRID FROM GENERAL_PROPERTY WHERE SEARCH_NAME = ?");
      stmtGetImagePrid =
          conn.prepareStatement("SELECT PRID FROM IMAGE_PROPERTY WHERE SEARCH_NAME = ?");

      // A PL/SQL block whose first placeholder takes the function result, so it must be registered
      // as an out parameter before the call runs; the later placeholders are the inputs.
      cstmtGetColorProperty0 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_col_pr0( ? ); END;");
      // Each higher number adds one input: g_col_pr1 takes two and g_col_pr3 takes four, so for
      // the latter placeholders 2 to 5 are set.
      cstmtGetColorProperty1 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_col_pr1( ? , ? ); END;");
      cstmtGetColorProperty2 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_col_pr2( ? , ? , ? ); END;");
      cstmtGetColorProperty3 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_col_pr3( ? , ? , ? , ? ); END;");
      cstmtGetGenerProperty0 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_gen_pr0( ? ); END;");
      cstmtGetGenerProperty1 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_gen_pr1( ? , ? ); END;");
      cstmtGetGenerProperty2 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_gen_pr2( ? , ? , ? ); END;");
      cstmtGetGenerProperty3 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_gen_pr3( ? , ? , ? , ? ); END;");
      cstmtGetImageProperty0 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_img_pr0( ? ); END;");
      cstmtGetImageProperty1 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_img_pr1( ? , ? ); END;");
      cstmtGetImageProperty2 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_img_pr2( ? , ? , ? ); END;");
      cstmtGetImageProperty3 =
          conn.prepareCall("BEGIN ? := wisdom_prop_func.g_img_pr3( ? , ? , ? , ? ); END;");
  }
}
