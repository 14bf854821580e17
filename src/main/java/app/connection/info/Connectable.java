/*
 * Declares no members; it only extends the LockkitMarker marker interface.
 */
package app.connection.info;

import app.model.LockkitMarker;

public interface Connectable extends LockkitMarker {
}
