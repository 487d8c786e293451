/*
 * Flattens a protobuf nb_event into a map from field names to strings, and packages that map with
 * a topic and an operation code. wrap is the entry point: it walks the event's set fields through
 * getPropertyValueMap. That walk recurses into singular sub-messages, turns enums into their
 * numbers and joins repeated values with commas. Byte strings become MAC, IP or hex text through
 * printAddr and the hex helpers. A repeated message field whose type is neither point nor
 * access_point stops the walk with NoSuchFieldException, which wrap logs and turns into a null
 * result.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.proto.Schema.access_point;
import com.cyletra.ale.proto.Schema.nb_event;
import com.cyletra.ale.proto.Schema.point;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CEEvent {
    private static final Logger LOG = LoggerFactory.getLogger(CEEvent.class);

    private static final boolean printDebug = false;


    final String topic;
    /**
     * Flattened field values keyed by field name; byte-string keys may carry a "name." prefix from
     * their enclosing field. The constructor keeps the caller's map reference, and getMap hands
     * back that same instance.
     */
    final Map<String, String> map;
    /**
     * Numeric value of the event's op enum, or -1 when wrap found no op set.
     */
    final int operation;

    public CEEvent(String topic, int operation, Map<String, String> msg) {
        this.topic = topic;
        this.operation = operation;
        this.map = msg;
    }

    public int getOperation() {
        return operation;
    }

    public String getTopic() {
        return topic;
    }

    public Map<String, String> getMap() {
        return map;
    }

    /**
     * Maps the three known op numbers to labels; any other value, including the -1 that wrap uses
     * for a missing op, yields "Unknown".
     */
    public String getOperationAsString() {
        String operationString = "Unknown";
        switch(operation) {
            case 0:
                operationString = "Add";
                break;
            case 1:
                operationString = "Update";
                break;
            case 2:
                operationString = "Delete";
                break;
        }
        return operationString;
    }

    /**
     * Writes the low byte of x as two hex digits, high nibble first. Each index is masked to
     * 0..15, so only the lowercase first half of HEX_CHARS is ever used; 0xAB gives "ab".
     */
    private static final void appendHex(StringBuilder sb, int x) {
        sb.append(HEX_CHARS[(x >> 4) & 0x0F])
                .append(HEX_CHARS[x & 0x0F]);
    }

    private static final char[] HEX_CHARS = "0123456789abcdefABCDEF".toCharArray();

    /**
     * Returns null rather than throwing when the event holds a repeated message type the flattener
     * cannot render.
     */
    public static CEEvent wrap(String topic, nb_event.Builder evt) {
        Map<String, String> map = new HashMap<String, String>( 25);
        try {
            // Depth 0 and an empty parent start the walk at the event root, so the root's direct
            // children get unprefixed keys.
            getPropertyValueMap(evt, 0, "", map);
            int operation = -1;
            if (evt.hasOp()) {
                operation = evt.getOp().getNumber();
            }
            return new CEEvent(topic, operation, map);
        }
        catch(NoSuchFieldException e) {
            LOG.error("Exception building string map:", e);
            return null;
        }
    }


    /**
     * Adds one entry per present field of msg to map, recursing into singular sub-messages; depth
     * and parent decide the prefix used for byte-string keys further down. Most keys are bare
     * field names, so a later field with the same name anywhere in the tree replaces an earlier
     * entry.
     */
    private static void getPropertyValueMap(MessageOrBuilder msg, int depth, String parent, Map<String, String> map)
            throws NoSuchFieldException {
        Message subMessage = null;
        // getAllFields reports only fields that are set, so unset fields produce no key at all.
        Map<FieldDescriptor, Object> m = msg.getAllFields();
        Iterator<Map.Entry<FieldDescriptor, Object>> it = m.entrySet().iterator();

        while (it.hasNext() == true) {
            String val = "";
            String key = "";

            Map.Entry<FieldDescriptor, Object> entry = it.next();
            FieldDescriptor fieldDesc = entry.getKey();
            String name = fieldDesc.getName();


            switch (fieldDesc.getJavaType()) {
                case MESSAGE: {
                    // Repeated sub-messages are rendered inline as one string instead of being
                    // recursed into.
                    if (fieldDesc.isRepeated() == true) {
                        Object entryVal = entry.getValue();
                        if (entryVal instanceof List) {
                            String fullTypeName = fieldDesc.getMessageType().getFullName();
                            key = entry.getKey().getName();
                            StringBuilder bld = new StringBuilder();

                            // Points are rendered as "(x,y)" pairs. A point missing x or y
                            // contributes nothing, but its comma separator is still added, so
                            // three points where the middle one lacks y give "(1,2),,(5,6)".
                            if ( fullTypeName.equals(point.getDescriptor().getFullName()) ) {
                                List<point> pointLst = (List<point>) entryVal;
                                Iterator<point> pointIt = pointLst.iterator();
                                boolean hasNext = pointIt.hasNext();

                                while (hasNext) {
                                    point pt = pointIt.next();
                                    if (pt.hasX() && pt.hasY()) {
                                        bld.append('(').append(pt.getX()).append(',').append(pt.getY()).append(')');
                                    }
                                    hasNext = pointIt.hasNext();
                                    if (hasNext) {
                                        bld.append(",");
                                    }
                                }
                            }
                            else if ( fullTypeName.equals(access_point.getDescriptor().getFullName()) ) {
                                List<access_point> accessPointLst = (List<access_point>) entryVal;
                                Iterator<access_point> accessPointIt = accessPointLst.iterator();
                                boolean hasNext = accessPointIt.hasNext();

                                while (hasNext) {
                                    access_point ap = accessPointIt.next();
                                    if ( ap.hasApEthMac() ) {
                                        byte[] addr = ap.getApEthMac().toByteArray();
                                        // Addresses shorter than 8 bytes are skipped and leave
                                        // only the separator. Stored bytes 00 00 0A 1B 2C 3D 4E 5F
                                        // come out as "0a:1b:2c:3d:4e:5f".
                                        if (addr.length >= 8) {
                                            StringBuilder builder = new StringBuilder(17);

                                            // MAC is taken from bytes 2 to 7 of the stored address
                                            appendHex(builder, addr[2] & 0xFF);

                                            for (int i = 3;i < 8;i++) {
                                                builder.append(":");
                                                appendHex(builder, addr[i] & 0xFF);
                                            }

                                            bld.append(builder.toString());
                                        }
                                    }
                                    hasNext = accessPointIt.hasNext();
                                    if (hasNext) {
                                        bld.append(",");
                                    }
                                }
                            }
                            else {
                                // Any other repeated message type stops the whole flattening; wrap
                                // catches this and discards the partial map.
                                throw new NoSuchFieldException("Repeated message type not supported: " + fullTypeName);
                            }
                            // The key is the bare field name, with no parent prefix.
                            map.put(key, bld.toString());
                        }
                    } else {
                        subMessage = (Message) msg.getField(entry.getKey());
                        // A prefix is set only from depth 1 on, and it is the immediate field name
                        // alone, not the full path. For a root field a holding b, which holds
                        // bytes c, c is stored under "b.c".
                        if (depth > 0) {
                            getPropertyValueMap(subMessage, depth + 1, name + ".", map);
                        } else {
                            getPropertyValueMap(subMessage, depth + 1, parent, map);
                        }
                    }
                }
                break;
                // Enums are stored as their numeric values, not their names; repeated enums become
                // a comma list such as "1,3".
                case ENUM: {
                    key = entry.getKey().getName();
                    if (fieldDesc.isRepeated() == false) {
                        val = String.valueOf(((EnumValueDescriptor) entry.getValue()).getNumber());
                    } else {
                        Object entryVal = entry.getValue();
                        if (entryVal instanceof List) {
                            List<EnumValueDescriptor> enumLst = (List<EnumValueDescriptor>) entryVal;
                            Iterator<EnumValueDescriptor> enumIt = enumLst.iterator();
                            StringBuilder bld = new StringBuilder();
                            boolean hasNext = enumIt.hasNext();

                            while (hasNext) {
                                EnumValueDescriptor enumDesc = enumIt.next();
                                bld.append(String.valueOf(enumDesc.getNumber()));
                                hasNext = enumIt.hasNext();
                                if (hasNext) {
                                    bld.append(",");
                                }
                            }
                            val = bld.toString();
                        }
                    }
                    map.put(key, val);
                }
                break;
                case BYTE_STRING: {
                    // Only byte-string keys use the parent prefix built during recursion.
                    key = parent + entry.getKey().getName();
                    if (fieldDesc.isRepeated() == false) {
                        // An empty byte string leaves val as "", so the key is still stored, with
                        // an empty value.
                        ByteString bStr = (entry.getValue() != null) ?
                                ((ByteString) entry.getValue()) : ByteString.EMPTY;
                        int size = bStr.size();
                        if (size > 0) {
                            // The name of the message type that declares this field, not the
                            // field's own name, picks the rendering in printAddr.
                            val = printAddr(bStr, size, entry.getKey().getContainingType().getName());
                        }
                    } else {
                        Object entryVal = entry.getValue();
                        if (entryVal instanceof List) {
                            List<ByteString> bStrLst = (List<ByteString>) entryVal;
                            Iterator<ByteString> bStrIt = bStrLst.iterator();
                            StringBuilder bld = new StringBuilder();
                            boolean hasNext = bStrIt.hasNext();
                            String containingTypeName = entry.getKey().getContainingType().getName();
                            while (hasNext) {
                                ByteString bStr = bStrIt.next();
                                int bStrSize = bStr.size();
                                // Empty elements add no text but keep their comma, so each element
                                // keeps its position in the joined list.
                                if (bStrSize > 0) {
                                    bld.append(printAddr(bStr, bStrSize, containingTypeName));
                                }
                                hasNext = bStrIt.hasNext();
                                if (hasNext) {
                                    bld.append(",");
                                }
                            }
                            val = bld.toString();
                        }
                    }
                    map.put(key, val);
                }
                break;
                default:
                    // Scalars such as numbers, booleans and strings use toString; repeated ones
                    // are comma-joined, so ints 4 and 7 give "4,7".
                    key = entry.getKey().getName();
                    if (fieldDesc.isRepeated() == false) {
                        val = entry.getValue().toString();
                    } else {
                        Object entryVal = entry.getValue();
                        if (entryVal instanceof List) {
                            List<Object> objLst = (List<Object>) entryVal;
                            Iterator<Object> objIt = objLst.iterator();
                            StringBuilder bld = new StringBuilder();
                            boolean hasNext = objIt.hasNext();
                            while (hasNext) {
                                Object obj = objIt.next();
                                bld.append(obj.toString());
                                hasNext = objIt.hasNext();
                                if (hasNext) {
                                    bld.append(",");
                                }
                            }
                            val = bld.toString();
                        }
                    }
                    map.put(key, val);
            }
        }
    }

    /**
     * Chooses a textual form by the declaring message type name, matched case-insensitively:
     * dotted uppercase hex for mac_address, a numeric address for ip_address, plain hex otherwise.
     */
    private static String printAddr(ByteString str, int size, String parentType) {
        if ( parentType != null && parentType.equalsIgnoreCase("mac_address")) {
            return bytesToMacAddr(str.toByteArray());
        }
        else if ( parentType != null && parentType.equalsIgnoreCase("ip_address") ) {
            try {
                final InetAddress inetAddr = InetAddress.getByAddress(null, str.toByteArray());
                return inetAddr.getHostAddress();
            } catch (UnknownHostException e) {
                // Failure is only logged; control falls through to the hex rendering below.
                LOG.error("IPaddress conversion failed " + Arrays.toString(str.toByteArray()), e);
            }
        }
        return bytesToHex(str.toByteArray());
    }


    /**
     * Uppercase digits, unlike the HEX_CHARS table used for access point MACs.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte with no separators, so {0x0A, 0xFF} gives "0AFF" and an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Writes three characters per byte: two hex digits, then a '.' separator except after the last
     * byte. Six bytes 00 1A 2B 3C 4D 5E give "00.1A.2B.3C.4D.5E".
     */
    public static String bytesToMacAddr(byte[] bytes) {
        // For six bytes both bounds equal 17, exactly the length of the dotted form.
        char[] hexChars = new char[Math.max(bytes.length * 2 + 5, bytes.length * 3 - 1)];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if (j < bytes.length - 1) {
                hexChars[j * 3 + 2] = '.';
            }
        }
        return new String(hexChars);
    }
}
