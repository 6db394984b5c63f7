package tdls.template;

/**
  The object of this class contains information about presentation
  stored in a zip file. It is used to map persistent presentation
  id (PID) to temporary presentation id (XPID), map
  PID to file where presentation is stored and
  map PID to first foil forward id. (the fofois for zip files are
  assigned during a session and they are tracked using XPID).
 *
 */
public class ZipPresentationContainer {

  public String pid;
  public String fileName;
  public String title;
  public String ffid;
  public String xpid;

  /**
   * Default constructor for the ZipPresentationContainer class.
   */
  public ZipPresentationContainer() {
    ;
  }

}
