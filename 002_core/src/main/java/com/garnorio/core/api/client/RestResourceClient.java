/*
 * Builds request URIs for one REST resource and sends them through Spring's RestOperations,
 * returning the body converted to the resource type. The constructor fixes two URL templates: the
 * collection URL, which post uses, and the single-resource URL, which getSingle and putSingle use.
 * Each call goes through uri, which adds the parameters as query parameters and fills the
 * template's variables with the ids. It then goes through exchange, which turns an
 * HttpStatusCodeException into a RestException. getOptional builds on getSingle and maps a 404 to
 * absent.
 */
package com.garnorio.core.api.client;

import com.garnorio.core.rest.exception.RestException;
import com.google.common.base.Optional;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of one REST resource: its collection at the path, and a single resource at path/{id}
 * through the relative template. Every call takes extra request parameters, sent as query
 * parameters, which may be null. An error status answered by the server becomes a
 * {@link RestException}.
 *
 * @param <T>
 *            The type of the resource.
 */
public class RestResourceClient<T> {

    private final String resourceUrl;

    private final String singleResourceUrl;

    private final RestOperations restOperations;

    private final Class<T> resourceType;

    public RestResourceClient(String scheme, String host, int port, String path, @Nullable String singleRelativePath,
            RestOperations restOperations, Class<T> resourceType) {
        this.resourceUrl = scheme + "://" + host + ":" + port + path;
        this.singleResourceUrl = singleRelativePath == null ? resourceUrl : resourceUrl + "/" + singleRelativePath;
        this.restOperations = restOperations;
        this.resourceType = resourceType;
    }

    public T post(@Nullable Map<String, ?> parameters, Object body) {
        return exchange(HttpMethod.POST, uri(resourceUrl, parameters), body);
    }

    /**
     * The ids fill the template's variables in order, so their count and order must match the
     * placeholders of the relative template.
     */
    public T getSingle(@Nullable Map<String, ?> parameters, Object... ids) {
        return exchange(HttpMethod.GET, uri(singleResourceUrl, parameters, ids), null);
    }

    /**
     * Absent when the server answers 404 Not Found.
     */
    public Optional<T> getOptional(@Nullable Map<String, ?> parameters, Object id) {
        try {
            // fromNullable also gives absent when the server answers with an empty body.
            return Optional.fromNullable(getSingle(parameters, id));
        } catch (RestException e) {
            // Only a 404 becomes absent; every other status is rethrown unchanged.
            if (HttpStatus.NOT_FOUND.equals(e.getHttpStatus())) {
                return Optional.absent();
            }
            throw e;
        }
    }

    public T putSingle(@Nullable Map<String, ?> parameters, Object body, Object id) {
        return exchange(HttpMethod.PUT, uri(singleResourceUrl, parameters, id), body);
    }

    private URI uri(String template, @Nullable Map<String, ?> parameters, Object... ids) {
        // fromHttpUrl expects an http or https URL, and the placeholders stay as variables until
        // buildAndExpand.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(template);
        if (parameters != null) {
            for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
                // The value is passed as a single argument, so each map entry becomes one query
                // parameter.
                builder.queryParam(parameter.getKey(), parameter.getValue());
            }
        }
        // The ids are expanded before encode runs, so spaces or other illegal characters in ids
        // and parameter values end up percent-encoded.
        return builder.buildAndExpand(ids).encode().toUri();
    }

    private T exchange(HttpMethod method, URI uri, @Nullable Object body) {
        try {
            // A null body sends no entity, as for GET; otherwise the body is wrapped without
            // headers, leaving the content type to the message converters.
            return restOperations.exchange(uri, method, body == null ? null : new HttpEntity<>(body), resourceType).getBody();
        } catch (HttpStatusCodeException e) {
            // The message joins the numeric code and the reason, for example "404 Not Found"; the
            // status it carries is what getOptional checks.
            throw new RestException(e.getStatusCode(), e.getRawStatusCode() + " " + e.getStatusText());
        }
    }
}
