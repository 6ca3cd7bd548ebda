/*
 * Lists the outcome kinds that a server exchange is reported with.
 */
package com.gartavel;

public enum MessType {
    ResultOK, EmptyResult, UnknownErrorOnServer, UnknownErrorOnClient, InsertError, LogError
}
