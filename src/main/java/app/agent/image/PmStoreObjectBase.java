/*
 * A placeholder PM-store profile whose attributes are always discarded.
 */
package app.agent.image;

import app.asn.Component;
import app.asn.DeviceCodeTable;
import app.asn.IntegerValue2;
import app.asn.DeviceCode;
import app.attribute.AttributeEntry;
import app.attribute.Converter;
import app.attribute.ModeCodec;

import java.util.Iterator;

class PmStoreObjectBase extends Profile {
    /**
     * Shared converter from the CODE_61440 group's lookup.
     */
    private final static Converter<DeviceCode, ModeCodec<?>> converter = new ObjectGroup(DeviceCodeTable.CODE_61440).lookup;
    private final static Component component = new Component();
    PmStoreObjectBase(DeviceCode code, IntegerValue2 handle) {
        super(code, handle, component, converter);
    }

    /**
     * Returns a fresh profile with the same class and handle, so the given attributes are never
     * kept.
     */
    @Override
    Profile withIterator(Iterator<AttributeEntry<?, ?>> attributes) {
        //ignore the attributes
        return new PmStoreObjectBase(getLength(), getIdentifier());
    }
}
