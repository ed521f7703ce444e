/*
 * Compares, hashes and prints micro protobuf messages through reflection instead of generated
 * accessors. getProtoFields picks out a message's value fields, and equal, getHashCode and the
 * printing path each walk that list, recursing into nested messages and list elements. Printing
 * runs protoToString, then fieldToString or fieldsToString, then valueToString, which in turn uses
 * getIntFieldValue. For single values, whether a field counts as set is read from its matching
 * boolean "has" field. Every method is static and stateless apart from the fixed constants.
 */
package com.google.android.apps.cultural.util;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;
import com.google.protos.micro.cultural;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for manipulating protocol buffers.
 */
public class MicroProtoBufUtils {
    private static final boolean DEBUG = false;
    private static final int MAX_LINE = 300;
    private static final String TAG = "ProtoBufUtils";
    public static final int UNDEFINED_ENUM = -1;
    /**
     * Used only by toSplittedString to cut the printed text into lines and join each chunk back
     * together.
     */
    private static final Splitter NEW_LINE_SPLITTER = Splitter.on('\n');
    private static final Joiner JOINER = Joiner.on('\n');
    /**
     * Holds keys in the "className#fieldName" form built by getString; valueToString prints a
     * listed field's value as its first four characters followed by eight X's.
     */
    private static final ArrayList<String> OBFUSCATE_FIELDS = new ArrayList();

    /**
     * Merges the serialized content of the source buffer into the destination and returns it.
     */
    public static <T extends MessageMicro> T copyOf(final T src, T dest) {
        try {
            // The source's serialized bytes are parsed into dest, so any field dest already holds
            // that src does not set survives the merge.
            dest = (T)dest.mergeFrom(src.toByteArray());
        }
        catch (InvalidProtocolBufferMicroException e) {}
        return dest;
    }

    /**
     * Two messages are equal when their class names match and every value field matches, comparing
     * field by field and recursing into nested messages and lists. Any pair that is not two
     * messages falls back to Objects.equal.
     */
    public static boolean equal(final Object a, final Object b) {
        boolean ret = true;
        if (a == b) {
            ret = true;
        }
        else if (a == null || b == null) {
            ret = false;
        }
        else if (a instanceof MessageMicro && b instanceof MessageMicro) {
            final MessageMicro m1 = (MessageMicro)a;
            final MessageMicro m2 = (MessageMicro)b;
            if (!m1.getClass().getName().equals(m2.getClass().getName())) {
                ret = false;
            }
            else {
                try {
                    // Both messages have the same class, so the field list taken from m1 also
                    // applies to m2.
                    for (final Field field : getProtoFields(m1)) {
                        final Object value1 = field.get(m1);
                        final Object value2 = field.get(m2);
                        // A null nested message is not an instance of MessageMicro, so it falls
                        // through to the Objects.equal branch below.
                        if (value1 instanceof MessageMicro) {
                            if (!equal(value1, value2)) {
                                return false;
                            }
                            continue;
                        }
                        else if (value1 instanceof List) {
                            final List<?> l1 = (List<?>)value1;
                            final List<?> l2 = (List<?>)value2;
                            if (l1.size() != l2.size()) {
                                return false;
                            }
                            for (int i = 0; i < l1.size(); ++i) {
                                if (!equal(l1.get(i), l2.get(i))) {
                                    return false;
                                }
                            }
                            continue;
                        }
                        else {
                            if (!Objects.equal(value1, value2)) {
                                return false;
                            }
                            continue;
                        }
                    }
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                }
            }
        }
        else {
            ret = Objects.equal(a, b);
        }
        return ret;
    }

    /**
     * Compute the hashcode of a proto buffer.
     */
    public static int getHashCode(final MessageMicro m) {
        // Mixes the fields in with the usual 31 multiplier but skips null fields entirely. For
        // example, a single int field holding 5 gives 1*31+5 = 36.
        int hashcode = 1;
        try {
            for (final Field field : getProtoFields(m)) {
                final Object value = field.get(m);
                if (value != null) {
                    if (value instanceof MessageMicro) {
                        hashcode = hashcode * 31 + getHashCode((MessageMicro)value);
                    }
                    else if (value instanceof List) {
                        // Built the same way as List.hashCode, except that message elements are
                        // hashed through getHashCode so the result matches equal's field-by-field
                        // comparison.
                        int listHash = 1;
                        for (final Object element : (List<?>)value) {
                            listHash = listHash * 31 + (element instanceof MessageMicro ? getHashCode((MessageMicro)element) : (element == null ? 0 : element.hashCode()));
                        }
                        hashcode = hashcode * 31 + listHash;
                    }
                    else {
                        hashcode = hashcode * 31 + value.hashCode();
                    }
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }
        return hashcode;
    }

    /**
     * Split proto to string into chunks of 300 lines each.
     */
    public static List<String> toSplittedString(final MessageMicro messageMicro) {
        final ArrayList<String> splittedString = new ArrayList();
        final String text = toString(messageMicro);
        final List<String> lines = Lists.newArrayList(MicroProtoBufUtils.NEW_LINE_SPLITTER.split(text));
        // Emits only full 300-line chunks. For 650 lines this gives [0,300) and [300,600), and the
        // 50 leftover lines are added below.
        for (int i = 0; i < lines.size() / 300; ++i) {
            splittedString.add(MicroProtoBufUtils.JOINER.join(lines.subList(i * 300, (i + 1) * 300)));
        }
        // Adds the remainder chunk every time. If the line count is an exact multiple of 300, the
        // sublist is empty and an empty string is added at the end.
        splittedString.add(MicroProtoBufUtils.JOINER.join(lines.subList(lines.size() - lines.size() % 300, lines.size())));
        return splittedString;
    }

    /**
     * Convert a {@link MessageMicro} to a condense string format, cut to at most
     * the given number of chars.
     */
    public static String toString(final MessageMicro messageMicro, final int limit) {
        final String text = toString(messageMicro);
        // The limit must not be negative, or substring throws. A limit longer than the text
        // returns the whole text.
        return text.substring(0, Math.min(text.length(), limit));
    }

    /**
     * Convert a {@link MessageMicro} to a condense string format.
     */
    public static String toString(final MessageMicro messageMicro) {
        String text;
        if (messageMicro == null) {
            text = "null";
        }
        else {
            final StringBuffer sb = new StringBuffer();
            // The root block is labelled with the class's simple name and has no indent.
            protoToString(sb, "", messageMicro.getClass().getSimpleName(), messageMicro);
            text = sb.toString();
        }
        return text;
    }

    private static String getString(final Class<? extends MessageMicro> clazz, final String fieldName) {
        final String className = String.valueOf(clazz.getName());
        return new StringBuilder(className.length() + 1 + String.valueOf(fieldName).length()).append(className).append("#").append(fieldName).toString();
    }

    /**
     * Writes "label {", then one line per set field indented one more space, then "}". For
     * example, an Event with one field prints "Event {", " eventType:…", "}".
     */
    private static void protoToString(final StringBuffer sb, final String prefix, final String label, final MessageMicro proto) {
        try {
            sb.append(prefix);
            sb.append(label);
            sb.append(" {");
            sb.append("\n");
            final ArrayList<Field> serializedFields = getProtoFields(proto);
            for (final Field mField : serializedFields) {
                final Object mFieldValue = mField.get(proto);
                fieldToString(sb, String.valueOf(prefix).concat(" "), proto, mField, mFieldValue);
            }
            sb.append(prefix);
            sb.append("}\n");
        }
        catch (IllegalArgumentException e) {
            final String errorText = String.valueOf(e);
            sb.append(new StringBuilder(errorText.length() + 29).append("Unable to print proto buffer ").append(errorText).toString());
            e.printStackTrace();
        }
        catch (IllegalAccessException e2) {
            final String errorText2 = String.valueOf(e2);
            sb.append(new StringBuilder(errorText2.length() + 29).append("Unable to print proto buffer ").append(errorText2).toString());
            e2.printStackTrace();
        }
    }

    /**
     * Treats every declared field whose name ends in "_" as a value field and makes it accessible
     * so its private value can be read. Superclass fields are not included.
     */
    private static ArrayList<Field> getProtoFields(final MessageMicro proto) {
        final ArrayList<Field> serializedFields = new ArrayList();
        Field[] declaredFields;
        for (int length = (declaredFields = proto.getClass().getDeclaredFields()).length, i = 0; i < length; ++i) {
            final Field mField = declaredFields[i];
            if (mField.getName().endsWith("_")) {
                mField.setAccessible(true);
                serializedFields.add(mField);
            }
        }
        return serializedFields;
    }

    private static String getFieldName(final Field protoField) {
        final String name = protoField.getName();
        // Drops the trailing underscore, so "title_" becomes "title".
        return name.substring(0, name.length() - 1);
    }

    /**
     * Builds the flag name by capitalising the field name and dropping its underscore, so "title_"
     * becomes "hasTitle", then reads that boolean. A missing flag or a reflection error gives
     * false, which hides the field when printing.
     */
    private static boolean hasFieldValue(final MessageMicro proto, final Field field) {
        boolean hasField = false;
        try {
            String getterName = field.getName();
            final char firstLetter = Character.toUpperCase(getterName.charAt(0));
            final String tail = String.valueOf(getterName.substring(1, getterName.length() - 1));
            getterName = new StringBuilder(tail.length() + 4).append("has").append(firstLetter).append(tail).toString();
            final Field fHasField = proto.getClass().getDeclaredField(getterName);
            fHasField.setAccessible(true);
            hasField = (boolean)fHasField.get(proto);
        }
        catch (NoSuchFieldException ex) {}
        catch (IllegalArgumentException ex2) {}
        catch (IllegalAccessException ex3) {}
        return hasField;
    }

    /**
     * Nested messages and single values are printed only when their has-flag is true. Lists are
     * always printed, one line or block per element.
     */
    private static void fieldToString(final StringBuffer sb, final String prefix, final MessageMicro proto, final Field protoField, final Object fieldValue) {
        if (fieldValue instanceof MessageMicro) {
            if (hasFieldValue(proto, protoField)) {
                protoToString(sb, prefix, getFieldName(protoField), (MessageMicro)fieldValue);
            }
        }
        else if (fieldValue instanceof List) {
            fieldsToString(sb, prefix, proto, protoField, (List<?>)fieldValue);
        }
        else if (hasFieldValue(proto, protoField)) {
            sb.append(prefix);
            sb.append(getFieldName(protoField));
            sb.append(":");
            valueToString(sb, proto, getFieldName(protoField), fieldValue);
            sb.append("\n");
        }
    }

    /**
     * Every element of a repeated field is printed under the same field name, with messages as
     * nested blocks and other values on single lines.
     */
    private static void fieldsToString(final StringBuffer sb, final String prefix, final MessageMicro proto, final Field protoField, final List<?> fieldValues) {
        for (final Object fieldValue : fieldValues) {
            if (fieldValue instanceof MessageMicro) {
                protoToString(sb, prefix, getFieldName(protoField), (MessageMicro)fieldValue);
            }
            else {
                sb.append(prefix);
                sb.append(getFieldName(protoField));
                sb.append(":");
                valueToString(sb, proto, getFieldName(protoField), fieldValue);
                sb.append("\n");
            }
        }
    }

    /**
     * Null prints as "null", and byte strings print only their length, for example "bytes[12]".
     * Integers go through getIntFieldValue and anything else uses toString.
     */
    private static void valueToString(final StringBuffer sb, final MessageMicro proto, final String fieldName, final Object fieldValue) {
        String name = "null";
        if (fieldValue == null) {
            name = "null";
        }
        else if (fieldValue instanceof ByteStringMicro) {
            final int size = ((ByteStringMicro)fieldValue).size();
            name = new StringBuilder(18).append("bytes[").append(size).append("]").toString();
        }
        else if (fieldValue instanceof Integer) {
            name = getIntFieldValue(proto, fieldName, fieldValue);
        }
        else {
            name = fieldValue.toString();
        }
        if (MicroProtoBufUtils.OBFUSCATE_FIELDS.contains(getString(proto.getClass(), fieldName))) {
            // A masked value such as "123456789" becomes "1234XXXXXXXX". Values shorter than four
            // characters are kept whole before the X's.
            sb.append(name.substring(0, Math.min(4, name.length())));
            sb.append("XXXXXXXX");
        }
        else {
            sb.append(name);
        }
    }

    private static String getIntFieldValue(final MessageMicro proto, final String fieldName, final Object fieldValue) {
        String name = fieldValue.toString();
        // Only the eventType field of cultural.logs.Event is turned into a label. Every other
        // integer is printed as its digits.
        if (proto instanceof cultural.logs.Event && fieldName.equals("eventType")) {
            name = DebugEnumUtils.getEventEnumLabel((int)fieldValue);
        }
        return name;
    }
}
