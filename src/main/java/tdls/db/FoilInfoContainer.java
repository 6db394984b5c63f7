/*
 * Holds one foil's id, title, hidden flag, element kind and type flags.
 */
package tdls.db;

public class FoilInfoContainer
{
    public int id = 0;
    public String title = null;
    public boolean isHidden = false;
    public int elementType = 0; // kind, Script/Master etc.
    public EduTypeContainer etc;
}
