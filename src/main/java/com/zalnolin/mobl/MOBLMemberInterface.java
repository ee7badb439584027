package com.zalnolin.mobl;

/**
 * A signed-in member of the service that owns the app (ACOGMember for this app).
 */
public interface MOBLMemberInterface {
}
