/*
 * Turns collections of content into Base64 strings and rebuilds them from streams. Writers store
 * only each item's local storage ID, preceded by counts and, for maps, keys; readers read the same
 * layout back and resolve each ID through a Queryable lookup. The read side therefore needs a
 * stream positioned at the matching data and a lookup that can find those IDs. Single objects can
 * also be written and read whole with Java serialization.
 */
package com.evlaria.vector.free01.library.operation;

import android.util.Base64;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
	@Inject
	public PersistenceUtils(){}
	
	public <T> void readPersistedObjectCollection(ObjectInputStream input, Collection<T> collection, Queryable<T> query) throws IOException, SQLException {
		    int collSize = input.readInt();

		    // Reads the count-then-IDs layout for one collection; IDs the lookup cannot find are
		    // logged and skipped, so the collection can end up with fewer items than the stored
		    // count.
		    for (int i = 0; i < collSize; i++) {
		    	String id = input.readUTF();
		    	T item = query.queryForId(id);
		    	if (item != null) {
		    		collection.add(item);
		    	} else {
		    		DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
		    	}
		    }
	}
	
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> objectCollections) throws IOException {
		ByteArrayOutputStream out = null;
		String encodedData = null;
		try {
			out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			// Each collection is written as its size followed by its IDs, with no collection count
			// up front; e.g. two collections of 3 and 0 items give int 3, three IDs, then int 0.
			for (Collection<? extends Content<?>> coll : objectCollections) {
					// Holding the collection's monitor keeps the written size in step with the IDs
					// written, as long as other code changing the collection synchronizes on it
					// too.
					synchronized(coll) {
					
					// Now write the values of parts.
					os.writeInt(coll.size());
					
					for(Content<?> part : coll) {
						os.writeUTF(part.getLocalStorageId());
					}
				}
			}
			
			os.close();

			encodedData = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}

		return encodedData;
	}
	
	public <T> void readPersistedObjectMap(ObjectInputStream input, Map<String, ArrayList<T>> objectMap, Queryable<T> query) throws IOException, SQLException {
	    int mapSize = input.readInt();

	    for (int i = 0; i < mapSize; i++) {
	    	// Per entry the size is read before the key, matching the map writer; an entry whose
	    	// IDs are all missing is still put, with an empty list.
	    	int collSize = input.readInt();
	    	String key = input.readUTF();

	    	ArrayList<T> coll = new ArrayList<T>();

	    	for (int j = 0; j < collSize; j++) {
	    		String id = input.readUTF();
	    		T item = query.queryForId(id);
	    		if (item != null) {
	    			coll.add(item);
	    		} else {
	    			DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
	    		}
	    	}
	    	objectMap.put(key, coll);
	    }
	}
	
	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> objectCollections) throws IOException {
		ByteArrayOutputStream out = null;
		String encodedData = null;
		try {
			out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);

			// Layout: entry count, then for each entry its item count, key and item IDs; e.g. one
			// key with two items writes 1, 2, the key, then two IDs.
			os.writeInt(objectCollections.size());
			for (Map.Entry<String, ? extends Collection<? extends Content<?>>> coll : objectCollections.entrySet()) {
				Collection<? extends Content<?>> objectCollection = coll.getValue();
				synchronized(objectCollection) {	
					// Now write the values of parts.
					// The size is written before the key, and the reader depends on that order.
					os.writeInt(objectCollection.size());
					os.writeUTF(coll.getKey());
					for(Content<?> part : objectCollection) {
						os.writeUTF(part.getLocalStorageId());
					}
				}
			}

			os.close();

			encodedData = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}

		return encodedData;
	}
	
	/**
	 * Read a serialized object from the given stream.
	 * 
	 * @param input the stream to read from.
	 * @return the object read, or null if it could not be read.
	 * @throws IOException
	 */
	public Object readPersistedObject(ObjectInputStream input ) throws IOException {
		Object o = null;
		try {
			// A stored null object and a class that cannot be loaded both give null, so callers
			// cannot tell them apart from the return value.
			o = input.readObject();
			if (o == null) {
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		} catch (ClassNotFoundException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}
		
		return o;
	}
	

	/**
	 * Encode a single object into a Base64 string.
	 * 
	 * @param content the object to serialize.
	 * @return the encoded string, or null if serialization failed.
	 * @throws IOException
	 */
	public <T> String writeObjectForPersistence(T content) throws IOException {
		String encodedData = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);

			os.writeObject(content);
			// The stream is closed before the bytes are taken so that buffered object data reaches
			// out.
			os.close();

			encodedData = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			out.close();
			
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}

		return encodedData;
	}
}
