/*
 * Reads an XML property list into nested maps and lists and answers typed lookups by plain or
 * dotted key. The constructor runs parse, which walks the parser events with a stack of open dict
 * and array containers and fills the root map held in mPlistHashMap. Nested dicts become maps and
 * arrays become lists. The getters read that shared map through getConfigurationObject, which goes
 * down one map level for each dot-separated segment.
 */
package it.rentaria.commons.plist;

import org.kxml2.io.KXmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class XMLPropertyListConfiguration {
	/**
	 * Root of the parsed tree; parse clears and refills it when it meets a dict with no pending
	 * key, and getPlist hands it out directly.
	 */
	protected HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();
	
	public XMLPropertyListConfiguration(InputStream pListStream) {
		parse(pListStream);
		
	}

	public String getConfiguration(String key) {
		// The cast is unchecked, so an Integer or nested value here throws ClassCastException
		// instead of returning null.
		return (String)getConfigurationObject(key);
	}
	
	public String getConfigurationWithDefault(String key, String defaultString) {
		String configReturned;
		
		configReturned = getConfiguration(key);
		// Only a missing key or a stored null brings in the default.
		if(configReturned == null) {
			configReturned = defaultString;
		}
		return configReturned;
	}
	
	public Integer getConfigurationInteger(String key) {
		return (Integer)getConfigurationObject(key);
	}

	public Integer getConfigurationIntegerWithDefault(String key, Integer defaultInteger) {
		Integer configReturned;
		
		configReturned = getConfigurationInteger(key);
		if(configReturned == null) {
			configReturned = defaultInteger;
		}
		return configReturned;
	}
	
	/**
	 * Tells whether the innermost open container is a list; parse uses it to choose between
	 * appending to arrayCollection and putting into currentCollection under currentKey.
	 */
	public boolean parsingArray(Stack<Object> stack) {
		boolean returnValue;
		
		if(stack == null)
			returnValue = false;
		else if(stack.isEmpty())
			returnValue = false;
		else
			returnValue = (stack.peek() instanceof ArrayList<?>);
		return returnValue;
	}
	public void parse(InputStream pListStream) {
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(pListStream, null);
			int eventType = parser.getEventType();
			boolean done = false;
			String currentKey = null;
			Stack<Object> collectionStack = new Stack<Object>(); // Uso uno stack per tenere traccia delle collection, in modo da gestire la
																 // "nidificazione" di dict e array
			HashMap<String, Object> currentCollection = null;
			HashMap<String, Object> newCollection;
			ArrayList<Object> arrayCollection = null;
			ArrayList<Object> newArrayCollection;
			// 1 = END_DOCUMENT
			while (eventType != 1 && !done) {
				String name = null;
				switch (eventType) {
					case 0: // START_DOCUMENT
					break;
					case 2: // START_TAG
						name = parser.getName();
						// Example: <dict><key>list</key><array><integer>3</integer></array></dict>
						// leaves the root map as {list=[3]}.
						if(name.equalsIgnoreCase("dict")) {
							// Si tratta di un dizionario
							if(currentKey == null) {
								// Ma senza un nome associato...
								mPlistHashMap.clear();
								newCollection = mPlistHashMap;								
							} else {
								// E' un nuovo dizionario, è anche presente un key
								newCollection = new HashMap<String, Object>();
								if(parsingArray(collectionStack))
									arrayCollection.add(newCollection);
								else
									currentCollection.put(currentKey, newCollection);
							}
							collectionStack.push(newCollection);
							currentCollection = newCollection;
						}
						else if(name.equalsIgnoreCase("key")) {
							// nome del prossimo valore
							currentKey = parser.nextText(); // e lo salvo
						}
						else if(name.equalsIgnoreCase("integer")) {
							// è un intero
							if(parsingArray(collectionStack))
								arrayCollection.add(Integer.valueOf(parser.nextText()));
							else
								currentCollection.put(currentKey, Integer.valueOf(parser.nextText()));
						}
						else if(name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
							// è un boolean
							if(parsingArray(collectionStack))
								arrayCollection.add(Boolean.valueOf(name));
							else
								currentCollection.put(currentKey, Boolean.valueOf(name));
						}
						else if(name.equalsIgnoreCase("string")) {
							// è una stringa
							if(parsingArray(collectionStack))
								arrayCollection.add((String)parser.nextText());
							else
								currentCollection.put(currentKey, (String)parser.nextText());
						}
						else if(name.equalsIgnoreCase("array")) {
							// Si tratta di un array
							newArrayCollection = new ArrayList<Object>();
							if(parsingArray(collectionStack))
								arrayCollection.add(newArrayCollection);
							else
								currentCollection.put(currentKey, newArrayCollection);
							collectionStack.push(newArrayCollection);
							arrayCollection = newArrayCollection;
						}
					break;
					case 3: // END_TAG
						name = parser.getName();
						if(name.equalsIgnoreCase("plist"))
							// Fine della lettura del file di configurazione
							done = true;
						else if(name.equalsIgnoreCase("dict") || name.equalsIgnoreCase("array")) {
							// E' terminato un dizionario o un array, tolgo dalla cima dello stack la collection
							if(!collectionStack.isEmpty()) {
								collectionStack.pop();
								// After the pop, whichever container is now on top becomes current
								// again, so values after a nested dict or array go back into the
								// enclosing one.
								if(!parsingArray(collectionStack)) {
									if(!collectionStack.isEmpty())
										currentCollection = (HashMap<String, Object>)collectionStack.peek();
								} else {
									arrayCollection = (ArrayList<Object>)collectionStack.peek();
								}
							}
						}
					break;
				}
				eventType = parser.next();
			}
		} catch(Exception e) {
			// A failure is only printed; entries parsed before it stay in the root map.
			e.printStackTrace();
		}		
	}
	public Object getConfigurationObject(String key) {
		// For a dotted key such as "server.port", each segment is looked up in the current map. A
		// map result moves one level down, and the first non-map result, or null for a missing
		// segment, is returned at once. If every segment resolves to a map, the loop ends and the
		// whole dotted string is looked up in the root map as a literal key.
		String[] configKeys = key.split("\\.");
		if(configKeys.length > 1) {
			HashMap<String, Object> currentPListHashMap;
			
			currentPListHashMap = mPlistHashMap;
			for(int i = 0; i < configKeys.length; i++) {
				Object objectReturned;
				
				objectReturned = currentPListHashMap.get(configKeys[i]);
				if(objectReturned instanceof HashMap<?, ?>) {
					// Passo al livello successivo
					currentPListHashMap = (HashMap<String, Object>)objectReturned;
				} else {
					// Valore trovato
					return objectReturned;
				}
			}
		}
		// Keys without a dot come straight here.
		return mPlistHashMap.get(key);
	}
	public HashMap<String, Object> getPlist() {
		return mPlistHashMap;
	}
	
	/**
	 * Wraps either a map or a list so values can be added the same way; for a map, add stores
	 * under the key field, which the constructors leave null.
	 */
	public class PListCollection {
		Object collection;
		String key;
		
		public PListCollection(HashMap<String, Object> theCollection) {
			collection = theCollection;
		}
		public PListCollection(ArrayList<Object> theCollection) {
			collection = theCollection;
		}
		
		public void add(Object object) {
			if(collection instanceof HashMap) {
				((HashMap<String, Object>)collection).put(key, object);
			} else {
				((ArrayList<Object>)collection).add(object);
			}
		}
	}
}
