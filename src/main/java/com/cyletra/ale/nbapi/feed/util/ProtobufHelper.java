package com.cyletra.ale.nbapi.feed.util;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves values between protobuf messages and their text forms: the flattened maps that CEEvent
 * writes (and Redis keeps), MON XML values, and the readable JSON of the REST answers.
 */
public final class ProtobufHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ProtobufHelper.class);

    private static final String ADDR = "addr";
    private static final String MAC_ADDRESS = "mac_address";
    private static final String IP_ADDRESS = "ip_address";

    private ProtobufHelper() {
    }

    /**
     * Fills the builder from a map in CEEvent's flattened form: fields by their bare name, byte
     * fields of nested messages as "<field>.<name>" (e.g. "sta_eth_mac.addr"), repeated values
     * comma-joined. Keys that name no field are ignored; a null map sets nothing.
     */
    public static void setMessageFields(Message.Builder builder, Map<String, String> entries) {
        if (entries != null) {
            setMessageFields(builder, entries, "");
        }
    }

    private static void setMessageFields(Message.Builder builder, Map<String, String> entries, String parent) {
        for (FieldDescriptor fd : builder.getDescriptorForType().getFields()) {
            if (fd.getJavaType() == FieldDescriptor.JavaType.MESSAGE && !fd.isRepeated()) {
                Message.Builder sub = builder.newBuilderForField(fd);
                setMessageFields(sub, entries, fd.getName() + ".");
                if (!sub.getAllFields().isEmpty()) {
                    builder.setField(fd, sub.build());
                }
                continue;
            }
            String key = (fd.getJavaType() == FieldDescriptor.JavaType.BYTE_STRING ? parent : "") + fd.getName();
            String value = entries.get(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            try {
                if (fd.isRepeated()) {
                    for (String item : splitList(fd, value)) {
                        builder.addRepeatedField(fd, toFieldValue(builder, fd, item));
                    }
                } else {
                    builder.setField(fd, toFieldValue(builder, fd, value));
                }
            } catch (Exception e) {
                LOG.debug("Cannot set field " + key + " from '" + value + "'", e);
            }
        }
    }

    /** Points are written "(x,y),(x,y)", every other list "a,b". */
    private static String[] splitList(FieldDescriptor fd, String value) {
        if (value.startsWith("(")) {
            return value.substring(1, value.length() - 1).split("\\),\\(");
        }
        return value.split(",");
    }

    /**
     * Sets a MON XML value into the field; returns false when the text does not fit the field.
     */
    public static boolean setFieldValue(Message.Builder builder, FieldDescriptor fd, String value) {
        try {
            builder.setField(fd, toFieldValue(builder, fd, value.trim()));
            return true;
        } catch (Exception e) {
            LOG.error("Cannot set field " + fd.getName() + " from '" + value + "'", e);
            return false;
        }
    }

    /** Converts one text value to the Java value the field takes. */
    private static Object toFieldValue(Message.Builder builder, FieldDescriptor fd, String value) throws Exception {
        switch (fd.getJavaType()) {
            case MESSAGE: {
                Message.Builder sub = builder.newBuilderForField(fd);
                Descriptor type = fd.getMessageType();
                FieldDescriptor addr = type.findFieldByName(ADDR);
                if (addr != null) {
                    sub.setField(addr, parseBytes(type.getName(), value));
                } else {
                    // a point "x,y" or an access point given by its MAC
                    String[] parts = value.split(",");
                    FieldDescriptor first = type.getFields().get(0);
                    sub.setField(first, toFieldValue(sub, first, parts[0].trim()));
                    if (parts.length > 1) {
                        FieldDescriptor second = type.getFields().get(1);
                        sub.setField(second, toFieldValue(sub, second, parts[1].trim()));
                    }
                }
                return sub.build();
            }
            case BYTE_STRING:
                return parseBytes(fd.getContainingType().getName(), value);
            case ENUM: {
                EnumValueDescriptor ev = fd.getEnumType().findValueByNumber(Integer.parseInt(value));
                if (ev == null) {
                    throw new IllegalArgumentException("no enum value " + value);
                }
                return ev;
            }
            case INT:
                return Integer.valueOf((int) Long.parseLong(value));
            case LONG:
                return Long.valueOf(Long.parseLong(value));
            case FLOAT:
                return Float.valueOf(value);
            case DOUBLE:
                return Double.valueOf(value);
            case BOOLEAN:
                return Boolean.valueOf(value.equalsIgnoreCase("true") || value.equals("1"));
            default:
                return value;
        }
    }

    /** MACs take any separator, IPs are dotted or IPv6 text, all other bytes are hex. */
    private static ByteString parseBytes(String holderType, String value) throws Exception {
        if (MAC_ADDRESS.equalsIgnoreCase(holderType)) {
            String hex = value.replaceAll("[^0-9A-Fa-f]", "");
            if (hex.length() != 12) {
                throw new IllegalArgumentException("not a MAC address: " + value);
            }
            return ByteString.copyFrom(Hex.decodeHex(hex.toCharArray()));
        }
        if (IP_ADDRESS.equalsIgnoreCase(holderType)) {
            return ByteString.copyFrom(InetAddress.getByName(value).getAddress());
        }
        return ByteString.copyFrom(Hex.decodeHex(value.toCharArray()));
    }

    /**
     * The raw bytes of a field: a byte field's value, the addr of an address message, the UTF-8
     * of a string; null when the field is unset.
     */
    public static byte[] getFieldValueAsByteArray(Message.Builder builder, FieldDescriptor fd) {
        if (fd == null || fd.isRepeated() || !builder.hasField(fd)) {
            return null;
        }
        Object value = builder.getField(fd);
        if (value instanceof Message) {
            Message msg = (Message) value;
            FieldDescriptor addr = msg.getDescriptorForType().findFieldByName(ADDR);
            return addr != null && msg.hasField(addr) ? ((ByteString) msg.getField(addr)).toByteArray() : null;
        }
        if (value instanceof ByteString) {
            return ((ByteString) value).toByteArray();
        }
        if (value instanceof String) {
            return ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Replaces every set byte field, at any depth, by its readable text (MAC, dotted IP or
     * upper-case hex, as CEEvent prints it) so that the JSON shows it; true when one changed.
     */
    public static boolean convertBytesToString(Message.Builder builder) {
        boolean modified = false;
        for (Map.Entry<FieldDescriptor, Object> entry : builder.getAllFields().entrySet()) {
            FieldDescriptor fd = entry.getKey();
            if (fd.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                if (fd.isRepeated()) {
                    for (int i = 0; i < builder.getRepeatedFieldCount(fd); i++) {
                        modified |= convertBytesToString(builder.getRepeatedFieldBuilder(fd, i));
                    }
                } else {
                    modified |= convertBytesToString(builder.getFieldBuilder(fd));
                }
            } else if (fd.getJavaType() == FieldDescriptor.JavaType.BYTE_STRING) {
                String holder = fd.getContainingType().getName();
                if (fd.isRepeated()) {
                    for (int i = 0; i < builder.getRepeatedFieldCount(fd); i++) {
                        builder.setRepeatedField(fd, i, printBytes((ByteString) builder.getRepeatedField(fd, i), holder));
                    }
                } else {
                    builder.setField(fd, printBytes((ByteString) entry.getValue(), holder));
                }
                modified = true;
            }
        }
        return modified;
    }

    private static ByteString printBytes(ByteString value, String holderType) {
        byte[] bytes = value.toByteArray();
        String text = CEEvent.bytesToHex(bytes);
        if (MAC_ADDRESS.equalsIgnoreCase(holderType)) {
            text = CEEvent.bytesToMacAddr(bytes);
        } else if (IP_ADDRESS.equalsIgnoreCase(holderType)) {
            try {
                text = InetAddress.getByAddress(bytes).getHostAddress();
            } catch (Exception e) {
                LOG.debug("Not an IP address", e);
            }
        }
        return ByteString.copyFromUtf8(text);
    }
}
