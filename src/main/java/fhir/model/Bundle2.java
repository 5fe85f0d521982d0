package fhir.model;

import java.util.ArrayList;
import java.util.List;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;
import com.eclipsesource.json.JsonObject;

/**
 * Bundle class.
 */
public class Bundle2 extends Resource {
    private FhirCodes.BundleType type;
    private DateTime timestamp;
    private ArrayList<BundleEntry> entries;
    private ArrayList<RelatedArtifact> links;

    public Bundle2() {
        super();
        super.setResourceType(ResourceType.BUNDLE);
    }

    private void updateEmpty() {
        empty = super.isEmpty() && (type==null) && (timestamp==null) && (entries==null);
    }

    @Override
    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject result = super.buildElement();
        if (type != null) {
            result.add("type", type.code);
        }
        if (links != null) {
            JsonArray la = new JsonArray();
            for (RelatedArtifact link : links) {
                // A "link" key is written whenever links is non-null, even if every item is
                // skipped and the array ends up empty.
                if ((link != null) && (!link.isEmpty())) {
                    JsonObject r = link.toJson();
                    if (r!= null) {
                        la.add(r);
                    }
                }
            }
            result.add("link", la);
        }
        if (timestamp != null) {
            result.add("timestamp", timestamp.buildElement());
        }
        if (entries != null) {
           JsonArray entryArray = new JsonArray();
           for (BundleEntry entry : entries) {
               // addEntry already drops empty entries. An entry may have become empty since it was
               // added, so the check is repeated here.
               if ( (entry != null) && (!entry.isEmpty()) ) {
                   JsonObject r = entry.toJson();
                   if (r != null) {
                       entryArray.add(r);
                   }
               }
           }
           // Written even when the array ends up empty.
           result.add("entry", entryArray);
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    /**
     * Append an entry to the bundle, ignoring it if the entry is null or empty
     * @param entry The bundle entry to append to the bundle
     * @return The Bundle
     */
    public Bundle2 addEntry(BundleEntry entry) {
        if ( (entry != null) && ( !entry.isEmpty()) ) {
            if (entries == null) {
                entries = new ArrayList<>();
            }
            entries.add(entry);
        }
        return this;
    }


    public List<BundleEntry> getEntries() {
        // Returns the internal list itself, or null when no entry has been accepted.
        return entries;
    }


    /**
     * Encode the bundle into a string representation.
     * @param format The format to create
     * @return The encoded string, blank if the bundle is empty
     */
    public String encode(WriterConfig format) {
        JsonValue o = buildElement();
        // An empty bundle encodes to an empty string, never null.
        return (o != null)?o.toString(format):"";
    }


    /**
     * Set the bundle type
     * @param type The bundle type
     * @return The Bundle
     */
    public Bundle2 setType(FhirCodes.BundleType type) {
        this.type = type;
        return this;
    }
}
