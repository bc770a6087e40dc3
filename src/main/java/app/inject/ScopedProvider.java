/*
 * Marker type that extends ValueProvider without adding any methods.
 */
package app.inject;

import provider.ValueProvider;

public interface ScopedProvider extends ValueProvider {}
