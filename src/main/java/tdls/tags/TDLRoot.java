package tdls.tags;

/**
 *	This class represents the root element of templates.
 */
public class TDLRoot extends TDLTag{
	/**
	 *	<p>This constructor is used to make the root element of an XML Template.</p>
	 */
	public TDLRoot() {
		// The root only marks the top of a template and adds nothing to TDLTag.
		super();
	}
}
