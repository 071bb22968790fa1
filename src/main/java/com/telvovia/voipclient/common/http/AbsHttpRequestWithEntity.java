/*
 * Extends the base request with an optional body entity, stored as entity.duplicate() instead of
 * the caller's object and rendered as text on demand; toString appends it in brackets, or "[null]"
 * when absent.
 */
package com.telvovia.voipclient.common.http;

public abstract class AbsHttpRequestWithEntity extends AbsHttpRequest {

    private final AbsHttpRequestEntity mEntity;

    public AbsHttpRequestWithEntity(final String url, final AbsHttpRequestEntity entity) {
        super(url);
        this.mEntity = (entity != null) ? entity.duplicate() : null;
    }

    public String getEntity() {
        return (mEntity != null) ? mEntity.toString() : null;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + getEntity() + "]";
    }
}
