package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One results table is kept for the parser's lifetime, so fields from every parse call made on the
 * same instance accumulate in it.
 */
public final class ResultParser { public Hashtable results = new Hashtable();
														private XmlReader reader;
														public final void parse(String url)
																throws ParseException,
																ServerError,
																ServerException,
																IOException,
																AuthException,
																ConnectionError {
															parseTitles(url,
																	(String) null);
														}
														/**
														 * Closes both the reader and the current event, then
														 * asks for garbage collection.
														 */
														private void finishReader(
																XmlEvent event) {
															reader.close();
															if (event != null)
																event.close();
															App.collectGarbage();
														}
														/**
														 * Text of elements named tagName goes into the
														 * returned vector, and every other element goes into
														 * results by name, where a later one overwrites an
														 * earlier one. With a null tagName, everything goes
														 * to results. Only event 2 is handled, and event 1
														 * ends the loop.
														 */
														public final Vector parseTitles(
																String url,
																String tagName)
																throws ParseException,
																ServerError,
																ServerException,
																AuthException,
																ConnectionError {
															Vector undefinedVec = new Vector();
															XmlEvent xml = null;
															try {
																xml = openReader(url);
															} catch (IOException err) {
																// Open failures become ConnectionError 16 and read
																// failures become ConnectionError 17.
																throw new ConnectionError(
																		err.getMessage(),
																		16);
															}
															// When there is no reader, the result is an empty
															// vector.
															if (xml == null)
																return undefinedVec;
															int event = 2;
															try {
																while (event != 1) {
																	event = xml.next();
																	if (event == 2) {
																		if (tagName != null
																				&& xml.name
																						.equals(tagName)) {
																			undefinedVec
																					.addElement(xml
																							.getText());
																		} else
																			results.put(
																					xml.name,
																					xml
																							.getText());
																	}
																}
															} catch (IOException err) {
																throw new ConnectionError(
																		err.getMessage(),
																		17);
															}
															// The reader is closed before the error check, so a
															// server error reply still releases it.
															finishReader(xml);
															if (hasError() == true) {
																String errorMessage =
																		null;
																if ((errorMessage =
																		(String) results
																				.get("errorMessage")) == null)
																	errorMessage =
																			"server threw error";
																// An errorMessage element in the reply becomes
																// ServerError code 2.
																throw new ServerError(
																		errorMessage,
																		2);
															}
															return undefinedVec;
														}
														/**
														 * The reader is kept in a field so finishReader can
														 * close it; each call replaces it.
														 */
														private XmlEvent openReader(
																String url)
																throws IOException,
																ParseException,
																ServerException,
																AuthException,
																ConnectionError {
															reader =
																	new XmlReader(
																			url);
															XmlEvent xml =
																	null;
															return (xml =
																	reader.open());
														}
														private boolean hasError() {
															return results
																	.containsKey("errorMessage");
														}
														/**
														 * Elements named tagName are mapped through the
														 * mapper and returned under "titles"; other elements
														 * go through storeValue. A server error is reported
														 * as code 3.
														 */
														public final Hashtable parseWithMapper(
																String url,
																ResultMapper mapper,
																String tagName,
																String[] fields)
																throws ServerError,
																IOException,
																ParseException,
																ServerException,
																AuthException,
																ConnectionError {
															Vector undefinedVec = new Vector();
															XmlEvent xml = openReader(url);
															int event = 2;
															while (event != 1) {
																event = xml.next();
																String name = xml.name;
																if (event == 2)
																	if (name
																			.equals(tagName)) {
																		undefinedVec
																				.addElement(mapper
																						.map(xml));
																	} else
																		storeValue(
																				xml,
																				name,
																				fields);
															}
															finishReader(xml);
															if (hasError() == true) {
																String errorMessage =
																		null;
																if ((errorMessage =
																		(String) results
																				.get("errorMessage")) == null)
																	errorMessage =
																			"server threw error";
																throw new ServerError(
																		errorMessage,
																		3);
															}
															results
																	.put(
																			"titles",
																			undefinedVec);
															return results;
														}
														/**
														 * Names listed in fields gather their texts in a
														 * Vector in document order. Any other name is stored
														 * as a single string, where the last one wins. A
														 * name listed twice in fields adds each text twice.
														 */
														private void storeValue(
																XmlEvent xml,
																String name,
																String[] fields)
																throws IOException,
																ParseException {
															boolean flag =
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
																					.getText());
																	flag =
																			true;
																}
															}
															if (flag == false) {
																results
																		.put(
																				name,
																				xml
																						.getText());
															}
														}
														/**
														 * Every element goes through storeValue. A server
														 * error is reported as code 4.
														 */
														public final Hashtable parse(
																String url,
																String[] fields)
																throws IOException,
																ParseException,
																ServerError,
																ServerException,
																AuthException,
																ConnectionError {
															XmlEvent xml = openReader(url);
															int event = 2;
															MessageBundle.getMessage("data_received");
															while (event != 1) {
																event = xml.next();
																String name = xml.name;
																if (event == 2)
																	storeValue(
																			xml,
																			name,
																			fields);
															}
															finishReader(xml);
															if (hasError() == true) {
																String errorMessage =
																		null;
																if ((errorMessage =
																		(String) results
																				.get("errorMessage")) == null)
																	errorMessage =
																			"server threw error";
																throw new ServerError(
																		errorMessage,
																		4);
															}
															return results;
														} }
