/*
 * Fetches an XML reply over HttpFetcher and reads it with a kXML pull parser, collecting the text
 * of start-tag elements into the results table. Each public method opens a new connection, walks
 * events to the end of the document, closes the connection through finishReader, and throws
 * ServerException when results holds errorMessage. The codes are 2 from parseTitles, 3 from
 * parseWithMapper and 4 from parse with fields. ResultParser itself never clears results, so a
 * second call on one instance sees and overwrites the first call's values, including any
 * errorMessage.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ResultParser { public Hashtable results = new Hashtable();
														private HttpFetcher connection;
														/**
														 * Every element's text lands in results, and the
														 * vector parseTitles returns is discarded.
														 */
														public final void parse(String url)
																throws XmlPullParserException,
																ServerException,
																HttpStatusException,
																IOException,
																DataException,
																ParserException {
															parseTitles(url,
																	null);
														}
														/**
														 * Closes the connection and its stream, then
														 * asks for garbage collection.
														 */
														private void finishReader() {
															connection.close();
															AppContext.gcAndPause();
														}
														/**
														 * Text of elements named tagName goes into the
														 * returned vector, and every other element goes into
														 * results by name, where a later one overwrites an
														 * earlier one. With a null tagName, everything goes
														 * to results. Only start tags are handled, and the
														 * end of the document ends the loop.
														 */
														public final Vector parseTitles(
																String url,
																String tagName)
																throws XmlPullParserException,
																ServerException,
																HttpStatusException,
																DataException,
																ParserException {
															Vector matches = new Vector();
															KXmlParser xml = null;
															try {
																xml = openReader(url);
															} catch (IOException err) {
																// Open failures become ParserException 16 and read
																// failures become ParserException 17.
																throw new ParserException(
																		err.getMessage(),
																		16);
															}
															// A null reader returns the empty vector without
															// closing the connection.
															if (xml == null)
																return matches;
															// Starting from START_TAG only lets the loop begin;
															// the first next call replaces it.
															int event = XmlPullParser.START_TAG;
															try {
																while (event != XmlPullParser.END_DOCUMENT) {
																	event = xml.next();
																	if (event == XmlPullParser.START_TAG) {
																		if (tagName != null
																				&& xml.getName()
																						.equals(tagName)) {
																			// nextText reads the element's text and stops at its
																			// end tag; an element with child elements makes it
																			// throw XmlPullParserException.
																			matches
																					.addElement(xml
																							.nextText());
																		} else
																			results.put(
																					xml.getName(),
																					xml
																							.nextText());
																	}
																}
															} catch (IOException err) {
																throw new ParserException(
																		err.getMessage(),
																		17);
															}
															// The connection is closed before the error check, so a
															// server error reply still releases it.
															finishReader();
															if (hasError() == true) {
																String errorMessage =
																		null;
																if ((errorMessage =
																		(String) results
																				.get("errorMessage")) == null)
																	errorMessage =
																			"server threw error";
																// An errorMessage element in the reply becomes
																// ServerException code 2.
																throw new ServerException(
																		errorMessage,
																		2);
															}
															return matches;
														}
														/**
														 * The connection is kept in a field so finishReader can
														 * close it; each call replaces it.
														 */
														private KXmlParser openReader(
																String url)
																throws IOException,
																XmlPullParserException,
																HttpStatusException,
																DataException,
																ParserException {
															connection =
																	new HttpFetcher(
																			url);
															return connection.fetch();
														}
														private boolean hasError() {
															return results
																	.containsKey("errorMessage");
														}
														/**
														 * Elements named tagName are parsed whole by the
														 * mapper and collected under titles, and the others
														 * go through storeValue using fields. Unlike in
														 * parseTitles, I/O failures here propagate as
														 * IOException.
														 */
														public final Hashtable parseWithMapper(
																String url,
																TitleParser mapper,
																String tagName,
																String[] fields)
																throws ServerException,
																IOException,
																XmlPullParserException,
																HttpStatusException,
																DataException,
																ParserException {
															Vector matches = new Vector();
															KXmlParser xml = openReader(url);
															int event = XmlPullParser.START_TAG;
															while (event != XmlPullParser.END_DOCUMENT) {
																event = xml.next();
																// getName gives null for events such as text or the
																// end of the document, but name is only compared
																// after the START_TAG check.
																String name = xml.getName();
																if (event == XmlPullParser.START_TAG)
																	if (name
																			.equals(tagName)) {
																		matches
																				.addElement(mapper
																						.parse(xml));
																	} else
																		storeValue(
																				xml,
																				name,
																				fields);
															}
															finishReader();
															if (hasError() == true) {
																String errorMessage =
																		null;
																if ((errorMessage =
																		(String) results
																				.get("errorMessage")) == null)
																	errorMessage =
																			"server threw error";
																throw new ServerException(
																		errorMessage,
																		3);
															}
															// titles is put after the error check, so it is
															// present only on a successful reply, and it
															// replaces any titles text stored earlier.
															results
																	.put(
																			"titles",
																			matches);
															return results;
														}
														/**
														 * An element whose name is in fields is appended to
														 * a vector in results under that name, created on
														 * first use; any other element is stored as one
														 * string, with a later one replacing an earlier one.
														 * Null entries in fields are skipped. For example,
														 * fields ids with
														 * <ids>7</ids><ids>9</ids><title>x</title> gives ids
														 * [7, 9] and title x.
														 */
														private void storeValue(
																KXmlParser xml,
																String name,
																String[] fields)
																throws IOException,
																XmlPullParserException {
															boolean listed =
																	false;
															for (int i = 0; i < fields.length; i++) {
																String key =
																		null;
																if ((key =
																		fields[i]) != null
																		&& key
																				.equals(name)) {
																	Vector values =
																			null;
																	if ((values =
																			(Vector) results
																					.get(key)) == null) {
																		values =
																				new Vector();
																		results
																				.put(
																						key,
																						values);
																	}
																	values
																			.addElement(xml
																					.nextText());
																	listed =
																			true;
																}
															}
															if (listed == false) {
																results
																		.put(
																				name,
																				xml
																						.nextText());
															}
														}
														/**
														 * Takes every element through storeValue, so listed
														 * fields become vectors and the rest single strings.
														 * The returned table is the results field itself, so
														 * a caller that removes or clears entries changes
														 * this parser's state.
														 */
														public final Hashtable parse(
																String url,
																String[] fields)
																throws IOException,
																XmlPullParserException,
																ServerException,
																HttpStatusException,
																DataException,
																ParserException {
															KXmlParser xml = openReader(url);
															int event = XmlPullParser.START_TAG;
															MessageBundle.getMessage("data_received");
															while (event != XmlPullParser.END_DOCUMENT) {
																event = xml.next();
																String name = xml.getName();
																if (event == XmlPullParser.START_TAG)
																	storeValue(
																			xml,
																			name,
																			fields);
															}
															finishReader();
															if (hasError() == true) {
																String errorMessage =
																		null;
																if ((errorMessage =
																		(String) results
																				.get("errorMessage")) == null)
																	errorMessage =
																			"server threw error";
																throw new ServerException(
																		errorMessage,
																		4);
															}
															return results;
														} }
