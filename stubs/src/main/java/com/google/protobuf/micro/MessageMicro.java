// Stand-in for the micro protobuf runtime (com.google.protobuf.micro), which is not served. A
// message keeps each field in a Java field named after it with a trailing underscore ("title_"),
// beside a "hasTitle" flag for a single field, and declares its number as TITLE_FIELD_NUMBER. This
// base class encodes and decodes those fields in the protobuf wire format through protobuf-java's
// CodedOutputStream and CodedInputStream.
package com.google.protobuf.micro;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base class of the micro protocol messages. */
public abstract class MessageMicro {

  private static final Map<Class<?>, List<FieldSpec>> SPECS = new ConcurrentHashMap<>();

  /** One field of a message class: its number, its value, its flag and the type of its values. */
  private static final class FieldSpec {
    final int number;
    final Field value;
    final Field has;
    final Class<?> type;

    FieldSpec(int number, Field value, Field has, Class<?> type) {
      this.number = number;
      this.value = value;
      this.has = has;
      this.type = type;
    }
  }

  /** Reads the encoded message and merges its fields into this one. */
  public MessageMicro mergeFrom(byte[] data) throws InvalidProtocolBufferMicroException {
    try {
      CodedInputStream input = CodedInputStream.newInstance(data);
      mergeFrom(input);
      input.checkLastTagWas(0);
      return this;
    } catch (InvalidProtocolBufferMicroException e) {
      throw e;
    } catch (IOException e) {
      throw new InvalidProtocolBufferMicroException(e.getMessage());
    }
  }

  /** Returns the message in the protobuf wire format. */
  public byte[] toByteArray() {
    byte[] data = new byte[getSerializedSize()];
    CodedOutputStream output = CodedOutputStream.newInstance(data);
    try {
      writeTo(output);
      output.checkNoSpaceLeft();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return data;
  }

  public int getSerializedSize() {
    int size = 0;
    for (FieldSpec spec : specs(getClass())) {
      for (Object value : values(spec)) {
        size += sizeOf(spec.number, value);
      }
    }
    return size;
  }

  private void writeTo(CodedOutputStream output) throws IOException {
    for (FieldSpec spec : specs(getClass())) {
      for (Object value : values(spec)) {
        write(output, spec.number, value);
      }
    }
  }

  private void mergeFrom(CodedInputStream input) throws IOException {
    while (true) {
      int tag = input.readTag();
      if (tag == 0) {
        return;
      }
      FieldSpec spec = find(specs(getClass()), WireFormat.getTagFieldNumber(tag));
      if (spec == null || WireFormat.getTagWireType(tag) != wireType(spec.type)) {
        input.skipField(tag);
        continue;
      }
      Object value = read(input, spec.type);
      try {
        if (spec.has == null) {
          @SuppressWarnings("unchecked")
          List<Object> list = (List<Object>) spec.value.get(this);
          if (list.isEmpty()) {
            list = new ArrayList<>();
            spec.value.set(this, list);
          }
          list.add(value);
        } else {
          spec.value.set(this, value);
          spec.has.setBoolean(this, true);
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private List<?> values(FieldSpec spec) {
    try {
      if (spec.has == null) {
        return (List<?>) spec.value.get(this);
      }
      Object value = spec.value.get(this);
      return spec.has.getBoolean(this) && value != null ? List.of(value) : List.of();
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static FieldSpec find(List<FieldSpec> specs, int number) {
    for (FieldSpec spec : specs) {
      if (spec.number == number) {
        return spec;
      }
    }
    return null;
  }

  private static int wireType(Class<?> type) {
    if (type == float.class || type == Float.class) {
      return WireFormat.WIRETYPE_FIXED32;
    } else if (type == double.class || type == Double.class) {
      return WireFormat.WIRETYPE_FIXED64;
    } else if (type == String.class || type == ByteStringMicro.class
        || MessageMicro.class.isAssignableFrom(type)) {
      return WireFormat.WIRETYPE_LENGTH_DELIMITED;
    }
    return WireFormat.WIRETYPE_VARINT;
  }

  private static int sizeOf(int number, Object value) {
    if (value instanceof Integer) {
      return CodedOutputStream.computeInt32Size(number, (Integer) value);
    } else if (value instanceof Long) {
      return CodedOutputStream.computeInt64Size(number, (Long) value);
    } else if (value instanceof Boolean) {
      return CodedOutputStream.computeBoolSize(number, (Boolean) value);
    } else if (value instanceof Float) {
      return CodedOutputStream.computeFloatSize(number, (Float) value);
    } else if (value instanceof Double) {
      return CodedOutputStream.computeDoubleSize(number, (Double) value);
    } else if (value instanceof String) {
      return CodedOutputStream.computeStringSize(number, (String) value);
    } else if (value instanceof ByteStringMicro) {
      return CodedOutputStream.computeBytesSize(number, ((ByteStringMicro) value).bytes);
    }
    int size = ((MessageMicro) value).getSerializedSize();
    return CodedOutputStream.computeTagSize(number) + CodedOutputStream.computeUInt32SizeNoTag(size)
        + size;
  }

  private static void write(CodedOutputStream output, int number, Object value)
      throws IOException {
    if (value instanceof Integer) {
      output.writeInt32(number, (Integer) value);
    } else if (value instanceof Long) {
      output.writeInt64(number, (Long) value);
    } else if (value instanceof Boolean) {
      output.writeBool(number, (Boolean) value);
    } else if (value instanceof Float) {
      output.writeFloat(number, (Float) value);
    } else if (value instanceof Double) {
      output.writeDouble(number, (Double) value);
    } else if (value instanceof String) {
      output.writeString(number, (String) value);
    } else if (value instanceof ByteStringMicro) {
      output.writeBytes(number, ((ByteStringMicro) value).bytes);
    } else {
      MessageMicro message = (MessageMicro) value;
      output.writeTag(number, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      output.writeUInt32NoTag(message.getSerializedSize());
      message.writeTo(output);
    }
  }

  private static Object read(CodedInputStream input, Class<?> type) throws IOException {
    if (type == int.class || type == Integer.class) {
      return input.readInt32();
    } else if (type == long.class || type == Long.class) {
      return input.readInt64();
    } else if (type == boolean.class || type == Boolean.class) {
      return input.readBool();
    } else if (type == float.class || type == Float.class) {
      return input.readFloat();
    } else if (type == double.class || type == Double.class) {
      return input.readDouble();
    } else if (type == String.class) {
      return input.readStringRequireUtf8();
    } else if (type == ByteStringMicro.class) {
      ByteString bytes = input.readBytes();
      return new ByteStringMicro(bytes);
    }
    MessageMicro message;
    try {
      message = (MessageMicro) type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    int limit = input.pushLimit(input.readRawVarint32());
    message.mergeFrom(input);
    input.checkLastTagWas(0);
    input.popLimit(limit);
    return message;
  }

  private static List<FieldSpec> specs(Class<?> messageClass) {
    return SPECS.computeIfAbsent(messageClass, MessageMicro::readSpecs);
  }

  /**
   * Unlike the micro runtime, where each generated message class sizes, writes and parses its own
   * fields, this stub finds them by reflection. An instance field "videoId_" takes its number from
   * the public constant VIDEO_ID_FIELD_NUMBER and, unless it is a List, takes its flag from the
   * field hasVideoId. A missing constant or flag throws IllegalStateException the first time the
   * class is used.
   */
  private static List<FieldSpec> readSpecs(Class<?> messageClass) {
    List<FieldSpec> specs = new ArrayList<>();
    try {
      for (Field field : messageClass.getDeclaredFields()) {
        String name = field.getName();
        if (Modifier.isStatic(field.getModifiers()) || !name.endsWith("_")) {
          continue;
        }
        name = name.substring(0, name.length() - 1);
        int number = messageClass.getField(
            name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase() + "_FIELD_NUMBER")
            .getInt(null);
        field.setAccessible(true);
        Field has = null;
        Class<?> type = field.getType();
        if (List.class.isAssignableFrom(type)) {
          type = (Class<?>) ((ParameterizedType) field.getGenericType())
              .getActualTypeArguments()[0];
        } else {
          has = messageClass.getDeclaredField(
              "has" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
          has.setAccessible(true);
        }
        specs.add(new FieldSpec(number, field, has, type));
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Malformed message class " + messageClass, e);
    }
    specs.sort(Comparator.comparingInt(spec -> spec.number));
    return specs;
  }
}
