package app.collect;

import java.util.Collection;

import app.markers.MappedMarker;

/**
 * Combines Collection with MappedMarker and declares no members of its own.
 */
public abstract class BaseCollection implements Collection, MappedMarker {
}
