package com.zalnolin.mobl.utils;

/**
 * State of content updates, kept by the target factory for the update screens.
 */
public class UpdateStateStore {
}
