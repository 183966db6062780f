/*
 * Holds no members, so no code can call into it.
 */
package com.galvolix.directoryexplorer;

public abstract class ExplorerDialog$$ExternalSyntheticApiModelOutline0 {}
