package app.phd.mapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.WriterConfig;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.Json;

/**
 * A class that maintains a file with a number of PHD/PHG synchronization local filters and implements methods for
 * loading/writing
 * them from/to a JSON formatted file.The file is written on demand and only if it needs to.
 * The user is responsible for keeping track of which filter does what, this is done by assigning a filter Id when it is
 * created/updated.
 */
public final class FilterStore {

    /**
     * The filter JSON file stored on the local file system
     */
    private File file;
    private ArrayList<SyncFilter> filters;


    /**
     * Constructor for a specific file
     * @param file a File object
     */
    public FilterStore(File file) {
        this.filters = new ArrayList<SyncFilter>();
        if (file == null) {
            throw new IllegalArgumentException("Input File object is null");
        }
        this.file = file;
        // An existing file is loaded at once. An empty file parses to no filters without an error.
        if (file.exists()) {
            load();
        } else {
            try {
                // A failure to create the file, such as a missing parent directory, is reported as
                // IllegalArgumentException.
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        "Generic IO Exception creating file. Message: " + e.getMessage());
            }
        }

    }

    /**
     * A helper method that finds a Json array of filters in a Json object, generally used with the top level tag <em>"filter"</em>.
     * @param parent JsonObject
     * @param name names the actual list of filters inside the parent
     * @return list of filters
     */
    private static JsonArray findFilterArray(JsonObject parent, String name) {
        JsonArray result = null;
        if (parent != null && !parent.isEmpty() && name != null && !name.isEmpty()) {
            JsonValue element = parent.get(name);
            if (element != null && element.isArray()) {
                result = element.asArray();
            }
        }
        return result;
    }

    private static void parseFilters(String jsonString, List<SyncFilter> out) {
        // This must match the key written by toJsonString, or saved filters would not load.
        String mainTag = "filter";
        JsonObject obj = parseJson(jsonString);
        parseFilterArray(mainTag, obj, out);
    }

    private static void parseFilterArray(String mainTag, JsonObject parent, List<SyncFilter> out) {
        JsonArray filters = findFilterArray(parent, mainTag);
        if (filters != null) {
            try {
                for (JsonValue filter : filters) {
                    // Elements that are not objects are skipped, so one malformed entry does not
                    // drop the rest.
                    if (filter != null && filter.isObject()) {
                        try {
                            SyncFilter rf = SyncFilter.fromJson(filter.asObject());
                            if (rf != null) {
                                out.add(rf);
                            }
                        } catch (UnsupportedOperationException e) {
                            System.out.println("JSON ParseException " + e.getMessage());
                        }
                    }
                }
                if (!out.isEmpty()) {
                    return;
                }
            } catch (UnsupportedOperationException e) {
                System.out.println("JSON ParseException " + e.getMessage());
            }
        }
    }

    private static JsonObject parseJson(String jsonString) {
        JsonObject result = null;
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                result = Json.parse(jsonString).asObject();
            } catch (ParseException e) {
                // Malformed JSON is only logged and yields null, so the store loads with no
                // filters and no exception.
                System.out.println("JSON ParseException " + e.getMessage());
            }
        }
        return result;
    }

    private String toJsonString(WriterConfig format) {
        String result = "{}";
        // An empty store gives "{}", which save writes only when the file still holds earlier
        // contents. Saving after removing every filter therefore clears the old filters, and they
        // are not read again on the next load.
        if (this.filters != null && !this.filters.isEmpty()) {
            JsonObject outRoot = new JsonObject();
            JsonArray filters = new JsonArray();
            for (SyncFilter f : this.filters) {
                if (f != null) {
                    JsonObject item = f.toJson();
                    if (item != null) {
                        filters.add(item);
                    }
                }
            }
            if (!filters.isEmpty()) {
                outRoot.add("filter", filters);
            }
            result = outRoot.toString(WriterConfig.PRETTY_PRINT);
        }
        return result;
    }

    /**
     * Inserts another SyncFilter object
     * @param filter The filter
     */
    void add(SyncFilter filter) {
        // No duplicate check is made, and getFilter and remove act on the first filter with a
        // matching identifier.
        this.filters.add(filter);
    }

    /**
     * Clears the store
     */
    public void clear() {
        this.filters.clear();
    }

    /**
     * Returns a SyncFilter object if found by Id, otherwise null
     * @param filterIdentifier The Id
     * @return the SyncFilter object with the given Id
     */
    public SyncFilter getFilter(String filterIdentifier) {
        if (filterIdentifier == null) {
            throw new IllegalArgumentException("The filterIdentifier is null");
        }
        for (SyncFilter f : this.filters) {
            if (f.matchesIdentifier(filterIdentifier)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the number of filters in the store
     * @return the number of filters in the store
     */
    public int size() {
        return this.filters.size();
    }

    /**
     * Removes the SyncFilter object if found by Id, otherwise does nothing
     * @param filterIdentifier The Id of the filter to remove
     * @return true if found and removed
     */
    public boolean remove(String filterIdentifier) {
        if (filterIdentifier == null) {
            throw new IllegalArgumentException("The filterIdentifier is null");
        }
        Iterator<SyncFilter> itr = this.filters.iterator();
        while (itr.hasNext()) {
            SyncFilter f = itr.next();
            if (f.matchesIdentifier(filterIdentifier)) {
                // Removing through the iterator avoids ConcurrentModificationException, and only
                // the first match is removed.
                itr.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the filter store from the stored Json file
     */
    void load() {
        //Creating file reader object
        FileReader fileReader = null;
        //Creating buffer reader object to wrap the above object
        BufferedReader bufReader = null;

        String errMsg = "";

        try {
            // Lines are joined without separators. JSON treats newlines as whitespace, so the
            // parsed result is the same.
            fileReader = new FileReader(file);
            bufReader = new BufferedReader(fileReader);

            //StringBuilder object is used to read the content of the file
            StringBuilder sBuilder = new StringBuilder();
            //Temporary variable
            String line;

            //Reading content of the file line by line
            while ((line = bufReader.readLine()) != null)
                sBuilder.append(line);

            // Parsed filters are appended to the current list. Calling load on a populated store
            // duplicates its entries.
            parseFilters(sBuilder.toString(), filters);

        } catch (FileNotFoundException fnfException) {
            errMsg = "FileNotFound Exception. Message: " + fnfException.getMessage();
        } catch (IOException ioException) {
            errMsg = "Generic IO exception. Message: " + ioException.getMessage();
        }

        //Close all the opened objects to avoid resource leaks
        if (bufReader != null) {
            try {
                // Closing the BufferedReader also closes the wrapped FileReader, so the later
                // close has no further effect.
                bufReader.close();
            } catch (IOException ioException) {
                errMsg = "Generic IO exception trying to close the BufferedReader. Message: " + ioException.getMessage();
            }
        }
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (IOException ioException) {
                errMsg = "Generic IO exception trying to close the FileReader. Message: " + ioException.getMessage();
            }
        }
        // The exception is thrown only after both readers are closed. When several steps fail,
        // only the last message is kept.
        if (!errMsg.isEmpty()) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Writes the filter store if it is not empty, or if the file still holds earlier contents
     */
    public void save() {
        String filtersJson = this.toJsonString(WriterConfig.PRETTY_PRINT);
        if (filtersJson.equals("{}") && file.length() == 0) {
            return; //empty
        }
        FileOutputStream fileOut = null;
        String errMsg = "";

        try {
            // Opening the stream truncates the existing file before writing.
            fileOut = new FileOutputStream(file);
            // getBytes uses the platform default charset, the same one FileReader uses in load, so
            // a save and load on the same platform match.
            fileOut.write(filtersJson.getBytes());
        } catch (FileNotFoundException fnfException) {
            errMsg = "FileNotFound Exception. Message: " + fnfException.getMessage();
        } catch (IOException ioException) {
            errMsg = "Generic IO exception. Message: " + ioException.getMessage();
        }
        //Close the FileOutputStream object to avoid resource leaks
        if (fileOut != null) {
            try {
                fileOut.close();
            } catch (IOException ioException) {
                errMsg = "Generic IO exception trying to close the file. Message: " + ioException.getMessage();
            }
        }
        if (!errMsg.isEmpty()) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Updates the associated SyncFilter object, if found, with the server response after a POST Bundle.
     * The filter must exist and the response must be a valid Json string, or else an exception is thrown
     * @param filterIdentifier The identifier of a SyncFilter object
     * @param serverResponse a string with the server's response as a Json String
     */
    public void updateFilter(String filterIdentifier, String serverResponse) {
        // update the filter with the response received from the server
        if (filterIdentifier == null || serverResponse == null) {
            throw new IllegalArgumentException("One of the input parameters is null");
        }
        // A matching filter is changed only in memory until save is called. An unknown identifier
        // changes nothing and throws no exception.
        for (SyncFilter f : this.filters) {
            if (f.matchesIdentifier(filterIdentifier)) {
                // A malformed response propagates from here as IllegalArgumentException.
                f.parseResponse(serverResponse);
                break;
            }
        }
    }

}
