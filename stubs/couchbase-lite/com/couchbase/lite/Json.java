// Part of the Couchbase Lite 1.x stand-in: JSON bodies and CouchDB key collation.
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Json {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private static final Collator COLLATOR = Collator.getInstance(Locale.US);

    static {
        COLLATOR.setStrength(Collator.TERTIARY);
    }

    private Json() {
    }

    static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage(), e);
        }
    }

    static Map<String, Object> readMap(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
        } catch (IOException e) {
            throw new IllegalStateException("bad JSON: " + e.getMessage(), e);
        }
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deep copy into JSON types: arrays of any kind and collections become lists, maps are copied. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        } else if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return copy;
        } else if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                copy.add(normalize(o));
            }
            return copy;
        } else if (value.getClass().isArray()) {
            List<Object> copy = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                copy.add(normalize(Array.get(value, i)));
            }
            return copy;
        } else if (value instanceof Character) {
            return value.toString();
        }
        return MAPPER.convertValue(value, Object.class);
    }

    private static int typeRank(Object o) {
        if (o == null) return 0;
        if (Boolean.FALSE.equals(o)) return 1;
        if (Boolean.TRUE.equals(o)) return 2;
        if (o instanceof Number) return 3;
        if (o instanceof String) return 4;
        if (o instanceof List) return 5;
        return 6;
    }

    /** CouchDB collation of normalized values: null < false < true < numbers < strings < arrays < objects. */
    static int collate(Object a, Object b) {
        int ra = typeRank(a);
        int rb = typeRank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        switch (ra) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                int c = COLLATOR.compare((String) a, (String) b);
                return c != 0 ? c : ((String) a).compareTo((String) b);
            case 5:
                List<?> la = (List<?>) a;
                List<?> lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int ci = collate(la.get(i), lb.get(i));
                    if (ci != 0) return ci;
                }
                return Integer.compare(la.size(), lb.size());
            case 6:
                Iterator<? extends Map.Entry<?, ?>> ia = ((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> ib = ((Map<?, ?>) b).entrySet().iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<?, ?> ea = ia.next();
                    Map.Entry<?, ?> eb = ib.next();
                    int ck = collate(ea.getKey(), eb.getKey());
                    if (ck != 0) return ck;
                    int cv = collate(ea.getValue(), eb.getValue());
                    if (cv != 0) return cv;
                }
                return ia.hasNext() ? 1 : ib.hasNext() ? -1 : 0;
            default:
                return 0;
        }
    }
}
