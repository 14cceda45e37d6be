package com.dw.bluetalk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON 객체는 Map(입력 순서 유지), 배열은 List 로 다룬다. 읽고 쓰기는 org.json 이 맡는다. */
public final class Json {
    private Json() {}

    public static Map<String, Object> newObject() { return new LinkedHashMap<>(); }

    /** JSON 객체 글이면 Map, 아니면(null/빈 글/깨진 글/배열) null. */
    public static Map<String, Object> parseObject(String s) {
        if (s == null || s.trim().length() == 0) return null;
        try {
            Object v = new JSONTokener(s).nextValue();
            return v instanceof JSONObject ? toMap((JSONObject) v) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> m = newObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, fromJson(o.opt(k)));
        }
        return m;
    }

    private static Object fromJson(Object v) {
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.opt(i)));
            return out;
        }
        return v == JSONObject.NULL ? null : v;
    }

    public static String stringify(Object v) {
        return String.valueOf(toJson(v));
    }

    private static Object toJson(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                try { o.put(String.valueOf(e.getKey()), toJson(e.getValue())); } catch (Exception ignored) {}
            }
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) v) a.put(toJson(x));
            return a;
        }
        return v == null ? JSONObject.NULL : v;
    }

    public static String str(Map<String, Object> m, String key, String dflt) {
        Object v = m == null ? null : m.get(key);
        return v == null ? dflt : String.valueOf(v);
    }

    public static int integer(Map<String, Object> m, String key, int dflt) {
        return (int) lng(m, key, dflt);
    }

    public static long lng(Map<String, Object> m, String key, long dflt) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try { return (long) Double.parseDouble(((String) v).trim()); } catch (Exception ignored) {}
        }
        return dflt;
    }
}
