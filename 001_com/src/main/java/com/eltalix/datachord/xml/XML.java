/*
 * Streams an XML file through a SAX parser and hands each parse event to Tcl. The element name and
 * its attributes are written into the global Tcl array xml, then the procedure xmlStartElement,
 * xmlEndElement or xmlCharacters is evaluated in the same interpreter. parse is the entry point
 * and builds one handler per file. Tcl errors raised by those procedures are printed and parsing
 * goes on.
 */
package com.eltalix.datachord.xml;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Extension to SAX parser to make interfacing with Tcl easier.
 * The parser puts the attributes of an element as Tcl variables. It then
 * evaluates one of several known Tcl command
 * <ul>
 * <li>xmlStartElement</li>
 * <li>xmlEndElement</li>
 * <li>xmlCharacters</li>
 * </ul>
 * 
 */
public class XML extends DefaultHandler {

	Interp	interp;

	public XML(Interp interp, Writer out) {
		this.interp = interp;
	}

	/**
	 * argv[1] is the path of the XML file and argv[0] is not read; parser setup and SAX errors are
	 * rethrown as IOException with the original as cause.
	 */
	public static void parse(Interp interp, TclObject[] argv)
			throws IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(
					new File(argv[1].toString()), new XML(interp, null));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// ===========================================================
	// SAX DocumentHandler methods
	// ===========================================================

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		try {
			TclObject tObj = TclString.newInstance(qName);
			// xml(element) holds the qualified element name; attributes of this element land in
			// xml(<attribute name>), and entries from earlier elements stay, since nothing unsets
			// them.
			interp.setVar("xml", "element", tObj, TCL.GLOBAL_ONLY);

			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); ++i) {
					tObj = TclString.newInstance(attrs.getValue(i));
					// An attribute named element overwrites the xml(element) entry written just
					// above.
					interp.setVar("xml", attrs.getQName(i), tObj,
							TCL.GLOBAL_ONLY);

				}
			}

			interp.eval("xmlStartElement");

		} catch (TclException tclE) {
			// The TclException is not rethrown, so a failing Tcl callback only prints the error
			// and the interpreter result, and parsing continues with the next event.
			System.out.println("start " + tclE.toString());
			System.out.println(interp.getResult());
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		try {
			interp.eval("xmlEndElement");
		} catch (TclException tclE) {
			System.out.println("end E " + tclE.toString());
			System.out.println(interp.getResult());
		}
	}

	@Override
	public void characters(char buf[], int offset, int len) throws SAXException {
		// Text is trimmed, so whitespace between tags gives an empty string and no callback; SAX
		// may split one text node over several calls, giving several xmlCharacters calls.
		String s = (new String(buf, offset, len)).trim();
		TclObject tObj = TclString.newInstance(s);
		TclObject list = TclList.newInstance();
		
		try {
			if (s.length() > 0) {
				// Building the command as a Tcl list quotes the text as one argument, so text such
				// as a [b] is passed literally instead of being split or substituted.
				TclList.append(interp, list, TclString.newInstance("xmlCharacters"));
				TclList.append(interp, list, tObj);
				interp.eval(list.toString());
			}
		} catch (TclException tclE) {
			System.out.println("charExcept " + tclE.toString());
			System.out.println(interp.getResult());
		}
	}
}
