/*
 * A two-value choice of where request parameters are placed.
 */
package com.elvalio.api.fileApi;

/** Where a request's parameters go: a form body (POST) or the URL's query (GET). */
public enum FormDataType {
    BODY_FORM_DATA,
    URL_PARAM
}
