package com.calvodex.apminsight.agent.trackers.grpc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads and writes ASCII headers of an io.grpc.Metadata reflectively, through the classes of the
 * application's own gRPC library.
 */
class GrpcMetadataHandler {

    private GrpcMetadataHandler() {
    }

    /**
     * Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), loaded next to the metadata's class.
     */
    private static Object asciiKey(Object metadata, String key) throws Exception {
        ClassLoader loader = metadata.getClass().getClassLoader();
        Class<?> metadataClass = Class.forName("io.grpc.Metadata", false, loader);
        Class<?> marshallerClass = Class.forName("io.grpc.Metadata$AsciiMarshaller", false, loader);
        Field marshallerField = metadataClass.getField("ASCII_STRING_MARSHALLER");
        Method of = keyClass(metadata).getMethod("of", String.class, marshallerClass);
        return of.invoke(null, key, marshallerField.get(null));
    }

    private static Class<?> keyClass(Object metadata) throws Exception {
        return Class.forName("io.grpc.Metadata$Key", false, metadata.getClass().getClassLoader());
    }

    static void putHeader(Object metadata, String key, String value) throws Exception {
        Object metadataKey = asciiKey(metadata, key);
        Method put = metadata.getClass().getMethod("put", keyClass(metadata), Object.class);
        put.invoke(metadata, metadataKey, value);
    }

    /**
     * The last value of the header, or null.
     */
    static String getHeader(Object metadata, String key) throws Exception {
        Object metadataKey = asciiKey(metadata, key);
        Method get = metadata.getClass().getMethod("get", keyClass(metadata));
        return (String) get.invoke(metadata, metadataKey);
    }
}
