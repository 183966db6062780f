/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.galvolix.easypermissionsrequest;

public abstract class PermissionsRequestActivity$$ExternalSyntheticApiModelOutline0 {
}
