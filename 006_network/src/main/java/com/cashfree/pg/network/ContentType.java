/*
 * Maps each supported request content type to its ContentTypeDefinition handler, which the API
 * classes ask for default request properties and, for POST, for body encoding.
 */
package com.cashfree.pg.network;

public enum ContentType {
    APPLICATION_JSON(new ContentTypeDefinition.ApplicationJSON()),
    FORM_URL_ENCODED(new ContentTypeDefinition.FormURLEncoded());

    private final ContentTypeDefinition.ContentTypeInterface typeInterface;

    ContentType(final ContentTypeDefinition.ContentTypeInterface contentTypeInterface){
        this.typeInterface = contentTypeInterface;
    }

    public ContentTypeDefinition.ContentTypeInterface getTypeInterface() {
        return this.typeInterface;
    }
}
