package tdls.tags;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tdls.template.ServerUnaccessibleException;
import tdls.template.Template;
import tdls.utils.ExceptionHandler;
import tdls.utils.MethodInvocation;

/**
 * <code>TDLTag</code> means "Template Description Language Tag".
 * it is a services to process specific tag.<br>
 * Any tag that is designed to process specific task, it must extend this class.
 *
 */
public abstract class TDLTag {

	/* supported operations for building filters, functions...*/
	static final int functionUNKNOWN	= 0;
	static final int functionEQUAL		= 101;
	static final int functionDIFFERENT	= 102;
	static final int functionGREATER	= 103;
	static final int functionLESS		= 104;
	static final int functionNOGREATER	= 105;
	static final int functionNOLESS		= 106;
	static final int functionOR			= 201;
	static final int functionAND		= 202;
	static final int functionNOT		= 203;
	static final int functionTOLOWER	= 301;
	static final int functionTOUPPER	= 302;
	static final int functionTRIM		= 303;
	static final int functionNOSPACE	= 304;
	static final int functionADD		= 401;
	static final int functionSUM		= 402;
	static final int functionMULTIPLY	= 403;
	static final int functionDIVIDE		= 404;
	static final int functionSUBSTRACT	= 405;
	static final int functionMINIMUM	= 501;
	static final int functionMAXIMUM	= 502;
	
	static final char variablePrefix			= '$';
	static final char callPrefix				= '`';
	static final char functionPrefix			= '%';
	static final char variableLeftBracket		= '{';
	static final char variableRightBracket		= '}';
	static final char parameterLeftBracket		= '(';
	static final char parameterRightBracket		= ')';
	static final char parameterSeparator		= ',';
	
	/* this table holds all custom tags supported.id:TDLTagUID
	*/
	private Hashtable localTagCollection;	
	
	/* reference to the template being parsed */
	protected Template tdlTemplate;	
	
	/* reference to the element that contains information and properties associated with this tag */
	private Node tdlNode;			
	
	/* local properties and attributes that are to be used by a tag to complete an operation*/
	private Hashtable tdlLocalProperties;
	
	/* IP address of client*/
	private String clientIP;					
	
	/* information about the SQL connection*/
	private Connection conn;

	/* the parsed XML document we are using*/
	protected Document tdlXmlDoc;


	private String callJavaMethod(String expression) {
		
		// parse out the method name and the arguments
		MethodInvocation operation = new MethodInvocation(expression);
		
		try {

			Class c = Class.forName(operation.className);
			
			Object o = c.newInstance();
			
			// we need to have objects to pass to the method,
			// so....we try to cast everything into float;
			// whatever is not a number is passed as a string.

			Class[] paramTypes = new Class[operation.numberOfArguments];
			Object[] actualValues = new Object[operation.numberOfArguments];
			
			Float f;
			for (int i=0; i<operation.numberOfArguments; i++) {
				// try to extract the number.
				try {
					// this is a number!
					f = new Float(operation.argumentList[i]);
					paramTypes[i] = Float.TYPE;
					actualValues[i] = f;
				} catch (NumberFormatException nfe) {
					// it is not a number, leave it as string
					paramTypes[i] = new String().getClass();
					actualValues[i] = operation.argumentList[i];
				}
			}

			// retrieve method
			Method m = o.getClass().getMethod(operation.methodName,paramTypes);

			// execute method
			// if it was supposed to return a string, then do it
			if (m.getReturnType().equals(new String().getClass()))
				return (String) m.invoke(o,actualValues);
			else
				return ((Float) m.invoke(o,actualValues)).toString();

		} catch (Exception e) {
			ExceptionHandler.handleException(e,"Evaluate.callJavaMethod");
			return "";
		}

	}
	
	
	private String evaluateComplexExpression(String expression) {
		String work="";		// a temporary string used for temporary operations
		
		int i=0; // expression index of char being investigated
		boolean done=false;
		char c;
		
		if (expression.length()==0)
			return("");		// return if nothing to do
				

		while (!done) {
			
			c = getOneChar(expression, i, ' ');

			if (isPrefix(c)) {
				
				// if this is a "functionPrefix"
				switch (c) {
					case variablePrefix:	
						// this is probably a variable.
						i++;
						if (i>=expression.length()) {
							// nothing follows the prefix, keep it as is
							// as part of the expression that has been parsed.
							work += variablePrefix;
							break;
						}
						char nextc = getOneChar(expression, i, ' ');

						if (isPrefix(nextc)) {
							// the next char (if any) is a prefix char, just add this one
							// just add it as part of the expression that has been parsed.
							work += nextc;
							break;
						}
						
						if (nextc==parameterSeparator) {
							// this is a function separator
							work += nextc;
							break;
						}
						if (nextc==variableRightBracket) {
							// this is a function bracket end
							work += nextc;
							break;
						}
						if (nextc==variableLeftBracket) {
							// this is a real variable, extract variable name
							String varName = "";	// variable name
							i++;
							c = getOneChar(expression, i, variableRightBracket);
							while (i<expression.length() && c!=variableRightBracket ) {
								varName = varName + c;
								i++;
								c = getOneChar(expression, i, variableRightBracket);
							}
							// check for escape sequences
							if (varName.equals("$"))		// escaping for variables
								work += variablePrefix;
							else if (varName.equals("`"))	// escaping for calls
								work += callPrefix;
							else if (varName.equals("%"))	// escaping for functions
								work += functionPrefix;
							else if (varName.equals(","))	// escaping for parameterSeparator
								work += parameterSeparator;
							else if (varName.equalsIgnoreCase("quot"))
								work += "\"";
							else if (varName.equalsIgnoreCase("true"))
								work += "TRUE";
							else if (varName.equalsIgnoreCase("false"))
								work += "";
							else {
								// everything else is a variable....
								// let's get its value from the local properties
								work += evaluateVariable(varName);
							}
							
						} else {
							// we just got a lone '$', keep it,
							// back up and reprocess the next char
							i--;
							work += variablePrefix;
						}
						break;
						
					case functionPrefix:			
						// take them all excluding the parameterLeftBracket
						String function_name = "";
						int function_start = i;
						i++;
						c = getOneChar(expression, i, parameterLeftBracket);
						if (c==variableLeftBracket) {
							// we are just trying to escape a replace special character
							i++;
							c = getOneChar(expression, i, variableRightBracket);
							while (c!=variableRightBracket ) {
								work += c;
								i++;
								c = getOneChar(expression, i, variableRightBracket);
							}
							// just get out of the loop since the
							// escaped data is now part of the work
							break;
						}
						while (i<expression.length() && isLetterOrSpace(c) ) {
							if (c!=' ')
								function_name = function_name + c;
							i++;
							c = getOneChar(expression, i, parameterLeftBracket);
						}
						// waste spaces
						while (i<expression.length() && c==' ' ) {
							i++;
							c = getOneChar(expression, i, parameterLeftBracket);
						}
						// get current function
						int func = functionUNKNOWN;
						boolean resultAsBoolean = false;
						boolean resultAsNumber = false;
						if (function_name.toLowerCase().startsWith("not")){
							func = functionNOT; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("equ")){
							func = functionEQUAL; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("dif")){
							func = functionDIFFERENT; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("or")){
							func = functionOR; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("and")){
							func = functionAND; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("tol")){
							func = functionTOLOWER; resultAsBoolean=false; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("tou")){							
							func = functionTOUPPER; resultAsBoolean=false; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("tri")){							
							func = functionTRIM; resultAsBoolean=false; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("nos")){							
							func = functionNOSPACE; resultAsBoolean=false; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("gre")){
							func = functionGREATER; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("les")){
							func = functionLESS; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("nog")){
							func = functionNOGREATER; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("nol")){
							func = functionNOLESS; resultAsBoolean=true; resultAsNumber=false;}
						else if (function_name.toLowerCase().startsWith("add")){							
							func = functionADD; resultAsBoolean=false; resultAsNumber=true;}
						else if (function_name.toLowerCase().startsWith("sum")){							
							func = functionSUM; resultAsBoolean=false; resultAsNumber=true;}
						else if (function_name.toLowerCase().startsWith("mul")){
							func = functionMULTIPLY; resultAsBoolean=false; resultAsNumber=true;}
						else if (function_name.toLowerCase().startsWith("div")){	
							func = functionDIVIDE; resultAsBoolean=false; resultAsNumber=true;}
						else if (function_name.toLowerCase().startsWith("sub")){	
							func = functionSUBSTRACT; resultAsBoolean=false; resultAsNumber=true;}
						else if (function_name.toLowerCase().startsWith("max")){	
							func = functionMAXIMUM; resultAsBoolean=false; resultAsNumber=true;}
						else if (function_name.toLowerCase().startsWith("min")){	
							func = functionMINIMUM; resultAsBoolean=false; resultAsNumber=true;}

						if (i>=expression.length() || c!=parameterLeftBracket) {
							// in this case, we are faced with an invalid function
							func = functionUNKNOWN;
						}
						if (func==functionUNKNOWN) {
							// we are dealing with an unknown function.
							// just add to work string all what has been processed already
							// and move on
							work += expression.substring(function_start, Math.min(i + 1, expression.length()));
							break;
						}
						if (func==functionNOT) {
							// special case: the whole inside is evaluated
							// as one expression and then negated
							String preString = "";
							// get the inside string
							i++;
							// get next char
							c = getOneChar(expression, i ,parameterRightBracket);
							int not_recursionDepth = 1;	// not depth level, 1st level...
							while (i<expression.length() && not_recursionDepth>0) {
								if (c==parameterRightBracket) {
									not_recursionDepth--;
									if (not_recursionDepth>0)
										preString += c;
								} else if (c==parameterLeftBracket) {
									not_recursionDepth++;
									preString += c;
								} else {
									preString += c;
								}
								i++;
								// get next char
								c = getOneChar(expression, i ,parameterRightBracket);
							}			
							// apply NOT to it...
							String resultString = this.evaluateExpression(preString);
							if (resultString.length()==0) {
								// result was FALSE, return TRUE
								work += "TRUE";
							}
							// back onto the closing bracket, which the i++ below steps over
							i--;
							break;
						}
						
						// reorganize i and c pointers
						c = getOneChar(expression, i, parameterLeftBracket);
						// since this function has at least one parameter, 
						// we must move up what's left until we reach a
						// leftBracket, this char is expected to be directly
						// after the functionPrefix and the function_name.
						while (c!=parameterLeftBracket) {
							// get next char
							c = getOneChar(expression, i ,parameterLeftBracket);
							i++;
						}
						
						int parameter_number = 0;			// parameter number that will be parsed
						String oldResult="";
						boolean result = false;				// result of the comparisson
						double numericResult = 0.0;			// numeric result
						if (func==functionMULTIPLY)			// multitply must be initialized
							numericResult = 1.0;		

						// get first char, it can be an separator ','
						c = getOneChar(expression, i, parameterRightBracket);
						if (c==parameterSeparator || c==parameterLeftBracket)
							i++;
						
						int pStart = i;	// parameter start
						int pEnd = getArgumentEnd(expression, pStart, parameterSeparator, parameterRightBracket);
						while ( pEnd >pStart ) {

							// get argument to deal with (may need more than one pass on prefixing char)
							String argument = "";
							while (i<pEnd) {
								argument += getOneChar(expression, i++, parameterRightBracket);
							}
							// resolve the argument
							argument = evaluateExpression(argument);
							
							// if we are dealing with a String based result, 
							// just resolve the argument and concatenate
							// to expression string
							if (!resultAsBoolean) {
								double d;
								switch (func) {
									case functionTOLOWER:
										work += argument.toLowerCase();
										break;
									case functionTOUPPER:
										work += argument.toUpperCase();
										break;
									case functionTRIM:
										work += argument.trim();
										break;
									case functionNOSPACE:
										for (int xz=0; xz<argument.length(); xz++) {
											if (argument.charAt(xz)!=' ')
												work += argument.charAt(xz);
										}
										break;
									case functionSUM:
									case functionADD:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										numericResult += d;
										break;
									case functionMULTIPLY:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										numericResult *= d;
										break;
									case functionDIVIDE:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (parameter_number==0)
											numericResult = d;
										else {
											if (d==0)
												numericResult=0;
											else
												numericResult /= d;
										}
										break;
									case functionSUBSTRACT:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (parameter_number==0)
											numericResult = d;
										else
											numericResult -= d;
										break;
									case functionMINIMUM:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (parameter_number==0)
											numericResult = d;
										else
											if (numericResult>d)
												numericResult=d;
										break;
									case functionMAXIMUM:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (parameter_number==0)
											numericResult = d;
										else
											if (numericResult<d)
												numericResult=d;
										break;
								}
							}
							
							// process logic
							if (parameter_number>0) {
								// for all type of result and all type of arguments
								switch (func) {
									case functionEQUAL:
										if (!oldResult.equals(argument))
											result = false;
										break;
									case functionDIFFERENT:
										if (oldResult.equals(argument))
											result=false;
										break;
									case functionGREATER:
										double d;
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (numericResult > d)
											result=true;
										else
											result=false;
										break;
									case functionLESS:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (numericResult < d)
											result=true;
										else
											result=false;
										break;
									case functionNOGREATER:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (numericResult <= d)
											result=true;
										else
											result=false;
										break;						
									case functionNOLESS:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										if (numericResult >= d)
											result=true;
										else
											result=false;
										break;						
									case functionOR:
										if (argument.length()>0)
											result=true;
										break;
									case functionAND:
										if (argument.length()==0)
											result=false;
										break;
								} /* switch */
							} else {
								// for 1st argument only
								switch (func) {
									case functionEQUAL:
										// first argument is always equal to itself
										result = true;
										break;
									case functionDIFFERENT:
										// first argument is always different from nothing
										result = true;
										break;
									case functionGREATER:
										double d;
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										
										numericResult = d;
										if (numericResult > 0.0)
											result = true;
										else
											result = false;
										break;									
									case functionLESS:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										
										numericResult = d;
										if (numericResult < 0.0)
											result = true;
										else
											result = false;
										break;	
									case functionNOGREATER:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										
										numericResult = d;
										if (numericResult <= 0.0)
											result = true;
										else
											result = false;
										break;	
									case functionNOLESS:
										try {
											d = Double.valueOf(argument).doubleValue();
										} catch (NumberFormatException nfe) {d=0.0;}
										
										numericResult = d;
										if (numericResult >= 0.0)
											result = true;
										else
											result = false;
										break;	
									case functionOR:
										if (argument.length()>0)
											result=true;
										else
											result=false;
										break;
									case functionAND:
										if (argument.length()==0)
											result=false;
										else
											result=true;
										break;
								} /* switch */
							}
							
							parameter_number++;
							// store current result
							oldResult = argument;

							// get subsequent calls, examine character before
							c = getOneChar(expression, i, parameterRightBracket);
							if (c==parameterSeparator)
								i++;	// nulling off the separator here....
														
							// move up pointers
							pStart = i;
							pEnd = getArgumentEnd(expression, pStart, parameterSeparator, parameterRightBracket);
							
						} /* while pEnd>pStart */
						
						if (result==true && resultAsBoolean) {
							// the result was a combination of booleans, 
							// and the result was true, add 'true' to the expression
							work += "true";
						}							
						if (resultAsNumber) {
							Integer integerResult = new Integer(new Double(numericResult).intValue());
							if  (	integerResult.doubleValue() == numericResult) {
								// the only thing that counts here is the float result,
								// nothing else 
								work += (integerResult.toString());
							} else {
								work += (new Double(numericResult).toString());
							}
						}
						break;
						
					case callPrefix:	
						// this is a call, skip the opening call prefix
						if (getOneChar(expression, i, variablePrefix)==callPrefix) {
							i++; // point to first character in call
						}
						
						int call_start = i;
						int call_end = getArgumentEnd(expression, call_start, callPrefix, callPrefix);
						
						if (call_end>call_start) {

							// get argument to deal with (may need more than one pass on prefixing char)
							String expr = "";
							while (i<call_end) {
								expr += getOneChar(expression, i++, parameterRightBracket);
							}
							
							// move all pointers over, until they are off the 'callPrefix' character 
							c = getOneChar(expression, i ,parameterRightBracket);
							while (c!=callPrefix) {
								c = getOneChar(expression, ++i ,callPrefix);
							}
							
							// resolve the expression
							expr = evaluateExpression(expr);

							// execute the call and get the result if any
							work += callJavaMethod(expr);
							
						}
						
						break;
						
					default:
						break;
				} /* switch */
				
			} else {
				// the next char (if any) is not a special char, add this one
				// just add it as part of the expression that has been parsed.
				work += c;
			}

			// determine if we need to continue this loop
			i++;
			if (i>=expression.length())
				done = true;
			
		} // while !done
		
		return(work);
	}

	/**
	 * parse the expression string and put substitute all attribute names with attribute 		 * values.
	 * this method will also perform basic operations like [+-*\]. To allow more fancy 		 * functionnalities, just use a Java class.
	 * @param expression expression to be parsed.
	 * @return a String representing the new expression
	 */	
	public String evaluateExpression(String expression) {
		
		try {
			// if expression is a number, it does not need to be parsed
			new Float(expression);
			return expression;
		} catch (NumberFormatException nfea) {}

		return	evaluateComplexExpression(expression);
	}

	private String evaluateVariable(String name) {
		String value = (String) tdlLocalProperties.get(name);
		return value == null ? "" : value;
	}
	
	private int getArgumentEnd(String expression, int start, char separator, char separator2) {
		
		int index = start;
		char c = getOneChar(expression, index, parameterRightBracket);
		
		while (c!=separator && c!=separator2) {
			if (isPrefix(c)) {
				if (c==variablePrefix) {
					index++;
					c = getOneChar(expression, index, separator);
					if (c==variableLeftBracket) {
						index = 1 + this.getArgumentEnd(expression, index + 1, variableRightBracket, variableRightBracket);
						c = getOneChar(expression, index, separator);
					}
					// else it is not a variable but a character,
					// c = that char, since index has already been moved.
				}
				if (c==callPrefix) {
					index = 1 + this.getArgumentEnd(expression, index + 1, callPrefix, callPrefix);
					c = getOneChar(expression, index, separator);
				}
				if (c==functionPrefix) {
					// this is more complicate, let the next recursive function
					// handle the problem
					index = 1 + this.getArgumentEnd(expression, index + 1, parameterRightBracket, parameterRightBracket);
				}
			}
			else 
				index++;
			c = getOneChar(expression, index, separator);
		}
		return(index);
	}
	
	// begin #1: low-level methods
	
	/**
	 * returns a database connection if any.
	 * @return a Connection if there is a connection SQL called prior.
	 */
	public Connection getConn() { 
		return conn; 
	}
	
	/**
	 * open the file and retrieve a pointer on the file content.
	 * @param fileLocation name of the file to be accessed 
	 * @return an InputStream object to access this file
	 */
	public InputStream getFileHandle(String fileLocation) {
		try {
			return	tdlTemplate.getFileStream(fileLocation);
		} catch (ServerUnaccessibleException sue) {
			ExceptionHandler.handleException(sue,"TDLTag:getFileHandle");
			return null;
		}
	}
	
	/**
	 * gets the value of an attribute as a float.
	 * @param attributeName attribute name
	 * @return the value associated with this attribute if found or 0
	 
	 */
	public float getFloatAttrValue(String attributeName) {
		String attributeValue = (String) tdlLocalProperties.get(attributeName);
		if (attributeValue==null)
			return 0F;
		Float f;
		try {
			f = new Float(attributeValue);
		} catch (NumberFormatException nfea) {
			f = new Float(0f);
		}
		return f.floatValue();
	}
	
	/**
	 * gets the value of an attribute as an integer.
	 * @param attributeName attribute name
	 * @return the value associated with this attribute if found or 0
	 
	 */
	public int getIntAttrValue(String attributeName) {
		String attributeValue = (String) tdlLocalProperties.get(attributeName);
		if (attributeValue==null)
			return 0;
		Integer i;
		try {
			i = new Integer(attributeValue);
		} catch (NumberFormatException nfea) {
			i = new Integer(0);
		}
		return i.intValue();
	}
	
	/**
	 * retrieve one char from the expression.
	 */
	private char getOneChar(String expression, int index, char def) {
		if (index<expression.length())
			// normal case, there is still data available
			return(expression.charAt(index));
		else 
			// there is nothing more that we can do with this expression
			return(def); 
	}
	
	/**
	 * gets the string value of an attribute.
	 * @param attributeName attribute name
	 * @return the value associated with this attribute if found or "" (empty string) 		instead of NULL
	 */
	public String getStringAttrValue(String attributeName) {
		String attributeValue = (String) tdlLocalProperties.get(attributeName);
		if (attributeValue==null)
			attributeValue = "";
		return attributeValue;
	}
	
	/**
	 * display the data embedded within the node at hand. basically, it does not do anything
	 * except returning the node value.
	 * @return the text which can be returned as HTML.
	 */
	private String getTagPCDATA(Node n) {
		return n.getNodeValue();
	}
	
	/**
	 * allows handling a tag. to choose which method to invoke, we are retrieving the
	 * method description from the tag collection entry registered under nodeName.
	 */
	private String handleTagWrapper(	Node node, 
									Template template, 
									Hashtable localProperties,
									Document xmlDoc) {
		
		Hashtable attributeList = new Hashtable();
		NamedNodeMap attributes = node.getAttributes();
		String attributeName, attributeValue;
		String work = "";
		
		if (node.getNodeName()==null) 
			return "";
		String nodeName = node.getNodeName();
		if (!localTagCollection.containsKey(node.getNodeName())) 
			return "";
		// loop through all attribute and store them in memory.
		// we never know if they are going to be in our Attribute Table
		// yet, so it is safer to store them. doesn't it ?
		for (int i=0; i<attributes.getLength(); i++) {
			// get one attribute value
			Node n = attributes.item(i);
			attributeName = n.getNodeName();
			attributeValue = n.getNodeValue();
			// store it.
			attributeList.put(attributeName, attributeValue);
		}
		
		// right now, we have a table containing all attributes 
		// of the current node.
		// is there a method defined for this node ?
		MethodInvocation operation = (MethodInvocation) localTagCollection.get(node.getNodeName());
		// the operation contains information to execute the method relevant
		// to this element.

		try {

			TDLTag tag;
			if (operation.isPersistent) {
				// retrieve persistant tag object
				tag = template.getPersistentObject(operation.className);
				// prepare the object
				
				tag.setTDLElement(node);
				tag.setTDLLocalProperties(localProperties);
				tag.setClientIP(clientIP);
				tag.setConn(conn);
				tag.setXmlDoc(xmlDoc);
				
			} else {
				Class tagRef;
				tagRef = Class.forName(operation.className);
				
				// get tag object, we will definitely need it latter
				tag = (TDLTag) tagRef.newInstance();
				
				// prepare the object
				tag.setTagCollection(localTagCollection);
				tag.setTDLTemplate(template);
				tag.setTDLElement(node);
				tag.setTDLLocalProperties(localProperties);
				tag.setClientIP(clientIP);
				tag.setConn(conn);
				tag.setXmlDoc(xmlDoc);
			}



			// we need to have objects to pass to the method,
			// for right now, the only object we need to pass is a String
			Class[] paramTypes = new Class[operation.numberOfArguments];
			for (int i=0; i<operation.numberOfArguments; i++) {
				paramTypes[i] = new String().getClass();
			}
			// retrieve method
			Method m = tag.getClass().getMethod(operation.methodName,paramTypes);
			// retrieve arguments
			Object[] actualValues = new Object[operation.numberOfArguments];
			for (int i=0; i<operation.numberOfArguments; i++) {
				actualValues[i] = attributeList.get(operation.argumentList[i]);
			}
			// execute method
			return	(String) m.invoke(tag,actualValues);

		} catch (Exception e) {
			ExceptionHandler.handleException(e,"Tag Process exception on "+nodeName+" : "+e.getMessage());
			return "";
		}
	}
	
	/**
	 * is this an alpha char.
	 */
	private boolean isLetter(char c) {
		if (c>='a' && c<='z')
			return true;
		if (c>='A' && c<='Z')
			return true;
		return false;
	}
	
	/**
	 * is this an alpha char or a space.
	 */
	private boolean isLetterOrSpace(char c) {
		if (isLetter(c))
			return true;
		if (c==' ')
			return true;
		return false;
	}
	
	/**
	 * is this a variable, call or function prefix char.
	 */
	private boolean isPrefix(char c) {
		if (c==variablePrefix)
			return true;
		if (c==callPrefix)
			return true;
		if (c==functionPrefix)
			return true;
		return false;
	}
	
	/**
	 * tells if the current tag is using XML file
	 */
	public boolean useXML() {
		if (getStringAttrValue("USE_XML_FILE").equals("0"))
			return false;
		return true;
	}
	
	
	
	// end of #1: low-level methods
	
	// --------------------------------------------------
	// begin #2: properties initializing method
	
	/**
	 * sets and stores in memory a table containing all supported custom tags.
	 */
	public void setTagCollection(Hashtable collection) { 
		localTagCollection = collection; 
	}
	
	/**
	 * specifies the templates that is being parsed which may be used by nested tags.
	 */
	public void setTDLTemplate(Template t) {
		this.tdlTemplate = t;
	}
	
	/**
	 * when called by the TDLEngine, each tag sets the element that is currently being parsed.
	 */
	public void setTDLElement(Node n) { 
		tdlNode = n; 
	}
	
	/**
	 * sets a hashtable containing objects that represents global attributes.
	 * to be used by the tag to evaluate attributes values.
	 */
	public void setTDLLocalProperties(Hashtable hash) { 
		tdlLocalProperties = hash; 
	}
	
	/**
	 * sets the IP address of the person using this service.
	 */
	public void setClientIP(String IPAddress) { 
		this.clientIP = IPAddress; 
	}
	
	/**
	 * sets the current connection database if any.
	 */
	public void setConn(Connection c) { 
		this.conn = c; 
	}
	
	/**
	 * set the XML document parsed currently by the TDL engine.
	 */
	public void setXmlDoc(Document xmlDoc) {
		this.tdlXmlDoc = xmlDoc;
	}
	
	// end of #2: properties initializing method
	
	// --------------------------------------------------
	// begin #3: basic methods

	/**
	 * parse the children of the element associated with this tag
	 */
	protected final String parseChildren() {
		return parseTagTree(this.tdlTemplate, this.tdlNode, this.tdlLocalProperties, this.tdlXmlDoc);
	}
	
	/**
	 * the TDLEngine calls this method on each tag to have it interpreted
	 */
	public String parseTagTree(	Template template, 
								Node node, 
								Hashtable localProperties,
								Document xmlDoc) {
		String work = "";
		NodeList children = node.getChildNodes();
		Node child;
		for (int j = 0; j < children.getLength(); j++) {
			child = children.item(j);
			switch (child.getNodeType()) {
				case Node.TEXT_NODE:	work += getTagPCDATA(child); break;
				default: work += handleTagWrapper(child, template, localProperties, xmlDoc); break;
			}
		}
		return work;
	}
	
	// end of #3: basic methods
	
	// --------------------------------------------------
	// begin #4: properties manipulating methods

	/**
	 * removes an attribute from the hashtable of local properties.
	 * @param key the name of the attribute to be removed.
	 */
	public void removeAttrValue(String key) {
		tdlLocalProperties.remove(key);
	}
	
	/**
	 * set an float attribute value associated with a string
	 * @param key the name of the attribute.
	 * @param f value to associate with this attribute
	 * @return <CODE>boolean</CODE> value to tell if an attribute
	 * with that name has been overwritten (true) or newly stored (false).
	 */
	public boolean setFloatAttrValue(String key, float f) {
		String value = Float.toString(f);
		return setStringAttrValue(key,value);
	}

	/**
	 * set an integer attribute value associated with a string
	 * @param key the name of the attribute.
	 * @param i value to associate with this attribute
	 * @return <CODE>boolean</CODE> value to tell if an attribute
	 * with that name has been overwritten (true) or newly stored (false).
	 */
	public boolean setIntAttrValue(String key, int i) {
		String value = Integer.toString(i);
		return setStringAttrValue(key,value);
	}

	/**
	 * set an string attribute value associated with another string
	 * @param key the name of the attribute.
	 * @param value value to associate with this attribute
	 * @return <CODE>boolean</CODE> value to tell if an attribute
	 * with that name has been overwritten (true) or newly stored (false).
	 */
	public boolean setStringAttrValue(String key, String value) {
		String oldValue = (String) tdlLocalProperties.put(key, value);
		if (oldValue==null)
			return false;
		else
			return true;
	}
	
	// end of #4: properties manipulating methods
	
	// --------------------------------------------------
	// begin #5: other custom methods
	

	
	public int unscrambleUser(int iUserId) {
		int prod = 1;
		StringTokenizer st = new StringTokenizer(clientIP, ".");
		st.nextToken();
		while (st.hasMoreTokens())
			prod *= java.lang.Integer.parseInt(st.nextToken());
		return iUserId;
	}

}
