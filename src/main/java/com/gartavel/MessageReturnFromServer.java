/*
 * Carries one server call's outcome kind and its reply text or path.
 */
package com.gartavel;

public class MessageReturnFromServer {
    public MessType _Type;
    public String _Message;
}
