/*
 * Converts between plain strings and the protocol's Type.Parameter key-value entries, encoding and
 * decoding both key and value as UTF-8.
 */
package com.welvaren.push;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//协议的键值对工具
public class Common {

    public static Type.Parameter makeParameter(String key, String val) {
        return Type.Parameter.newBuilder()
                .setKey(ByteString.copyFromUtf8(key))
                .setVal(ByteString.copyFromUtf8(val))
                .build();
    }

    public static Map<String, String> kvPairAsMap(List<Type.Parameter> kvPairs) {
        Map<String, String> map = new HashMap<>();
        for (Type.Parameter para : kvPairs) {
            // A repeated key keeps the last value seen, and an empty list gives an empty map.
            map.put(para.getKey().toStringUtf8(), para.getVal().toStringUtf8());
        }
        return map;
    }
}
