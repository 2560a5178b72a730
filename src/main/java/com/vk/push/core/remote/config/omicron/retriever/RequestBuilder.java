/*
 * Turns a data id and a query into a form-urlencoded POST request. build asks buildBodyContext for
 * the body, which appends the app id, each non-null query field, the joined segment values and
 * every pair each fingerprint writes. All pairs go through BodyBuilder, which joins them with '&'
 * and encodes each value.
 */
package com.vk.push.core.remote.config.omicron.retriever;

import com.vk.push.core.network.http.HttpRequest;
import com.vk.push.core.remote.config.omicron.DataId;
import com.vk.push.core.remote.config.omicron.fingerprint.OmicronFingerprint;
import com.vk.push.core.remote.config.omicron.util.UrlEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class RequestBuilder {

    private final DataId dataId;
    private final DataQuery query;

    RequestBuilder(DataId dataId, DataQuery query) {
        this.dataId = dataId;
        this.query = query;
    }

    HttpRequest build() {
        return new HttpRequest.Post(dataId.getUrl(),
                buildBodyContext(),
                Collections.singletonMap("content-type", "application/x-www-form-urlencoded; charset=utf-8"));
    }

    private String buildBodyContext() {
        final BodyBuilder body = new BodyBuilder();
        // Applications identifier
        body.appendPair("mytracker_id", dataId.getAppId());
        // version of resource
        if (query.version != null) {
            body.appendPair("config_v", query.version);
        }
        if (query.condition != null) {
            body.appendPair("cond_s", query.condition);
        }

        // вставляем массив подстановок, если есть
        if (query.segments != null) {
            // Only the map's values are sent, never its keys, joined by commas in the map's
            // iteration order: values x and y give "x,y".
            body.appendPair("segments", joinValues(query.segments));
        }

        // environment
        if (query.environment != null) {
            body.appendPair("app_env", query.environment.name());
        }

        // send user account when exists
        if (query.userId != null) {
            body.appendPair("account", query.userId);
        }

        // One scratch map serves every fingerprint; clearing it after each one keeps earlier pairs
        // from being sent again, while a key written by two fingerprints appears twice.
        final Map<String, Object> tmp = new HashMap<>();
        // Unlike the other query fields, fingerprints is not null-checked, so it must be at least
        // empty.
        for (OmicronFingerprint fingerprint : query.fingerprints) {
            fingerprint.collect(tmp);
            for (Map.Entry<String, Object> entry : tmp.entrySet()) {
                body.appendPair(entry.getKey(), entry.getValue());
            }
            tmp.clear();
        }

        return body.getBody();
    }

    private String joinValues(Map<String, String> segments) {
        final StringBuilder out = new StringBuilder();
        for (String value : segments.values()) {
            // A comma goes before every value but the first, so an empty map gives "".
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(value);
        }
        return out.toString();
    }

    private static class BodyBuilder {
        private final StringBuilder builder = new StringBuilder();

        void appendPair(String key, Object value) {
            // '&' only separates pairs, so pairs a=1 and b=2 give "a=1&b=2".
            if (builder.length() > 0) {
                builder.append('&');
            }

            // Only the value is encoded; keys are appended as given.
            builder.append(key).append('=').append(UrlEncoder.encodeUtf8(value));
        }

        String getBody() {
            return builder.toString();
        }
    }
}
