/*
 * Callback interface that receives a finished Translation result.
 */
package com.drabefen.share2translator;

public interface ResponseHandler
{
    void OnResponse(final Translation result);
}
