package app.collect;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Combines Collection with KMappedMarker and declares no members of its own.
 */
public abstract class BaseCollection implements Collection, KMappedMarker {
}
