/*
 * Turns raw northbound protobuf bytes into nb_event envelopes and prepares them for publishing. It
 * stamps global and per-topic sequence numbers, attaches a source id built from a MAC address in a
 * properties file, and rewrites personal fields inside embedded sub-messages. Those fields are
 * deleted when anonymization is on, copied as peppered SHA-1 hashes, or wiped with every other
 * sub-message when the license blocks the feed. The static initializer builds two lookup tables
 * keyed by sub-message type name and sizes the per-topic counter array; every method is static and
 * shares these tables and counters. If anonymizeEventFields runs before hashEventFields, the MAC
 * and IP fields are already cleared when hashing reads them.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.cyletra.ale.nbapi.feed.util.PepperShaker;
import com.cyletra.ale.nbapi.feed.util.ProtobufHelper;
import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.cyletra.ale.proto.Schema;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ALENbMessageUtil implements MsgUtil {

    private static final Logger LOG                  = LoggerFactory.getLogger(ALENbMessageUtil.class);

    /**
     * HashMultimap holds each (source, hash) pair once per type name, and get returns an empty
     * collection rather than null for an unlisted name, which hashEventFields relies on.
     */
    private static Multimap<String,Pair<Integer, Integer>> hashableFields = null;
    /**
     * Holds field numbers to clear per sub-message type; get likewise yields an empty collection
     * for types with nothing to clear.
     */
    private static Multimap<String,Integer> anonymizableFields = null;

    /**
     * Counts every event across all topics; incrementAndGet makes the first value 1 and gives
     * concurrent callers distinct numbers.
     */
    private static AtomicLong sequencer              = new AtomicLong();
    /**
     * Slot i counts events whose top-level message type has descriptor index i, sized once in the
     * static block.
     */
    private static AtomicLongArray topicSequencer;

    static {

        // Add hashable fields. Key: Sub-message name, Value:
        // Pair<field_to_hash,field_where_to_store_hash>
        Multimap<String, Pair<Integer, Integer>> hashableMap = HashMultimap.<String, Pair<Integer, Integer>> create();
        hashableMap.put("station", Pair.with(Schema.station.STA_ETH_MAC_FIELD_NUMBER, Schema.station.HASHED_STA_ETH_MAC_FIELD_NUMBER));
        hashableMap.put("station", Pair.with(Schema.station.STA_IP_ADDRESS_FIELD_NUMBER, Schema.station.HASHED_STA_IP_ADDRESS_FIELD_NUMBER));
        hashableMap.put("location", Pair.with(Schema.location.STA_ETH_MAC_FIELD_NUMBER, Schema.location.HASHED_STA_ETH_MAC_FIELD_NUMBER));
        hashableMap.put("presence", Pair.with(Schema.presence.STA_ETH_MAC_FIELD_NUMBER, Schema.presence.HASHED_STA_ETH_MAC_FIELD_NUMBER));
        hashableMap.put("rssi", Pair.with(Schema.rssi.STA_ETH_MAC_FIELD_NUMBER, Schema.rssi.HASHED_STA_ETH_MAC_FIELD_NUMBER));
        hashableMap.put("visibility_rec", Pair.with(Schema.visibility_rec.CLIENT_IP_FIELD_NUMBER, Schema.visibility_rec.HASHED_CLIENT_IP_FIELD_NUMBER));
        hashableMap.put("visibility_rec", Pair.with(Schema.visibility_rec.DEVICE_MAC_FIELD_NUMBER, Schema.visibility_rec.HASHED_DEVICE_MAC_FIELD_NUMBER));
        hashableFields = hashableMap;

        // key: sub-message name , value tag of the field to be deleted when anonymization is on
        Multimap<String, Integer> anonymizableMap = HashMultimap.create();
        anonymizableMap.put("station", Schema.station.USERNAME_FIELD_NUMBER);
        anonymizableMap.put("station", Schema.station.STA_ETH_MAC_FIELD_NUMBER);
        anonymizableMap.put("station", Schema.station.STA_IP_ADDRESS_FIELD_NUMBER);
        anonymizableMap.put("location", Schema.location.STA_ETH_MAC_FIELD_NUMBER);
        anonymizableMap.put("presence", Schema.presence.STA_ETH_MAC_FIELD_NUMBER);
        anonymizableMap.put("visibility_rec", Schema.visibility_rec.CLIENT_IP_FIELD_NUMBER);
        anonymizableMap.put("visibility_rec", Schema.visibility_rec.DEVICE_MAC_FIELD_NUMBER);
        anonymizableMap.put("rssi", Schema.rssi.STA_ETH_MAC_FIELD_NUMBER);
        anonymizableFields = anonymizableMap;

        // One topic sequence counter per top-level message type index
        List<Descriptors.Descriptor> descList = Schema.getDescriptor().getMessageTypes();
        // getIndex is a type's position among the file's top-level messages, so if the largest
        // index is 25 the array gets 26 slots and any top-level index fits.
        int maxDescIndex = 0;
        for (Descriptors.Descriptor descriptor:descList) {
            if (descriptor.getIndex() > maxDescIndex) {
                maxDescIndex = descriptor.getIndex();
            }
        }
        topicSequencer = new AtomicLongArray(maxDescIndex+1);
    }

    /**
     * Returns null when the bytes do not parse, after logging the topic, so callers must check the
     * result.
     */
    public static Schema.nb_event deserializeEventFrom(final IRawMessageInfo msg) {
        Schema.nb_event evt = null;
        try {
            evt = Schema.nb_event.parseFrom(msg.getRawMsg());
        } catch (final InvalidProtocolBufferException e) {
            LOG.error("ProtoBuf parsing failed for topic: " + msg.getTopic(), e);
        }
        return evt;
    }

    public static void addSequenceNumbersForTopic(final Schema.nb_event.Builder eventBuilder, final String topic) {

        int index = 0;

        // A topic not listed keeps index 0 and so shares the counter of the type at index 0; a
        // null topic throws NullPointerException. Some topic names differ from their type names,
        // such as "security_info" to security_message and "controller" to controller_info.
        switch (topic) {

            case "location":
                index = Schema.location.getDescriptor().getIndex();
                break;
            case "presence":
                index = Schema.presence.getDescriptor().getIndex();
                break;
            case "station":
                index = Schema.station.getDescriptor().getIndex();
                break;
            case "radio":
                index = Schema.radio.getDescriptor().getIndex();
                break;
            case "destination":
                index = Schema.destination.getDescriptor().getIndex();
                break;
            case "application":
                index = Schema.application.getDescriptor().getIndex();
                break;
            case "visibility_rec":
                index = Schema.visibility_rec.getDescriptor().getIndex();
                break;
            case "campus":
                index = Schema.campus.getDescriptor().getIndex();
                break;
            case "building":
                index = Schema.building.getDescriptor().getIndex();
                break;
            case "floor":
                index = Schema.floor.getDescriptor().getIndex();
                break;
            case "access_point":
                index = Schema.access_point.getDescriptor().getIndex();
                break;
            case "virtual_access_point":
                index = Schema.virtual_access_point.getDescriptor().getIndex();
                break;
            case "geofence":
                index = Schema.geofence.getDescriptor().getIndex();
                break;
            case "geofence_notify":
                index = Schema.geofence_notify.getDescriptor().getIndex();
                break;
            case "rssi":
                index = Schema.rssi.getDescriptor().getIndex();
                break;
            case "security_info":
                index = Schema.security_message.getDescriptor().getIndex();
                break;
            case "passive_ap_stats":
                index = Schema.passive_ap_stats.getDescriptor().getIndex();
                break;
            case "passive_ctrl_stats":
                index = Schema.passive_ctrl_stats.getDescriptor().getIndex();
                break;
            case "dhcp_message":
                index = Schema.dhcp_message.getDescriptor().getIndex();
                break;
            case "dns_message":
                index = Schema.dns_message.getDescriptor().getIndex();
                break;
            case "controller":
                index = Schema.controller_info.getDescriptor().getIndex();
                break;
            case "topology":
                index = Schema.topology.getDescriptor().getIndex();
                break;

        }
        addSequenceNumbersForDescriptorIndex(eventBuilder, index);
    }

    /**
     * The pattern accepts '.', ':' or '-' as separators, even mixed, and the loop reads the two
     * hex digits at offsets 0, 3, 6, ... For "00:1a:2b:3c:4d:5e" the shifts build 0x001A2B3C4D5E.
     * A null address throws NullPointerException.
     */
    public static long stringToMac(String addr) {
        if (addr.matches("^([0-9A-Fa-f]{2}[\\.:-]){5}([0-9A-Fa-f]{2})$")) {
            long mac = 0;
            for (int i = 0; i < 6; i++) {
                mac <<= 8;
                mac |= (Integer.parseInt(addr.substring(i * 3, i * 3 + 2), 16) & 0xFF);
            }
            return mac;
        }
        else {
                throw new NumberFormatException("Ethernet address in wrong format");
        }
    }

    /**
     * Writes the low 48 bits of value big-endian into the first six slots of array, which must
     * hold at least six bytes; the top 16 bits are dropped. For 0x001A2B3C4D5E, v4 is 0x001A and
     * v0 is 0x2B3C4D5E, giving 00 1A 2B 3C 4D 5E.
     */
    public static byte[] toByteArray(byte[] array, long value) {
        int pos = 0;
        // high bits
        int v4 = (int) (value >> 32);
        array[pos++] = (byte) (v4 >> 8);
        array[pos++] = (byte) (v4);

        // low bits
        int v0 = (int) (value);
        array[pos++] = (byte) (v0 >> 24);
        array[pos++] = (byte) (v0 >> 16);
        array[pos++] = (byte) (v0 >> 8);
        array[pos] = (byte) (v0);

        return array;
    }

    /**
     * The two counters advance independently, so seq orders all events while topicSeq orders
     * events within one type; an index at or beyond the array length throws
     * IndexOutOfBoundsException.
     */
    public static void addSequenceNumbersForDescriptorIndex(final Schema.nb_event.Builder eventBuilder, final int index) {
        eventBuilder.setSeq(sequencer.incrementAndGet());
        eventBuilder.setTopicSeq(topicSequencer.incrementAndGet(index));
    }

    public static void addSourceID(final Schema.nb_event.Builder eventBuilder) {
        // The file is read again on every call. If it cannot be read, the error is logged and an
        // empty Properties is returned, and the event goes without a source id.
        Properties nbapiProperties = readPropertyFile();
        // A missing mm.mac key leaves the event without a source id.
        if (nbapiProperties.getProperty("mm.mac") == null) return;
        String strMac = nbapiProperties.getProperty("mm.mac").trim();
        // A malformed MAC throws NumberFormatException out of this method rather than being
        // logged.
        long mac = stringToMac(strMac);
        byte bytes[] = new byte[6];
        bytes = toByteArray(bytes, mac);
        // The six bytes are copied into a ByteString, so the local array can be dropped.
        eventBuilder.setSourceId(ByteString.copyFrom(bytes));
    }

    private static Properties readPropertyFile() {
        Properties nbapiProp = new Properties();
        try {
            // A missing file raises FileNotFoundException, an IOException, so it is logged below
            // and the empty Properties is returned.
            final FileInputStream fis = new FileInputStream("/mswitch/nbapi/nbapi.properties");
            nbapiProp.load(fis);
            fis.close();
        } catch ( IOException  e) {
            LOG.error("IOexception error  ", e);
        }
        return nbapiProp;
    }

    public static boolean anonymizeEventFields(final Schema.nb_event.Builder eventBuilder) {

        boolean modified = false; // return value true if one of fields was modified

        // Check if anonymization is disabled
        if(!CENbMessageService.anonymization) {
            return modified;
        }


        // Traverse all fields
        final Map<Descriptors.FieldDescriptor, Object> fieldDescList = eventBuilder.getAllFields();
        for(final Descriptors.FieldDescriptor fieldDesc : fieldDescList.keySet()) {

            // We are interested only on message type fields
            if(fieldDesc.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {

                // If this message has at least one sub-field to clear, specified in anonymizableFields structure
                final String msgTypeName = fieldDesc.getMessageType().getName();
                final Collection<Integer> fieldCollection = anonymizableFields.get(msgTypeName);
                if(!fieldCollection.isEmpty()) {
                    // getFieldBuilder returns the nested builder owned by eventBuilder, so
                    // clearing fields on it changes the event in place.
                    final Message.Builder builderTmp = eventBuilder.getFieldBuilder(fieldDesc);
                    for(final Integer fieldNumber: fieldCollection) {
                        final Descriptors.FieldDescriptor fieldDescTmp = builderTmp.getDescriptorForType().findFieldByNumber(fieldNumber);
                        builderTmp.clearField(fieldDescTmp);
                        // modified becomes true for each listed field even if that field was
                        // already unset.
                        modified = true;
                    }
                }
            }
        }
        return modified;
    }

    /**
     * Runs whether or not anonymization is on; currentTsInMillis is passed to PepperShaker
     * together with each value.
     */
    public static boolean hashEventFields(final Schema.nb_event.Builder eventBuilder, final long currentTsInMillis) {

        boolean modified = false; // return value true if one of fields was modified

        // Traverse all fields
        final Map<Descriptors.FieldDescriptor, Object> fieldDescList = eventBuilder.getAllFields();
        for(final Descriptors.FieldDescriptor fieldDesc : fieldDescList.keySet()) {

            // We are interested only on message type fields
            if(fieldDesc.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {

                // If this message has at least one sub-field with hashable value, specified in hashableFields structure
                final String msgTypeName = fieldDesc.getMessageType().getName();
                final Collection<Pair<Integer, Integer>> pairFieldCollection = hashableFields.get(msgTypeName);
                if(!pairFieldCollection.isEmpty()) {
                    final Message.Builder builderTmp = eventBuilder.getFieldBuilder(fieldDesc);
                    for(final Pair<Integer, Integer> pairFieldNumber: pairFieldCollection) {
                        final Descriptors.FieldDescriptor fieldDescTmp = builderTmp.getDescriptorForType().findFieldByNumber(pairFieldNumber.getValue0());
                        final Descriptors.FieldDescriptor fieldDescHash = builderTmp.getDescriptorForType().findFieldByNumber(pairFieldNumber.getValue1());
                        // Each pair gives the source field to read and the field that receives its
                        // hash, looked up by number on the sub-message's descriptor.
                        final byte[] fieldValue = ProtobufHelper.getFieldValueAsByteArray(builderTmp, fieldDescTmp);
                        // An unset or unreadable source leaves the hash field as it was.
                        if(fieldValue != null) {
                            final byte[] hashedFieldValue = PepperShaker.getSHA1WithPepper(fieldValue, currentTsInMillis);
                            // Any existing hash value is overwritten.
                            builderTmp.setField(fieldDescHash, ByteString.copyFrom(hashedFieldValue));
                            modified = true;
                        }
                    }
                }
            }
        }
        return modified;
    }

    public static boolean licenseEventFields(final Schema.nb_event.Builder eventBuilder) {

        // Check if the feed is blocked by the license client
        if (!LicenseClient.isFeedBlocked()) {
            return false;
        }

        // Set custom license_info field
        eventBuilder.setLicInfo(Schema.nb_event.license_info.hb_LICENSE_BLOCKED);

        // Clear all message fields
        final Map<Descriptors.FieldDescriptor, Object> fieldDescList = eventBuilder.getAllFields();
        for(final Descriptors.FieldDescriptor fieldDesc : fieldDescList.keySet()) {
            if(fieldDesc.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
                // Only message-typed fields are cleared; scalar and bytes fields such as seq,
                // topic_seq and source_id stay on the event.
                eventBuilder.clearField(fieldDesc);
            }
        }

        return true;
    }

}
