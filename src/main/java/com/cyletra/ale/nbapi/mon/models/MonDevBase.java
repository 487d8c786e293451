package com.cyletra.ale.nbapi.mon.models;

import com.cyletra.ale.nbapi.feed.util.ProtobufHelper;
import com.cyletra.ale.nbapi.mon.MonUtils;
import com.cyletra.ale.proto.Schema;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.Map;

/**
 * A single MON device model. This represents a single XML.
 *
 * This provides a generic method to set XML fields using the XML field name via setFieldFromXmlString
 * and performs a lookup in the map translating XML fields to Protobuf fields (see MonUtils).
 *
 * If the model field name has no Protobuf mapping then it will call the method
 * handleUnknownFields so the subclass might decide how to handle it, i.e. the PHY type
 * field of a radio which cannot be mapped directly to a single Protobuf field.
 *
 */
public abstract class MonDevBase {
    /**
     * Shared with MonUtils and with all models of the same type; only read here.
     */
    private final Map<String, String> monToProtoFieldsMap;
    protected final Schema.nb_event.Builder eventMessageBuilder;
    private final long creationTsInMillis;
    // derived classes do the assignment here
    protected Message.Builder deviceMessageBuilder = null;

    /**
     * Leaves deviceMessageBuilder null; each subclass must assign it right after super(), before
     * any field is set or the topic is read.
     */
    protected MonDevBase(MonUtils.MonDeviceType monDeviceType) {
        monToProtoFieldsMap = MonUtils.getMonToProtobufFieldMap(monDeviceType);
        eventMessageBuilder = Schema.nb_event.newBuilder();
        // store creation timestamp
        creationTsInMillis = System.currentTimeMillis();

        // Every model starts out as an add operation.
        eventMessageBuilder.setOp(Schema.nb_event.event_operation.OP_ADD);
        // Integer division truncates to whole seconds, e.g. 1,699,999,999,999 ms becomes
        // 1,699,999,999.
        eventMessageBuilder.setTimestamp((int) (creationTsInMillis / 1000L));   // protobuf field assumes seconds
        // hard-code license info to limit ok
        eventMessageBuilder.setLicInfo(Schema.nb_event.license_info.hb_LimitOk);
    }

    /**
     * Set the XML field to the value, translating the field name
     * to the Protobuf field name through the field map
     *
     * @param fieldname - the XML field name
     * @param value - the XML value of field
     * @return boolean - true if the value was indeed set successfully
     * @throws NoSuchFieldException if something goes wrong
     */
    public boolean setFieldFromXmlString(final String fieldname, final String value)
            throws NoSuchFieldException {
        // HashMap.get gives null both for a name missing from the map and for one mapped to null,
        // so both reach handleUnknownFields.
        String protoFieldName = monToProtoFieldsMap.get(fieldname);
        if (protoFieldName == null) {
            return handleUnknownFields(fieldname, value);
        } else {
            // we know the field mapping, handle it.
            Descriptors.FieldDescriptor fieldDesc = deviceMessageBuilder.getDescriptorForType().
                    findFieldByName(protoFieldName);
            // The mapped name must match the descriptor exactly; a wrong name fails here on the
            // first value of that field, not at startup.
            if (fieldDesc == null) {
                throw new NoSuchFieldException("Couldn't find field in protobuf schema:" + protoFieldName);
            }
            // set the field value
            return ProtobufHelper.setFieldValue(deviceMessageBuilder, fieldDesc, value);
        }
    }

    /**
     * This just handles an unknown field which by default is just not handled
     * but cna be overriden by the subclass if the model has a field that cannot  be directly
     * mapped to an protobuf field
     * @param fieldname - the MON field name
     * @param value - the MON XML value associated with the field
     * @return boolean true or false if set was successful
     * @throws NoSuchFieldException no such field was found
     */
    protected boolean handleUnknownFields(String fieldname, String value)
    throws NoSuchFieldException {
        // The default rejects every unmapped field, so a subclass without an override cannot
        // accept fields mapped to null.
        throw new NoSuchFieldException("Couldn't map MON field to protobuf: " + fieldname);
    }

    /**
     * Get the topic where this message shall be published
     * @return String - the topic of the event. In our case, that's protobuf message type.
     */
    public String getMessageTopic() {
        if (deviceMessageBuilder == null) {
            throw new NullPointerException("Device message builder is null");
        }
        // The topic is the short descriptor name of the device message, without its package.
        return deviceMessageBuilder.getDescriptorForType().getName();
    }

    /**
     * Get the builder for the final event model
     * @return nb_event.Builder - the builder to generate binary dataset
     */
    public Schema.nb_event.Builder getMessageBuilder() {
        // The device builder is a nested builder taken from this one, so values set through
        // setFieldFromXmlString appear when this builder is built.
        return eventMessageBuilder;
    }

    /**
     * Get the creation timestamp of the model
     * @return long - creation timestamp
     */
    public long getCreationTsInMillis() {
        return creationTsInMillis;
    }
}
