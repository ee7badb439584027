package com.zalnolin.mobl;

/**
 * A bundle of type 6: it stands in the grid for a component whose content is not on the device, so
 * like an unimplemented one it has nothing to launch.
 */
public class MOBLPlaceholderComponent extends MOBLUnimplementedComponent {
}
