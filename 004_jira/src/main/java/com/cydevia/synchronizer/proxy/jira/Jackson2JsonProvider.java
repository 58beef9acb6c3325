/*
 * Bridges JAX-RS and Jackson for JSON bodies. Jersey first asks isReadable or isWriteable, and
 * both defer to handles. For accepted classes, readFrom and writeTo stream through one
 * ObjectMapper that is built when the provider is constructed.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes the JSON beans of the JIRA client with Jackson 2, whose annotations they
 * carry. Strings, streams and jettison values are left to Jersey's own providers.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class Jackson2JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    /**
     * Built once and only read afterwards, so every request shares it. Unknown properties are
     * skipped, so beans declare only the fields they use. AUTO_CLOSE_TARGET is off, so writing
     * leaves the entity stream open for the JAX-RS runtime that owns it.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

    private static boolean handles(Class<?> type) {
        // Besides String and InputStream subtypes, byte[] is refused too. Jettison classes are
        // matched by package prefix rather than by type.
        return type != String.class && type != byte[].class && !InputStream.class.isAssignableFrom(type) && !type.getName().startsWith("org.codehaus.jettison");
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> headers, InputStream in) throws java.io.IOException {
        // Binding follows genericType, not the raw class, so a target such as List<Foo> gets Foo
        // elements instead of maps.
        return mapper.readValue(in, mapper.constructType(genericType));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type);
    }

    @Override
    public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS that the length is unknown until the body is written.
        return -1;
    }

    @Override
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> headers, OutputStream out) throws java.io.IOException {
        mapper.writeValue(out, value);
    }
}
