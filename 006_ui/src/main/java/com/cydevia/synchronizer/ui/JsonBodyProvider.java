/*
 * Lets JAX-RS read and write JSON bodies of every type except String through Jackson. The mapper
 * comes from the ObjectMapper context resolver of the injected Providers, and both directions
 * build a Jackson type from the generic type rather than the raw class, so a declared List of some
 * element class is bound and written with that element type.
 */
package com.cydevia.synchronizer.ui;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

/**
 * Reads and writes JSON bodies with the mapper of {@link ObjectMapperProvider}. The generic type
 * is used, so the elements of a collection keep their type ids. Plain text, such as an error
 * message, is left to Jersey.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JsonBodyProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    @Context
    private Providers providers;

    private ObjectMapper mapper(Class<?> type) {
        // Looked up anew on each read and write, with the class of the body as the context type.
        return providers.getContextResolver(ObjectMapper.class, MediaType.APPLICATION_JSON_TYPE).getContext(type);
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // String bodies are refused, so other readers handle them.
        return type != String.class;
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        ObjectMapper mapper = mapper(type);
        // Binding to the generic type turns a List parameter into a list of its declared element
        // class, not of maps.
        return mapper.readValue(entityStream, mapper.constructType(genericType));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type != String.class;
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the runtime the length is unknown, so this provider sets no Content-Length.
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        ObjectMapper mapper = mapper(type);
        // A writer for the declared type serializes the elements of a collection as that type,
        // keeping their type ids.
        mapper.writerFor(mapper.constructType(genericType)).writeValue(entityStream, t);
    }
}
