package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One results table is kept for the parser's lifetime, so fields from every parse call made on the
 * same instance accumulate in it.
 */
public final class ResultParser { public Hashtable results = new Hashtable();
														private HttpFetcher reader;
														public final void parse(String url)
																throws PositionedException,
																ServerException,
																ErrorCodeException2,
																IOException,
																DataException,
																ParserException {
															parseTitles(url,
																	(String) null);
														}
														/**
														 * Closes both the reader and the current event, then
														 * asks for garbage collection.
														 */
														private void finishReader(
																XmlDocument event) {
															reader.close2();
															if (event != null)
																event.close();
															AppContext.gcAndPause();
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
																throws PositionedException,
																ServerException,
																ErrorCodeException2,
																DataException,
																ParserException {
															Vector undefinedVec = new Vector();
															XmlDocument xml = null;
															try {
																xml = openReader(url);
															} catch (IOException err) {
																// Open failures become ParserException 16 and read
																// failures become ParserException 17.
																throw new ParserException(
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
																							.readText());
																		} else
																			results.put(
																					xml.name,
																					xml
																							.readText());
																	}
																}
															} catch (IOException err) {
																throw new ParserException(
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
																// ServerException code 2.
																throw new ServerException(
																		errorMessage,
																		2);
															}
															return undefinedVec;
														}
														/**
														 * The reader is kept in a field so finishReader can
														 * close it; each call replaces it.
														 */
														private XmlDocument openReader(
																String url)
																throws IOException,
																PositionedException,
																ErrorCodeException2,
																DataException,
																ParserException {
															reader =
																	new HttpFetcher(
																			url);
															XmlDocument xml =
																	null;
															return (xml =
																	reader.fetch());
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
																TitleParser mapper,
																String tagName,
																String[] fields)
																throws ServerException,
																IOException,
																PositionedException,
																ErrorCodeException2,
																DataException,
																ParserException {
															Vector undefinedVec = new Vector();
															XmlDocument xml = openReader(url);
															int event = 2;
															while (event != 1) {
																event = xml.next();
																String name = xml.name;
																if (event == 2)
																	if (name
																			.equals(tagName)) {
																		undefinedVec
																				.addElement(mapper
																						.parse(xml));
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
																throw new ServerException(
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
																XmlDocument xml,
																String name,
																String[] fields)
																throws IOException,
																PositionedException {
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
																					.readText());
																	flag =
																			true;
																}
															}
															if (flag == false) {
																results
																		.put(
																				name,
																				xml
																						.readText());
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
																PositionedException,
																ServerException,
																ErrorCodeException2,
																DataException,
																ParserException {
															XmlDocument xml = openReader(url);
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
																throw new ServerException(
																		errorMessage,
																		4);
															}
															return results;
														} }
