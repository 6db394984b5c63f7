/*
 * Holds raw media bytes with a separately declared size, x and y dimensions, eid and title; the
 * byte array is stored without copying.
 */
package tdls.db;

public class MediaObject
{
    public int eid;
    public int size_x;
    public int size_y;
    public int data_size;
    public byte[] data;
    public String title;

    public MediaObject(int data_size, byte[] data, int size_x, int size_y, int eid, String title)
    {
        this.eid = eid;
        this.size_x = size_x;
        this.size_y = size_y;
        this.data_size = data_size;
        this.data = data;
        this.title = title;
    }
}
