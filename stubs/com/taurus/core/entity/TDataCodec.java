// Part of the stand-in for the platform framework's entity package: JSON (through gson) and a small typed
// binary form of TObject and TArray values.
package com.taurus.core.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class TDataCodec {

    static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    /** Whole numbers become int when they fit, else long; fractions double. */
    static TDataWrapper fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new TDataWrapper(TDataType.NULL, null);
        }
        if (e.isJsonObject()) {
            TObject obj = new TObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                obj.put(en.getKey(), fromJson(en.getValue()));
            }
            return new TDataWrapper(TDataType.TOBJECT, obj);
        }
        if (e.isJsonArray()) {
            TArray arr = new TArray();
            for (JsonElement item : e.getAsJsonArray()) {
                arr.add(fromJson(item));
            }
            return new TDataWrapper(TDataType.TARRAY, arr);
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return new TDataWrapper(TDataType.BOOL, p.getAsBoolean());
        }
        if (p.isString()) {
            return new TDataWrapper(TDataType.STRING, p.getAsString());
        }
        String s = p.getAsString();
        if (s.contains(".") || s.contains("e") || s.contains("E")) {
            return new TDataWrapper(TDataType.DOUBLE, p.getAsDouble());
        }
        long l = p.getAsLong();
        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
            return new TDataWrapper(TDataType.INT, (int) l);
        }
        return new TDataWrapper(TDataType.LONG, l);
    }

    static JsonElement toJson(TDataWrapper w) {
        switch (w.getTypeId()) {
            case BOOL:
                return new JsonPrimitive((Boolean) w.getObject());
            case INT:
            case LONG:
            case DOUBLE:
                return new JsonPrimitive((Number) w.getObject());
            case STRING:
                return new JsonPrimitive((String) w.getObject());
            case TOBJECT: {
                JsonObject o = new JsonObject();
                for (Map.Entry<String, TDataWrapper> en : ((TObject) w.getObject()).entries()) {
                    o.add(en.getKey(), toJson(en.getValue()));
                }
                return o;
            }
            case TARRAY: {
                JsonArray a = new JsonArray();
                for (TDataWrapper item : ((TArray) w.getObject()).items()) {
                    a.add(toJson(item));
                }
                return a;
            }
            default:
                return JsonNull.INSTANCE;
        }
    }

    static byte[] toBinary(TDataWrapper w) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            write(new DataOutputStream(bos), w);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static TDataWrapper fromBinary(byte[] data) throws IOException {
        return read(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static void write(DataOutputStream out, TDataWrapper w) throws IOException {
        out.writeByte(w.getTypeId().ordinal());
        switch (w.getTypeId()) {
            case BOOL:
                out.writeBoolean((Boolean) w.getObject());
                break;
            case INT:
                out.writeInt((Integer) w.getObject());
                break;
            case LONG:
                out.writeLong((Long) w.getObject());
                break;
            case DOUBLE:
                out.writeDouble((Double) w.getObject());
                break;
            case STRING:
                writeString(out, (String) w.getObject());
                break;
            case TOBJECT: {
                TObject obj = (TObject) w.getObject();
                out.writeInt(obj.size());
                for (Map.Entry<String, TDataWrapper> en : obj.entries()) {
                    writeString(out, en.getKey());
                    write(out, en.getValue());
                }
                break;
            }
            case TARRAY: {
                TArray arr = (TArray) w.getObject();
                out.writeInt(arr.size());
                for (TDataWrapper item : arr.items()) {
                    write(out, item);
                }
                break;
            }
            default:
                break;
        }
    }

    private static TDataWrapper read(DataInputStream in) throws IOException {
        TDataType type = TDataType.values()[in.readByte()];
        switch (type) {
            case BOOL:
                return new TDataWrapper(type, in.readBoolean());
            case INT:
                return new TDataWrapper(type, in.readInt());
            case LONG:
                return new TDataWrapper(type, in.readLong());
            case DOUBLE:
                return new TDataWrapper(type, in.readDouble());
            case STRING:
                return new TDataWrapper(type, readString(in));
            case TOBJECT: {
                TObject obj = new TObject();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = readString(in);
                    obj.put(key, read(in));
                }
                return new TDataWrapper(type, obj);
            }
            case TARRAY: {
                TArray arr = new TArray();
                for (int n = in.readInt(); n > 0; n--) {
                    arr.add(read(in));
                }
                return new TDataWrapper(type, arr);
            }
            default:
                return new TDataWrapper(TDataType.NULL, null);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static Number number(TDataWrapper w) {
        return w != null && w.getObject() instanceof Number ? (Number) w.getObject() : null;
    }
}
